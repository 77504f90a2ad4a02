/*
 * A map unit that classifies itself from its id and paints its sprite and overlays each frame.
 * paint reads the flag word (getDefense), the category and the Settings display options to choose
 * which badge, label, title and rank text appear. It then advances the floating number, path
 * marker and particle animations the unit holds. tryStep and its callers test neighbouring tiles
 * on MapController and leave the chosen tile in the static pendingX/pendingY, which every unit
 * shares.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map unit sprite. It draws badges, name, title and rank text, floating numbers and particle
 * animations on top of UnitSprite.
 */
public class GameUnit extends UnitSprite {

 /**
  * Badge for star levels of 3 or more; null otherwise, as paint manages it.
  */
 public GameImage badge;              
 public GameImage mountEffect = null;
 private static Image flagImage;            
 private static Image statusImage;              
 /**
  * One animation shared by every unit, created by the first constructor call. Each flagged unit
  * that paints ticks it.
  */
 private static Animation effectSprite;           
 private byte stateFlag = 0;
 public int textColor = Config.frameIds[0];          
 public int score = 0;
 public boolean selected = false;
 public String title = "";
 public int rank = 0;
 public Vector effects;
 public CharacterSprite skill;
 public ItemHolder particles;
 private static String[] campNames = { " 盟", " 敌" };  
 private String hintText = "";                    
 private StringBuffer textBuffer = new StringBuffer();
 /**
  * Tile of the last successful tryStep. Because it is static, a later step by any unit overwrites
  * it.
  */
 private static int pendingX = 0;
 private static int pendingY = 0;

 public GameUnit(int mapX, int mapY, byte kind, int typeCode, int direction, int playerId, String label, int scaleParam) {
   super(mapX, mapY, kind, typeCode, scaleParam);

   setTypeCode(typeCode, scaleParam);
   updateState(direction, typeCode, 0);
   this.level = playerId;
   
   // Ids 400001 to 699999 give type 4, other ids below 1000000000 give 64, and larger ones give 2.
   // Example: 500000 gives 4, 1500000 gives 64.
   if (this.level >= 400001 && this.level <= 699999) {
     this.type = 4; 
   } else if ((this.level >= 1000000 && this.level <= 999999999) || this.level < 1000000000) {
     this.type = 64; 
   } else {
     this.type = 2;
   }
   
   this.label = label;
   // Starts empty. refreshTicks and paint index it directly with elementAt, which throws when the
   // record is shorter.
   this.attrs = new Vector(3);
   this.frame = Config.frameIds[0];
   this.colorIndex = 0;
   System.currentTimeMillis();

   if (effectSprite == null) {
     effectSprite = Animation.create("5800000", Config.animIds[3], 0);
     effectSprite.setFrame(0, 0);
   }
 }

 public final void refreshDefense() {
   getDefense();
 }

 // Id of the team member this unit walks behind, 0 when it leads.
 public int leaderId = 0;

 /**
  * The star level that picks the badge image (5862020, level - 3), as paint does.
  */
 public final int getAuraLevel() {
   return getCritChance();
 }

 public final byte getKind() {
   return getCategory();
 }

 /**
  * Status flags (0x40 team leader, 0x4000, 0x20010 busy, 0x40000000 ...), the word getDefense
  * reads for the unit's kind.
  */
 public int getFlags() {
   return getDefense();
 }

 /**
  * Camp byte, attribute 71 as in AutoPathUnit.getCampId. Shorter attribute lists give 0.
  */
 public final byte getTeamId() {
   return getByteAttr(71);
 }

 /**
  * The name as the server sent it, attribute 10 of a unit record.
  */
 public String buildName() {
   return getStringAttr(10);
 }

 public final void refreshTitle() {
   getTitle();
 }

 /**
  * Re-picks the label colour (frame) from the move cost, through UnitSprite.updateTimer.
  */
 public final void updateFrame() {
   updateTimer(this);
 }

 /**
  * Rebuilds the display from the type code, after the attributes or the title changed. Callers
  * build the frames afterwards.
  */
 public final void reloadModel() {
   setTypeCode(getTypeCode(), 0);
 }

 /**
  * After a position or flag change: back to the idle pose, and placed again in the map's visible
  * list.
  */
 public final void refresh() {
   finishAction();
   MapController.getInstance().updateObject(this, false, false);
 }
 
