/*
 * A unit sprite on the tile map. It keeps a tile position (x, y), a pixel position (primaryKey,
 * secondaryKey), a display Animation built from a numeric type code, and a Vector of typed
 * attributes read by index. Movement starts in applyAction or walkToward, which set pendingAction
 * and call tryAction. tryAction hands off to tryMoveDirection, which shifts the pixel position by
 * one step, lets tryMove accept or refuse the tile it reaches, undoes the shift on refusal and may
 * try a sidestep. Route following runs moveToTile (which asks PathFinder for a path), then
 * advancePath on each call to take the head node, then updateWalk to turn, animate and retry.
 * Static fields hold state shared by every unit: the selection, its effect animation, the shadow
 * image and lookup tables.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The inherited type value (64, 4, 2, 1, 8 or 0) decides which attribute index each stat getter
 * reads and which list moveToTile reorders.
 */
public class UnitSprite extends Sprite {
    /**
     * 7 means idle: isIdle tests for it, finishAction sets it, and beginWalk sets 0 while walking.
     */
    public byte moveState;
    // State byte the server sends with a unit (1 shows frame 1 of a group-7 display).
    public byte state;
    /**
     * updateFlip mirrors the display when this is 1 and unmirrors it when this is 3; updateWalk
     * sets 3 for leftward codes and 1 for rightward ones.
     */
    public byte direction;
    /**
     * Mirrors whether flag 2 is set on the display. It also picks the shadow offset in drawSprite
     * and the sidestep direction in tryMoveDirection.
     */
    public boolean mirrored;
    public int level;
    /**
     * drawLabel fills this from getLabel when it is null, or empty while getLabel has text.
     */
    public String label;
    public int labelWidth;
    /**
     * Each element's class must match the getter used (ByteValue, ShortValue, IntItem, TextItem),
     * or the cast fails. An index past the end gives 0, or null for getStringAttr, but the Vector
     * itself must be set before any getter runs.
     */
    public Vector attrs;
    /**
     * Set only by select with a non-null unit. When it is null, drawEffect drops sharedEffect
     * after its next draw.
     */
    public static UnitSprite selectedSprite;
    public static int sharedIndex;
    public static long timestamp;
    /**
     * Created once by select and then restarted on each later selection rather than rebuilt.
     */
    public static Animation sharedEffect;
    public Animation display;
    /**
     * The constructors start this at Config.animFrames[0]. paint overwrites it with animFrames[6]
     * before drawing a label.
     */
    public int frame;
    public int colorIndex;
    public static int defaultSpeed;
    /**
     * Last position seen by hasMoved. moveToTile also writes the requested target tile here before
     * pathfinding.
     */
    private short prevX;
    private short prevY;
    /**
     * Nodes from PathFinder, with the next tile at index 0. null means no route. An empty Vector
     * makes advancePath centre the unit on its tile.
     */
    public Vector path;
    /**
     * Set by advancePath when the head node is not the current tile. updateWalk does nothing while
     * this is false and clears it on its second call.
     */
    public boolean pathChanged;
    /**
     * Counts updateWalk calls since pathChanged was set, so each path step gets at most one extra
     * tryAction.
     */
    private byte retryCount;
    /**
     * One of Config.moveCodes[2..5], or a diagonal code 10000–10003. tryAction leaves it unchanged
     * when given 0.
     */
    public short pendingAction;
    private Vector attackEffects;
    private Vector hitEffects;
    /**
     * The tile left at the most recent tile change. Followers and tryCollide walk toward this
     * tile.
     */
    public short tileX;
    public short tileY;
    public int waitTicks;
    public int typeCode;
    /**
     * 0 while the unit's defense bit 0 is clear. updateTimer stamps it once when the bit appears,
     * and a non-zero value stops onStep from running.
     */
    private long lastTurnTime;
    /**
     * Loaded by the first call to the five-argument constructor and shared by all units.
     */
    public static Image shadowImage;
    public static IntList statTable;
    public static byte[] sizeTable;
    public static byte[] modelHeader;
    public static byte[] nameTable;
    public static Vector cache;
    public static Vector modelParts;
    public static byte[] partIndexes;
    static byte drawAlign;
    public int tickCounter;
    public int depth;
    /**
     * Each of the three caches starts at -1 until the matching load method runs.
     */
    private int cachedDefense;
    private int cachedRange;
    private int cachedRank;
    
    /**
     * Leaves the unit idle, with no display, tile or attributes. Callers must set attrs and
     * display before using the getters or finishAction.
     */
    public UnitSprite() {
        this.moveState = 7;
        this.label = "";
        this.labelWidth = 0;
        this.frame = Config.animFrames[0];
        this.colorIndex = 0;
        this.path = new Vector();
        this.pathChanged = false;
        this.retryCount = 0;
        this.pendingAction = 0;
        this.attackEffects = new Vector(2);
        this.hitEffects = new Vector(2);
        this.typeCode = 0;
        this.tickCounter = 0;
        this.cachedDefense = -1;
        this.cachedRange = -1;
        this.cachedRank = -1;
    }
    
    /**
     * n and n2 are the tile column and row, stored as bytes. refreshTile runs before setTypeCode
     * so the pixel position exists first. display is cleared so the group-7 branch of setTypeCode
     * builds a new Animation.
     */
    public UnitSprite(final int n, final int n2, final byte direction, final int typeCode, final int n3) {
        this.moveState = 7;
        this.label = "";
        this.labelWidth = 0;
        this.frame = Config.animFrames[0];
        this.colorIndex = 0;
        this.path = new Vector();
        this.pathChanged = false;
        this.retryCount = 0;
        this.pendingAction = 0;
        this.attackEffects = new Vector(2);
        this.hitEffects = new Vector(2);
        this.typeCode = 0;
        this.tickCounter = 0;
        this.cachedDefense = -1;
        this.cachedRange = -1;
        this.cachedRank = -1;
        this.display = null;
        this.x = (byte)n;
        this.y = (byte)n2;
        this.direction = direction;
        this.typeCode = typeCode;
        this.refreshTile();
        this.setTypeCode(typeCode, n3);
        if (UnitSprite.shadowImage == null) {
            // The shadow drawn under every unit by drawSprite is loaded here, only while the
            // static is still null.
            UnitSprite.shadowImage = GameImage.getImage(700401);
        }
    }
    
