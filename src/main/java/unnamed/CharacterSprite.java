/*
 * A character sprite on the map: paint turns its map keys into screen coordinates through
 * MapController, draws the sprite through the parent class, places a name label and then calls
 * drawQueues. Most getters read numbered entries of the attribute vector built in the constructor,
 * while getAttackBonus and getDefense read global player and item-slot state. The style byte picks
 * the label's colour, width measure, offset and shadow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CharacterSprite extends UnitSprite {

    static {
        new Vector();
    }

    public CharacterSprite linkedSprite = null;

    private byte style;

    /**
     * Kept apart from the level given to the constructor: setLevel writes only this field, read
     * back by getLevel2, while getLevel reads int attribute 0.
     */
    private int level2 = 0;

    /**
     * Passes zero coordinates and a zero byte to the parent along with textColor and y, then sets
     * type 2, a thirty-slot attribute vector and frame colour Config.colors[5].
     */
    public CharacterSprite(int level, int textColor, byte style, String label, int y) {
        super(0, 0, (byte) 0, textColor, y);
        this.level = level;
        type = 2;
        attrs = new Vector(30);
        super.frame = Config.colors[5];
        this.style = style;
        super.label = label;
        colorIndex = 0;
    }

    public final byte getStyle() {
        return style;
    }

    public final void setLevel(int level) {
        this.level2 = level;
    }

    public final int getLevel2() {
        return level2;
    }

    public final void paint(Graphics g) {
        int baseX = MapController.getInstance().toScreenX(primaryKey);
        int baseY = MapController.getInstance().toScreenY(secondaryKey);
        super.drawSprite(g, baseX, baseY);
        // With a display set, this class's drawLabel draws 50 pixels above the base point; when
        // display is null, every branch below ends in the parent drawLabel at the base point
        // itself.
        if (this.display != null) {
            drawLabel(g, baseX, baseY - 50);
        } else {
            if (Settings.labelMode == 1 || Settings.labelMode == 3) {
                if (getIntAttr(2) != GameWorld.player.getLevel()) {
                    if (this.display == null) {
                        super.drawLabel(g, baseX, baseY);
                    }
                } else {
                    super.drawLabel(g, baseX, baseY);
                }
            } else {
                super.drawLabel(g, baseX, baseY);
            }
        }
        drawQueues();
    }

    public final int drawLabel(Graphics g, int x, int y) {
        boolean shadowed = false;
        // Take the name attribute when no label is set, or when the label is empty and a name exists
        if (label == null || (label.equals("") && getStringAttr(3) != null && getStringAttr(3).length() > 0)) {
            label = getStringAttr(3);
            if (label == null) {
                return 0;
            }
        }
        byte labelAlign = (byte) Config.labelOffset;
        int labelColor = 16777215;
        // Style 1 draws plain text in Config.colors[4], measured with measureString; any other
        // style keeps white (0xFFFFFF), turns on the shadow, and uses altLabelOffset and
        // stringWidth.
        if (style == 1) {
            labelColor = Config.colors[4];
        } else {
            shadowed = true;
            labelAlign = Config.altLabelOffset;
        }
        labelWidth = !shadowed ? UiUtil.measureString(label) : UiUtil.stringWidth(label);
        // Centres the text on x: a label 40 pixels wide asked for at x = 100 starts at 80, and
        // that left edge is returned.
        x -= labelWidth >> 1;
        // The text goes at y, which paint puts 50 pixels above the sprite.
        drawAlign = (byte) (labelAlign + 45);
        UiUtil.drawShadowText(g, label, x, y, Config.labelFont, labelColor, colorIndex, shadowed);
        return x;
    }

    public final int getLevel() {
        return getIntAttr(0);
    }

    public final String getLabel() {
        return getStringAttr(3);
    }

    public final int getTypeCode() {
        return getIntAttr(1);
    }

    public final short getAttackBonus() {
        return GameWorld.player.getAttackBonus();
    }

    public final int getRange() {
        return getIntAttr(5);
    }

    public final short getSpeed() {
        return getShortAttr(10);
    }

    public final int getMaxHealth() {
        return getIntAttr(14);
    }

    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
    }

    public final boolean tryMove(byte direction, boolean flag, int x, int y) {
        return super.tryMove(direction, flag, x, y);
    }

    public final int getDefense() {
        // Returns -1 until GameWorld.itemSlots exists, then the int value held in slot 4.
        if (GameWorld.itemSlots == null) {
            return -1;
        }
        return GameWorld.itemSlots[4].asInt();
    }
}
