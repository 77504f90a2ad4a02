/*
 * Holds one combatant on the battle screen and steps it through an attack as a state machine
 * driven by update(), while paint() draws it at its slot position plus the current walk offset. An
 * attack starts in state 1, which records the attacker and target positions. States 2 and 4 walk
 * the unit out and back in quarter steps of that distance through checkArrived, and state 3
 * strikes: findTarget moves eligible targets to state 5 and shows the damage that queueDamage put
 * in pendingDamage beforehand. State 6 is the resting state that the attack and hit sequences end
 * in, after which the units involved are reactivated and commands are cleared. addMessage feeds
 * both the floating text in messages, drawn by drawMessages, and the grouped effects in eventLog
 * that drawBadges turns into icons, with shared state kept in BattleScreen and
 * GameWorld.battleUnits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing state kept in vectors (messages, eventLog, bubbles with bubbleTimers, damageLabels,
 * pendingDamage) is consumed by paint and its helpers, so entries added by the event methods
 * appear on the next paint rather than at once.
 */
public final class BattleUnit extends GameUnit {
   /**
    * Read through isBusy, which reports true while this is false; the finished-animation end of an
    * attack sets it back to true on the attacker, its target and each entry of actionTargets.
    */
   private boolean active = true;
   // while set, queued skill animations are not drawn
   private boolean bubblesHidden = true;
   /**
    * Emptied when an attack sequence reaches state 6 from state 4 or state 10.
    */
   public Vector commands = null;
   /**
    * Target position minus start position, set in state 1; checkArrived moves the unit by a
    * quarter of these per step.
    */
   private short dx;
   private short dy;
   /**
    * Pixel offset from the unit's slot that paint and queueDamage add to its position; set to 0
    * when the return walk ends.
    */
   private short offsetX;
   private short offsetY;
   public boolean selected2;
   /**
    * Created during field initialisation, before the constructor body runs; the constructor only
    * rewinds it when creation returned an object.
    */
   public Animation idleAnim = Animation.create("5700000", Config.animIds[3], 0);
   /**
    * Copy of state taken at each finished animation in update; drawOverlay hides the HP bar while
    * it is 3 or 19.
    */
   private byte prevState;
   /**
    * Starts at 6, the resting state; update holds the transitions.
    */
   public byte state = 6;
   public int waitTicks2 = 0;
   /**
    * Strikes left in the current attack: state 3 and drawBubbles take one off, and findTarget
    * zeroes it when a target falls. While it stays above 0 and the target's attribute 5 is
    * positive, the return in state 4 restarts at state 1, and hit units in state 5 wait for their
    * attacker's value to reach 0.
    */
   public int cooldown = 0;
   /**
    * Copy of the constructor's typeCode, read by getBranch.
    */
   private int typeCode2;
   /**
    * Vertical step per paint for the state-16 flight, set to +10 or -10 in findTarget from the
    * attacker's start y; it is left unchanged when the two y values are equal.
    */
   private byte knockDir;
   /**
    * Accumulated flight offsets in state 16; each paint adds 10 to effectDx and knockDir to
    * effectDy.
    */
   private int effectDx = 1;
   private int effectDy = 1;
   /**
    * Set together with state 16 in findTarget; from then on the end of update flips direction on
    * every call.
    */
   private boolean hasHit;
   public boolean paused = false;
   /**
    * Key of the last floating message that drawMessages retired with a nonzero tens part, units
    * digit 1 and type 50.
    */
   private int lastDamage;
   public int exp;
   /**
    * Queue of four-element DynamicValue arrays (value, x, y, critical), filled by queueDamage and
    * taken from the head, one per hit, by addDamageNumbers.
    */
   private Vector pendingDamage = new Vector();
   /**
    * Step counter for the walk: checkArrived uses (pressTicks + 1) quarter steps, state 2 counts
    * it up, state 4 counts it down, and it is reset to 0 when the return ends.
    */
   private short pressTicks;
   public int targetId;
   /**
    * Attribute 15 of the unit that last struck this one; state 5 looks it up in
    * GameWorld.battleUnits to wait on its cooldown.
    */
   private int attackerId = 0;
   /**
    * Units the attack reaches, walked with size() and nextValue() by findTarget and by the
    * clean-up in states 4 and 10.
    */
   public ImageCache actionTargets;
   /**
    * Screen positions from BattleScreen.getUnitPosition, index 0 for x and index 1 for y: lastPos
    * for the target and startPos for this unit, both set in state 1.
    */
   private short[] lastPos;
   private short[] startPos;
   /**
    * Parallel to bubbleTimers: drawBubbles removes the head of both together, so entries have to
    * be added to both in pairs.
    */
   public Vector bubbles;
   public Vector bubbleTimers;
   /**
    * Drawn beside the unit while non-empty; the strike in state 3 and the move to state 17 clear
    * it.
    */
   private String speech = "";
   public Animation pickFrame;
   /**
    * Badge sprites for the three slot rows drawBadges handles; addMessage clears the matching one
    * when an effect with slot 10 to 15, 20 to 25 or 41 to 47 is removed.
    */
   private GameImage icon1 = null;
   private GameImage icon2 = null;
   private GameImage icon3 = null;
   /**
    * When non-null, paint draws this instead of display, and update times a unitType-1 unit whose
    * attribute 5 is 0 or below by its last frame; findTarget creates it when a category-1 target
    * falls.
    */
   public Animation bubble;
   // Unit kind from the spawn packet: 1 character, 2 pet, 4 monster.
   public byte unitType;
   // 1 for the enemy column, 3 for the player's side; the same codes as the facing direction.
   public byte mode;
   public boolean visible = true;
   // Set when a hit or heal event for this unit arrived.
   public boolean updated;
   // Cleared once the unit's model has been loaded.
   public boolean moving;