    /**
     * Converts a tap in map pixels to a tile and asks DialogHost for a move on the current map.
     * Tapping the unit's own tile does nothing.
     */
    public final void navigateTo(final int pixelX, final int pixelY) {
        final Node pixelToTile = MapController.getInstance().pixelToTile(pixelX, pixelY);
        if (pixelToTile.x != this.x || pixelToTile.y != this.y) {
            // Dropping the old route here makes advancePath stop following it once the new move is
            // requested.
            if (this.path != null) {
                this.path.removeAllElements();
                this.path = null;
            }
            DialogHost.getInstance().requestMove(MapController.getInstance().mapId, pixelToTile.x, pixelToTile.y, false);
        }
    }
    
    /**
     * The group is the code divided by 100000 and the sub-type is its last digit; for example
     * 101203 gives group 1 and sub-type 3. Negative codes are ignored. Group 1 and 2 codes share
     * the base model "101000", with group, sub-type and code applied by Animation.applyBase.
     */
    public final void setTypeCode(final int n, final int n2) {
        if (n < 0) {
            return;
        }
        if (n == 0) {
            // Code 0 builds its display from the decimal string of the code, with 2 as the third
            // argument.
            this.display = Animation.create(new StringBuffer().append("").append(n).toString(), "", 2);
            return;
        }
        final byte b = (byte)(n / 100000);
        final byte b2 = (byte)(n % 10);
        if (b == 1 || b == 2) {
            this.display = Animation.create("101000", Config.names[3], 0);
            Animation.applyBase(this.display, b, b2, n);
        }
        else if (b == 7) {
            int n3 = n / 100;
            int n4 = n;
            // Codes 7529xx collapse to model 7529 and use the last two digits as the frame; for
            // example 752905 gives model 7529 and frame 5.
            if (n3 == 7529) {
                n4 = n3;
            }
            if (this.display == null) {
                this.display = Animation.create(n4, n2, 7);
            }
            // If the model's data is not loaded and UiUtil.attachItem cannot supply it, the image
            // is requested and the method returns before any frame is set.
            if (this.display.data == null && !UiUtil.attachItem(n4, this, this.display)) {
                Animation.requestImage(n4, this.display.variant);
                return;
            }
            if (this.display == null) {
                this.display = Animation.create(102000, 0, 7);
            }
            if (n3 == 7529) {
                this.display.setFrame(n % 100, 0);
            }
            else {
                this.finishAction();
            }
        }
        // Codes 7450–7475 fall in group 0, so none of the branches above runs for them. These
        // codes and 2030000 always get a new display started at frame 0.
        if ((n >= 7450 && n <= 7475) || n == 2030000 || n == 7474) {
            this.display = Animation.create(n, 0, 0);
            this.display.setFrame(0, 0);
        }
        // Re-applies the display's current frame index, restarting that frame with 0 as the second
        // argument.
        this.display.setFrame(this.display.frameIndex, 0);
        if (this.display == null) {
            this.display = Animation.create(n, 0, 0);
            this.display.animId = n;
        }
    }
    
    /**
     * Any non-zero action cancels the player's auto-pathing, whichever unit this is called on. The
     * step is Config.defaultStep on both axes.
     */
    public final boolean applyAction(final int n) {
        if (GameWorld.player.autoPathing && n != 0) {
            GameWorld.player.autoPathing = false;
        }
        return this.tryAction(n, true, true, Config.defaultStep, Config.defaultStep);
    }
    
    /**
     * The argument is not read; the result depends only on moveState.
     */
    public final boolean isIdle(final int n) {
        return this.moveState == 7;
    }
    
    /**
     * Creates an empty display first even when the source is null. The source's fields are
     * assigned, not cloned, so both Animations then hold the same objects.
     */
    public final void copyDisplay(final Animation display) {
        if (this.display == null) {
            this.display = new Animation();
        }
        if (display == null) {
            return;
        }
        this.display.animId = display.animId;
        this.display.indexMap = display.indexMap;
        this.display.imageIds = display.imageIds;
        this.display.data = display.data;
        this.display.images = display.images;
    }
    
    /**
     * n2 is a type code, and 0 falls back to this unit's own code when attrs is set. Groups 1 and
     * 2 return to the idle pose. Group 3, for example 301005, sets the frame given by
     * lookupValue(2, 1, indexMap). Group 4 changes nothing.
     */
    public final void updateState(final int n, final int n2, final int n3) {
        int typeCode = n2;
        if (n2 == 0 && this.attrs != null) {
            typeCode = this.getTypeCode();
        }
        final int n4 = typeCode / 100000;
        if (n4 == 1 || n4 == 2) {
            this.finishAction();
        }
        else if (n4 == 4 || n4 == 3) {
            if (this.display != null && n4 == 3) {
                final ImageCache imageMap = this.display.indexMap;
                this.display.setFrame(GameNetwork.lookupValue(2, 1, imageMap), 0);
            }
        }
    }
    
    /**
     * Needs an existing display. Only imageIds and data are taken, so animId and the image cache
     * stay as they were.
     */
    public final void copyEffect(final Animation display) {
        this.display.imageIds = display.imageIds;
        this.display.data = display.data;
    }
    
