/*
 * Holds one menu entry, either a text string or an icon, with an optional badge animation and a
 * next reference to another MenuItem. A constructor measures the entry's width and height, and
 * draw renders it at its own offsets plus the caller's. When the entry carries data and is the
 * focused slot of a focused, scrollable list, draw adds a blinking underline; setFocusedSlot picks
 * which slot index counts as focused.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuItem {
	public String text = null;
	private int color = 0;
	public int offsetX, offsetY, width, height, layer;
	public int cursorIndex = -1;
	public long keyA = -1, keyB = -1;
	public String hint = "";
	public byte alignment = 0, focusedSlot = -1;
	public GameImage icon;
	public boolean useFont = false;
	public Animation badge;
	public MenuItem next;
	private int blinkCounter = 0;
	public int tick = 0;

	public MenuItem(String text, int color, Font font, boolean useFont) {
		this.text = text;
		this.color = color;
		this.useFont = useFont;

		if (useFont == true) {

			width = font.stringWidth(this.text);
			height = font.getHeight();

		} else {

			width = UiUtil.measureString(this.text);
			height = Config.lineHeight;
		}
	}

	/**
	 * A missing image is replaced by image 5920000, and the size comes from that icon.
	 */
	public MenuItem(int imageId, int frame) {

		icon = new GameImage(imageId, frame);
		
		if (icon.image == null)
            icon = new GameImage(5920000);
            
		if(icon != null) {
            width = icon.loadWidth();
            height = icon.getHeight();
		} else {
			GameMain.frameTimings[14] = imageId;
		}
	}

	public final String getText() {
		return text;
	}

	public final void setOffsetX(int i) {
		offsetX = i;
	}

	public final void setOffsetY(int i) {
		offsetY = i;
	}

	public final void setLayer(int i) {
		layer = i;
	}

	/**
	 * An entry has no data only while cursorIndex, keyA and keyB are all -1 and hint is empty;
	 * setting any one of them enables the focus underline in draw.
	 */
	public final boolean hasData() {
		if (cursorIndex == -1 && keyA == -1 && keyB == -1 && hint.equals("")) {
			return false;
		}
		return true;
	}

	public final void setCursorIndex(int i) {
		cursorIndex = i;
	}

	public final void setData(int cursorIndex, int i, int j, byte arg) {
		this.cursorIndex = cursorIndex;
		this.keyA = i;
		this.keyB = j;
		alignment = arg;
	}

	public final void setKeyA(long keya) {
		keyA = keya;
	}

	public final void setAlignment(byte alignment) {
		this.alignment = alignment;
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}

	public final void setFocusedSlot(byte inFocus) {
		focusedSlot = inFocus;
		tick = 0;
	}

	public final void setKeyB(long keyb) {

		keyB = keyb;
	}

	/**
	 * A badge takes priority over the icon and its size comes from fixed images rather than from
	 * the badge itself; a text-only entry reports 0.
	 */
	public final int getContentWidth() {
		if (badge != null) {
			return GameImage.getImage(5782020).getHeight();
		}
		if (icon != null) {
			return icon != null ? icon.loadWidth() : 0;
		} else {
			return 0;
		}
	}

	public final int getContentHeight() {
		if (badge != null) {
			return GameImage.getImage(5784848).getHeight();
		}
		if (icon != null) {
			return icon.getHeight();
		} else {
			return 0;
		}
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Text is drawn by the useFont1 argument, not by the useFont field that chose how the
	 * constructor measured it.
	 */
	public final void draw(Graphics g, int xOffset, int yOffset, int y, int i, boolean hasFocus, boolean isScrollable,
			boolean useFont1) {

		int iconHeightOffset = 0;
		if (text != null && text.length() > 0) {

			final String contents = text;
			int x = offsetX;
			int y2 = offsetY;

			if (useFont1 == true) {

				g.setColor(color);
				g.drawString(contents, x += xOffset, y2 += yOffset + y, 0);
			} else {
				UiUtil.drawRichString(g, contents, x += xOffset, y2 += yOffset + y, color, 0);
			}

		} else {

			if (icon != null) {

				if (height < Config.lineHeight) {
					// Centres a short icon in the line, e.g. lineHeight 20 and height 12 give an
					// offset of 4.
					iconHeightOffset = (Config.lineHeight - height) >> 1;
				}

				icon.draw(g, offsetX + xOffset + 2, offsetY + yOffset + y + iconHeightOffset, 0);
			}
		}

		if (badge != null) {
			// The badge advances on every draw call, so its playback is tied to how often draw
			// runs.
			badge.tick(50);
			badge.draw(offsetX + xOffset, offsetY + yOffset + y + iconHeightOffset + height, g);
		}

		if (hasData() == true) {

			int color = 16711680;
			int col = 0;
			int lineY = 0;
			int lineColor;

			// The underline is red unless the entry has a non-zero color.
			if (i == focusedSlot && hasFocus && isScrollable) {

				if (this.color != 0) {

					color = this.color;
				}

				if (i == focusedSlot && hasFocus && isScrollable) {
					// Blink white on every eighth frame
					final int phase;
					// blinkCounter grows on every focused draw, so counts 7, 15, 23 and so on draw
					// white.
					lineColor = (phase = blinkCounter++ % 8) == 7 ? 16777215 : color;

					if (text != null && text.length() > 0) {

						// Width is measured with UiUtil even when the text was drawn with a Font.
						col = UiUtil.measureString(text);

					} else if (icon != null) {

						col = icon.getWidth();
					}

					g.setColor(lineColor);

					// The line sits 2 pixels below iconHeight for font text or icons, or below
					// lineHeight for rich text, each plus the icon centring offset.
					lineY = useFont1 || icon != null ? iconHeightOffset + Config.iconHeight
							: iconHeightOffset + Config.lineHeight;

					if (icon != null || col > 0) {

						g.drawLine(offsetX + xOffset, offsetY + yOffset + y + lineY + 2, offsetX + xOffset + col,
								offsetY + yOffset + y + lineY + 2);
					}
				}

			}
		}
	}
}
