/*
 * Text field widget with a blinking cursor and an input buffer. Committed text lives in text,
 * while pendingText holds input not yet merged; paint shows pendingText spliced in at cursorPos,
 * and getLink or flushAndGetText commit it. With style bit 0x10 the field draws the wrapped lines
 * filled by wrapText, otherwise one clipped line. inputParams[1] set to 4 masks the characters,
 * and set to 16 skips the editing view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextInputField extends Widget {
    /**
     * Index 0 starts at 10; index 1 is the mode paint checks (4 masks, 16 skips the cursor view).
     */
    public int[] inputParams;
    private long lastInputTime;
    /**
     * Input not yet merged into text; shown by paint at the cursor and merged by getLink or
     * flushAndGetText.
     */
    private String pendingText;
    private StringBuffer text;
    /**
     * Alternated by updateBlink: the bar and an empty string give the blink.
     */
    private String[] cursorFrames;
    private long lastBlinkTime;
    private byte blinkFrame;
    /**
     * Character index into text: 0 is before the first character, text.length() is the end.
     */
    private int cursorPos;
    private Vector lines;
    public String[] options;
    public int[] sizes;

    public TextInputField(final String initialText, final int left, final int top, final int fieldWidth, final int fieldHeight, final int flags) {
        super(0, 0, 0);
        this.inputParams = new int[3];
        this.lastInputTime = 0L;
        this.pendingText = "";
        this.text = new StringBuffer("");
        this.cursorFrames = new String[] { "|", "" };
        this.lastBlinkTime = 0L;
        this.blinkFrame = 0;
        // text starts as an empty buffer, so it ends up equal to initialText with cursorPos still
        // at 0.
        this.text = this.text.append(initialText);
        this.inputParams[0] = 10;
        this.lines = new Vector();
        (this.images = new Image[2])[0] = GameImage.getImage(135);
        this.images[1] = GameImage.getImage(136);
        this.inputParams[1] = 0;
    }

    /**
     * Returns the control linked to a navigation key, or -1. Key 2 applies only with the cursor at
     * the start and key 3 only at the end; elsewhere in the text those keys stay with the field.
     */
    public final int getLink(final int keyCode) {
        int link = -1;
        if (keyCode == Config.keyCodes[2] && this.leftLink != -1 && this.cursorPos <= 0) {
            link = this.leftLink;
        } else if (keyCode == Config.keyCodes[3] && this.rightLink != -1 && this.cursorPos >= this.text.length()) {
            link = this.rightLink;
        } else if (keyCode == Config.keyCodes[4] && this.upLink != -1) {
            link = this.upLink;
        } else if (keyCode == Config.keyCodes[5] && this.downLink != -1) {
            link = this.downLink;
        }
        // commit the pending input at the cursor before focus moves on
        if (link != -1 && !this.pendingText.equals("")) {
            this.lastInputTime = 0L;
            if (System.currentTimeMillis() > 500L && !this.pendingText.equals("")) {
                final String current = this.text.toString();
                String merged;
                if (this.cursorPos == 0) {
                    merged = new StringBuffer().append(this.pendingText).append(current).toString();
                } else if (this.cursorPos > 0 && this.cursorPos < this.text.length()) {
                    merged = new StringBuffer().append(current.substring(0, this.cursorPos)).append(this.pendingText).append(current.substring(this.cursorPos, current.length())).toString();
                } else {
                    merged = new StringBuffer().append(current).append(this.pendingText).toString();
                }
                ++this.cursorPos;
                this.text = new StringBuffer(merged);
                this.pendingText = "";
                System.currentTimeMillis();
            }
        }
        return link;
    }

    /**
     * Appends pending input at the end whatever the cursor position, clears it and returns the
     * live buffer, so changes the caller makes to it change the field.
     */
    public final StringBuffer flushAndGetText() {
        this.text.append(this.pendingText);
        this.pendingText = "";
        return this.text;
    }

    /**
     * Rebuilds text from the wrapped lines, discarding its previous content; cursorPos is not
     * changed.
     */
    public final StringBuffer joinLines() {
        this.text = new StringBuffer("");
        for (int size = this.lines.size(), i = 0; i < size; ++i) {
            this.text.append(this.lines.elementAt(i));
        }
        return this.text;
    }

    /**
     * Puts the cursor after the last character; a null value throws at length().
     */
    public final void setText(final String value) {
        this.text = null;
        this.cursorPos = value.length();
        (this.text = new StringBuffer("")).append(value);
    }

    /**
     * Null or empty input only clears the lines. Otherwise end grows one character at a time; a
     * line is stored at the first length that exceeds maxWidth, which is the field width minus one
     * reference character, so that extra character has room.
     */
    public final void wrapText(final String value) {
        this.lines.removeAllElements();
        if (value != null && !"".equals(value)) {
            final int length = value.length();
            int end = 0;
            int start = 0;
            final int maxWidth = this.width - this.font.stringWidth("\u56fd");
            while (end <= length) {
                final String line = value.substring(start, end);
                if (this.font.stringWidth(line) <= maxWidth) {
                    if (end == length) {
                        this.lines.addElement(line);
                        break;
                    }
                    ++end;
                } else {
                    this.lines.addElement(line);
                    start = end;
                    ++end;
                }
            }
        }
    }

    public final void appendText(final String value) {
        this.text.append(value);
        this.cursorPos = this.text.length();
    }

    /**
     * Toggles blinkFrame between 0 and 1 at most once per 100 ms; it is called from paint, so the
     * blink only advances while the field repaints.
     */
    private void updateBlink() {
        if (System.currentTimeMillis() - this.lastBlinkTime >= 100L) {
            this.lastBlinkTime = System.currentTimeMillis();
            ++this.blinkFrame;
            if (this.blinkFrame > 1) {
                this.blinkFrame = 0;
            }
        }
    }

    /**
     * A release reports event 2 to the scene only with style bit 0x40000 set and a scene attached.
     */
    public final void onPointerUp(final int px, final int py) {
        if ((this.styleBits & 0x40000) != 0x0 && this.scene != null) {
            this.scene.onWidgetEvent(2, this, px, py);
        }
    }

    public final void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        final int top = this.y - this.getScrollY(this.scene);
        final short lineHeight = (short)this.font.getHeight();
        // Example: height 40 and font height 16 give 2 lines and offsetY (20 - 16) >> 1 = 2,
        // centring text in each line slot.
        final int lineCount = (this.height > lineHeight) ? (this.height / lineHeight) : 1;
        final short offsetY = (short)(this.height / (short)lineCount - lineHeight >> 1);
        String shown = this.text.toString();
        // password mode shows one '*' per character
        if (this.inputParams[1] == 4) {
            String masked = "";
            for (int length = shown.length(), i = 0; i < length; ++i) {
                masked = new StringBuffer().append(masked).append("*").toString();
            }
            shown = masked;
        }
        if (this.isSelectable() && this.inputParams[1] != 16) {
            this.drawBackground(graphics, this.x, top);
            // Pending input is spliced into the shown string unmasked, at the same positions
            // getLink uses when committing.
            if (this.cursorPos == 0) {
                shown = new StringBuffer().append(this.pendingText).append(shown).toString();
            } else if (this.cursorPos > 0 && this.cursorPos < this.text.length() && !this.pendingText.equals("")) {
                shown = new StringBuffer().append(shown.substring(0, this.cursorPos)).append(this.pendingText).append(shown.substring(this.cursorPos, shown.length())).toString();
            } else if (this.cursorPos >= this.text.toString().length()) {
                shown = new StringBuffer().append(shown).append(this.pendingText).toString();
            }
            // Cursor x is the summed width of the characters before the cursor plus the pending
            // ones; if shown is shorter, cursorPos is pulled back to its length.
            int cursorX = 0;
            for (int j = 0; j < this.cursorPos + this.pendingText.length(); ++j) {
                if (shown.length() > j) {
                    cursorX += this.font.charWidth(shown.charAt(j));
                } else {
                    this.cursorPos = shown.length();
                }
            }
            // The cursor is not drawn once it would pass the field width.
            if (cursorX < this.width) {
                graphics.drawString(this.cursorFrames[this.blinkFrame], this.x + cursorX, top + offsetY - 1, 0);
            }
            this.updateBlink();
        } else if ((this.styleBits & 0x10) != 0x0) {
            UiUtil.drawBorderedBox(graphics, this.x, top, this.width, this.height, 13552590, 0, Config.colors[10]);
        } else {
            this.drawBackground(graphics, this.x, top);
        }
        if ((this.styleBits & 0x10) != 0x0) {
            if (this.isSelectable()) {
                UiUtil.fillColorRect(graphics, this.x, top, this.width, this.height, 0, 16777215);
                graphics.setColor(0);
                graphics.drawLine(this.x, top, this.x + this.width, top);
                graphics.drawLine(this.x, top, this.x, top + this.height);
            }
            final int size = this.lines.size();
            // Drawing stops at the first line whose bottom would pass the field's bottom edge.
            for (int k = 0; k < size && top + offsetY + lineHeight * (k + 1) <= top + this.height; ++k) {
                graphics.setColor(0);
                graphics.drawString((String)this.lines.elementAt(k), this.x + 2, top + offsetY + lineHeight * k, 0);
            }
            if (this.isSelectable()) {
                // In wrapped mode the cursor is placed after the last line at the width of its
                // characters, not at cursorPos.
                int tailWidth = 0;
                int cursorLine = 0;
                if (size > 0) {
                    final String lastLine = (String)this.lines.elementAt(size - 1);
                    for (int l = 0; l < lastLine.length(); ++l) {
                        if (lastLine.length() > l) {
                            tailWidth += this.font.charWidth(lastLine.charAt(l));
                        }
                    }
                    cursorLine = (short)(size - 1);
                }
                if (top + offsetY + lineHeight * (cursorLine + 1) <= top + this.height) {
                    graphics.drawString(this.cursorFrames[this.blinkFrame], this.x + 1 + tailWidth, top + offsetY + lineHeight * cursorLine, 0);
                }
                this.updateBlink();
            }
        } else {
            // Single-line text is clipped to the field plus one pixel each way; resetClip at the
            // end clears the clip for both branches.
            UiUtil.setClipRect(graphics, this.x, top, this.width + 1, this.height + 1);
            graphics.setColor(16777215);
            graphics.drawString(shown, this.x + 2, top + offsetY, 0);
        }
        UiUtil.resetClip(graphics);
    }

    /**
     * Draws images[0] at the left, the same image with transform 2 at the right edge, and tiles
     * images[1] between them. Example: width 100 and a 10-pixel tile give span 80 and tiles at
     * offsets 0 to 80.
     */
    private void drawBackground(final Graphics graphics, final int left, final int top) {
        graphics.drawImage(this.images[0], left, top, 0);
        Animation.draw(graphics, this.images[0], 0, 0, this.images[0].getWidth(), this.images[0].getHeight(), 2, left + this.width - this.images[0].getWidth(), top, 0);
        for (int span = this.width - (this.images[1].getWidth() << 1), i = 0; i <= span; i += this.images[1].getWidth()) {
            graphics.drawImage(this.images[1], left + this.images[0].getWidth() + i, top, 0);
        }
    }

    /**
     * Screen y of the field after scene scrolling, the same top that paint uses.
     */
    public final int getFocusY() {
        return this.y - this.getScrollY(this.scene);
    }

    public final void releaseTiles() {
    }
}