    public final Animation getDisplay() {
        return this.display;
    }
    
    /**
     * The id units are matched by, the same value as getLevel.
     */
    public final int getId() {
        return this.getLevel();
    }
    
    public final short getAttr(final int n) {
        return this.getShortAttr(n);
    }
    
    public final int getAttrValue(final int n) {
        return this.getIntAttr(n);
    }
    
    /**
     * The model is the type code the display is built from.
     */
    public final int getModelId() {
        return this.getTypeCode();
    }
    
    /**
     * Takes the shared data of a freshly loaded model, as copyDisplay does.
     */
    public final void setAnimation(final Animation animation) {
        this.copyDisplay(animation);
    }
    
    public final boolean hasState(final int n) {
        return this.isIdle(n);
    }
    
    public final void stopMoving() {
        this.finishAction();
    }
    
    /**
     * Re-picks the label colour after the move cost attribute changed, as updateTimer does.
     */
    public static void updateBadge(final UnitSprite sprite) {
        updateTimer(sprite);
    }
    
    public static void select(final UnitSprite selectedSprite) {
        // A type-8 target whose getLevel3 is 200 sends command 6 with its level and pixel
        // position. That happens only when a unit is already selected, the player's defense has
        // neither bit of 0x20010, and more than 3000 ms have passed since the last command.
        if (selectedSprite != null && selectedSprite.type == 8 && ((PlayerCard)selectedSprite).getLevel3() == 200 && UnitSprite.selectedSprite != null && (GameWorld.player.getDefense() & 0x20010) == 0x0 && System.currentTimeMillis() - Settings.lastCommandTime > 3000L) {
            PacketRouter.sendCommand(6, ((PlayerCard)selectedSprite).getLevel(), (short)selectedSprite.primaryKey, (short)selectedSprite.secondaryKey, (short)0);
            Settings.lastCommandTime = System.currentTimeMillis();
        }
        // A null argument keeps the previous selection. Any other unit becomes selected, and the
        // effect restarts at frame 0 with flag 1 set.
        if (selectedSprite != null) {
            UnitSprite.selectedSprite = selectedSprite;
            if (UnitSprite.sharedEffect == null) {
                UnitSprite.sharedEffect = Animation.create("6900000", Config.names[3], 0);
            }
            UnitSprite.sharedEffect.setFrame(0, 0);
            UnitSprite.sharedEffect.setFlag(1, true);
        }
    }
    