   public final byte getUnitType() {
      return this.unitType;
   }

   /**
    * Faces the unit by its side: mode 1 (enemy) is mirrored, mode 3 (own side) is not.
    */
   public final void updateLayout() {
      this.direction = this.mode;
      this.updateFlip();
   }

   /**
    * Creates the per-unit vectors and keeps typeCode twice, once in GameUnit and once in typeCode2
    * for getBranch.
    */
   public BattleUnit(int x, int y, byte kind, int typeCode, int baseId, int unitType, int reserved, int attrId, String name) {
      super(0, 0, kind, typeCode, baseId, attrId, name, 0);
      this.commands = new Vector();
      this.messages = new Vector();
      this.eventLog = new Vector(7);
      this.unitType = (byte) unitType;
      this.typeCode2 = typeCode;
      this.bubbles = new Vector();
      this.bubbleTimers = new Vector();
      if (this.idleAnim != null) {
         this.idleAnim.setFrame(0, 0);
      }
   }

   /**
    * Hundreds digit of typeCode2: 1234 / 100 = 12 and 12 % 10 = 2, so branch 2.
    */
   private byte getBranch() {
      return (byte) (this.typeCode2 / 100 % 10);
   }

   /**
    * Resting animation: categories 2 and 4 and any unlisted category use 0; category 1 uses 3, or
    * 13 for branch 2 and 9 for branches 3 and 4.
    */
   public final void playStateAnim() {
      byte category = this.getCategory();
      int anim = 0;
      if (category == 4 || category == 2) {
         anim = 0;
      } else if (category == 1) {
         byte branch = this.getBranch();
         anim = 3;
         if (branch == 2) {
            anim = 13;
         } else if (branch == 3 || branch == 4) {
            anim = 9;
         }
      }

      this.display.setFrame(anim, 0);
   }

   /**
    * True for branches 1 and 2; state 9 uses it to choose between frame 18 and frame 11 for
    * category-1 units.
    */
   public final boolean isFriendly() {
      byte branch = this.getBranch();
      return branch == 1 || branch == 2;
   }

   /**
    * Maps action codes 1 to 5 to an animation index. Category 1 picks one of a pair by whether the
    * branch is 1, with action 5 giving 10 either way and unknown actions 2. Categories 2 and 4 use
    * display.getIndexed(30) for actions 1, 2 and 4 and getIndexed(50) for 3 and 5, and anything
    * else falls back to 0.
    */
   public final void playAction(byte action) {
      byte branch = this.getBranch();
      byte category = this.getCategory();
      int anim = 0;
      if (category == 1) {
         anim = 2;
         boolean primary = branch == 1;
         if (action == 1) {
            anim = primary ? 4 : 14;
         } else if (action == 2) {
            anim = primary ? 5 : 15;
         } else if (action == 3) {
            anim = primary ? 18 : 19;
         } else if (action == 4) {
            anim = primary ? 7 : 17;
         } else if (action == 5) {
            anim = 10;
         }
      } else if (category == 4 || category == 2) {
         if (action == 1) {
            anim = this.display.getIndexed(30);
         } else if (action == 2) {
            anim = this.display.getIndexed(30);
         } else if (action == 3) {
            anim = this.display.getIndexed(50);
         } else if (action == 4) {
            anim = this.display.getIndexed(30);
         } else if (action == 5) {
            anim = this.display.getIndexed(50);
         }
      }

      this.display.setFrame(anim, 0);
   }

   /**
    * Plays the animation for an action code, as playAction.
    */
   public final void setByteValue(byte action) {
      this.playAction(action);
   }

   public final void draw(Graphics graphics, int x, int y) {
      this.paint(graphics, x, y);
   }

   public final void setSpeech(String speech) {
      this.speech = speech;
   }

