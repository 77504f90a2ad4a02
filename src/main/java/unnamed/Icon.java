/*
 * Draws a widget that stacks several layers: a stretched three-piece background from images, a
 * state tile chosen from tiles by the selectable and style bits, a main icon with a sub icon
 * centered on it, a text label that can scroll, an effect animation with an optional shadow, and a
 * translucent overlay when selected. Position and size live in the Widget fields, and each paint
 * subtracts the scene's scroll. setMainIcon and setIcon resize the widget, and readFrom builds one
 * from a layout stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Icon extends Widget {
    private String text;
    private GameImage subIcon;
    public byte effectType = 0;
    private byte alpha = 0;
    public int offsetY = 0;
    private int iconOffsetX = 0;
    public Animation effect;
    public int[] range;
    /**
     * Background id: nonzero makes paint clip to the widget bounds, and 10024 adds 25 pixels of
     * height under a main icon.
     */
    public int backgroundId;
    // Map jump target of a state-100 icon (main screen control 17).
    public int targetMapId;
    public int targetX;
    public int targetY;
    public String tag;
    private boolean textSet = false;
    private GameImage mainIcon;
    public boolean selected = false;
    public int scrollOffset = 0;
    public String hint = "";
    /** Numbers a cell text carries after it ("5abc@2@7@9" gives {2, 7, 9}). */
    public int[] params;
    /** Model ids a preview icon was built from. */
    public int[] imageIds;
    /** Cell data: a second text ("s...") and the locked mark ("l1"). */
    public String subText;
    public boolean locked;

    static {
        UiUtil.createAlphaImage(50, 50, 8, 1910568);
    }

    /**
     * Both trailing ints are ignored; applyLayout runs before style bit 2048 and the text are set.
     */
    public Icon(String textValue, int widthValue, int heightValue, int unused1, int unused2) {
        super(widthValue, heightValue, 0);
        applyLayout();
        styleBits |= 2048;
        setText(textValue);
        layer = 2;
    }

    /**
     * The last argument serves both as backgroundId, so a nonzero value clips painting to the
     * bounds, and as downLink, which lets paint draw the normal-state tile; the height is fixed at
     * 20.
     */
    public Icon(String textValue, int widthValue, int unused1, int unused2, short xValue, short yValue, short[] tileIds, int tileIndex) {
        super(widthValue, 20, 262144);
        // Bit 262144 makes onPointerUp forward presses to the scene, and bit 2048 centers the text.
        styleBits |= 262144 | 2048;
        setText(textValue);
        x = xValue;
        y = yValue;
        color = 16777215;
        layer = 2;
        tiles = tileIds;
        backgroundId = tileIndex;
        downLink = tileIndex;
        setEnabled(true);
    }

    public Icon(String textValue, int colorValue, int unused) {
        super(0, 0, 0);
        setText(textValue);
        // A colour of 0 counts as unset and becomes palette entry 6, so this constructor cannot
        // give black text.
        if (colorValue == 0) {
            colorValue = Config.colorPalette[6];
        }
        color = colorValue;
        layer = 2;
    }

    /**
     * One image per id, in order; paint uses images[0] for both end caps and images[1] for the
     * repeated middle, so two or more ids are needed before paint runs.
     */
    public final void loadImages2(int[] imageIds) {
        images = new Image[imageIds.length];
        int i = 0;
        while (i < images.length) {
            images[i] = GameImage.getImage(imageIds[i]);
            i++;
        }
    }

    public final void setText(String textValue) {
        textSet = false;
        text = textValue;
    }

    public final String getText() {
        return text;
    }

    /**
     * setIcon sizes the widget only while mainIcon is null, so once this has run the main icon's
     * size wins over the sub icon's.
     */
    public final void setMainIcon(GameImage imageValue) {
        mainIcon = imageValue;
        if (mainIcon != null) {
            // The widget takes the main icon's size. Height already equals the icon height when
            // offsetY is computed, so offsetY becomes 0.
            width = (width == mainIcon.getWidth()) ? width : mainIcon.getWidth();
            height = (height == mainIcon.getHeight()) ? height : mainIcon.getHeight();
            offsetY = (height >> 1) - (mainIcon.getHeight() >> 1);
            if (backgroundId == 10024) {
                height += 25;
            }
        }
    }

    public final void setIcon(GameImage imageValue) {
        subIcon = imageValue;
        if (subIcon != null && mainIcon == null) {
            // Style bit 256 first takes the width from loadWidth. A narrower sub icon is centered
            // through iconOffsetX, e.g. width 40 and icon 20 give 20 - 10 = 10; a wider one widens
            // the widget instead.
            if ((styleBits & 256) != 0) {
                width = subIcon.loadWidth();
            }
            height = subIcon.getHeight();
            if (subIcon.getWidth() < width) {
                iconOffsetX = (width >> 1) - (subIcon.getWidth() >> 1);
            } else {
                width = subIcon.getWidth();
            }
        }
        if (subIcon == null || subIcon.getImageId() == 5610000 || subIcon.getImageId() == 5824848) {
            effect = null;
        }
    }

    public final void setAlpha(int value) {
        alpha = (byte) value;
    }

    public final void paint(Graphics graphics) {
        // Drawing is shifted by the scene scroll, and offsetY moves it down.
        int offset = getScrollY(scene);
        int drawY = y - offset + offsetY;
        // A zero-height widget uses Config.frameCount as its height for the visibility test.
        int checkH = (height == 0) ? Config.frameCount : height;
        if (isOffscreen(drawY, checkH)) {
            return;
        }
        if (backgroundId != 0) {
            UiUtil.setClipRect(graphics, x, drawY, width, height);
        }
        if (images != null) {
            // Left cap at x, a second cap drawn by Animation.draw with transform 2 at the right
            // edge, then images[1] repeated from the left cap's end. Width 100, caps 10 and a
            // 16-pixel middle give span 80 and six tiles, the last ending at x + 106.
            graphics.drawImage(images[0], x, drawY, 0);
            Animation.draw(graphics, images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 2, x + width - images[0].getWidth(), drawY, 0);
            int span = width - (images[0].getWidth() << 1);
            int k = 0;
            while (k <= span) {
                graphics.drawImage(images[1], x + images[0].getWidth() + k, drawY, 0);
                k += images[1].getWidth();
            }
        }
        // A selectable widget without bit 8 draws its highlighted tile. Otherwise, with bit 262144
        // clear or bit 8 set, only bit 1024 draws: the normal tile while slots[8] is -1, the
        // second tile when it is not; with 262144 set and 8 clear the normal tile is drawn.
        // paintSub's normal tile needs a link other than -1.
        if (!isSelectable() || (styleBits & 8) != 0) {
            if ((styleBits & 262144) == 0 || (styleBits & 8) != 0) {
                if ((styleBits & 1024) != 0 && slots[8] == -1) {
                    if ((styleBits & 8192) != 0) {
                        paintMain(graphics, x, drawY, width, height, false);
                    } else if (upLink != -1 || downLink != -1 || leftLink != -1 || rightLink != -1) {
                        paintSub(graphics, x, drawY, width, height, false);
                    }
                } else if ((styleBits & 1024) != 0 && slots[8] != -1) {
                    paintSub(graphics, x, drawY, width, height, true);
                }
            } else if ((styleBits & 8192) != 0) {
                paintMain(graphics, x, drawY, width, height, false);
            } else if (upLink != -1 || downLink != -1 || leftLink != -1 || rightLink != -1) {
                paintSub(graphics, x, drawY, width, height, false);
            }
        } else if ((styleBits & 8192) != 0) {
            paintMain(graphics, x, drawY, width, height, true);
        } else {
            paintSub(graphics, x, drawY, width, height, true);
        }
        int gap = (subIcon != null) ? subIcon.getWidth() : 0;
        int drawX = x;
        int iconX = x;
        int iconY = drawY;
        int textW = UiUtil.measureString(text);
        int textX;
        if (mainIcon != null) {
            mainIcon.draw(graphics, iconX, iconY, alpha);
            if (subIcon != null) {
                subIcon.draw(graphics, iconX + ((width - subIcon.getWidth()) >> 1), iconY + ((mainIcon.getHeight() - subIcon.getHeight()) >> 1), alpha);
            }
            textX = 0;
        } else {
            if (subIcon != null) {
                if (backgroundId != 0) {
                    UiUtil.setClipRect(graphics, x, drawY, width, height);
                }
                subIcon.draw(graphics, iconX + ((width - subIcon.getWidth()) >> 1), iconY + ((height - subIcon.getHeight()) >> 1), alpha);
            }
            textX = 0;
        }
        if (text != null && !text.equals("")) {
            // Bit 16777216 right-aligns and wins over 2048, which centers; with neither the text
            // starts at 0. Width 60 and text 20, centered, give textX 20.
            if ((styleBits & 16777216) != 0) {
                textX = width - textW;
            } else if ((styleBits & 2048) != 0) {
                textX = (width - textW) >> 1;
            }
            int textDrawX = drawX + textX + gap;
            // Bit 256 pulls the text back by one and a half icon widths, never left of x: x 0,
            // textX 20 and gap 16 give 36 - 24 = 12.
            if ((styleBits & 256) != 0) {
                textDrawX -= gap * 3 / 2;
                if (textDrawX < x) {
                    textDrawX = x;
                }
            }
            if ((styleBits & 2048) != 0) {
                // drawY already adds offsetY, so subtracting it centers the text on the unshifted
                // box, with Config.frameCount taken as the text height.
                int textY = iconY + ((height - Config.frameCount) >> 1) - offsetY;
                UiUtil.drawRichString(graphics, text, textDrawX, textY, color, 0);
            } else {
                // Text wider than slots[0] moves left 3 pixels per paint. With slots[0] 50 the
                // offset goes 0, -3, ... -51, then -54 reaches 52 and jumps to 50, so the text
                // comes back in from the right.
                if (slots[2] != -1 && textW > slots[0]) {
                    scrollOffset -= 3;
                    if (-scrollOffset >= slots[0] + 2) {
                        scrollOffset = slots[0];
                    }
                }
                if (slots[2] == -1 || slots[2] == 0) {
                    slots[2] = y;
                    scrollOffset = 0;
                }
                int textY = iconY + ((height - Config.frameCount) >> 1) - offsetY;
                UiUtil.drawRichString(graphics, text, textDrawX + scrollOffset, textY, color, 0);
            }
        }
        int ex = x;
        int ey = y - offsetY;
        if (effect != null) {
            int effectX;
            int effectY;
            // The effect is anchored at the bottom edge of the centered sub icon, or with no sub
            // icon at iconOffsetX and the widget's bottom.
            if (mainIcon != null && subIcon != null) {
                effectX = ex + ((mainIcon.getWidth() - subIcon.getWidth()) >> 1);
                effectY = ey + ((mainIcon.getHeight() - subIcon.getHeight()) >> 1) + subIcon.getHeight();
            } else if (subIcon != null) {
                effectX = ex + ((width - subIcon.getWidth()) >> 1);
                effectY = ey + ((height - subIcon.getHeight()) >> 1) + subIcon.getHeight();
            } else {
                effectX = ex + iconOffsetX;
                effectY = ey + height;
            }
            if (mainIcon != null && (mainIcon.getImageId() == 49 || mainIcon.getImageId() == 50)) {
                effectY -= 20;
            }
            // Type 0 moves the effect right by half the width and up 10, type 2 right 4 and up 4,
            // and type 1 leaves it in place.
            if (effectType == 0) {
                effectX += (width / 2);
                effectY -= 10;
            } else if (effectType == 2) {
                effectX += 4;
                effectY -= 4;
            }
            // A type 1 effect advances only once its loopCount reaches 2; every other type calls
            // tick(100) on each paint.
            if (effectType != 1 || effect.loopCount >= 2) {
                effect.tick(100);
            }
            // Animations whose id lies in the 100000 blocks 1, 2 or 7 get a shadow. The shadow
            // image is loaded once and shared through UnitSprite.
            if (effect.animId / 100000 == 1 || effect.animId / 100000 == 2 || effect.animId / 100000 == 7) {
                if (UnitSprite.shadowImage == null) {
                    UnitSprite.shadowImage = GameImage.getImage(700401);
                }
                UiUtil.drawImageIfPresent(graphics, UnitSprite.shadowImage, effectX - 14, effectY - offset - 2);
            }
            effect.draw(effectX, effectY - offset, graphics);
        }
        if (selected) {
            // The highlight is rebuilt on every paint.
            graphics.drawImage(UiUtil.createAlphaImage(width, height, 8, 1910568), x, y, alpha);
        }
    }

    /**
     * Takes the size of tiles[0] as the widget's own width and height, then draws tiles[0] when
     * highlight is set and tiles[1] otherwise, at that size. An exception from missing tiles or
     * images is printed and the draw skipped.
     */
    private void paintMain(Graphics graphics, int drawX, int drawY, int slotW, int slotH, boolean highlight) {
        try {
            Image img = GameImage.getImage(tiles[0]);
            width = slotW == img.getWidth() ? slotW : img.getWidth();
            height = slotH == img.getHeight() ? slotH : img.getHeight();
            if (highlight) {
                Animation.draw(graphics, img, 0, 0, width, height, alpha, drawX, drawY, 0);
            } else {
                Animation.draw(graphics, GameImage.getImage(tiles[1]), 0, 0, width, height, alpha, drawX, drawY, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stream order: a skipped UTF string, the common widget fields, the text, an int image id and
     * a byte flag (a sub icon only when the id is positive), a style byte, a skipped byte, the
     * type byte, a tile count byte and that many ints.
     */
    public static Widget readFrom(int id, byte layer, DataInputStream stream) throws IOException {
        Icon animated = new Icon("", 0, 0, 0, -1);
        stream.readUTF();
        Widget.readWidget(animated, id, layer, stream);
        animated.setText(stream.readUTF());
        int resourceId = stream.readInt();
        byte flag1 = stream.readByte();
        if (resourceId > 0) {
            animated.setIcon(new GameImage(resourceId, flag1));
        }
        int alpha2 = 0;
        byte a2 = stream.readByte();
        stream.readByte();
        // Bit 1 wins over bit 2; the chosen 0, 1 or 2 goes through mapIndex into alpha.
        if ((a2 & 1) != 0) {
            alpha2 = 1;
        } else if ((a2 & 2) != 0) {
            alpha2 = 2;
        }
        animated.alpha = (byte) mapIndex(alpha2);
        animated.type = stream.readByte();
        byte count = stream.readByte();
        if (count > 0) {
            animated.tiles = new short[count];
        }
        int i = 0;
        while (i < count) {
            // Each int is cut to a short, so 70000 becomes 4464.
            animated.tiles[i] = (short) stream.readInt();
            i++;
        }
        return animated;
    }

    /**
     * The last decimal digit picks the effect: digits 6 to 9, for values in either Item range,
     * give animation id (digit - 6) * 1000 + 2030000, so a value ending in 8 gives 2032000. A
     * negative value has a negative digit and clears the effect.
     */
    public final void updateEffect(long value) {
        int value2 = (int) (value % 10L);
        if (value2 >= 6 && (Item.isInRange(100, value) || Item.isInRange(209, value))) {
            StringBuffer sb = new StringBuffer();
            sb.append("").append((value2 - 6) * 1000 + 2030000);
            effect = Animation.create(sb.toString(), Config.pathParts[3], 0);
            effect.setFrame(0, 0);
            effectType = 1;
        } else {
            effect = null;
            effectType = 0;
        }
    }

    public final void setEffectByTick(byte value) {
        byte index = (byte) (value - 6);
        if (index >= 0 && index <= 3) {
            effectType = 1;
        }
    }

    public final void setInfo(Item item) {
        if (item == null) {
            return;
        }
        setIcon(item.getSprite());
        setText(item.name);
    }

    public final void setEffect(Animation animation) {
        effect = animation;
        // An effect whose first image id is 712001 also adds this widget to ScreenManager's
        // screens list.
        if (effect != null && effect.imageIds[0] == 712001) {
            ScreenManager.getInstance().screens.addElement(this);
        }
    }

    public final Animation getEffect() {
        return effect;
    }

    public final void playEffect(int value) {
        if (effect != null) {
            effect.setFrame(value, 0);
        }
    }

    public final void onPointerUp(int x, int y) {
        if ((262144 & styleBits) != 0 && scene != null) {
            scene.onWidgetEvent(2, this, x, y);
        }
    }

    public final void onPointerDown(int x, int y) {
    }

    public final void onDrag(int unused, int unused2) {
    }

    public final int getFocusY() {
        int offset = getScrollY(scene);
        return y - offset;
    }

    public final int getHeight2() {
        return height;
    }

    /**
     * mainSelected draws tiles[1], which needs two or more tiles, and otherwise tiles[0]. Unlike
     * paintMain the widget keeps its size; the image is centered horizontally, and vertically only
     * when the slot is taller (slot 30, image 20: 5 pixels down).
     */
    private void paintSub(Graphics graphics, int baseX, int baseY, int slotW, int slotH, boolean mainSelected) {
        Image image = null;
        if (mainSelected) {
            if (tiles != null && tiles.length > 1) {
                image = GameImage.getImage(tiles[1]);
            }
        } else {
            if (tiles != null) {
                image = GameImage.getImage(tiles[0]);
            }
        }
        if (image == null) {
            return;
        }
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int drawY = slotH > imgH ? baseY + ((slotH - imgH) >> 1) : baseY;
        try {
            Animation.draw(graphics, image, 0, 0, imgW, imgH, 0, baseX + ((slotW - imgW) >> 1), drawY, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Evicts both icons' images from the GameImage cache by id before the widget's own tiles are
     * released.
     */
    public final void releaseTiles() {
        if (subIcon != null) {
            GameImage.removeCached(subIcon.getImageId());
            subIcon = null;
        }
        if (mainIcon != null) {
            GameImage.removeCached(mainIcon.getImageId());
            mainIcon = null;
        }
        super.releaseTiles();
    }
}