    public int getLevel() {
        return this.level;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    /**
     * Type 64 reads short attribute 4; types 4 and 1 read short attribute 5. Type 2 passes the
     * first filter but reaches the default and gets 0, as do all other types.
     */
    public short getAttackBonus() {
        if (this.type != 64) {
            if (this.type != 4) {
                if (this.type != 2 && this.type != 1) {
                    return 0;
                }
            }
        }
        switch (this.type) {
            case 64: {
                return this.getShortAttr(4);
            }
            case 4: {
                return this.getShortAttr(5);
            }
            case 1: {
                return this.getShortAttr(5);
            }
            default: {
                return 0;
            }
        }
    }
    
    public int getTypeCode() {
        return this.typeCode;
    }
    
    /**
     * Types outside groups 1 and 2 give 2. Groups 1 and 2 give 1 at tier 1 and 0 otherwise. For
     * example 101203 has tier 1 and so gives 1. beginWalk and finishAction choose animations from
     * this value.
     */
    private byte computeState() {
        byte b = 2;
        final byte b2 = (byte)(this.typeCode / 100000);
        if (b2 == 1 || b2 == 2) {
            b = (byte)((this.getTier() != 1) ? 0 : 1);
        }
        return b;
    }
    
    public final byte getTypeGroup() {
        return (byte)(this.typeCode / 100000);
    }
    
    public final byte getSubType() {
        return (byte)(this.typeCode % 10);
    }
    
    /**
     * The hundreds digit minus one, so 101203 gives 1 and a hundreds digit of 0 gives -1.
     */
    public final byte getTier() {
        return (byte)(this.typeCode / 100 % 10 - 1);
    }
    
    /**
     * The base value -1 falls in updateTimer's lowest band (20 or less).
     */
    public short getMoveCost() {
        return -1;
    }
    
    public final int getHealth() {
        return this.getIntAttr(19);
    }
    
    /**
     * Type 64 reads int attribute 2, type 4 reads 4, type 1 reads 33, and all other types give 0.
     * updateTimer tests bit 0 of the result.
     */
    public int getDefense() {
        if (this.type != 64) {
            if (this.type != 4) {
                if (this.type != 1) {
                    return 0;
                }
            }
        }
        if (this.type == 64) {
            return this.getIntAttr(2);
        }
        if (this.type == 4) {
            return this.getIntAttr(4);
        }
        if (this.type == 1) {
            return this.getIntAttr(33);
        }
        return 0;
    }
    
    /**
     * Hook that updateTimer calls with the chosen frame value; the base class does nothing.
     */
    public void onStep(final int n, final int n2) {
    }
    
    /**
     * Does nothing on maps whose flags include 0x4000000 or 0x40000000. With defense bit 0 clear,
     * a move cost picks a frame by band; for example 35 falls in the ≤50 band and gives
     * animFrames[2]. In that case onStep receives the frame. Once the bit is set, the first call
     * stamps lastTurnTime, and onStep does not run until the bit clears again.
     */
    public static void updateTimer(final UnitSprite sprite) {
        if ((MapController.getInstance().mapFlags & 0x4000000) != 0x0 || (MapController.getInstance().mapFlags & 0x40000000) != 0x0) {
            return;
        }
        final short moveCost = sprite.getMoveCost();
        int n = 0;
        if ((sprite.getDefense() & 0x1) == 0x0) {
            if (moveCost <= 20) {
                // In the lowest band, units whose level equals the player's get animFrames[6], and
                // all others get animFrames[0].
                if (GameWorld.player.getLevel() == sprite.getLevel()) {
                    n = Config.animFrames[6];
                }
                else {
                    n = Config.animFrames[0];
                }
            }
            else if (moveCost <= 50) {
                n = Config.animFrames[2];
            }
            else if (moveCost <= 100) {
                n = Config.animFrames[7];
            }
            else {
                n = Config.animFrames[10];
            }
            sprite.lastTurnTime = 0L;
        }
        else if (sprite.lastTurnTime == 0L) {
            n = Config.animFrames[8];
            sprite.lastTurnTime = System.currentTimeMillis();
        }
        if (sprite.lastTurnTime == 0L) {
            sprite.onStep(n, 0);
        }
    }
    
    /**
     * Only directions 1 and 3 change the mirror; 0 and 2 keep the current facing. The flag is
     * written only when the facing actually changes.
     */
    public final void updateFlip() {
        if (this.display != null) {
            if (this.direction == 1 && !this.mirrored) {
                this.mirrored = true;
                this.display.setFlag(2, true);
            }
            else if (this.direction == 3 && this.mirrored) {
                this.mirrored = false;
                this.display.setFlag(2, false);
            }
        }
    }
    
    /**
     * Walk animation 3 for state 1, 1 for state 0 and 5 for state 2. The unit is marked as walking
     * before the animation and facing are applied.
     */
    public final void beginWalk() {
        final byte computeState = this.computeState();
        int n = 1;
        if (computeState == 1) {
            n = 3;
        }
        else if (computeState == 0) {
            n = 1;
        }
        else if (computeState == 2) {
            n = 5;
        }
        this.moveState = 0;
        this.playAnim(n);
        this.updateFlip();
    }
    
    /**
     * Needs a non-null display, because the idle frame comes from lookupValue(1, direction,
     * indexMap). Tier-1 units of groups 1 and 2 use frame 2 unless their type is 8. Type 0 is
     * checked last, so it always ends on frame 0.
     */
    public void finishAction() {
        int n = GameNetwork.lookupValue(1, this.direction, this.display.indexMap);
        this.updateFlip();
        this.moveState = 7;
        if (this.computeState() == 1 && this.type != 8) {
            n = 2;
        }
        if (this.type == 0) {
            n = 0;
        }
        this.playAnim(n);
    }
    
    public final void playAnim(final int n) {
        if (this.display != null) {
            this.display.setFrame(n, 0);
        }
    }
    
    /**
     * Also syncs prevX/prevY, so hasMoved will not report this jump, and the old tile a follower
     * is sent toward.
     */
    public void setPosition(final int col, final int row) {
        this.x = (byte)col;
        this.y = (byte)row;
        this.prevX = this.x;
        this.prevY = this.y;
        this.tileX = this.x;
        this.tileY = this.y;
        this.refreshTile();
    }
    
    /**
     * Reports a change in position and records it, so a second call returns false until the unit
     * moves again. The argument is not read.
     */
    public final boolean hasMoved(final boolean b) {
        if (this.prevX != this.x || this.prevY != this.y) {
            this.prevX = this.x;
            this.prevY = this.y;
            return true;
        }
        return false;
    }
    
    /**
     * primaryKey and secondaryKey act as the pixel x and y of the unit, taken from MapController's
     * position for the current tile.
     */
    private void refreshTile() {
        final Node tileToPixel = MapController.getInstance().tileToPixel(this.x, this.y);
        this.primaryKey = (short)tileToPixel.x;
        this.secondaryKey = (short)tileToPixel.y;
    }
    
    public final byte getByteAttr(final int n) {
        if (n < this.attrs.size()) {
            return ((ByteValue)this.attrs.elementAt(n)).value;
        }
        return 0;
    }
    
    public final short getShortAttr(final int n) {
        if (n < this.attrs.size()) {
            return ((ShortValue)this.attrs.elementAt(n)).value;
        }
        return 0;
    }
    
    public final int getIntAttr(final int n) {
        if (n < this.attrs.size()) {
            return ((IntItem)this.attrs.elementAt(n)).value;
        }
        return 0;
    }
    
    /**
     * An index past the end gives null, while an in-range element that is not a TextItem gives "".
     */
    public final String getStringAttr(final int n) {
        if (n < this.attrs.size()) {
            final DynamicValue dynamicValue = (DynamicValue)this.attrs.elementAt(n);
            if (dynamicValue instanceof TextItem) {
                return ((TextItem)dynamicValue).getText();
            }
            return "";
        }
        else {
            return null;
        }
    }
    
    @Override
    public void paint(final Graphics graphics) {
        // Pixel coordinates become screen coordinates. The label is drawn 55 pixels above the unit
        // only while the unit is in GameWorld.mails.
        final int screenX = MapController.getInstance().toScreenX(this.primaryKey);
        final int screenY = MapController.getInstance().toScreenY(this.secondaryKey);
        MapController.getInstance();
        this.drawSprite(graphics, screenX, screenY);
        if (GameWorld.mails.contains(this)) {
            this.frame = Config.animFrames[6];
            this.drawLabel(graphics, screenX, screenY - 55);
        }
        this.drawQueues();
    }
    
    /**
     * Advances the shared effect by 100 each call. Once nothing is selected, the effect is drawn
     * one last time and then dropped, so the next select creates it again.
     */
    public static void drawEffect(final Graphics graphics, final int screenX, final int screenY) {
        if (UnitSprite.sharedEffect != null) {
            UnitSprite.sharedEffect.tick(100);
            UnitSprite.sharedEffect.draw(screenX, screenY, graphics);
            if (UnitSprite.selectedSprite == null) {
                UnitSprite.sharedEffect = null;
            }
        }
    }
    
    public final void drawQueues() {
        if (this.attackEffects.size() > 0) {
            for (int i = this.attackEffects.size() - 1; i >= 0; --i) {
                this.attackEffects.elementAt(i);
            }
        }
        if (this.hitEffects.size() > 0) {
            this.hitEffects.size();
        }
    }
    
    public final void drawSprite(final Graphics graphics, final int screenX, final int screenY) {
        // Type-8 units with animId 0 are not drawn. Each paint advances the animation by 50.
        if (this.display != null && (this.type != 8 || this.display.animId != 0)) {
            this.display.tick(50);
            // Animation 7490 gets no shadow. Otherwise the shadow is drawn first, so it sits under
            // the unit, shifted 14 pixels left (22 when mirrored) and 2 pixels up.
            if (this.display.animId != 7490) {
                if (!this.mirrored) {
                    UiUtil.drawImageIfPresent(graphics, UnitSprite.shadowImage, screenX - 14, screenY - 2);
                }
                else {
                    UiUtil.drawImageIfPresent(graphics, UnitSprite.shadowImage, screenX - 22, screenY - 2);
                }
            }
            this.display.draw(screenX, screenY, graphics);
        }
    }
    
    /**
     * Returns the label's left x, centred on n by subtracting half its width; for example a
     * 40-pixel label at n = 100 starts at 80. Returns 0 when no label can be found.
     */
    public int drawLabel(final Graphics graphics, final int n, final int n2) {
        if (this.label == null || (this.label.equals("") && this.getLabel() != null && this.getLabel().length() > 0)) {
            this.label = this.getLabel();
            if (this.label == null) {
                return 0;
            }
        }
        // Types 1 and 64, and type-2 CharacterSprites with a style other than 1, use stringWidth,
        // the highlight alignment and true as the last argument. All other types use
        // measureString, the default alignment and false.
        if (this.type == 1 || (this.type == 2 && this instanceof CharacterSprite && ((CharacterSprite)this).getStyle() != 1) || this.type == 64) {
            final boolean b = true;
            this.labelWidth = (b ? UiUtil.stringWidth(this.label) : UiUtil.measureString(this.label));
            final int n3 = n - (this.labelWidth >> 1);
            UnitSprite.drawAlign = (byte)(b ? Config.highlightAlign : Config.defaultAlign);
            UiUtil.drawShadowText(graphics, this.label, n3, n2, Config.labelFont, 16777215, this.colorIndex, true);
            return n3;
        }
        final boolean b = false;
        this.labelWidth = (b ? UiUtil.stringWidth(this.label) : UiUtil.measureString(this.label));
        final int n3 = n - (this.labelWidth >> 1);
        UnitSprite.drawAlign = (byte)(b ? Config.highlightAlign : Config.defaultAlign);
        UiUtil.drawShadowText(graphics, this.label, n3, n2, Config.labelFont, 16777215, this.colorIndex, false);
        return n3;
    }
    
    public final byte getCategory() {
        return this.type;
    }
    
    /**
     * The probed tile is computed from the pixel position plus the offset. Callers have already
     * added the step to the pixel position, so the probe lands one step further on. For example,
     * with secondaryKey shifted from 100 to 104, an offset of 4 and 16-pixel cells, the probe is
     * (104+4)/16 = 6, the same row as 104/16.
     */
    public boolean tryMove(final byte direction, final boolean b, final int n, final int n2) {
        final byte x = (byte)((this.primaryKey + n) / TileSprite.cellWidth);
        final byte y = (byte)((this.secondaryKey + n2) / TileSprite.cellHeight);
        final byte b2 = (byte)(this.primaryKey / TileSprite.cellWidth);
        final byte b3 = (byte)(this.secondaryKey / TileSprite.cellHeight);
        // When the probe leaves the current tile, that tile is kept in tileX and tileY for
        // followers to walk to.
        if (x != b2 || y != b3) {
            this.tileX = b2;
            this.tileY = b3;
        }
        // x and y take the probed tile before the check and keep it even when false is returned.
        // Callers undo only the pixel shift.
        this.x = x;
        this.y = y;
        final byte b4 = (byte)(this.primaryKey / TileSprite.cellWidth);
        final byte b5 = (byte)(this.secondaryKey / TileSprite.cellHeight);
        final byte b6 = (byte)(this.primaryKey / TileSprite.cellWidth);
        final byte b7 = (byte)(this.secondaryKey / TileSprite.cellHeight);
        // Returns false only for an AutoPathUnit with a null or empty path whose probed tile or
        // current tile is blocked. Every other unit, and an AutoPathUnit with path nodes left, is
        // accepted.
        if ((!MapController.getInstance().isBlocked(this.x, this.y) && !MapController.getInstance().isBlocked(b4, b5) && !MapController.getInstance().isBlocked(b6, b7)) || ((this.path == null || this.path.size() != 0) && this.path != null) || !(this instanceof AutoPathUnit)) {
            // Followers form a chain: at each tile change skill walks to this sprite's old tile,
            // and its linkedSprite to skill's old tile. Each follower copies this sprite's direction.
            if (this instanceof GameUnit && ((GameUnit)this).skill != null) {
                if (x != b2 || y != b3) {
                    ((GameUnit)this).skill.moveToTile(this.tileX, this.tileY);
                }
                ((GameUnit)this).skill.direction = this.direction;
                ((GameUnit)this).skill.updateFlip();
                if (((GameUnit)this).skill.linkedSprite != null) {
                    if (x != b2 || y != b3) {
                        ((GameUnit)this).skill.linkedSprite.moveToTile(((GameUnit)this).skill.tileX, ((GameUnit)this).skill.tileY);
                    }
                    ((GameUnit)this).skill.linkedSprite.direction = this.direction;
                    ((GameUnit)this).skill.linkedSprite.updateFlip();
                }
            }
            return true;
        }
        return false;
    }
    
    public void onTileChanged(final int n, final int n2) {
    }
    
    /**
     * Records a non-zero code as pendingAction and always allows a sidestep. The b2 argument is
     * not read.
     */
    private boolean tryAction(final int n, final boolean b, final boolean b2, final int n2, final int n3) {
        if (n != 0) {
            this.pendingAction = (short)n;
        }
        return this.tryMoveDirection(n, b, true, n2, n3);
    }
    
    /**
     * n is the movement code, n2 the horizontal step and n3 the vertical step, and b2 allows one
     * sidestep. moveCodes[5] and [4] move toward larger and smaller y, and [2] and [3] toward
     * smaller and larger x. On success it returns MapController.refresh. When the move is blocked
     * and b2 is false, it still returns true.
     */
    private boolean tryMoveDirection(final int n, final boolean b, final boolean b2, final int n2, final int n3) {
        if (n == Config.moveCodes[5]) {
            this.secondaryKey += n3;
            if (this.tryMove((byte)0, false, 0, n3)) {
                return MapController.getInstance().refresh(this instanceof AutoPathUnit);
            }
            this.secondaryKey -= n3;
            // Blocked vertically: sidestep horizontally toward the facing side, with the step
            // rounded down to an even number ((n2>>1)<<1, so 7 becomes 6). Then, if the vertical
            // probe now passes, retry with half the vertical step.
            if (b2) {
                boolean b3 = false;
                final int direction = (this.mirrored ? Config.moveCodes[3] : Config.moveCodes[2]);
                b3 = this.tryMoveDirection(direction, b, false, (n2 >> 1) << 1, 0);
                if (this.tryMove((byte)0, false, 0, n3)) {
                    b3 = this.tryMoveDirection(Config.moveCodes[5], b, true, 0, n3 >> 1);
                }
                return b3;
            }
            return true;
        }
        else if (n == Config.moveCodes[4]) {
            this.secondaryKey -= n3;
            if (this.tryMove((byte)2, false, 0, -n3)) {
                return MapController.getInstance().refresh(this instanceof AutoPathUnit);
            }
            this.secondaryKey -= -n3;
            if (b2) {
                boolean b4 = false;
                final int direction2 = (this.mirrored ? Config.moveCodes[3] : Config.moveCodes[2]);
                b4 = this.tryMoveDirection(direction2, b, false, (n2 >> 1) << 1, 0);
                if (this.tryMove((byte)2, false, 0, -(n3 >> 1))) {
                    b4 = this.tryMoveDirection(Config.moveCodes[4], b, true, 0, n3 >> 1);
                }
                return b4;
            }
            return true;
        }
        else if (n == Config.moveCodes[2]) {
            this.primaryKey -= n2;
            if (this.tryMove((byte)3, b2, -n2, 0)) {
                return MapController.getInstance().refresh(this instanceof AutoPathUnit);
            }
            this.primaryKey -= -n2;
            // Blocked horizontally: try half a step up, and if that fails half a step down. If
            // either works and the horizontal probe now passes, retry horizontally with an even
            // step and no further sidestep.
            if (b2) {
                boolean b5 = true;
                if (this.tryMoveDirection(Config.moveCodes[4], b, false, 0, n3 >> 1) || this.tryMoveDirection(Config.moveCodes[5], b, false, 0, n3 >> 1)) {
                    if (this.tryMove((byte)3, b2, -n2, 0)) {
                        b5 = this.tryMoveDirection(Config.moveCodes[2], b, false, (n2 >> 1) << 1, 0);
                    }
                }
                return b5;
            }
            return true;
        }
        else if (n == Config.moveCodes[3]) {
            this.primaryKey += n2;
            if (this.tryMove((byte)1, b2, n2, 0)) {
                return MapController.getInstance().refresh(this instanceof AutoPathUnit);
            }
            this.primaryKey -= n2;
            if (b2) {
                boolean b6 = true;
                if (this.tryMoveDirection(Config.moveCodes[4], b, false, 0, n3 >> 1) || this.tryMoveDirection(Config.moveCodes[5], b, false, 0, n3 >> 1)) {
                    if (this.tryMove((byte)1, b2, n2, 0)) {
                        b6 = this.tryMoveDirection(Config.moveCodes[3], b, false, (n2 >> 1) << 1, 0);
                    }
                }
                return b6;
            }
            return true;
        }
        // Diagonal codes: a vertical half step, then a horizontal step
        else if (n == 10000) {
            // For example, with steps of 4, the unit moves 2 pixels up and then 4 to the left.
            // Both results are ignored, and the diagonal reports true.
            this.tryMoveDirection(Config.moveCodes[4], b, false, 0, n3 >> 1);
            this.tryMoveDirection(Config.moveCodes[2], b, true, (n2 >> 1) << 1, 0);
        }
        else if (n == 10001) {
            this.tryMoveDirection(Config.moveCodes[5], b, false, 0, n3 >> 1);
            this.tryMoveDirection(Config.moveCodes[2], b, true, (n2 >> 1) << 1, 0);
        }
        else if (n == 10002) {
            this.tryMoveDirection(Config.moveCodes[4], b, false, 0, n3 >> 1);
            this.tryMoveDirection(Config.moveCodes[3], b, true, (n2 >> 1) << 1, 0);
        }
        else if (n == 10003) {
            this.tryMoveDirection(Config.moveCodes[5], b, false, 0, n3 >> 1);
            this.tryMoveDirection(Config.moveCodes[3], b, true, (n2 >> 1) << 1, 0);
        }
        else {
            // Unknown codes, including 0, move nothing and report false.
            return false;
        }
        return true;
    }
    
    /**
     * For an AutoPathUnit, the overlay goes to the target tile's pixel corner (for example tile 3
     * with 16-pixel cells gives 48), and the delay of the Settings page (page 3) is set to 50,
     * even when the unit is already on the target tile.
     */
    public final void moveToTile(final short n, final short n2) {
        if (this instanceof AutoPathUnit) {
            MapController.overlayX = n * TileSprite.cellWidth;
            MapController.overlayY = n2 * TileSprite.cellHeight;
            ((Settings)ScreenManager.getInstance().findByPage(3)).setDelay(50);
        }
        if (this.x == n && this.y == n2) {
            return;
        }
        if (this.x == n && this.y == n2) {
            if (this.path != null) {
                this.path.removeAllElements();
                this.path = null;
            }
            this.finishAction();
            return;
        }
        // The target is stored in prevX/prevY. Since it differs from the current tile here, the
        // next hasMoved call returns true.
        this.prevX = n;
        this.prevY = n2;
        final Node node = new Node(this.x, this.y);
        final Node node2 = new Node(this.prevX, this.prevY);
        // Paths are searched with a limit of 1000. Getting back the same Vector that is already
        // held ends the call early, before the unit is reordered or processed.
        final Vector path = PathFinder.getInstance().findPath(node, node2, 1000);
        if (this.path != null && this.path == path) {
            return;
        }
        this.path = path;
        // A route of more than one node moves the unit to the end of its list: selectables for
        // types 64, 2, 4 and 1, reserveUnits for type 8.
        if (this.path != null && this.path.size() > 1) {
            if (this.type == 64 || this.type == 2 || this.type == 4 || this.type == 1) {
                GameWorld.selectables.removeElement(this);
                GameWorld.selectables.addElement(this);
            }
            else if (this.type == 8) {
                GameWorld.reserveUnits.removeElement(this);
                GameWorld.reserveUnits.addElement(this);
            }
        }
        else if (this.path == null) {
            // A failed search leaves an empty path, so advancePath switches to centring the unit
            // on its tile.
            this.path = new Vector();
        }
        MapController.getInstance().processObject(this, false);
    }
    
    public final void warpTo(final short n, final short n2) {
        this.moveToTile(n, n2);
    }
    
    /**
     * Each call handles at most one node. A head node that differs from the current tile is walked
     * toward and kept; a head node that matches is removed, with no step taken on that call.
     */
    public final void advancePath() {
        if (this.path != null) {
            if (this.path.size() > 0) {
                final Node node = (Node)this.path.elementAt(0);
                if (this.x != node.x || this.y != node.y) {
                    this.pathChanged = true;
                    // On a diagonal step, the tile being left is recorded for followers before
                    // walking.
                    if (this.x != node.x && this.y != node.y) {
                        this.tileX = this.x;
                        this.tileY = this.y;
                    }
                    this.walkToward(this.x, this.y, node.x, node.y, false);
                    MapController.getInstance().updateObject(this, false, false);
                    return;
                }
                this.path.removeElementAt(0);
            }
            else {
                // The target pixel is x*cellWidth + cellWidth/2 and y*cellWidth + cellHeight/2;
                // for tile (3,2) with 16-pixel cells that is (56,40). Once the unit is there, it
                // stops and the path is cleared.
                final int n = this.x * TileSprite.cellWidth + (TileSprite.cellWidth >> 1);
                final int n2 = this.y * TileSprite.cellWidth + (TileSprite.cellHeight >> 1);
                if (this.primaryKey == n && this.secondaryKey == n2) {
                    this.finishAction();
                    this.path = null;
                    return;
                }
                DialogHost.getInstance().requestMove(this, Config.defaultStep, n, n2);
            }
        }
    }
    
    /**
     * Picks the code from the direction between the two tiles; for example (5,5) to (6,7) gives
     * 10003. Equal tiles leave pendingAction at 0 and return.
     */
    public final void walkToward(final int n, final int n2, final int n3, final int n4, final boolean b) {
        this.pendingAction = 0;
        if (n == n3 && n2 < n4) {
            this.pendingAction = (short)Config.moveCodes[5];
        }
        else if (n > n3 && n2 == n4) {
            this.pendingAction = (short)Config.moveCodes[2];
        }
        else if (n == n3 && n2 > n4) {
            this.pendingAction = (short)Config.moveCodes[4];
        }
        else if (n < n3 && n2 == n4) {
            this.pendingAction = (short)Config.moveCodes[3];
        }
        else if (n < n3 && n2 < n4) {
            this.pendingAction = 10003;
        }
        else if (n > n3 && n2 > n4) {
            this.pendingAction = 10000;
        }
        else if (n > n3 && n2 < n4) {
            this.pendingAction = 10001;
        }
        else {
            if (n >= n3 || n2 <= n4) {
                return;
            }
            this.pendingAction = 10002;
        }
        int n5 = Config.defaultStep;
        int n6 = Config.defaultStep;
        // Type-8 units move 2 pixels per step instead of the default.
        if (this.type == 8) {
            n5 = 2;
            n6 = 2;
        }
        // If the move fails and b is false, the unit is placed on the target tile at once.
        if (!this.tryAction(this.pendingAction, b, true, n5, n6) && !b) {
            this.setPosition(n3, n4);
        }
    }
    
    public final void updateWalk(final boolean b) {
        int n = Config.defaultStep;
        if (this.type == 8) {
            n = 6;
        }
        if (!this.pathChanged) {
            return;
        }
        // Leftward codes face direction 3 and rightward codes face 1. beginWalk runs only when the
        // facing changes or the unit is idle, so a walk already in progress is not restarted.
        if (this.pendingAction == Config.moveCodes[2] || this.pendingAction == 10000 || this.pendingAction == 10001) {
            if (this.direction != 3 || this.moveState == 7) {
                this.direction = 3;
                this.beginWalk();
            }
        }
        else if (this.pendingAction == Config.moveCodes[3] || this.pendingAction == 10002 || this.pendingAction == 10003) {
            if (this.direction != 1 || this.moveState == 7) {
                this.direction = 1;
                this.beginWalk();
            }
        }
        else if ((this.pendingAction == Config.moveCodes[5] || this.pendingAction == Config.moveCodes[4]) && this.moveState == 7) {
            this.beginWalk();
        }
        // On the first call after pathChanged is set, one extra step is tried (6 pixels for type
        // 8). On the second call the counter resets and pathChanged clears.
        ++this.retryCount;
        if (this.retryCount < 2) {
            this.tryAction(this.pendingAction, false, true, n, n);
        }
        else {
            this.retryCount = 0;
            this.pathChanged = false;
        }
    }
    
    /**
     * Only type 64 has this value, read from byte attribute 18.
     */
    public int getCritChance() {
        if (this.type == 64) {
            return this.getByteAttr(18);
        }
        return 0;
    }
    
    /**
     * Type 64 reads int attribute 22, type 4 reads 6, type 1 reads 10 and type 8 reads 11. Type 2
     * passes the filter but gets 0.
     */
    public int getSkillBonus() {
        if (this.type != 64) {
            if (this.type != 4) {
                if (this.type != 2) {
                    if (this.type != 1 && this.type != 8) {
                        return 0;
                    }
                }
            }
        }
        if (this.type == 64) {
            return this.getIntAttr(22);
        }
        if (this.type == 4) {
            return this.getIntAttr(6);
        }
        if (this.type == 1) {
            return this.getIntAttr(10);
        }
        if (this.type == 8) {
            return this.getIntAttr(11);
        }
        return 0;
    }
    
    /**
     * Type 64 reads int attribute 23, type 4 reads 7, type 1 reads 11 and type 8 reads 12. Other
     * types keep the previous cached value.
     */
    public int loadDefense() {
        if (this.type == 64) {
            this.cachedDefense = this.getIntAttr(23);
        }
        else if (this.type == 4) {
            this.cachedDefense = this.getIntAttr(7);
        }
        else if (this.type == 1) {
            this.cachedDefense = this.getIntAttr(11);
        }
        else if (this.type == 8) {
            this.cachedDefense = this.getIntAttr(12);
        }
        // A value of 0 or -1 becomes 1, so the result is never below 1 unless an attribute holds a
        // negative value other than -1.
        if (this.cachedDefense == 0 || this.cachedDefense == -1) {
            this.cachedDefense = 1;
        }
        return this.cachedDefense;
    }
    
    /**
     * Type 4 always gives 0. Types without a branch return the cached value, which is -1 before
     * any load. This value has no floor.
     */
    public int loadRange() {
        if (this.type == 64) {
            this.cachedRange = this.getIntAttr(24);
        }
        else if (this.type == 4) {
            this.cachedRange = 0;
        }
        else if (this.type == 1) {
            this.cachedRange = this.getIntAttr(12);
        }
        else if (this.type == 8) {
            this.cachedRange = this.getIntAttr(18);
        }
        return this.cachedRange;
    }
    
    /**
     * Type 4 has no branch, so it gets the cached value, which is floored at 1 like every other
     * result.
     */
    public int loadRank() {
        if (this.type == 64) {
            this.cachedRank = this.getIntAttr(25);
        }
        else if (this.type == 1) {
            this.cachedRank = this.getIntAttr(13);
        }
        else if (this.type == 8) {
            this.cachedRank = this.getIntAttr(19);
        }
        if (this.cachedRank == 0 || this.cachedRank == -1) {
            this.cachedRank = 1;
        }
        return this.cachedRank;
    }
    
    /**
     * Needs more than 15 attributes, then reads index 15 through asInt whatever its stored kind.
     */
    public int getIconId() {
        if (this.attrs.size() <= 15) {
            return 0;
        }
        return ((DynamicValue)this.attrs.elementAt(15)).asInt();
    }
    
    /**
     * After tryMoveAround succeeds, walks to leader's previous tile. Once there and not idle, it
     * centres on that tile.
     */
    public final void tryCollide(final int n, final int n2, final short n3, final int n4, final UnitSprite leader) {
        // n, n2 and n3 are passed to GameUnit.tryMoveAround with 1 as the last argument. n4 is not
        // read.
        if (GameUnit.tryMoveAround(n, n2, n3, 1)) {
            if (this.x != leader.tileX || this.y != leader.tileY) {
                this.walkToward(this.x, this.y, leader.tileX, leader.tileY, false);
                return;
            }
            if (!this.isIdle(7)) {
                // Uses the same centre formula as advancePath, applied to the leader's old tile.
                final int n5 = leader.tileX * TileSprite.cellWidth + (TileSprite.cellWidth >> 1);
                final int n6 = leader.tileY * TileSprite.cellWidth + (TileSprite.cellHeight >> 1);
                if (this.primaryKey == n5 && this.secondaryKey == n6) {
                    this.finishAction();
                    return;
                }
                DialogHost.getInstance().requestMove(this, Config.defaultStep, n5, n6);
            }
        }
    }
    
    static {
        // Static defaults: the default speed is 20, the stat table, cache and model-part lists
        // start empty, and the alignment starts at 0.
        new IntObjectMap();
        UnitSprite.sharedIndex = 0;
        UnitSprite.timestamp = 0L;
        UnitSprite.defaultSpeed = 20;
        UnitSprite.statTable = new IntList();
        UnitSprite.cache = new Vector();
        UnitSprite.modelParts = new Vector();
        UnitSprite.drawAlign = 0;
    }
}