   /**
    * Called once per tick; most transitions wait for the current animation to end, so each state
    * lasts at least one cycle, while states 2 and 4 also step at sub-frame 4.
    */
   public final void update() {
      boolean finished;
      // A fallen unitType-1 unit shows bubble instead of display, so its cycle is timed by the
      // bubble.
      if (this.bubble != null && this.unitType == 1) {
         if (this.getIntAttr(5) <= 0) {
            finished = this.bubble.isLastFrame();
         } else {
            finished = this.display.isLastFrame();
         }
      } else {
         finished = this.display.isLastFrame();
      }

      if (finished) {
         this.prevState = this.state;
         // State 15 (a fallen category-1 unit) moves to 16 after the bubble's first cycle,
         // switching the bubble to frame 1.
         if (this.state == 15) {
            this.bubble.setFrame(1, 0);
            this.state = 16;
         } else if (this.state == 1) {
            this.playAction((byte) 2);
            this.startPos = BattleScreen.getUnitPosition(this);
            BattleUnit target;
            if ((target = (BattleUnit) GameWorld.battleUnits.get(this.targetId)) != null) {
               this.lastPos = BattleScreen.getUnitPosition(target);
            }

            short startX = this.startPos[0];
            short startY = this.startPos[1];
            short targetX = this.lastPos[0];
            short targetY = this.lastPos[1];
            // With start (300, 120) and target (60, 200), dx = -240 and dy = 80, so each step in
            // checkArrived moves -60 in x and 20 in y.
            this.dx = (short) (targetX - startX);
            this.dy = (short) (targetY - startY);
            this.state = 2;
            this.prevState = 2;
            // move this unit to the end of the drawing order
            BattleScreen.units.removeElement(this);
            BattleScreen.units.addElement(this);
         } else if (this.state == 2) {
            // Single-frame animations are not advanced; multi-frame ones step one frame per
            // finished cycle here.
            if (this.display.frameCount() > 1) {
               this.display.advance();
            }

            // Counts a step only when tickTimer reports that more than 50 ms have passed.
            if (this.tickTimer(50)) {
               ++this.pressTicks;
            }

            // On arrival the unit plays action 3 and waits in state 3 for it to finish.
            if (this.checkArrived(false)) {
               this.playAction((byte) 3);
               this.state = 3;
            }
         } else if (this.state == 3) {
            // Strike: findTarget applies the hit to the targets, and one strike is taken off
            // cooldown, which is held at 0 or more.
            this.playAction((byte) 4);
            this.speech = "";
            BattleScreen.spriteDelay = 100;
            this.state = 4;
            this.findTarget();
            if (this.cooldown != 0) {
               this.cooldown--;
            }

            if (this.cooldown <= 0) {
               this.cooldown = 0;
            }
         } else if (this.state == 4) {
            // Walking back uses the same step logic as state 2, with pressTicks counting down.
            if (this.display.frameCount() > 1) {
               this.display.advance();
            }

            if (this.tickTimer(50)) {
               --this.pressTicks;
            }

            if (this.checkArrived(true)) {
               BattleUnit target;
               // Strikes remain and the target's attribute 5 is still above 0, so go round again
               // from the wind-up instead of resting.
               if ((target = (BattleUnit) GameWorld.battleUnits.get(this.targetId)) != null && this.cooldown > 0 && target.getIntAttr(5) > 0) {
                  this.state = 1;
                  this.playAction((byte) 1);
                  return;
               }

               // Attack over: reset the walk, reactivate the units involved and lower
               // BattleScreen.attackCount, which is held at 0 or more.
               this.playStateAnim();
               this.offsetY = 0;
               this.offsetX = 0;
               this.pressTicks = 0;
               if (target != null) {
                  target.setActive(true);
               }

               this.setActive(true);
               if (--BattleScreen.attackCount < 0) {
                  BattleScreen.attackCount = 0;
               }

               int count = this.actionTargets.size();
               for (int n = 0; n < count; n++) {
                  ((BattleUnit) this.actionTargets.nextValue()).setActive(true);
               }

               // Resting again; queued commands are dropped.
               this.state = 6;
               this.commands.removeAllElements();
            }
         } else if (this.state == 5) {
            // A hit unit stays in state 5 until the attacker recorded in attackerId has used up its
            // cooldown.
            if (((BattleUnit) GameWorld.battleUnits.get(this.attackerId)).cooldown > 0) {
               return;
            }

            // The attacker's cooldown has reached 0, so the hit unit returns to its resting
            // animation.
            this.playStateAnim();
            this.state = 6;
         } else if (this.state == 7) {
            // State 7 shows frame 2 once and parks in state 8, which findTarget does not strike.
            this.display.setFrame(2, 0);
            this.state = 8;
         } else if (this.state == 9) {
            // For category 1, branches 1 and 2 keep frame 18 (set only when it is not already
            // showing), while other branches show frame 11 and move to 17; other categories show
            // frame 0.
            if (this.getCategory() == 1) {
               if (this.isFriendly()) {
                  if (this.display.frameIndex != 18) {
                     this.display.setFrame(18, 0);
                  }
               } else {
                  this.display.setFrame(11, 0);
                  this.state = 17;
               }
            } else {
               this.display.setFrame(0, 0);
            }

            BattleUnit last;
            // Strikes again on each finished cycle; while the last target visited still has
            // cooldown left, the unit stays in its current state, which is 9 except for category-1
            // units of other branches already moved to 17.
            if ((last = this.findTarget()) != null && last.cooldown > 0) {
               return;
            }

            this.state = 17;
            this.speech = "";
         } else if (this.state == 17) {
            // State 17 only waits one cycle before the clean-up in state 10.
            this.state = 10;
         } else if (this.state == 10) {
            // Same clean-up as the end of state 4, without touching the offsets, pressTicks or
            // BattleScreen.attackCount.
            this.playStateAnim();
            this.state = 6;
            BattleUnit target = (BattleUnit) GameWorld.battleUnits.get(this.targetId);
            this.setActive(true);
            if (target != null) {
               target.setActive(true);
            }

            int count = this.actionTargets.size();
            for (int n = 0; n < count; n++) {
               ((BattleUnit) this.actionTargets.nextValue()).setActive(true);
            }

            BattleScreen.spriteDelay = 100;
            this.commands.removeAllElements();
         }
      } else if (this.display.getSubFrame() == 4) {
         if (this.state == 2) {
            ++this.pressTicks;
            if (this.checkArrived(false)) {
               this.playAction((byte) 3);
               this.state = 3;
               // Arriving here strikes at once through findTarget, and state 3 strikes again when
               // its animation finishes.
               this.findTarget();
            }
         } else if (this.state == 4) {
            --this.pressTicks;
            // A return finished mid-animation rests directly, without the cooldown check of the
            // finished-cycle path and without reactivating actionTargets.
            if (this.checkArrived(true)) {
               this.playStateAnim();
               this.offsetY = 0;
               this.offsetX = 0;
               this.pressTicks = 0;
               BattleUnit target;
               if ((target = (BattleUnit) GameWorld.battleUnits.get(this.targetId)) != null) {
                  target.setActive(true);
               }
               this.setActive(true);
               if (--BattleScreen.attackCount < 0) {
                  BattleScreen.attackCount = 0;
               }

               this.state = 6;
               this.commands.removeAllElements();
            }
         }
      }

      // Fallen category-2 or category-4 units in state 16 flip direction on every update and set
      // display flag 2 while facing 1.
      if (this.state == 16 && (this.getCategory() == 4 || this.getCategory() == 2) && this.hasHit) {
         this.direction = this.direction == 1 ? (byte) 3 : (byte) 1;
         this.display.setFlag(2, this.direction == 1);
      }
   }