 /**
  * tickCounter comes from attribute 23 for type 64 and from attribute 7 for type 4; other types
  * keep their value.
  */
 public final void refreshTicks() {
   if (type == 64) {
     attrs.elementAt(22);
     tickCounter = ((DynamicValue) attrs.elementAt(23)).asInt();
     attrs.elementAt(24);
   } else if (type == 4) {
     attrs.elementAt(6);
     tickCounter = ((DynamicValue) attrs.elementAt(7)).asInt();
   }
 }

 /**
  * Converts the map coordinate primaryKey to screen space; getScreenY does the same with
  * secondaryKey.
  */
 public final int getScreenX() {
   return MapController.getInstance().toScreenX(primaryKey);
 }

 public final int getScreenY() {
   return MapController.getInstance().toScreenY(secondaryKey);
 }

 public final void paint(Graphics g) {
   int x = getScreenX();
   int y = getScreenY();

   // dy is the label baseline: y minus the display's extent and Config.heightOffset. Example: y
   // 200, extent 60 and offset 10 give dy 130. With no display, only the offset is subtracted.
   int dy = (display != null) ? display.extent : 0;
   dy = y - dy - Config.heightOffset;
   int flags = getDefense();
   boolean showMonster;
   // In display mode 4, category 2 units are always hidden, and category 64 units are hidden when
   // isWithinRange with range 3 fails. Other categories are still drawn.
   if (Settings.displayMode == 4 && 
     (!(showMonster = MapController.isWithinRange(this, GameWorld.player, 3)) && getCategory() == 64 || 
     getCategory() == 2)) {
     return;
   }

   super.drawSprite(g, x, y);

   // The flag and status icons load on first use and are shared by all units.
   if ((flags & 0x1000000) != 0) {
     if (flagImage == null)
       flagImage = GameImage.getImage(5720000);
     UiUtil.drawImageIfPresent(g, flagImage, 
       x + Config.offsets[0][3], dy + Config.offsets[1][3]);
   }
   
   UiUtil.measureString(title);
   // Label width, used to place the 0x80 glyphs right of centre at x + width/2 - 5. A 40-pixel
   // label puts them at x + 15.
   int stringWidth2 = (short) UiUtil.measureString(this.label);

   if ((flags & 0x40) != 0) {
     if (statusImage == null)
       statusImage = GameImage.getImage(5730000);
     UiUtil.drawImageIfPresent(g, statusImage, 
       x + Config.offsets[0][2], dy + Config.offsets[1][2]);
   }

   int labelDrawn = 0;
   boolean visible = this.isVisible();
   int dx = 0;

   // Type 4 labels are raised by attribute 13: a value of 12 draws them at dy - 12.
   if (type == 4) {
     dx = (short) -((DynamicValue) attrs.elementAt(13)).asInt();
   }

   // Type 4 units always get here; others only when isVisible holds and the display mode is not 3.
   if (visible && Settings.displayMode != 3 || type == 4)
   {
     // Units with flag bit 8 set skip all badge, label and text drawing unless their category is
     // 4.
     if ((getDefense() & 8) == 0 || getCategory() == 4) {
       int star = getCritChance();

       // Settings switch the label off by type: type 1 when showLabel is 0, type 64 when flag
       // 0x200000 is set and showAll is off, type 4 when badges are hidden, and types 8 and 16
       // when hints are hidden.
       boolean showLabel = true;
       if (this.type == 1 && Settings.showLabel == 0)
         showLabel = false;
       else if (this.type == 64) {
         if ((flags & 0x200000) == 0 || Settings.showAll) {
           showLabel = true; 
         } else {
           showLabel = false;
         }
       } else if (this.type == 4)
       {
         if (!Settings.showBadges)
           showLabel = false;
       } else if ((this.type == 8 || this.type == 16) && 
         !Settings.showHints) {
         showLabel = false;
       }

       // Drawn only for type 4, for category 64 with a shown label, and for AutoPathUnit. The last
       // two also need flag bit 8 clear.
       if ((showLabel && getCategory() == 64 && (
         getDefense() & 8) == 0) || (
         type == 4) || (
         (this instanceof AutoPathUnit) && (getDefense() & 8) == 0)) {

         // The badge is only created on the frame star first reaches 3, and is drawn from the next
         // paint. Its image index is star - 3, so star 5 uses index 2, and follows a later change of
         // star. It is dropped when star falls below 3.
         if (star >= 3) {
           if (this.badge != null)
           {
             if (this.badge.getClipWidth() != star - 3) {
               this.badge.reset(5862020, star - 3);
             }
             this.badge.draw(g, x + Config.offsets[0][0], 
               dy + Config.offsets[1][0], 0);
           }
           else {
             this.badge = new GameImage(5862020, star - 3);
           }

         }
         else if (this.badge != null) {
           this.badge = null;
         }
         // A type 64 unit with a star level gets frameIds[3] when its star level equals the
         // player's, and frameIds[2] otherwise.
         if (getStarLevel() > 0 && 
           type == 64) {
           if (getStarLevel() == GameWorld.player.getStarLevel()) {
             this.frame = Config.frameIds[3];
           } else {
             this.frame = Config.frameIds[2];
           }

         }
         // Display modes 1 and 3 hide the label, except on AutoPathUnit.
         if (Settings.displayMode != 1 && Settings.displayMode != 3 || 
           this instanceof AutoPathUnit) {
           if (display != null) {
             super.drawLabel(g, x, dy + dx);

             // Flag 0x80 adds one of two glyphs beside the label; the first is used when the
             // unit's level equals the player's.
             if ((flags & 0x80) != 0 && 
               getLevel() == GameWorld.player.getLevel())
             {
               UiUtil.drawShadowText(g, "护", x + (stringWidth2 >> 1) - 5, dy - 45, 
                 Config.font, 1048575, colorIndex, false);
             }
             else if ((flags & 0x80) != 0) {
               UiUtil.drawShadowText(g, "劫", x + (stringWidth2 >> 1) - 5, dy - 45, 
                 Config.font, 1048575, colorIndex, false);
             }
             // labelDrawn keeps the kind-4 fallback below from drawing the label a
             // second time.
             labelDrawn = 1;
             
           }
           else {
             // Without a display the label is still drawn, except for type 4 with badges hidden.
             // labelDrawn is set either way, so the fallback below is skipped as well.
             int drawLabel = 1;
             if (type == 4 && 
               !Settings.showBadges) {
               drawLabel = 0;
             }
             if (drawLabel != 0) {
               super.drawLabel(g, x, dy + dx);
             }
             labelDrawn = 1;
             
           }

         }

         // Flag 0x20000 shows the shared effect animation in place of the title and rank text,
         // ticking it 100 ms per paint.
         if ((flags & 0x20000) != 0) {
           effectSprite.draw(x, dy, g);
           effectSprite.tick(100);
         }
         else {
           if (Settings.showNames && !this.title.equals("")) {
             int len = UiUtil.measureString(this.title);
             int titleX = x - len / 2;
             UiUtil.drawShadowText(g, this.title, titleX, dy - 30, 
               Config.font, this.textColor, 0, false);
           }

           // Rank text is skipped for categories 4, 2 and 8, for rank 0, and for types other than
           // 1 and 64.
           if (getCategory() != 4 && 
             getCategory() != 2 && 
             getCategory() != 8) {
             int rank = getRank();
             if (rank != 0) {
               this.textBuffer.setLength(0);
               UiUtil.appendString(this.textBuffer, "[");
               if (this.type == 1 || 
                 this.type == 64) {
                 UiUtil.appendString(this.textBuffer, this.getLabel2());
                 UiUtil.appendString(this.textBuffer, "]");
                 // Rank label from Config.statusNames at index rank + 8
                 String title = Config.statusNames[rank + 8];
                 this.textBuffer = UiUtil.appendString(this.textBuffer, title);
                 // Builds "[" + label2 + "]" + rank label
                 this.hintText = this.textBuffer.toString();
                 // Measure and draw the text centered on the unit
                 String text = this.hintText;
                 int w = UiUtil.measureString(text);
                 int xx = x - w / 2;
                 int yy = dy - Config.labelOffset;
                 int color = g.getColor();
                 UiUtil.drawColoredText(g, text, xx, yy, Config.font, this.textColor, 0);
                 g.setColor(color);

               }

             }

           }

         }

       }

     }

     // Draws the label when the path above did not, unless the display mode is 3 or badges are
     // hidden.
     if (labelDrawn == 0 && 
       Settings.displayMode != 3 && 
       type == 4 && 
       Settings.showBadges) {
       super.drawLabel(g, x, dy + dx);

     }

   }

   this.drawQueues();

   // Only the first floating number animates. It rises 2 pixels per paint from 100 pixels above
   // the unit and is dropped once offsetY passes -30, so starting from 0 it lasts 16 paints. The
   // list becomes null once it is emptied.
   if (this.effects != null && this.effects.size() > 0) {
     NumberLabel tf = (NumberLabel) this.effects.elementAt(0);

       tf.paint(g);

       tf.offsetY -= 2;
       tf.setPosition(0, getScreenY() - 100 + tf.offsetY);
       if (tf.offsetY < -30) {
         this.effects.removeElement(tf);

           if (this.effects.size() == 0) {
             this.effects = null;

           }

       }

   }

   // The path marker is created on the first paint, then drawn and ticked on each later one.
   if (this instanceof AutoPathUnit)
   {
     if (((AutoPathUnit) this).pendingTarget == null) {

       ((AutoPathUnit) this).pendingTarget = Animation.create("7140", Config.animIds[3], 0);

       ((AutoPathUnit) this).pendingTarget.setFrame(0, 0);

     } else {

       ((AutoPathUnit) this).pendingTarget.draw(x, dy, g);

       ((AutoPathUnit) this).pendingTarget.tick(100);
     }

   }

   // Particle animations are drawn at the sprite's y rather than the label baseline, and each is
   // ticked 100 ms per paint.
   if (this.particles != null) {
     ItemHolder particle = this.particles;

     if (particle.items != null) {
       int idx = 0;

         while (idx < particle.items.size()) {
           Animation effect = (Animation) particle.items.elementAt(idx);

           effect.draw(x, y, g);
           if (!effect.isPlaying()) {
             particle.items.removeElement(effect);
             // The decrement offsets the removal, so the element that shifted into idx is not
             // skipped. The removed effect is still ticked once.
             idx--;

           }

           effect.tick(100);
           idx++;

         }

     }

   }

 }

