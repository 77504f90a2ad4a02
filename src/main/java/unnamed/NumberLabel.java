/*
 * Draws an integer as a row of cells cut from one digit-strip image, using whichever of five
 * shared images the widget's mode selects. setValue turns the number into text, adding "+" in
 * modes 1 and 2 when asked, and measures its width. paint aligns that width inside the widget and
 * draws each character through drawDigit, which clips the strip down to a single cell. Mode 4
 * instead draws a list of Animation frames that setValue builds, one per character, and an
 * optional suffix is drawn to the left of the widget.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NumberLabel extends Widget
{

	private String text;
	private int value;
	private int textWidth;
	private int digitHeight;
	private int spacing;
	private int maxDigitHeight;
	private int mode;
	public int frameCount;
	public long lastFrameTime;
	/**
	 * Static, and filled by the first instance only, so every label shares these images and mode
	 * must lie in 0 to 4.
	 */
	private static GameImage[] digitImages = null;
	public int offsetY = 0;
	private Vector digitBlocks;
	private String suffix = "";

	public NumberLabel(int width, int height, int mode, int flag, int option)
	{

		super(width, height, 0);
		this.mode = mode;

		if (digitImages == null)
		{
			digitImages = new GameImage[5];

			digitImages[0] = new GameImage(151);
			digitImages[1] = new GameImage(152);
			digitImages[2] = new GameImage(153);
			digitImages[3] = new GameImage(154);
			digitImages[4] = new GameImage(6940000);

		}

		// A value of 0 always rebuilds the text, so the label starts as "0" even though value
		// already holds 0.
		setValue(0, false);
		this.digitHeight = digitImages[this.mode].getHeight();
		// Cell width of the strip; drawDigit uses it both as the clip width and as the step
		// between cells.
		this.spacing = digitWidthOf((byte) this.mode);
		this.maxDigitHeight = digitImages[(byte) this.mode].getHeight();
	}

	public final void setFlag(int i, boolean flag)
	{
		super.setFlag(i, flag);
	}

	public final void setLabel(String suffix)
	{
		this.suffix = suffix;
	}

	public final void setValue(int value, boolean flag1)
	{
		// Repeating the same nonzero value skips the rebuild, so a repeat call with a different
		// flag1 keeps the old sign.
		if (value == 0 || this.value != value)
		{
			this.value = value;
			String sign = "";
			if (mode == 1 || mode == 2)
			{

				if (flag1 == true)
				{

					sign = "+";
				}
			}
			// Integer.toString already writes "-", so with mode 1 and flag1 true 42 becomes "+42"
			// and -5 stays "-5".
			if (value >= 0)
			{
				text = sign + Integer.toString(value);
				textWidth = measureText(text);
			} else
			{

				text = Integer.toString(value);
				textWidth = measureText(text);
			}
		}

		// Rebuilt on every call in mode 4; a minus uses frame 10 and a digit uses its own value,
		// so "-3" gives frames 10 and 3.
		if (mode == 4)
		{
			digitBlocks = new Vector();
			int length = text.length();
			try
			{
				Animation lastAnim = null;
				for (int i = 0; i < length; i++)
				{
					char ch = text.charAt(i);
					if (ch == '-')
					{
						lastAnim = Animation.create("6940000", Config.palettes[3], 0);
						lastAnim.setFrame(10, 0);
					} else if (ch >= '0' && ch <= '9')
					{
						lastAnim = Animation.create("6940000", Config.palettes[3], 0);
						lastAnim.setFrame(ch - '0', 0);
					}
					digitBlocks.addElement(lastAnim);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts 3 pixels per comma and one cell per other character, so "+42" with 8-pixel cells
	 * measures 24.
	 */
	private int measureText(String str)
	{
		int width = 0;
		int len = str.length();
		for (int i = 0; i < len; i++)
		{
			char ch = str.charAt(i);
			if (ch == ',')
			{
				width += 3;
			} else
			{
				width += digitWidthOf((byte) this.mode);
			}
		}
		return width;
	}

	private static int digitWidthOf(byte mode)
	{
		return digitImages[mode].loadWidth();
	}

	public final void paint(Graphics g)
	{
		try
		{
			super.paint(g);

		} catch (Exception ex)
		{

			ex.printStackTrace();
		}

		if (isOffscreen(y - getScrollY(scene), height))
		{
			return;
		}

		int print_x = x;
		// Centres the digits vertically: height 20 and digit height 12 put them 4 pixels below y,
		// plus any drag offset.
		int print_y = y + (this.height - digitHeight >> 1) + dragOffset;
		// 0x800: centred, 0x1000000: right-aligned
		if ((super.styleBits & 0x800) != 0)
		{

			print_x = this.x + (this.width - this.textWidth >> 1);
		} else if ((super.styleBits & 0x1000000) != 0)
		{

			print_x = this.x + this.width - this.textWidth;
		}
		if (this.text != null)
		{
			this.text.equals("100");
			if (mode != 4)
			{

				int len = this.text.length();
				try
				{

				    for (int idx = 0; idx < len; idx++)
				    {
				          char ch = this.text.charAt(idx);
				          if (ch == '+')
				          {

				          	// '+', '-', '/' and '%' all draw cell 10 of the strip.
				          	print_x = drawDigit(g, print_x, print_y, 10);
				          } else if (ch == '-')
				          {

				              print_x = drawDigit(g, print_x, print_y, 10);
				          } else if (ch == '/')
				          {

				              print_x = drawDigit(g, print_x, print_y, 10);
				          } else if (ch == '%')
				          {

				              print_x = drawDigit(g, print_x, print_y, 10);
				          } else if (ch == ',')
				          {

				              // The comma is font text, so the clip left by the previous digit is
				              // cleared first; the 3-pixel advance matches measureText.
				              UiUtil.resetClip(g);
				              g.setColor(color);
				              g.setFont(Config.font);
				              g.drawString(",", print_x, print_y - 3, 0);
				              print_x += 3;
				          } else if (ch >= 48 && ch <= 57)
				          {

				              print_x = drawDigit(g, print_x, print_y, ch - 48);
				          }
				    }
				} catch (Exception exception)
				{

					exception.printStackTrace();
				}
			} else
			{
				if (digitBlocks == null)
				{
					digitBlocks = new Vector();

				}

				// One block per character, 14 pixels apart, each advanced by 100 per paint.
				for (int i = 0; i < digitBlocks.size(); i++)
				{
					Animation amin = (Animation) digitBlocks.elementAt(i);
					int num = print_x + i * 14;
					amin.draw(num, print_y, g);
					amin.tick(100);
				}
			}
		}


		UiUtil.resetClip(g);
		if (!suffix.equals(""))
		{
			// Starts Config.gap pixels left of x per suffix character, so the suffix sits just
			// before the widget.
			UiUtil.drawRichString(g, suffix, this.x -
					Config.gap * suffix.length(), print_y, 0xffffff, 0);
		}
	}

	public final void releaseTiles()
	{
	}

	private int drawDigit(Graphics g, int print_x, int print_y, int id)
	{
		// Grows the widget to the tallest digit so the clip rectangle never cuts digits off.
		if (height < maxDigitHeight)
		{
			height = maxDigitHeight;
		}
		int width = digitImages[mode].loadWidth();
		// clip to one digit cell and shift the digit strip so that digit "id" shows
		UiUtil.setClipRect(g, print_x, print_y, spacing, height);
		// Shifts the strip left by id cells so only that cell lands in the clip: id 3 with 8-pixel
		// cells draws at print_x - 24.
		digitImages[mode].draw(g, print_x - spacing * id, print_y, 0);
		return print_x += width;
	}
}