   /**
    * Strikes every action target with a different attribute-15 key that is not in states 1 to 4, 7 to
    * 10. Returns the last target visited, hit or not, or null when there are no targets.
    */
   private BattleUnit findTarget() {
      if (this.actionTargets == null) {
         return null;
      }

      int count = this.actionTargets.size();
      BattleUnit unit = null;
      for (int n = 0; n < count; n++) {
         unit = (BattleUnit) this.actionTargets.nextValue();
         byte unitState = unit.state;
         if (unit != null && unit.state != 7 && unit.state != 8) {
            int team = unit.getIntAttr(15);
            // A unit whose attribute 15 equals the attacker's is passed over, and so are units in
            // states 1 to 4 and 9 to 10, so a unit in the middle of its own attack is not switched
            // to state 5.
            if (team != this.getIntAttr(15) && (unitState <= 0 || unitState > 4) && (unitState < 9 || unitState > 10)) {
               unit.state = 5;
               unit.attackerId = this.getIntAttr(15);
               // The hit animation comes from display.getIndexed(60); the checks below can replace
               // state 5 with 16 or 15.
               int anim = unit.display.getIndexed(60);
               unit.display.setFrame(anim, 0);
               // Consumes one queued move per hit, so numbers appear only if queueDamage ran before
               // the strike.
               unit.addDamageNumbers();
               // A category-2 or category-4 unit whose attribute 5 is 0 or below falls: it moves
               // to state 16 and flies off in paint, with knockDir +10 when the attacker's start y
               // is greater than the unit's and -10 when it is smaller.
               if (unit.getIntAttr(5) <= 0 && (unit.getCategory() == 4 || unit.getCategory() == 2)) {
                  unit.state = 16;
                  unit.hasHit = true;
                  short[] position = BattleScreen.getUnitPosition(unit);
                  if (this.startPos != null) {
                     if (this.startPos[1] > position[1]) {
                        unit.knockDir = 10;
                     } else if (this.startPos[1] < position[1]) {
                        unit.knockDir = -10;
                     }
                  }

                  // Zeroing both cooldowns ends the attacker's repeat loop and releases units
                  // waiting on it in state 5.
                  this.cooldown = 0;
                  unit.cooldown = 0;
                  BattleScreen.spriteDelay = 100;
               }

               // A fallen category-1 unit instead plays a separate bubble animation, starting in
               // state 15.
               if (unit.getIntAttr(5) <= 0 && unit.getCategory() == 1) {
                  unit.state = 15;
                  unit.bubble = Animation.create("7622", Config.animIds[3], 0);
                  if (unit.getShortAttr(8) == BattleScreen.playerSide) {
                     unit.bubble.setFlag(2, true);
                  }

                  unit.bubble.setFrame(0, 0);
               }
            }
         }
      }

      return unit;
   }

   /**
    * Turns the oldest queued hit into one NumberLabel per decimal digit, placed right to left from
    * the queued point and 100 pixels above it. For 352, labels 2, 5 and 3 go to x, x - (w + 2) and
    * x - 2(w + 2), with the last also shifted left by its width. Only the last digit keeps the
    * sign of a negative value (-352 gives 2, 5, -3), and a value of 0 gets no label unless
    * critical.
    */
   public final void addDamageNumbers() {
      if (this.pendingDamage.size() > 0) {
         DynamicValue[] move = (DynamicValue[]) this.pendingDamage.elementAt(0);
         int value = move[0].asInt();
         int x = move[1].asInt();
         int y = move[2].asInt();
         boolean critical = move[3].getBoolValue();
         if (this.damageLabels == null) {
            this.damageLabels = new Vector();
         }

         int remaining = value;
         int digits = countDigits(value);
         NumberLabel[] labels = new NumberLabel[digits];
         for (int n = 0; n < digits; n++) {
            boolean last = false;
            int digit;
            if (n == digits - 1) {
               digit = remaining % 10;
               last = true;
            } else {
               digit = Math.abs(remaining) % 10;
            }

            remaining /= 10;
            // Critical hits use a larger style than plain positive or negative values.
            if (critical) {
               labels[n] = new NumberLabel(14, 16, 4, 0, 0);
            } else if (value < 0) {
               labels[n] = new NumberLabel(12, 12, 0, 0, 0);
            } else if (value > 0) {
               labels[n] = new NumberLabel(12, 12, 2, 0, 0);
            }

            if (labels[n] != null) {
               labels[n].setValue(digit, last);
               labels[n].setPosition(x - (labels[n].width + 2) * n, y - 100);
               if (digit < 0) {
                  labels[n].x -= labels[n].width;
               } else if (last) {
                  labels[n].x -= labels[n].width;
               }
            }
         }

         this.damageLabels.addElement(labels);
         // The HP bar takes the value when the numbers appear, not when they were queued.
         BattleScreen.setHpBar(this, 0, move[0].asInt());
         this.pendingDamage.removeElementAt(0);
      }
   }