 /**
  * Draws nothing: it refreshes the skill bonus and sets tickCounter from loadDefense, and g, x and
  * y go unused.
  */
 public void drawOverlay(Graphics g, int x, int y) {
   this.getSkillBonus();
   this.tickCounter = loadDefense();
 }

 /**
  * When displayMode is odd (for example 1 or 3), only the unit whose level equals selectedSprite's
  * level is visible, and none is when nothing is selected.
  */
 protected boolean isVisible() {
   if ((Settings.displayMode & 1) != 0 && (selectedSprite == null || selectedSprite.getLevel() != this.level))
   {
     return false;
   }

   return true;
 }

 // The unit's id, as the constructor got it: [0] of another player's record, [2] of the player's.
 public int getLevel() {
   return this.level;
 }

 /**
  * Attribute 9 for category 64 units; 0 for all others.
  */
 public short getMoveCost() {
   if (getCategory() == 64) {
     return getShortAttr(9);
   }

   return 0;
 }

 /**
  * Also stores the title read from attribute 20 in the field that paint draws.
  */
 public String getTitle() {
   this.title = getStringAttr(20);
   return this.title;
 }

 public byte getRank() {
   return getByteAttr(14);
 }

 /**
  * A marker string in attribute 16 is shown as no text.
  */
 public String getLabel2() {
   String label2 = getStringAttr(16);

   if (label2.equals("无")) {
     return "";
   }
   
   return getStringAttr(16);
 }

 public void onStep(int state, int step) {
   this.frame = state;
   this.colorIndex = 0;
 }

 public byte getStarLevel() {
   return getByteAttr(21);
 }

 public final boolean tryMove(byte direction, boolean includeDiagonal, int step, int speed) {
   // A change of direction with includeDiagonal set, or move state 7, turns the unit and restarts
   // the walk before the parent moves it.
   if (this.direction != direction && includeDiagonal || 
     moveState == 7) {
     this.direction = direction;
     beginWalk();

   }

   return super.tryMove(direction, includeDiagonal, step, speed);
 }

 /**
  * The result of tryMoveAround is dropped; any tile it finds lands in pendingX/pendingY.
  */
 public void moveStep(int anchorX, int anchorY, int step, int extra) {
   tryMoveAround(anchorX, anchorY, step, extra);
 }

 public void setPosition(int tileX, int tileY) {
   super.setPosition(tileX, tileY);
 }

 public final void finishAction() {
   super.finishAction();
 }

 /**
  * Returns true when the target tile is not blocked, and records it in pendingX/pendingY.
  * Example: directions[5] with speed 3 from (10,10) tests (13,13). Codes 10000 to 10003 move along
  * one axis only.
  */
 private static boolean tryStep(int startX2, int startY2, int direction, int speed2) {
   int endX = startX2;
   int endY = startY2;

   if (direction == Config.directions[5]) {
     endX += speed2;
     endY += speed2;
   } else if (direction == Config.directions[4]) {
     endX -= speed2;
     endY -= speed2;
   } else if (direction == Config.directions[2]) {
     endX -= speed2;
     endY += speed2;
   } else if (direction == Config.directions[3]) {
     endX += speed2;
     endY -= speed2;
   } else if (direction == 10001) {
     endY += speed2;
   } else if (direction == 10000) {
     endX -= speed2;
   } else if (direction == 10002) {
     endY -= speed2;
   } else if (direction == 10003) {
     endX += speed2;
   }

   // A blocked tile leaves pendingX/pendingY as they were.
   if (!MapController.getInstance().isBlocked(endX, endY)) {
     pendingX = endX;
     pendingY = endY;
     return true;
   }

   return false;
 }