   /**
    * Sets the walk offset to (pressTicks + 1) quarters of dx and dy, rounded toward zero, and
    * reports arrival. Going out, the unit stops 40 pixels short of the target in x and snaps to
    * that point; coming back, it arrives once it would pass its start x. Example on the player
    * side: dx = -240 and margin 40, so pressTicks 2 gives start - 180, not yet below target + 40,
    * while pressTicks 3 gives start - 240, and offsetX snaps to -200.
    */
   private boolean checkArrived(boolean returning) {
      this.offsetX = (short) ((this.pressTicks + 1) * (this.dx / 4));
      this.offsetY = (short) ((this.pressTicks + 1) * (this.dy / 4));
      int margin = this.dx < 0 ? 40 : -40;
      short side = this.getShortAttr(8);
      if (!returning) {
         if (side == BattleScreen.playerSide && this.offsetX + this.startPos[0] < this.lastPos[0] + margin) {
            this.offsetX = (short) (this.dx + margin);
            this.offsetY = this.dy;
            return true;
         }

         if (side != BattleScreen.playerSide && this.offsetX + this.startPos[0] > this.lastPos[0] + margin) {
            this.offsetX = (short) (this.dx + margin);
            this.offsetY = this.dy;
            return true;
         }
      } else {
         if (side == BattleScreen.playerSide && this.offsetX + this.startPos[0] > this.startPos[0]) {
            return true;
         }

         if (side != BattleScreen.playerSide && this.offsetX + this.startPos[0] < this.startPos[0]) {
            return true;
         }
      }

      // Also true when dx and dy are both between -3 and 3, since the quarter step is then 0, and
      // on the way back when pressTicks reaches -1.
      if (this.offsetX == 0 && this.offsetY == 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isBusy() {
      return !this.active;
   }

   public final void setActive(boolean active) {
      this.active = active;
      this.getStringAttr(11).equals("\u6b65\u9999\u9636[PM]");
   }

   /**
    * The first call only seeds lastTickTime and returns false; later calls return true, and
    * restart the window, once more than 50 ms have passed.
    */
   private boolean tickTimer(int interval) {
      long now = System.currentTimeMillis();
      if (this.lastTickTime == 0L) {
         this.lastTickTime = System.currentTimeMillis();
      }

      if (now - this.lastTickTime > 50L) {
         this.lastTickTime = System.currentTimeMillis();
         return true;
      } else {
         return false;
      }
   }

   /**
    * 0 until the first tickTimer call.
    */
   public long lastTickTime;
   /**
    * stats and shadowStats hold values in pairs as setStats lays them out; shadowStats[5] is a bit
    * mask of the flags already received.
    */
   public int[] stats = new int[5];
   private int[] shadowStats = new int[6];
   public Vector messages;
   /**
    * Each element is one NumberLabel[] row from addDamageNumbers; paint animates the rows and
    * removes whole rows.
    */
   private Vector damageLabels = new Vector(2);
   public Vector eventLog;

   // messages holds six entries per message: text, unused, amount, offset, key, type
   private void drawMessages(Graphics graphics, int x, int y) {
      if (this.messages.size() / 6 < 0) {
         return;
      }

      byte count = 6;
      // At most six messages are looked at per paint.
      if (6 > this.messages.size() / 6) {
         count = (byte) (this.messages.size() / 6);
      }

      for (byte n = 0; n < count; n++) {
         try {
            String text = (String) this.messages.elementAt(n * 6);
            int amount = ((IntItem) this.messages.elementAt(n * 6 + 2)).value;
            // Type-50 amounts are divided by 10 here as in addMessage, so an amount of 5 counts as
            // 0 and its text drifts down.
            if (((IntItem) this.messages.elementAt(n * 6 + 5)).value == 50) {
               amount = ((IntItem) this.messages.elementAt(n * 6 + 2)).value / 10;
            }

            if (amount == 0) {
               if (n == 0) {
                  UiUtil.drawColoredText(graphics, text, x - UiUtil.measureString(text) / 2, y - 24 + ((IntItem) this.messages.elementAt(3)).value, Config.smallFont, 11142570, 0);
                  ((IntItem) this.messages.elementAt(3)).value += 2;
               }
            } else if (n == 0) {
               UiUtil.drawColoredText(graphics, text, x - UiUtil.measureString(text) / 2, y - 9 + ((IntItem) this.messages.elementAt(3)).value, Config.smallFont, 65280, 0);
               ((IntItem) this.messages.elementAt(3)).value -= 2;
            }

            if (Math.abs(((IntItem) this.messages.elementAt(3)).value) > 15) {
               if (((IntItem) this.messages.elementAt(n * 6 + 2)).value / 10 != 0 && ((IntItem) this.messages.elementAt(n * 6 + 2)).value % 10 == 1
                     && ((IntItem) this.messages.elementAt(n * 6 + 5)).value == 50) {
                  this.lastDamage = ((IntItem) this.messages.elementAt(n * 6 + 4)).value;
               } else {
                  this.messages.elementAt(n * 6 + 4);
               }

               for (int i = 0; i < 6; i++) {
                  this.messages.removeElementAt(0);
               }

               // The loop bound shrinks when fewer than six messages remain after the removal.
               if (this.messages.size() / 6 < 6) {
                  count--;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Records an event in two places. When Config.showMessages is set, six entries go to messages,
    * with amount forced to 1 except for types 50, 37 and 36. Only types 50 and 37 then touch
    * eventLog, where an effect is keyed by sourceId and key: a positive amount adds stacks (type
    * 50 divided by 10, so 30 adds 3), and zero or less takes one stack off, removing the group and
    * its badge when none remain. Returns true only for types 50 and 37.
    */
   public final boolean addMessage(int type, int sourceId, int amount, String text, int key, int level, int iconId, int slot) {
      if (text == null) {
         text = "";
      }

      if (text.equals("") && type != 50 && type != 37) {
         return false;
      }

      this.messages.size();
      if (!text.equals("休息")) {
         text.equals("复活");
      }

      if (Config.showMessages) {
         this.messages.addElement(text);
         this.messages.addElement(new IntItem(0));
         if (type != 50 && type != 37 && type != 36) {
            amount = 1;
         }

         this.messages.addElement(new IntItem(amount));
         this.messages.addElement(new IntItem(0));
         this.messages.addElement(new IntItem(key));
         this.messages.addElement(new IntItem(type));
      }

      if (type != 50 && type != 37) {
         return false;
      }

      if (type == 50) {
         amount /= 10;
      }

      // eventLog holds eight entries per effect: source, key, stacks, text, type, level, icon, slot
      if (amount > 0) {
         boolean isNew = true;
         // Stacks are kept as decimal strings, so they are parsed and written back on each change.
         for (int n = 0; n < this.eventLog.size(); n += 8) {
            if (((String) this.eventLog.elementAt(n)).equals(Integer.toString(sourceId))
                  && ((String) this.eventLog.elementAt(n + 1)).equals(Integer.toString(key))) {
               amount += Integer.parseInt((String) this.eventLog.elementAt(n + 2));
               this.eventLog.setElementAt(Integer.toString(amount), n + 2);
               isNew = false;
               break;
            }
         }

         if (isNew) {
            this.eventLog.addElement(Integer.toString(sourceId));
            this.eventLog.addElement(Integer.toString(key));
            this.eventLog.addElement(Integer.toString(amount));
            this.eventLog.addElement(text);
            this.eventLog.addElement(Integer.toString(type));
            // level is stored divided by 10, and drawBadges reads it back from this position.
            this.eventLog.addElement(Integer.toString(level / 10));
            this.eventLog.addElement(Integer.toString(iconId));
            this.eventLog.addElement(Integer.toString(slot));
         }

         return true;
      }

      for (int n = 0; n < this.eventLog.size(); n += 8) {
         if (((String) this.eventLog.elementAt(n)).equals(Integer.toString(sourceId))
               && ((String) this.eventLog.elementAt(n + 1)).equals(Integer.toString(key))) {
            int stacks;
            // Stacks of 2 become 1 and the effect stays; stacks of 1 would become 0, so the effect
            // is removed.
            if ((stacks = Integer.parseInt((String) this.eventLog.elementAt(n + 2)) - 1) > 0) {
               this.eventLog.setElementAt(Integer.toString(stacks), n + 2);
               break;
            }

            int storedSlot;
            if ((storedSlot = Integer.parseInt((String) this.eventLog.elementAt(n + 7))) >= 10 && storedSlot <= 15) {
               this.icon1 = null;
            } else if (storedSlot >= 20 && storedSlot <= 25) {
               this.icon2 = null;
            } else if (storedSlot >= 41 && storedSlot <= 47) {
               this.icon3 = null;
            }

            // Eight removals at the same index drop the whole group, since each removal shifts the
            // next entry down.
            this.eventLog.removeElementAt(n);
            this.eventLog.removeElementAt(n);
            this.eventLog.removeElementAt(n);
            this.eventLog.removeElementAt(n);
            this.eventLog.removeElementAt(n);
            this.eventLog.removeElementAt(n);
            this.eventLog.removeElementAt(n);
            this.eventLog.removeElementAt(n);
            break;
         }
      }

      return true;
   }

   /**
    * Returns attribute 15, the value findTarget compares between units and stores in attackerId
    * and setStats matches against the player.
    */
   public final int getLevel() {
      return this.getIntAttr(15);
   }

   public final String getLabel() {
      return this.getStringAttr(11);
   }

   /**
    * Only unitType 4 or 2 with attribute 2 of 300000 or more (312345 / 100000 = 3) gets attribute
    * 10 as a vertical offset for the overlay and badges; all others get 0.
    */
   public final short getBubbleOffset() {
      int flags = this.getIntAttr(2);
      if (flags / 100000 > 2 && (this.unitType == 4 || this.unitType == 2)) {
         return this.getShortAttr(10);
      } else {
         return 0;
      }
   }

   public final void setState(byte state) {
      this.state = state;
   }

   public final byte getState() {
      return this.state;
   }

   /**
    * Works on attrs: replaces the entry at index with a new IntItem holding value, keeping the
    * other positions.
    */
   public final void replaceMessageAt(int index, int value) {
      this.attrs.removeElementAt(index);
      this.attrs.insertElementAt(new IntItem(value), index);
   }

   /**
    * Draws at the slot position plus the walk offset. Outside state 16 it shows the bubble or the
    * body with its shadow, the HP bar, level and name (while attribute 5 is positive and
    * Config.showLevels is set), floating messages, speech and skill animations; in state 16 it
    * draws only the flying body. Damage labels and badges are drawn in both cases.
    */
   public final void paint(Graphics graphics, int x, int y) {
      int drawX = x + this.offsetX;
      int drawY = y + this.offsetY;
      if (this.state != 16) {
         if (this.bubble != null) {
            this.bubble.draw(drawX, drawY, graphics);
         } else if (this.display != null) {
            // Animation 7490 is drawn without a shadow, and mirrored bodies shift the shadow 2
            // pixels further left.
            if (this.display.animId != 7490) {
               if (!this.mirrored) {
                  UiUtil.drawImageIfPresent(graphics, this.shadowImage, drawX - 16, drawY - 2);
               } else {
                  UiUtil.drawImageIfPresent(graphics, this.shadowImage, drawX - 18, drawY - 2);
               }
            }

            this.display.draw(drawX, drawY, graphics);
         }

         this.display.updateFrame();
         if (Config.showLevels && this.getIntAttr(5) > 0) {
            this.drawOverlay(graphics, drawX - 10, drawY + this.getBubbleOffset());
            UiUtil.drawRichString(graphics, "LV " + this.getByteAttr(6), drawX - 15, drawY - 80, Config.fonts[6], 0);
            String name = this.getStringAttr(11);
            UiUtil.drawColoredText(graphics, name, drawX - UiUtil.measureString(this.getStringAttr(11)) / 2, drawY, Config.smallFont, this.textColor, this.colorIndex);
         }

         this.drawMessages(graphics, drawX, drawY);
         if (!this.speech.equals("")) {
            // Speech sits 100 pixels left for units on BattleScreen.playerSide and 40 pixels right
            // for the others.
            int speechOffset = -100;
            if (this.getShortAttr(8) != BattleScreen.playerSide) {
               speechOffset = 40;
            }

            UiUtil.drawRichString(graphics, this.speech, drawX + speechOffset, drawY - 100, Config.fonts[6], 0);
         }

         this.drawBubbles(graphics, drawX, drawY);
      } else {
         // Each paint in state 16 moves the flight 10 further out in x and knockDir further in y,
         // mirrored for units not on the player side.
         this.effectDy += this.knockDir;
         this.effectDx += 10;
         if (this.unitType != 4 && this.unitType != 2) {
            if (this.bubble != null) {
               this.bubble.draw(drawX, drawY, graphics);
            } else if (this.display != null) {
               this.display.draw(drawX, drawY, graphics);
            }
         } else {
            int flyX;
            int flyY;
            if (BattleScreen.playerSide == this.getShortAttr(8)) {
               flyX = drawX + this.effectDx;
               flyY = drawY + this.effectDy;
            } else {
               flyX = drawX - this.effectDx;
               flyY = drawY - this.effectDy;
            }

            // The body stops being drawn once it leaves 0 to 360 in x or effectDy reaches -50 or
            // lower; with knockDir -10, effectDy runs 1, -9, ..., -59, so the sixth paint is the
            // first that skips it.
            if (this.effectDy > -50 && flyX > 0 && flyX < 360) {
               this.display.draw(flyX, flyY, graphics);
            }
         }
      }

      // Labels rise 2 pixels per paint for the first 10 frames, 1 pixel through frame 14, hold for
      // frames 15 and 16 and expire after that; lastFrameTime is set once, so after the first 100
      // ms frameCount goes up on every paint.
      for (int n = 0; n < this.damageLabels.size(); ++n) {
         NumberLabel[] labels = (NumberLabel[]) this.damageLabels.elementAt(n);

         for (int m = labels.length - 1; m >= 0; --m) {
            if (labels[m] != null) {
               labels[m].paint(graphics);
               NumberLabel label = labels[m];
               if (label.lastFrameTime == 0L) {
                  label.lastFrameTime = System.currentTimeMillis();
               } else if (System.currentTimeMillis() - label.lastFrameTime > 100L) {
                  ++label.frameCount;
               }

               boolean expired;
               if (label.frameCount < 10) {
                  label.y -= 2;
                  expired = false;
               } else if (label.frameCount >= 10 && label.frameCount <= 14) {
                  --label.y;
                  expired = false;
               } else if (label.frameCount > 16) {
                  expired = true;
               } else {
                  expired = false;
               }

               // One expired label removes its whole row.
               if (expired) {
                  this.damageLabels.removeElementAt(n);
                  break;
               }
            }
         }
      }

      this.drawBadges(graphics, drawX - 10, drawY - 50 + this.getBubbleOffset());
   }

   /**
    * Creates a skill animation from the numeric animName (Integer.parseInt throws on other text)
    * and appends it to target. Ids 7170 to 7173 share animation 7170, and a body currently on 7170
    * takes the exact id instead. The animation is mirrored for units off the player side, gets
    * flag 1, and, when casterId differs from this unit's attribute 15, clears bubblesHidden so
    * drawBubbles draws it.
    */
   public final void addMenuItem(int casterId, String animName, boolean flag, Vector target) {
      int animId;
      if ((animId = Integer.parseInt(animName)) >= 7170 && animId <= 7173) {
         animId = 7170;
      }

      Animation anim = Animation.create(new StringBuffer().append("").append(animId).toString(), Config.animIds[3], 0);
      if (this.display.animId == 7170) {
         this.display.animId = Integer.parseInt(animName);
      }

      if (anim == null) {
         Animation.create("7403", Config.animIds[3], 0);
      }

      if (this.getShortAttr(8) != BattleScreen.playerSide && anim != null) {
         anim.setFlag(2, true);
      }

      if (target != null && anim != null) {
         if (casterId != this.getIntAttr(15)) {
            this.bubblesHidden = false;
         }

         if (anim != null) {
            anim.setFrame(0, 0);
            anim.setFlag(1, true);
         }

         target.addElement(anim);
      }
   }

   /**
    * Walks eventLog from its newest group backwards, at most five groups, reading level, icon and
    * slot from the last three of each eight entries; with 16 entries it reads 13 to 15 and then 5
    * to 7. Badges are drawn only while attribute 5 is positive, 35 pixels right for the player
    * side or 20 left otherwise, in three rows by slot, and each sprite is loaded again on every
    * paint.
    */
   private void drawBadges(Graphics graphics, int x, int y) {
      int size = this.eventLog.size();
      for (int n = 0; size > 0 && n < 5; n++, size -= 8) {
         String levelText = (String) this.eventLog.elementAt(size - 3);
         String iconText = (String) this.eventLog.elementAt(size - 2);
         String slotText = (String) this.eventLog.elementAt(size - 1);
         int level = Integer.parseInt(levelText);
         int iconId = Integer.parseInt(iconText);
         int slot = Integer.parseInt(slotText);
         if (level != 9) {
            Integer.parseInt(levelText);
         }

         int iconOffset = 35;
         if (this.getShortAttr(8) != BattleScreen.playerSide) {
            iconOffset = -20;
         }

         if (this.getIntAttr(5) > 0) {
            if (slot >= 10 && slot <= 15 || slot == 48) {
               this.icon1 = Item.loadSprite(iconId, true);
               if (this.icon1 != null) {
                  this.icon1.draw(graphics, x + iconOffset, y, 0);
               }
            } else if (slot >= 20 && slot <= 25) {
               this.icon2 = Item.loadSprite(iconId, true);
               if (this.icon2 != null) {
                  this.icon2.draw(graphics, x + iconOffset, y + 30, 0);
               }
            } else if (slot >= 41 && slot <= 47) {
               this.icon3 = Item.loadSprite(iconId, true);
               if (this.icon3 != null) {
                  this.icon3.draw(graphics, x + iconOffset, y - 30, 0);
               }
            }
         }
      }
   }

   /**
    * Works on the head of bubbles only, once per element. Each time the head animation ends it is
    * rewound and cooldown drops by one; at 0, BattleScreen.autoFight is turned off, bubbles are
    * hidden again and the head pair is removed. While bubblesHidden is clear, the head is drawn
    * and ticked by 100.
    */
   private void drawBubbles(Graphics graphics, int x, int y) {
      int count = this.bubbles.size();
      if (this.bubbles != null) {
         for (int n = 0; n < count; n++) {
            Animation anim = (Animation) this.bubbles.elementAt(0);
            this.bubbleTimers.elementAt(0);
            if (anim.isLastFrame()) {
               anim.setFrame(0, 0);
               this.cooldown--;
               if (this.cooldown <= 0) {
                  BattleScreen.autoFight = false;
                  this.cooldown = 0;
                  this.bubblesHidden = true;
                  this.bubbles.removeElementAt(0);
                  this.bubbleTimers.removeElementAt(0);
               }
            }

            if (!this.bubblesHidden) {
               // Ids 7170 to 7173 also draw a still image above the body, placed by
               // display.extent.
               if (anim.animId >= 7170 && anim.animId <= 7173) {
                  UiUtil.drawImageIfPresent(graphics, GameImage.getImage(anim.animId * 10000 + 9000 + (anim.animId % 10 + 1) * 100), x - 45,
                        y - this.display.extent - 80);
               }

               anim.draw(x, y, graphics);
               anim.tick(100);
            }
         }
      }
   }

   /**
    * flag selects the pair: 16 uses indexes 2 and 3 with player slots 12 and 13, 256 uses index 4
    * with slot 14 only, and any other value uses 0 and 1 with slots 10 and 11. The first report of
    * a flag, or any report while paused, writes both arrays and records the flag in
    * shadowStats[5]; later reports update only shadowStats. When attribute 15 matches the
    * player's, the values are also copied to the player's attrs.
    */
   public final void setStats(int first, int second, int flag) {
      int index = 0;
      int pairIndex = 1;
      int slot = 10;
      int pairSlot = 11;
      switch (flag) {
         case 16:
            index = 2;
            pairIndex = 3;
            slot = 12;
            pairSlot = 13;
            break;
         case 256:
            index = 4;
            pairIndex = 5;
            slot = 14;
            break;
         default:
            break;
      }

      if ((this.shadowStats[5] & flag) != 0 && !this.paused) {
         // For 256 the pair index is 5, the flag mask itself, so skipping the pair write keeps the
         // mask intact.
         if (flag != 256) {
            this.shadowStats[pairIndex] = first;
         }

         this.shadowStats[index] = second;
      } else {
         if (flag != 256) {
            this.stats[pairIndex] = first;
            this.shadowStats[pairIndex] = first;
         }

         this.stats[index] = second;
         this.shadowStats[index] = second;
         this.shadowStats[5] |= flag;
      }

      if (this.getIntAttr(15) == GameWorld.player.getLevel()) {
         ((DynamicValue) GameWorld.player.attrs.elementAt(slot)).setIntValue(second);
         if (flag != 256) {
            ((DynamicValue) GameWorld.player.attrs.elementAt(pairSlot)).setIntValue(first);
         }
      }
   }

   /**
    * Captures the position at queue time, so the numbers appear where the unit stood then, 5
    * pixels right and 2 up; addDamageNumbers shows them at the next strike.
    */
   public final void queueDamage(int value, boolean critical) {
      short[] position = BattleScreen.getUnitPosition(this);
      int x = position[0] + this.offsetX;
      int y = position[1] + this.offsetY;
      DynamicValue[] move;
      (move = new DynamicValue[4])[0] = new DynamicValue(value);
      move[1] = new DynamicValue(x + 5);
      move[2] = new DynamicValue(y - 2);
      move[3] = new DynamicValue(critical);
      this.pendingDamage.addElement(move);
   }

   public final void drawOverlay(Graphics graphics, int x, int y) {
      // Hidden while the last finished state was 3 or 19; the bar shows attribute 5 against
      // getMaxHp.
      if (this.prevState != 3 && this.prevState != 19) {
         DialogHost host = DialogHost.getInstance();
         host.drawBar(graphics, 73, 74, x - 10, y, this.getIntAttr(5), this.getMaxHp(), 100, false, null);
      }
   }

   public final int getHp() {
      return this.getIntAttr(5);
   }

   /**
    * A zero attribute 17 becomes 9999, so the HP bar does not get a maximum of 0.
    */
   public final int getMaxHp() {
      int maxHp = this.getIntAttr(17);
      if (maxHp == 0) {
         maxHp = 9999;
      }

      return maxHp;
   }

   public final int loadRange() {
      return this.getIntAttr(16);
   }

   /**
    * A zero attribute 18 becomes 9999, as in getMaxHp.
    */
   public final int loadRank() {
      int rank = this.getIntAttr(18);
      if (rank == 0) {
         rank = 9999;
      }

      return rank;
   }

   public final int getSpBar() {
      return this.getShortAttr(12);
   }

   /**
    * Counts decimal digits by dividing by 10, 100 and so on until the quotient is 0: 352 stops at
    * 1000 with digits at 2 and returns 3, and any value from -9 to 9, including 0, returns 1. The
    * sign does not matter, because Java integer division rounds toward zero.
    */
   private static int countDigits(int value) {
      int divisor = 1;
      int digits;
      for (digits = 0; digits < 32; digits++) {
         divisor *= 10;
         if (value / divisor == 0) {
            break;
         }
      }

      return digits + 1;
   }
}