 /**
  * Tries three other directions, then code 0, and stops at the first free tile. Codes 0 to 3 pick
  * the same sets as directions[5], [4], [2] and [3], and an unknown code returns false at once.
  * Example: 10001 tries 10002, then directions[4], then directions[3].
  */
 public static boolean tryMoveAround(int startX2, int startY2, int direction, int speed2) {
   short[] alternatives = new short[4];

   if (direction == Config.directions[5] || direction == 0) {
     alternatives[0] = Config.directions[4];
     alternatives[1] = Config.directions[2];
     alternatives[2] = Config.directions[3];
   } else if (direction == Config.directions[4] || direction == 2) {
     alternatives[0] = Config.directions[5];
     alternatives[1] = Config.directions[2];
     alternatives[2] = Config.directions[3];
   } else if (direction == Config.directions[2] || direction == 3) {
     alternatives[0] = Config.directions[3];
     alternatives[1] = Config.directions[5];
     alternatives[2] = Config.directions[4];
   } else if (direction == Config.directions[3] || direction == 1) {
     alternatives[0] = Config.directions[2];
     alternatives[1] = Config.directions[5];
     alternatives[2] = Config.directions[4];
   } else if (direction == 10001) {
     alternatives[0] = 10002;
     alternatives[1] = Config.directions[4];
     alternatives[2] = Config.directions[3];
   } else if (direction == 10000) {
     alternatives[0] = 10003;
     alternatives[1] = Config.directions[5];
     alternatives[2] = Config.directions[3];
   } else if (direction == 10002) {
     alternatives[0] = 10001;
     alternatives[1] = Config.directions[5];
     alternatives[2] = Config.directions[2];
   } else if (direction == 10003) {
     alternatives[0] = 10000;
     alternatives[1] = Config.directions[4];
     alternatives[2] = Config.directions[2];
   } else {
     return false;
   }

   // Unless a Config.directions entry is 0, code 0 moves nowhere in tryStep, so the last try tests
   // the start tile.
   alternatives[3] = 0;

   for (int i = 0; i < 4; i++) {
     if (tryStep(startX2, startY2, alternatives[i], speed2)) {
       return true;
     }
   }

   return false;
 }

 /**
  * Ignores direction: it always tries 10003, then directions[5], then directions[3], at speed 3.
  */
 public static boolean tryMoveFallback(int startX, int startY, int direction) {
   short[] secondary = new short[3];

   secondary[0] = 10003;
   secondary[1] = Config.directions[5];
   secondary[2] = Config.directions[3];

   for (int i = 0; i < 3; i++) {
     if (tryStep(startX, startY, secondary[i], 3)) {
       return true;
     }
   }

   return false;
 }

 /**
  * Recentres the tile map on GameWorld.player, not on the moved unit.
  */
 public static void teleport(GameUnit unit, int tileX, int tileY) {
   unit.setPosition(tileX, tileY);
   // The tile fields are shorts, so coordinates outside the short range wrap.
   unit.tileX = (short) tileX;
   unit.tileY = (short) tileY;
   unit.path = null;

   if (MapController.getInstance().tileMap != null) {
     MapController.getInstance().tileMap.centerOn(GameWorld.player);
   }

   unit.finishAction();
 }
}
