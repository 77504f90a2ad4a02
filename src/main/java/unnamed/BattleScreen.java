/*
 * Runs a turn-based battle page: it keeps the battle's units in a static list, turns key and
 * pointer input into a chosen target and action, sends commands to the server, replays queued
 * result records and draws units, markers, the countdown and slide-in animations. refreshUnits
 * rebuilds units from GameWorld.battleUnits. notifyChild runs each tick: it handles keys, counts
 * down the turn timer and calls updateBattle, which consumes the action records given to
 * loadRecords together with the result records merged by queueEvent. The methods share the phase
 * in state2, plus target, pendingAction, skillMode and the static Settings.pendingEvent. In phase
 * 3 the player picks a target, after a command it is 6, while results replay it is 5, and after
 * records arrive it is -1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseScreen {

    /**
     * Battle phase read by input, countdown and paint. 3 lets keys and taps choose targets, 2 and
     * 3 run the countdown, 6 draws the title frame, 5 is set while result records replay and -1
     * after loadRecords; advanceTurn shows control 17 in any other phase.
     */
    public byte state2;
    /**
     * The unit whose attr 15 equals the player's level, found by refreshUnits; it is the actor of
     * every command the player sends and the source of the SP bar in paint.
     */
    public BattleUnit playerUnit;
    /**
     * Highlighted unit, or null for none; paint draws its marker and label, and the confirm paths
     * send it as the command's target.
     */
    private BattleUnit target;
    /**
     * Time of the last countdown step, so countdown drops by one at most once per 1000 ms.
     */
    private long lastTickTime;
    /**
     * Seconds left in the turn as painted by the gauge; under 27 auto mode takes over once, and at
     * 1 or below the turn is ended by escape(false).
     */
    private int countdown = 60;
    private long lastPromptTime;
    /**
     * Action records from loadRecords, consumed from the head by updateBattle; each is a
     * DynamicValue array holding actor id at 1, target id at 2, action type at 5, cooldown at 7,
     * effect code at 8, effect value at 9, result key at 10 and speech text at 11. Null when
     * nothing is queued.
     */
    private Vector pendingActions = null;
    /**
     * Result records keyed by result key, built by queueEvent; entry 0 holds the record count and
     * each record then takes nine values.
     */
    private ImageCache actionMap = null;
    /**
     * Static draw and turn list of all units in the battle, rebuilt by refreshUnits and reordered
     * by sortUnits; closeBattle(true) sets it to null.
     */
    public static Vector units;
    private Vector tempUnits;
    /**
     * -1 until sendStart sets it to 0; every packet carries it minus one.
     */
    public int playerSlot = -1;
    private long lastRefreshTime;
    /**
     * The attr 8 value of the player's side; any unit with a different attr 8 is treated as an
     * enemy.
     */
    public static int playerSide = 0;
    /**
     * Item picked for use; a confirmed target sends it as command 4 with its itemId and then
     * clears it.
     */
    private Item pendingAction;
    /**
     * 1 after the skill page (page 26) is opened, 0 after a reset to plain attack; with 0 a tap on
     * a unit drops Settings.pendingEvent.
     */
    private byte skillMode = 0;
    private Animation selectFrame = Animation.create("6900000", Config.animIds[3], 0);
    private Animation targetFrame = Animation.create("6910000", Config.animIds[3], 0);
    private Animation titleFrame = Animation.create("5700000", Config.animIds[3], 0);
    /**
     * Number label that paint uses to show countdown, created in initPage.
     */
    private NumberLabel gauge;
    /**
     * Time step passed to every unit sprite tick in paint.
     */
    public static short spriteDelay = 120;
    /**
     * Slide-in queue of pairs: a BattleUnit followed by its DynamicValue coordinates (x at 0, y at
     * 1); paint moves each x by 4 pixels per frame.
     */
    public Vector animQueue;
    /**
     * Entries shown one per finished slide-in, keyed by queueIndex: a Vector goes to
     * DialogHost.showList and anything else is cast to BattleUnit for showUnit.
     */
    public ImageCache queueMap;
    public byte spawnIndex;
    public byte queueIndex;
    /**
     * Makes the auto-mode switch under 27 seconds happen only once per screen.
     */
    private boolean warningShown = true;
    /**
     * Counts confirmations made while the tutorial dialog is open; 0 lets only button 12 react, 1
     * only button 13, and 2 or more any button.
     */
    public byte retryCount = 0;
    /**
     * At settle time it becomes the current time minus its stored value, capped at 1500, and is
     * sent in packet 1040.
     */
    public long elapsedMs = 1500L;
    /**
     * Counts ticks spent waiting on busy units in updateBattle: more than 30 frees a stuck actor,
     * and 50 ends the wait for leftover unit commands.
     */
    private int idleTicks;
    public static byte resetFlag = 0;

    /**
     * Once set, damage of kind 22 is queued before the actor's wait checks rather than during the
     * per-record pass, and the 500 ms gap check is replaced by timestamping.
     */
    public static boolean autoFight = false;
    // Attacks still running; each finished attack takes one off, never below 0.
    public static int attackCount;
    // The result page of the battle while it is shown.
    public BaseScreen resultDialog;
    /**
     * Full-screen overlay drawn first in every paint, under the units.
     */
    private Image background = UiUtil.createAlphaImage(GameMain.screenWidth, GameMain.screenHeight, 9, 1310795);

    public BattleScreen() {
        super(0, 0, 0, -1);
        // Row 0 holds x and row 1 holds y for slots 1 to 10; player slots 1-5 sit at x 220 and
        // 6-10 at 180, enemies at 20 and 60, with the same y per slot on both sides. These static
        // tables are what getUnitPosition, insertSorted and the slide-in read.
        Config.playerPos = new short[][]{
                {220, 220, 220, 220, 220, 180, 180, 180, 180, 180},
                {160, 100, 220, 40, 280, 170, 110, 230, 50, 290}
        };
        Config.enemyPos = new short[][]{
                {20, 20, 20, 20, 20, 60, 60, 60, 60, 60},
                {160, 100, 220, 40, 280, 170, 110, 230, 50, 290}
        };
        units = new Vector();
        tempUnits = new Vector();
    }

    /**
     * Rewinds both pick markers and makes a fresh countdown gauge before the base page setup.
     */
    public final boolean initPage() {
        targetFrame.setFrame(0, 0);
        selectFrame.setFrame(0, 0);
        gauge = new NumberLabel(12, 12, 0, 0, 0);
        return super.initPage();
    }

    public final void setPendingAction(Item item) {
        pendingAction = item;
    }

    /**
     * Rebuilds units from GameWorld.battleUnits. Enemies get mode 1 and are hidden, and the
     * player's side gets mode 3; these modes choose the slide direction in paint. Each unit is
     * inserted by y, then sortUnits sets the final turn order. playerUnit is updated to the unit
     * whose attr 15 equals the player's level.
     */
    public final void refreshUnits() {
        clearLists();
        int count = GameWorld.battleUnits.size();
        for (int index = 0; index < count; ++index) {
            BattleUnit event = (BattleUnit) GameWorld.battleUnits.nextValue();
            event.getAttr(8);
            if (event.getAttr(8) != playerSide) {
                insertSorted(units, event, false);
                event.mode = 1;
                event.visible = false;
            } else if (event.getAttr(8) == playerSide) {
                insertSorted(units, event, true);
                event.mode = 3;
            }

            event.updateLayout();
            if (event.getAttrValue(15) == GameWorld.player.getLevel()) {
                playerUnit = event;
            }
        }

        sortUnits();
    }

    /**
     * Returns the first living enemy; with none it returns the last unit read, whatever its side
     * or HP, or null when there are no units.
     */
    public final BattleUnit findEnemy() {
        BattleUnit event = null;
        int count = GameWorld.battleUnits.size();
        for (int index = 0; index < count; ++index) {
            event = (BattleUnit) GameWorld.battleUnits.nextValue();
            if (event.getAttr(8) != playerSide && isAlive(event)) {
                return event;
            }
        }

        return event;
    }

    /**
     * Any page switch rebuilds the unit list.
     */
    public final void switchPage(int param0) {
        refreshUnits();
    }

    private void clearLists() {
        tempUnits.removeAllElements();
        units.removeAllElements();
    }

    private static boolean isAlive(BattleUnit unit) {
        return unit != null && unit.getHp() > 0;
    }

    /**
     * Restarts the turn timer at 30 seconds.
     */
    public final void setCountdown(int param0) {
        countdown = 30;
    }

    /**
     * Hides the seven action buttons 10 to 16 and shows button 17 except in phases 6, 5 and -1;
     * resetBattle undoes this.
     */
    public final void advanceTurn() {
        for (int index = 0; index < 7; ++index) {
            hideControl(index + 10);
        }

        if (state2 != 6 && state2 != 5 && state2 != -1) {
            showControl(17);
        }
    }

    /**
     * Packet 1041 with subtype 201, the slot byte and the player's level; sent whenever auto mode
     * is switched off or a command is sent in auto mode.
     */
    private void sendAction() {
        PacketSender.getInstance();
        PacketSender.sendPacket(1041, new ShortValue((short) 201), new ByteValue((byte) (playerSlot - 1)), new IntItem(GameWorld.player.getLevel()), false);
    }

    private static void tickAll(Vector list) {
        for (int index = 0; index < list.size(); ++index) {
            list.elementAt(index);
        }
    }

    /**
     * Position of the slot's last digit in a fixed order, used as the cursor position for key
     * navigation. For example slot 3 gives 0, slot 1 gives 1 and slot 10 (digit 0) gives 2; a
     * negative slot leaves a negative digit and gives 0.
     */
    private static int orderIndex(int slot) {
        int digit = slot % 10;
        byte[] order = new byte[]{3, 1, 0, 2, 4, 8, 6, 5, 7, 9};
        for (int index = 0; index < 10; ++index) {
            if (digit == order[index]) {
                return index;
            }
        }

        return 0;
    }

    /**
     * First living enemy whose attr 14 equals the given slot, or null; used to mark neighbours for
     * area skills.
     */
    private BattleUnit findUnitAt(byte param0, boolean param1) {
        int count = GameWorld.battleUnits.size();
        for (int index = 0; index < count; ++index) {
            BattleUnit event = (BattleUnit) GameWorld.battleUnits.nextValue();
            short slot = event.getAttr(14);
            short side = event.getAttr(8);
            if (slot == param0 && side != playerSide && isAlive(event)) {
                return event;
            }
        }

        return null;
    }

    /**
     * Finds the list index of the unit on target's side whose orderIndex equals param1, stepping
     * param1 by one (down when param0 is true, wrapping 0 to 9) past positions that are empty or
     * hold a dead unit. target must be non-null. It returns 0 for an empty list, a null entry, or
     * no living unit on target's side. Since a living unit exists and positions cover 0..9, the
     * stepping ends. For example with param0 false and 9 empty, it moves on to 0.
     */
    private int findNextUnit(boolean param0, int param1, Vector param2) {
        while (param2 != null) {
            int count;
            if ((count = param2.size()) <= 0) {
                return 0;
            }

            boolean sideAlive = false;
            for (int index = 0; index < count; ++index) {
                BattleUnit unit;
                if ((unit = (BattleUnit) param2.elementAt(index)) == null) {
                    return 0;
                }
                if (isAlive(unit) && target.getAttr(8) == unit.getAttr(8)) {
                    sideAlive = true;
                    break;
                }
            }

            if (!sideAlive) {
                return 0;
            }

            for (int index = 0; index < count; ++index) {
                BattleUnit event = (BattleUnit) param2.elementAt(index);
                int order = orderIndex(event.getAttr(14));
                // A skill whose field 7 is 4 takes the first listed unit at once.
                if (Settings.pendingEvent != null && Settings.pendingEvent[7].getInt() == 4) {
                    return index;
                }

                // A dead unit at the cursor position moves the cursor one more step and searches
                // again.
                if (!isAlive(event) && param1 == order && target.getAttr(8) == event.getAttr(8)) {
                    if (!param0) {
                        param1 = (param1 + 1) % 10;
                    } else if (--param1 < 0) {
                        param1 = 9;
                    }

                    return findNextUnit(param0, param1, param2);
                }

                if (param1 == order && target.getAttr(8) == event.getAttr(8)) {
                    return index;
                }
            }

            if (!param0) {
                param1 = (param1 + 1) % 10;
            } else if (--param1 < 0) {
                param1 = 9;
            }
        }

        return 0;
    }

    /**
     * With teardown true the battle is torn down and units ends up null. refreshUnits, paint and
     * notifyChild read units, so they must not run until it is reassigned. Both paths close pages 93
     * and 27, and also 26 unless auto mode is on.
     */
    public final void closeBattle(boolean teardown) {
        if (teardown) {
            clearLists();
            // Closes the battle pages and restores the world view before the unit data is
            // discarded.
            ScreenManager.getInstance().setVisibility(false);
            ScreenManager.getInstance().handleCommand(24);
            ScreenManager.getInstance().handleCommand(108);
            ScreenManager.getInstance().handleCommand(107);
            ScreenManager.getInstance().handleCommand(26);
            GameNetwork.getInstance().setFlag(128, true);
            DialogHost.getInstance().reset();
            // With no dialog open, a selected type-8 sprite standing on the player's tile gets its
            // pending action result handled.
            if (DialogHost.getInstance().dialogId == -1 && DialogHost.getInstance().dialogPage == -1
                    && UnitSprite.selectedSprite != null && UnitSprite.selectedSprite.type == 8
                    && UnitSprite.selectedSprite.x == GameWorld.player.x
                    && UnitSprite.selectedSprite.y == GameWorld.player.y) {
                GameNetwork.getInstance().handleActionResult();
            }

            GameWorld.battleUnits.clear();
            // Evicts the battle's images from the image cache by id.
            int[] imageIds = new int[]{186, 187, 188, 189, 190, 191, 192, 3010001, 3020001, 3030001, 3030002, 3040001, 3040002};
            for (int index = 0; index < imageIds.length; ++index) {
                GameImage.removeCached(imageIds[index]);
            }

            units = null;
        }

        ScreenManager.getInstance().handleCommand(93);
        ScreenManager.getInstance().handleCommand(27);
        if (!Settings.autoMode) {
            ScreenManager.getInstance().handleCommand(26);
        }
    }

    public final void notifyChild(int keyCode) {
        // Phase is read once at entry, so the countdown below follows the phase before this key
        // was handled.
        byte state = this.state2;
        if (getControl(19).isEnabled() && System.currentTimeMillis() - lastPromptTime > 3000L) {
            hideControl(19);
        }
        handleKey:
        {
            // In phase 3, keys 1 and 6 confirm, key 0 clears the target, and the movement keys
            // step the target.
            if (state == 3) {
                if (keyCode != Config.keyCodes[1] && keyCode != Config.keyCodes[6]) {
                    if (keyCode == Config.keyCodes[0]) {
                        if (target != null) {
                            target = null;
                            resetBattle();
                        }
                    } else if (target != null) {
                        Vector list = units;
                        int slotIndex = 0;
                        boolean backwards = false;
                        // Cursor starts at the target's order position, or 0 if no key was
                        // pressed.
                        if (target != null && (keyCode != 0 || GameMain.lastKey != 0)) {
                            slotIndex = orderIndex(target.getAttr(14));
                        }

                        // Each test passes on only when both the key and GameMain.lastKey differ
                        // from the pair, so either one matches a move. Keys 2 and 3 jump five
                        // positions (the other column) and keys 4 and 5 step by one; any other key
                        // stops here.
                        if (keyCode != Config.keyCodes[2] && GameMain.lastKey != Config.keyCodes[13]) {
                            if (keyCode != Config.keyCodes[3] && GameMain.lastKey != Config.keyCodes[15]) {
                                if (keyCode != Config.keyCodes[4] && GameMain.lastKey != Config.keyCodes[11]) {
                                    if (keyCode != Config.keyCodes[5] && GameMain.lastKey != Config.keyCodes[17]) {
                                        break handleKey;
                                    }
                                    --slotIndex;
                                    backwards = true;
                                } else {
                                    ++slotIndex;
                                }
                            } else {
                                slotIndex -= 5;
                                backwards = true;
                            }
                        } else {
                            slotIndex += 5;
                        }

                        GameMain.getInstance().action = 0;
                        // A negative cursor wraps once; for example position 1 moved back five
                        // gives -4, then 6, searched backwards.
                        if (slotIndex < 0) {
                            slotIndex += 10;
                        }

                        BattleUnit next;
                        // The unit at the found index becomes the target.
                        if ((next = (BattleUnit) list.elementAt(findNextUnit(backwards, slotIndex % 10, list))) != null) {
                            target = null;
                            if (target == null) {
                                target = next;
                            } else if (target.getLevel() == next.getLevel()) {
                                target = next;
                            }
                        }
                    }
                } else if (target != null) {
                    hideControl(4);
                    hideControl(5);
                    if (pendingAction != null) {
                        sendBattleCommand(4, playerUnit, target, pendingAction.itemId, 0, 0, (byte) 0);
                        pendingAction = null;
                    } else if (skillMode == 1 && Settings.pendingEvent != null) {
                        DialogHost.getInstance();
                        if (DialogHost.isOpen()) {
                            ++retryCount;
                        }

                        // A skill of target type other than 3 is sent only while the skill page is
                        // closed, and then the phase stays as it is and the target is just
                        // cleared; with the page open the target moves to the first living enemy.
                        // Type 3 is sent immediately and falls through to phase 6.
                        if (Settings.pendingEvent[8].getInt() != 3) {
                            if (target != null && ScreenManager.getInstance().findByPage(26) == null) {
                                sendBattleCommand(99, playerUnit, target, Settings.pendingEvent[1].getInt(), 1, 0, (byte) 0);
                                target = null;
                                break handleKey;
                            }
                            setTarget(findEnemy());
                            break handleKey;
                        }
                        sendBattleCommand(99, playerUnit, target, Settings.pendingEvent[1].getInt(), 1, 0, (byte) 0);
                    } else {
                        sendBattleCommand(1, playerUnit, target, 0, 0, 0, (byte) 0);
                        Settings.pendingEvent = null;
                    }

                    // After any command the markers clear and the phase becomes 6; in auto mode
                    // the auto action packet follows.
                    setTarget(null);
                    state2 = 6;
                    if (Settings.autoMode) {
                        sendAction();
                    }
                } else {
                    // Without a target, confirm acts on the focused button with the same meanings
                    // as onPointerUp's button branch.
                    byte focused = getFocusedId();
                    DialogHost.getInstance();
                    // while the tutorial dialog is open only the expected buttons react
                    if (!DialogHost.isOpen() || retryCount == 0 && focused == 12 || retryCount == 1 && focused == 13
                            || focused == 17 || retryCount >= 2) {
                        // Button 11 returns to plain attack: the item and skill are dropped, the
                        // first living enemy becomes the target, auto mode goes off and the action
                        // buttons hide.
                        if (focused == 11) {
                            if (state2 == 3) {
                                Settings.pendingEvent = null;
                                pendingAction = null;
                                target = findEnemy();
                                setAuto(false);
                                skillMode = 0;
                                advanceTurn();
                            }
                            GameMain.getInstance().action = 0;
                        } else if (focused != 12 && focused != 13) {
                            if (focused == 18) {
                                ScreenManager.getInstance().openPage(21);
                                GameMain.getInstance().action = 0;
                            } else if (focused == 14) {
                                if (state2 == 3) {
                                    // Map flag 0x200000 blocks command 6 and shows a message
                                    // instead.
                                    if ((MapController.getInstance().mapFlags & 0x200000) != 0) {
                                        ScreenManager.getInstance().openMessage("\u526f\u672c\u5185\u4e0d\u80fd\u9003\u8dd1");
                                    } else {
                                        sendBattleCommand(6, playerUnit, null, 0, 0, 0, (byte) 0);
                                        setTarget(null);
                                        state2 = 6;
                                        advanceTurn();
                                        GameMain.getInstance().action = 0;
                                    }
                                } else {
                                    GameMain.getInstance().action = 0;
                                }
                            } else {
                                if (focused == 15) {
                                    DialogHost host = DialogHost.getInstance();
                                    DialogHost.getInstance();
                                    host.showPage(DialogHost.getPage(1), 1);
                                } else if (focused == 16) {
                                    escape(true);
                                } else if (focused == 17) {
                                    resetBattle();
                                } else if (focused == 2) {
                                    getControl(2);
                                    setAuto(false);
                                    sendAction();
                                }
                                GameMain.getInstance().action = 0;
                            }
                        } else {
                            // Buttons 12 and 13 open skill page 26 in phase 3. Button 13 asks for
                            // the pet page (petSkill 1) and needs GameWorld.shop and at least 150
                            // on the SP bar. This key path also attaches control 2 to the page.
                            if (state2 == 3) {
                                byte petSkill = 0;
                                if (focused == 13) {
                                    petSkill = 1;
                                    if (GameWorld.shop == null) {
                                        ScreenManager.getInstance().openMessage("\u9601\u4e0b\u6ca1\u6709\u5e7b\u517d\u6280\u80fd");
                                        break handleKey;
                                    }
                                    if (playerUnit.getSpBar() < 150) {
                                        ScreenManager.getInstance().openMessage("\u9601\u4e0bSP\u4e0d\u8db3\uff0c\u65e0\u6cd5\u6253\u5f00\u5e7b\u517d\u6280\u80fd");
                                        break handleKey;
                                    }
                                }

                                BaseScreen skillPage = ScreenManager.getInstance().openPage(26);
                                pendingAction = null;
                                setAuto(false);
                                DialogHost.getInstance().openDialog(skillPage, 2, petSkill, playerUnit);
                                skillPage.attachControl(2);
                                skillMode = 1;
                            }
                            GameMain.getInstance().action = 0;
                        }
                    }
                }
            }
        }

        // Key 0 while the auto indicator (control 2) is enabled turns auto off and tells the
        // server.
        if (keyCode == Config.keyCodes[0] && ((Icon) getControl(2)).isEnabled()) {
            setAuto(false);
            sendAction();
        }

        if (state == 2 || state == 3 || state == 6) {
            byte current;
            // One step per second while the phase is 2 or 3. Under 27 seconds auto mode sends the
            // turn through escape(true) and moves to phase 6, once. At 1 or below the turn is
            // ended by escape(false) and the skill page is closed, and this repeats every second
            // while the phase stays 2 or 3.
            if (((current = state2) == 2 || current == 3) && System.currentTimeMillis() - lastTickTime >= 1000L) {
                lastTickTime = System.currentTimeMillis();
                --countdown;
                if (warningShown && countdown < 27) {
                    if (Settings.autoMode) {
                        escape(true);
                        ((Icon) getControl(2)).setText("\u53f3\u952e\u53d6\u6d88\u81ea\u52a8");
                        state2 = 6;
                    }

                    warningShown = false;
                }

                if (countdown <= 1) {
                    escape(false);
                    if (ScreenManager.getInstance().findByPage(26) != null) {
                        ScreenManager.getInstance().handleCommand(26);
                    }
                }
            }
        }

        // A failing replay step is printed so the units below still update this tick.
        try {
            updateBattle();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // units must be non-null here, so refreshUnits must have run after any closeBattle(true).
        int size = units.size();
        for (int index = 0; index < size; ++index) {
            BattleUnit unit;
            if ((unit = (BattleUnit) units.elementAt(index)) != null) {
                unit.update();
            }
        }
    }

    /**
     * Replays queued action records one per head of queue, each with its result records from
     * actionMap. Any wait condition returns and leaves the record at the head, so the next tick
     * retries it. When the queue empties and units finish their commands, it reports the round
     * with packet 1040 and clears both queues.
     */
    private void updateBattle() {
        if (pendingActions != null) {
            advanceTurn();
            tickAll(tempUnits);
            tickAll(units);
            target = null;

            try {
                while (0 < pendingActions.size()) {
                    DynamicValue[] action;
                    int actorId = (action = (DynamicValue[]) pendingActions.elementAt(0))[1].getInt();
                    int targetId = action[2].getInt();
                    BattleUnit actor = (BattleUnit) GameWorld.battleUnits.get(actorId);
                    BattleUnit actionTarget = (BattleUnit) GameWorld.battleUnits.get(targetId);
                    int actionType = action[5].getInt();
                    byte actionCooldown = (byte) action[7].getInt();
                    int effectCode = action[8].getInt();
                    int effectValue = action[9].getInt();
                    short resultKey = (short) action[10].getInt();
                    short resultCount = 0;
                    DynamicValue[] results = null;
                    // Results are found by the record's result key; with no entry resultCount
                    // stays 0 and only the actor side runs.
                    if (actionMap != null) {
                        results = (DynamicValue[]) actionMap.get(resultKey);
                    }

                    if (results != null) {
                        resultCount = (short) results[0].getInt();
                    }

                    if (actor != null) {
                        if (actionTarget != null) {
                            actor.targetId = targetId;
                        }
                        actor.getAttr(13);
                        // Records are spaced at least 500 ms apart whenever the actor exists.
                        if (System.currentTimeMillis() - lastRefreshTime < 500L) {
                            return;
                        }
                    }

                    if (actor != null && (!actor.isBusy() || actor.lastTickTime <= 0L)) {
                        actor.lastTickTime = System.currentTimeMillis();
                    }

                    // An actor with no cooldown whose record's cooldown is not 1 and differs from
                    // its result key switches on autoFight.
                    if (actor != null && action[7].getInt() != 1 && actor.cooldown == 0 && action[10].getInt() != action[7].getInt()) {
                        autoFight = true;
                    }

                    // In autoFight the kind-22 damage of every result is queued before the wait
                    // checks, so the hits show even if the actor then waits.
                    if (autoFight) {
                        if (actor != null) {
                            for (int index = 0; index < resultCount; ++index) {
                                int unitId = results[1 + index * 9].getInt();
                                int kind = results[4 + index * 9].getInt();
                                int amount = results[5 + index * 9].getInt();
                                BattleUnit hitUnit;
                                if ((hitUnit = (BattleUnit) GameWorld.battleUnits.get(unitId)) != null && kind == 22) {
                                    hitUnit.queueDamage(amount, hasStatusFlag(hitUnit));
                                }
                            }

                            lastRefreshTime = System.currentTimeMillis();
                        }
                    } else {
                        if (System.currentTimeMillis() - lastRefreshTime < 500L) {
                            return;
                        }

                        lastRefreshTime = System.currentTimeMillis();
                    }

                    if (actor != null) {
                        // The action waits while the actor is busy with no cooldown, or while
                        // the target is busy outside action state 6. After more than 30 such
                        // ticks the actor is freed and the target marked busy. Either way
                        // this tick returns and the action stays queued.
                        if (actor.isBusy() && actor.cooldown == 0 || actionTarget != null && actionTarget.isBusy()
                                && actionTarget.state != 6 && actor.cooldown == 0) {
                            idleTicks++;
                            if (idleTicks > 30) {
                                idleTicks = 0;
                                actor.setActive(true);
                                if (actionTarget != null) {
                                    actionTarget.setActive(false);
                                    return;
                                }
                            }
                            return;
                        }

                        actor.lastTickTime = System.currentTimeMillis();
                    }

                    String speech = action[11].toString();
                    if (actor != null) {
                        actor.setSpeech(speech);
                    }

                    // each result record holds nine values
                    for (int index = 0; index < resultCount; ++index) {
                        // Record i starts at 1 + i * 9: unit id, two detail values, kind, amount,
                        // text, hit flag and two extras; for example record 1 reads entries 10 to
                        // 18.
                        int unitId = results[1 + index * 9].getInt();
                        int detailA = results[2 + index * 9].getInt();
                        int detailB = results[3 + index * 9].getInt();
                        int kind = results[4 + index * 9].getInt();
                        int amount = results[5 + index * 9].getInt();
                        String text = results[6 + index * 9].toString();
                        int hitFlag = results[7 + index * 9].getInt();
                        int extraA = results[8 + index * 9].getInt();
                        int extraB = results[9 + index * 9].getInt();
                        BattleUnit hitUnit;
                        if ((hitUnit = (BattleUnit) GameWorld.battleUnits.get(unitId)) != null) {
                            int damageValue = effectValue;
                            try {
                                // A failure while adding the message must not stop the rest of the
                                // record.
                                hitUnit.addMessage(kind, detailA, amount, text, detailB, detailA, extraA, extraB);
                            } catch (Exception e) {
                            }

                            // A hit gives the unit the action's cooldown unless it already has
                            // one, the cooldown is 1, or the unit is the actor itself.
                            if (hitFlag == 1 && hitUnit.cooldown <= 0 && actionCooldown != 1 && unitId != actorId) {
                                hitUnit.cooldown = actionCooldown;
                            }

                            hitUnit.lastTickTime = System.currentTimeMillis();
                            hitUnit.setActive(false);
                            // Kind 33 adds amount to attr 12 capped at 150; for example 120 plus
                            // 50 gives 150.
                            if (kind == 33) {
                                int sp;
                                if ((sp = amount + hitUnit.getAttr(12)) > 150) {
                                    sp = 150;
                                }

                                hitUnit.attrs.setElementAt(new ShortValue((short) sp), 12);
                                hitUnit.setStats(150, sp, 256);
                            } else if (kind == 22) {
                                // Kind 22 damage was already queued when autoFight is on, so it is
                                // queued here only otherwise.
                                if (!autoFight) {
                                    hitUnit.queueDamage(amount, hasStatusFlag(hitUnit));
                                    if (amount > 0) {
                                        hitUnit.addDamageNumbers();
                                    }
                                }
                            } else if (kind == 23) {
                                // Kind 23 changes max HP by amount, leaving HP unchanged.
                                setHpBar(hitUnit, amount, 0);
                            } else if (kind == 31) {
                                // Kind 31 queues a non-negative amount as damage and adds amount
                                // to SP.
                                if (amount >= 0) {
                                    hitUnit.queueDamage(amount, hasStatusFlag(hitUnit));
                                }
                                setSpBar(hitUnit, 0, amount);
                            } else if (actor != null && kind == 32) {
                                setSpBar(hitUnit, amount, 0);
                            } else if (kind == 7) {
                                hitUnit.bubble = null;
                                if (hitUnit.isFriendly()) {
                                    hitUnit.display.setFrame(3, 0);
                                } else {
                                    hitUnit.display.setFrame(9, 0);
                                }
                                setHpBar(hitUnit, 0, amount);
                                hitUnit.addDamageNumbers();
                                applyAction(0, effectCode, damageValue, actor, hitUnit);
                            }

                            // Action type 1 applies the effect with flag 1, type 4 frees and
                            // pauses the hit unit along with the actor, and type 99 first gives
                            // the actor the record's cooldown under the same rule as autoFight and
                            // then applies the effect with the record's hit flag.
                            if (actor != null && actionType == 1) {
                                applyAction(1, effectCode, effectValue, actor, (BattleUnit) GameWorld.battleUnits.get(unitId));
                            } else if (actor != null && actionType == 4) {
                                actor.setActive(true);
                                hitUnit.setActive(true);
                                hitUnit.paused = true;
                            } else if (actionType == 6) {
                                if (playerUnit != null && (playerUnit.getLevel() != unitId || amount != 1) && playerUnit.getLevel() == unitId) {
                                }
                            } else if (actor != null && actionType == 99) {
                                if (action[7].getInt() != 1 && actor.cooldown == 0 && action[10].getInt() != action[7].getInt()) {
                                    actor.cooldown = action[7].getInt();
                                }
                                applyAction(hitFlag, effectCode, effectValue, actor, (BattleUnit) GameWorld.battleUnits.get(unitId));
                            } else if (actionType == 9 || actionType == 7 || actionType == 8 || actionType == 99 || actionType == 0) {
                                hitUnit.setActive(true);
                                hitUnit.paused = true;
                            }

                            // Any record that reaches a unit puts the screen in the replay phase.
                            state2 = 5;
                        }
                    }

                    // A record is removed only after all its results ran; every early return above
                    // keeps it queued.
                    pendingActions.removeElement(action);
                }

                // With the queue empty, settling waits while any unit still has commands left,
                // counting ticks in idleTicks; after 50 such ticks it settles anyway.
                if (pendingActions.size() <= 0) {
                    int count = GameWorld.battleUnits.size();
                    int index = 0;
                    boolean settled;
                    while (true) {
                        if (index < count) {
                            BattleUnit unit;
                            if ((unit = (BattleUnit) GameWorld.battleUnits.nextValue()).commands.size() > 0 && idleTicks < 50) {
                                ++idleTicks;
                                settled = false;
                                break;
                            }

                            if (unit.commands.size() < 0 || idleTicks < 50) {
                                index++;
                                continue;
                            }

                            idleTicks = 0;
                        }

                        sortUnits();
                        settled = true;
                        break;
                    }

                    if (settled) {
                        // Reports the round with subtype 2, the capped elapsed time and the slot;
                        // units left in state 8 return to state 6 with frame 3, and clearing both
                        // queues ends replay until loadRecords runs again.
                        elapsedMs = System.currentTimeMillis() - elapsedMs;
                        if (elapsedMs > 1500L) {
                            elapsedMs = 1500L;
                        }

                        idleTicks = 0;
                        PacketSender.getInstance();
                        PacketSender.sendPacket(1040, new ShortValue((short) 2), new IntItem(1500), new ByteValue((byte) 0),
                                new IntItem((int) elapsedMs), new IntItem(playerSlot - 1), new IntItem(0), new IntItem(0));
                        int size = GameWorld.battleUnits.size();
                        for (int unitIndex = 0; unitIndex < size; ++unitIndex) {
                            BattleUnit unit;
                            if ((unit = (BattleUnit) GameWorld.battleUnits.nextValue()).getState() == 8) {
                                unit.display.setFrame(3, 0);
                                unit.setState((byte) 6);
                            }
                        }

                        pendingActions = null;
                        actionMap = null;
                        return;
                    }
                    return;
                }
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
        }

        if (pendingActions != null && pendingActions.size() <= 0 && playerUnit != null
                && System.currentTimeMillis() - playerUnit.lastTickTime > 2500L) {
            return;
        }
    }

    /**
     * True only when the unit's first message equals the fixed text; callers pass the result to
     * queueDamage.
     */
    public static boolean hasStatusFlag(BattleUnit param0) {
        boolean flagged = false;
        String first;
        if (param0.messages != null && param0.messages.size() > 0
                && (first = (String) param0.messages.elementAt(0)).equals("\u66b4\u51fb")) {
            flagged = true;
        }

        return flagged;
    }

    /**
     * Sends packet 1050 (subtype 2, slot, player level); a slot still at -1 is first set to 0.
     * paint calls this when the slide-in queue finishes with no entry left to show.
     */
    public static void sendStart(BattleScreen screen) {
        if (screen.playerSlot == -1) {
            screen.playerSlot = 0;
        }

        DynamicValue[] values = new DynamicValue[]{new DynamicValue((short) 2), new IntItem(screen.playerSlot), new IntItem(GameWorld.player.getLevel())};
        PacketSender.getInstance();
        PacketSender.sendPacket(1050, values);
    }

    /**
     * Draws in layers: overlay, target marker, title or countdown, units with their pick frames
     * and marks, tutorial portrait, target label, sliding units, base controls and the SP bar.
     * Failures are printed so the base controls still draw.
     */
    public final void paint(Graphics param0) {
        try {
            if (background != null) {
                param0.drawImage(background, 0, 0, 0);
            }

            if (this.target != null) {
                Animation frame;
                // A friendly target gets the select frame and an enemy the target frame, matching
                // markPickable.
                if (this.target.getAttr(8) == playerSide) {
                    frame = this.selectFrame;
                } else {
                    frame = targetFrame;
                }

                frame.draw(getUnitPosition(this.target)[0], getUnitPosition(this.target)[1], param0);
                frame.tick(100);
            }

            byte state;
            if ((state = this.state2) == 6) {
                // Phase 6 shows the title frame centred 25 pixels from the top; phase 3 shows the
                // countdown gauge at 15.
                titleFrame.draw(GameMain.screenWidth >> 1, 25, param0);
                titleFrame.tick(100);
            } else if (state == 3) {
                int centerX = GameMain.screenWidth >> 1;
                byte current;
                if ((current = this.state2) == 2 || current == 3) {
                    gauge.setFlag(16777216, true);
                    gauge.setValue(countdown, false);
                    gauge.setPosition(centerX, 15);
                    gauge.paint(param0);
                }
            }

            int size = units.size();
            int offsetX = 0;
            for (int index = 0; index < size; ++index) {
                BattleUnit unit;
                short[] position = getUnitPosition(unit = (BattleUnit) units.elementAt(index));
                try {
                    if (unit.pickFrame != null) {
                        unit.pickFrame.draw(position[0], position[1], param0);
                        unit.idleAnim.tick(100);
                    }

                    // A unit with a bubble ticks the bubble animation, otherwise its display
                    // animation.
                    if (unit.bubble != null) {
                        unit.draw(param0, position[0], position[1]);
                        unit.bubble.tick(spriteDelay);
                    } else {
                        unit.draw(param0, position[0], position[1]);
                        unit.display.tick(spriteDelay);
                    }

                    byte current;
                    // In phases 3 and 6, selected units get image 5710000 placed 10 pixels right
                    // for friends or 60 left for enemies. In phase 3, other type-1 units that are
                    // not the player's show their idle animation, shifted by the last offset set
                    // by a selected unit earlier in the list.
                    if ((current = this.state2) == 3 || current == 6) {
                        if (unit.type == 1 && !unit.selected2 && unit.getLevel() != GameWorld.player.getLevel() && current == 3) {
                            unit.idleAnim.draw(position[0] + offsetX, position[1] - 20, param0);
                            unit.idleAnim.tick(100);
                        } else if (unit.selected2) {
                            if (unit.getAttr(8) == playerSide) {
                                offsetX = 10;
                            } else {
                                offsetX = -60;
                            }

                            UiUtil.drawImageIfPresent(param0, GameImage.getImage(5710000), position[0] + offsetX, position[1] - 20);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            DialogHost.getInstance();
            // While the tutorial dialog is open, portrait 7161 is drawn 5 right and 140 above the
            // target. A missing or different portrait is first replaced and rewound, and it is
            // drawn from the next frame on.
            if (DialogHost.isOpen() && this.target != null) {
                short[] position = getUnitPosition(this.target);
                if (DialogHost.getInstance().portrait != null && DialogHost.getInstance().portrait.animId == 7161) {
                    DialogHost.getInstance().portrait.draw(position[0] + 5, position[1] - 140, param0);
                    DialogHost.getInstance().portrait.tick(100);
                } else {
                    DialogHost.getInstance().portrait = Animation.create("7161", Config.animIds[3], 0);
                    DialogHost.getInstance().portrait.setFrame(0, 0);
                }
            }

            if (this.target != null) {
                this.target.update();
                short[] position = getUnitPosition(this.target);
                // The target's label follows its bubble offset and is hidden when bars are hidden.
                if (!Settings.hideBars) {
                    this.target.drawLabel(param0, position[0] - 10, position[1] - 35 + this.target.getBubbleOffset());
                }
            }

            // slide queued units to their slots; once all arrived, play the next queued entry
            byte arrived = 0;
            for (int index = 0; animQueue != null && index < animQueue.size() / 2; ++index) {
                BattleUnit unit = (BattleUnit) animQueue.elementAt(index * 2);
                DynamicValue[] coords = (DynamicValue[]) animQueue.elementAt(index * 2 + 1);
                // Attr 14 is 1-based, so slot 1 indexes column 0 of the position tables.
                int slot = unit.getAttr(14) - 1;
                // Friends (mode 3) move left and enemies (mode 1) move right by 4 pixels a frame
                // until they reach their slot's x; for example a friend starting at x 300 reaches
                // slot 1 at 220 after 20 frames.
                if (unit.mode == 3) {
                    coords[0].setIntValue(coords[0].getInt() - 4);
                    if (Config.playerPos[0][slot] >= coords[0].getInt()) {
                        coords[0].setIntValue(Config.playerPos[0][slot]);
                        unit.playStateAnim();
                        ++arrived;
                    }
                } else if (unit.mode == 1) {
                    coords[0].setIntValue(coords[0].getInt() + 4);
                    if (Config.enemyPos[0][slot] <= coords[0].getInt()) {
                        coords[0].setIntValue(Config.enemyPos[0][slot]);
                        unit.playStateAnim();
                        ++arrived;
                    }
                }

                // When every queued pair has arrived, the queue is dropped, the list rebuilt, and
                // the next queueMap entry shown, or the battle start sent once none is left.
                if (arrived == animQueue.size() / 2) {
                    animQueue = null;
                    refreshUnits();
                    Object next;
                    if ((next = queueMap.get(queueIndex)) != null) {
                        if (next instanceof Vector) {
                            DialogHost.getInstance();
                            DialogHost.showList((Vector) next);
                        } else {
                            DialogHost.getInstance();
                            DialogHost.showUnit((BattleUnit) next);
                        }

                        queueMap.remove(queueIndex++);
                    } else {
                        sendStart(this);
                    }
                }

                try {
                    unit.update();
                    unit.draw(param0, coords[0].getInt(), coords[1].getInt());
                    unit.display.tick(spriteDelay);
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            }
        } catch (Exception exception3) {
            exception3.printStackTrace();
        }

        super.paint(param0);
        if (GameWorld.shop != null) {
            // The bar uses 150 as its maximum, the same SP limit checked before opening the pet
            // skill page. playerUnit must be set whenever GameWorld.shop is.
            DialogHost.getInstance().drawBar(param0, 73, 74, 10, 300, playerUnit.getSpBar(), 150, 520, false, null);
        }
    }

    /**
     * Turn position of a 1-based slot in a fixed order; slot 4 gives 0 and slot 10 gives 9, and an
     * unknown slot gives 0.
     */
    private static int turnOrderIndex(int slot) {
        byte[] order = new byte[]{4, 9, 2, 7, 1, 6, 3, 8, 5, 10};
        for (int index = 0; index < order.length; ++index) {
            if (slot == order[index]) {
                return index;
            }
        }

        return 0;
    }

    /**
     * Selection sort by turnOrderIndex: the smallest position is moved out until units is empty,
     * with ties kept in list order. For example slots 1, 4, 9 come out 4, 9, 1. The static field
     * then points at a new Vector.
     */
    private static void sortUnits() {
        Vector sorted = new Vector();
        int best = 11;
        int bestIndex = 0;

        while (units.size() > 0) {
            for (int index = 0; index < units.size(); ++index) {
                int order = turnOrderIndex(((BattleUnit) units.elementAt(index)).getAttr(14));
                if (best > order) {
                    best = order;
                    bestIndex = index;
                }
            }

            sorted.addElement((BattleUnit) units.elementAt(bestIndex));
            units.removeElementAt(bestIndex);
            best = 11;
            bestIndex = 0;
        }

        units = sorted;
    }

    /**
     * Applies an actor-target result only once: a target already in the actor's actionTargets, keyed
     * by level, makes the call return at once. param1 % 10 picks the result digit; for example,
     * 1234562 gives 2.
     */
    private static void applyAction(int param0, int param1, int param2, BattleUnit param3, BattleUnit param4) {
        if (param3 != null && param4 != null) {
            if (param3.actionTargets != null && param3.actionTargets.get(param4.getLevel()) != null) {
                return;
            }

            if (param3.actionTargets == null) {
                param3.actionTargets = new ImageCache();
            }

            int code = param1;
            int result = param1 % 10;
            // For unit types 1, 2 and 4 the digit sets state and byte value: 2 gives 1 and 1; 1, 3
            // and 4 give 9 and 5; other digits give 1 and 1 for type 2, 9 and 5 for type 4, and
            // leave type 1 unchanged.
            if (param3.getUnitType() == 1 || param3.getUnitType() == 4 || param3.getUnitType() == 2) {
                if (result == 2) {
                    param3.setState((byte) 1);
                    param3.setByteValue((byte) 1);
                } else if (result != 1 && result != 3 && result != 4) {
                    if (param3.getUnitType() == 2) {
                        param3.setState((byte) 1);
                        param3.setByteValue((byte) 1);
                    } else if (param3.getUnitType() == 4) {
                        param3.setState((byte) 9);
                        param3.setByteValue((byte) 5);
                    }
                } else {
                    param3.setState((byte) 9);
                    param3.setByteValue((byte) 5);
                }
            }

            // A target other than the actor is recorded under its level, made inactive for a
            // non-zero digit, and added to the actor's commands, which the settle loop in
            // updateBattle waits on.
            if (param3.getLevel() != param4.getLevel()) {
                param3.actionTargets.put(param4.getLevel(), param4);
                if (result != 0) {
                    param4.setActive(false);
                }

                param3.commands.addElement(param4);
            }

            param3.setActive(false);
            // With flag 1 and a value over 100, the target shows value / 100, with 7425 to 7449
            // shifted down by 24; for example 742600 gives 7426, shown as 7402.
            if (param2 > 100 && param0 == 1) {
                int shown;
                if ((shown = param2 / 100) > 7424 && shown < 7450) {
                    shown -= 24;
                }

                param4.addMenuItem(param3.getLevel(), Integer.toString(shown), false, param4.bubbles);
                param4.bubbleTimers.addElement(new DynamicValue(false));
            }

            // A code over 100 shows code / 100 % 10000 on the actor and pauses it; for example
            // 1234562 shows 2345.
            if (code > 100) {
                int shown = code / 100 % 10000;
                param3.addMenuItem(param4.getLevel(), Integer.toString(shown), false, param3.bubbles);
                param3.bubbleTimers.addElement(new DynamicValue(false));
                param3.paused = true;
            }

            // Digit 0 ends the exchange: the actor returns to state 0 and frame 0, both units are
            // freed and the actor's commands are cleared.
            if (result == 0 && (param3.getUnitType() != 2 || param3.getUnitType() != 4)) {
                param3.setState((byte) 0);
                param3.display.setFrame(0, 0);
                param3.setActive(true);
                if (param4 != null) {
                    param4.setActive(true);
                }

                param3.commands.removeAllElements();
            }
        }
    }

    /**
     * The slot (attr 14) is 1-based and must be 1..10, or the table lookup throws. The result is
     * null only for a (0, 0) table entry, which the constructor's tables do not contain. paint and
     * onPointerUp index the result without checking.
     */
    public static short[] getUnitPosition(BattleUnit unit) {
        short[] position = new short[2];
        int slot = unit.getAttr(14) - 1;
        if (unit.getAttr(8) == playerSide) {
            position[0] = Config.playerPos[0][slot];
            position[1] = Config.playerPos[1][slot];
        } else if (unit.getAttr(8) != playerSide) {
            position[0] = Config.enemyPos[0][slot];
            position[1] = Config.enemyPos[1][slot];
        }

        if (position[0] == 0 && position[1] == 0) {
            position = null;
        }

        return position;
    }

    /**
     * Inserts the unit before the first one with a greater y in the side's table, so the list
     * stays ascending by y, with equal y going later. For example y 160 goes between 100 and 220.
     */
    private static void insertSorted(Vector param0, BattleUnit param1, boolean param2) {
        short slot = param1.getAttr(14);
        for (int index = 0; index < param0.size(); ++index) {
            short otherSlot = ((UnitSprite) param0.elementAt(index)).getAttr(14);
            if (param2) {
                if (Config.playerPos[1][otherSlot - 1] > Config.playerPos[1][slot - 1]) {
                    param0.insertElementAt(param1, index);
                    return;
                }
            } else if (Config.enemyPos[1][otherSlot - 1] > Config.enemyPos[1][slot - 1]) {
                param0.insertElementAt(param1, index);
                return;
            }
        }

        param0.addElement(param1);
    }

    /**
     * Sets pick markers without clearing earlier ones: true gives living friends other than the
     * player's own unit the select frame, and false gives living enemies the target frame.
     */
    private void markPickable(boolean friendly) {
        int count = GameWorld.battleUnits.size();
        for (int index = 0; index < count; ++index) {
            BattleUnit event = (BattleUnit) GameWorld.battleUnits.nextValue();
            if (friendly && event.getAttr(8) == playerSide && event.getLevel() != GameWorld.player.getLevel() && isAlive(event)) {
                event.pickFrame = selectFrame;
            } else if (!friendly && event.getAttr(8) != playerSide && isAlive(event)) {
                event.pickFrame = targetFrame;
            }
        }
    }

    /**
     * maxDelta is added to max HP (attr 17) and delta to HP (attr 5). Max HP is floored at 1 and HP
     * is clamped to 0..max; for example, HP 30 of 100 with delta -50 gives 0. exp is raised to
     * the new max before that floor is applied.
     */
    /**
     * Hit or heal event from the server (kinds 22 and 23), as the round replay does with setHpBar.
     */
    public static void animateHp(BattleUnit unit, int maxDelta, int delta) {
        setHpBar(unit, maxDelta, delta);
    }

    /**
     * SP events 31 and 32, as setSpBar.
     */
    public static void animateMp(BattleUnit unit, int maxDelta, int delta) {
        setSpBar(unit, maxDelta, delta);
    }

    public static void setHpBar(BattleUnit unit, int maxDelta, int delta) {
        int maxHp = maxDelta + unit.getAttrValue(17);
        if (unit.exp < maxHp) {
            unit.exp = maxHp;
        }

        int hp = delta + unit.getAttrValue(5);
        if (maxHp <= 0) {
            maxHp = 1;
        }

        if (hp > maxHp) {
            hp = maxHp;
        }

        if (hp < 0) {
            hp = 0;
        }

        // New HP and max HP are written back to attrs 5 and 17 before the bar is updated.
        unit.replaceMessageAt(5, hp);
        unit.replaceMessageAt(17, maxHp);
        unit.setStats(maxHp, hp, 1);
    }

    /**
     * Works like setHpBar for SP (attrs 16 and 18), with two differences. SP is capped before max
     * SP is floored, and it is never clamped below zero. For example, max 0 with SP 5 gives SP 0
     * and max 1, while SP 5 with delta -20 gives -15.
     */
    public static void setSpBar(BattleUnit unit, int maxDelta, int delta) {
        int maxSp = maxDelta + unit.getAttrValue(18);
        int sp;
        if ((sp = delta + unit.getAttrValue(16)) > maxSp) {
            sp = maxSp;
        }

        if (maxSp <= 0) {
            maxSp = 1;
        }

        // SP and max SP are written back to attrs 16 and 18 before the bar is updated.
        unit.replaceMessageAt(16, sp);
        unit.replaceMessageAt(18, maxSp);
        unit.setStats(maxSp, sp, 16);
    }

    /**
     * Writes packet 1041: command type, slot byte, actor id (attr 15) and attr 13, the same for
     * the target, param3, param4, param6 and a closing 0. A null actor or target sends zeros.
     * Command 1 is plain, 4 carries an item id and 99 a skill id in param3, and 6 comes from
     * button 14.
     */
    public final void sendBattleCommand(int param0, BattleUnit param1, BattleUnit param2, int param3, int param4, int param5, byte param6) {
        int actorId = 0;
        int targetId = 0;
        short actorSlot = 0;
        short targetSlot = 0;
        if (param1 != null) {
            actorId = param1.getAttrValue(15);
            actorSlot = param1.getAttr(13);
        }

        if (param2 != null) {
            targetId = param2.getAttrValue(15);
            targetSlot = param2.getAttr(13);
        }

        if (countdown <= 0) {
            ScreenManager.getInstance().findByPage(108);
        }

        PacketSender.getInstance();
        ValueWriter writer;
        (writer = new ValueWriter()).beginShort(1041);
        writer.writeValue(new ShortValue(param0));
        writer.writeValue(new ByteValue((byte) (playerSlot - 1)));
        writer.writeValue(new IntItem(actorId));
        writer.writeValue(new IntItem(actorSlot));
        writer.writeValue(new IntItem(targetId));
        writer.writeValue(new IntItem(targetSlot));
        writer.writeValue(new IntItem(param3));
        writer.writeValue(new IntItem(param4));
        writer.writeValue(new ByteValue(param6));
        writer.writeValue(new IntItem(0));
        GameNetwork session = PacketRouter.session;
        session.sendToSecondary(writer.buffer.toByteArray());
    }

    public final void onCommand(int param0, Widget param1) {
        try {
            // Only phase 2 reacts, and only to command 0 or 19876543, by hiding the action
            // buttons.
            if (1930000000 == param0 || state2 != 2 || param0 != 0 && param0 != 19876543) {
                return;
            }

            try {
                advanceTurn();
            } catch (Exception exception) {
                exception.printStackTrace();
                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final boolean hasRecord(String param0, int param1) {
        return false;
    }

    /**
     * Clearing the target also removes every pick marker.
     */
    public final void setTarget(BattleUnit unit) {
        target = unit;
        if (unit == null) {
            for (int index = 0; index < units.size(); ++index) {
                ((BattleUnit) units.elementAt(index)).pickFrame = null;
            }
        }
    }

    public final void endBattle(byte param0) {
        state2 = 6;
    }

    /**
     * Stores the chosen skill record: field 1 is the id sent with command 99, field 7 equal to 4
     * limits the skill to dead targets, and field 8 is the target type.
     */
    public static void setPendingEvent(DynamicValue[] event) {
        Settings.pendingEvent = event;
    }

    public final void onPointerUp(int param0, int param1) {
        Widget param2;
        // A tap on no control picks a unit; a tap on a control acts as its button.
        if ((param2 = getControlAt(param0, param1)) == null) {
            boolean confirmed;
            pick:
            {
                if (state2 != 3) {
                    confirmed = false;
                } else if (!getControl(10).isEnabled()) {
                    boolean hit = false;
                    for (int index = 0; index < units.size(); ++index) {
                        ((BattleUnit) units.elementAt(index)).pickFrame = null;
                    }

                    int count = units.size();
                    for (int index = 0; index < count; ++index) {
                        BattleUnit unit;
                        // Living units can be hit, or any unit when the skill's field 7 is 4; the
                        // hit box spans 16 pixels either side and from 80 above to 5 below the
                        // slot position.
                        if ((unit = (BattleUnit) units.elementAt(index)).getHp() > 0
                                || Settings.pendingEvent != null && (Settings.pendingEvent == null || Settings.pendingEvent[7].getInt() == 4)) {
                            short[] position = getUnitPosition(unit);
                            if (UiUtil.inRect(param0, param1, position[0] - 16, position[0] + 16, position[1] - 80, position[1] + 5)) {
                                boolean usable = true;
                                boolean invalid = true;
                                if (skillMode == 0) {
                                    Settings.pendingEvent = null;
                                }

                                int targetType;
                                if (Settings.pendingEvent != null) {
                                    targetType = Settings.pendingEvent[8].getInt();
                                } else {
                                    // With no skill, target type 21 (enemies only) applies.
                                    targetType = 21;
                                }

                                boolean friendly = false;
                                short slot = unit.getAttr(14);
                                short side = unit.getAttr(8);
                                int group = -1;
                                if (playerSide == unit.getAttr(8)) {
                                    friendly = true;
                                }

                                // Item codes with hundreds digit 1 allow friends and 2 enemies;
                                // type-2 units are never valid for items.
                                if (pendingAction != null) {
                                    if (unit.getUnitType() == 2) {
                                        invalid = true;
                                    } else if (pendingAction.getCode() / 100 % 10 == 1) {
                                        if (friendly) {
                                            invalid = false;
                                        }
                                    } else if (pendingAction.getCode() / 100 % 10 == 2 && !friendly) {
                                        invalid = false;
                                    }
                                } else {
                                    switch (targetType) {
                                        case 0:
                                            if (unit.getLevel() == GameWorld.player.getLevel()) {
                                                invalid = false;
                                            }
                                            break;
                                        case 1:
                                            if (unit.getUnitType() == 2 && unit.getAttrValue(9) == GameWorld.player.getLevel()) {
                                                invalid = false;
                                            }
                                            break;
                                        case 2:
                                            if (friendly) {
                                                markPickable(true);
                                                invalid = false;
                                            }
                                            break;
                                        case 3:
                                            if (!friendly) {
                                                markPickable(false);
                                                invalid = false;
                                            }
                                            break;
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                        case 32:
                                        case 33:
                                        case 34:
                                        case 35:
                                        case 36:
                                            if (friendly) {
                                                invalid = false;
                                            }
                                            break;
                                        case 21:
                                        case 24:
                                        case 25:
                                        case 26:
                                        case 27:
                                        case 28:
                                        case 29:
                                            if (!friendly) {
                                                invalid = false;
                                            }
                                            break;
                                        // Type 22 marks the tapped enemy's group of five slots;
                                        // for example slot 7 gives group 1 and slots 5 to 9.
                                        case 22:
                                            if (!friendly) {
                                                if (slot > 5) {
                                                    group = slot / 5;
                                                }
                                                for (int groupSlot = group * 5; groupSlot < group * 5 + 5; ++groupSlot) {
                                                    BattleUnit neighbor;
                                                    if ((neighbor = findUnitAt((byte) groupSlot, false)) != null) {
                                                        neighbor.pickFrame = targetFrame;
                                                    }
                                                }
                                                invalid = false;
                                            }
                                            break;
                                        // Type 23 also marks the enemy in the other column; for
                                        // example slot 7 marks slot 2 and slot 3 marks slot 8.
                                        case 23:
                                            if (!friendly) {
                                                if (side != playerSide) {
                                                    if (slot > 5) {
                                                        group = slot - 5;
                                                    }
                                                    if (slot < 5) {
                                                        group = slot + 5;
                                                    }
                                                    BattleUnit neighbor;
                                                    if ((neighbor = findUnitAt((byte) group, false)) != null) {
                                                        neighbor.pickFrame = targetFrame;
                                                    }
                                                }
                                                invalid = false;
                                            }
                                            break;
                                        case 31:
                                            if (!friendly) {
                                                invalid = false;
                                            }
                                            break;
                                        default:
                                            invalid = false;
                                            break;
                                    }
                                }

                                if (invalid) {
                                    usable = false;
                                }

                                // A skill for dead targets refuses a living unit with a message.
                                if (Settings.pendingEvent != null && Settings.pendingEvent[7].getInt() == 4 && unit.getHp() > 0) {
                                    ScreenManager.getInstance().openMessage("\u65e0\u6cd5\u5bf9\u76ee\u6807\u4f7f\u7528\u6280\u80fd");
                                    confirmed = false;
                                    break pick;
                                }

                                // The first tap only selects; tapping the same unit again confirms
                                // if usable, otherwise a message opens.
                                if (target == null) {
                                    setTarget(unit);
                                    confirmed = false;
                                    break pick;
                                }

                                if (target.getLevel() == unit.getLevel()) {
                                    if (usable) {
                                        hit = true;
                                        break;
                                    }
                                    ScreenManager.getInstance().openMessage("\u65e0\u6cd5\u5bf9\u76ee\u6807\u4f7f\u7528\u6280\u80fd");
                                    break;
                                }

                                // An unusable item refuses a different unit; otherwise the tap
                                // moves the target and the loop goes on checking later units.
                                if (pendingAction != null && !usable) {
                                    ScreenManager.getInstance().openMessage("\u65e0\u6cd5\u5bf9\u76ee\u6807\u4f7f\u7528\u7269\u54c1");
                                    confirmed = false;
                                    break pick;
                                }

                                setTarget(unit);
                            }
                        }
                    }

                    confirmed = hit;
                } else {
                    confirmed = false;
                }
            }

            // Same as the key confirm, except that a skill is always sent as command 99, whatever
            // its target type.
            if (confirmed) {
                hideControl(4);
                hideControl(5);
                if (pendingAction != null) {
                    sendBattleCommand(4, playerUnit, target, pendingAction.itemId, 0, 0, (byte) 0);
                    pendingAction = null;
                } else if (skillMode == 1 && Settings.pendingEvent != null) {
                    DialogHost.getInstance();
                    if (DialogHost.isOpen()) {
                        ++retryCount;
                    }
                    sendBattleCommand(99, playerUnit, target, Settings.pendingEvent[1].getInt(), 1, 0, (byte) 0);
                } else {
                    sendBattleCommand(1, playerUnit, target, 0, 0, 0, (byte) 0);
                    Settings.pendingEvent = null;
                }

                setTarget(null);
                state2 = 6;
                if (Settings.autoMode) {
                    sendAction();
                    return;
                }
            }
        } else {
            // The button id is the control's group id modulo 1000.
            byte buttonId = (byte) (param2.getGroupId() % 1000);
            DialogHost.getInstance();
            // While the tutorial dialog is open only the expected button reacts: 12 when
            // retryCount is 0, 13 when it is 1, 17 always, and any button from 2 on.
            if (DialogHost.isOpen() && (retryCount != 0 || buttonId != 12) && (retryCount != 1 || buttonId != 13)
                    && buttonId != 17 && retryCount < 2) {
                return;
            }

            // Button 20 flips Settings.hideBars and relabels itself to match.
            if (buttonId == 20) {
                if (Settings.hideBars = !Settings.hideBars) {
                    ((Icon) getControl(20)).setText("\u9690\u85cf\u8840\u6761");
                } else {
                    ((Icon) getControl(20)).setText("\u663e\u793a\u8840\u6761");
                }
                attachControl(-1);
                return;
            }

            if (buttonId == 11) {
                if (state2 == 3) {
                    Settings.pendingEvent = null;
                    pendingAction = null;
                    this.target = findEnemy();
                    setAuto(false);
                    skillMode = 0;
                    advanceTurn();
                    return;
                }
            } else if (buttonId != 12 && buttonId != 13) {
                if (buttonId == 18) {
                    ScreenManager.getInstance().openPage(21);
                    return;
                }

                if (buttonId == 14) {
                    if (state2 == 3) {
                        if ((MapController.getInstance().mapFlags & 0x200000) != 0) {
                            ScreenManager.getInstance().openMessage("\u526f\u672c\u5185\u4e0d\u80fd\u9003\u8dd1");
                            return;
                        }
                        sendBattleCommand(6, playerUnit, null, 0, 0, 0, (byte) 0);
                        setTarget(null);
                        state2 = 6;
                        advanceTurn();
                        return;
                    }
                } else {
                    if (buttonId == 15) {
                        DialogHost host = DialogHost.getInstance();
                        DialogHost.getInstance();
                        host.showPage(DialogHost.getPage(1), 1);
                        return;
                    }

                    if (buttonId == 16) {
                        escape(true);
                        return;
                    }

                    if (buttonId == 17) {
                        resetBattle();
                        return;
                    }

                    if (buttonId == 2) {
                        getControl(2);
                        setAuto(false);
                        sendAction();
                    }
                }
            } else {
                if (state2 == 3) {
                    byte petSkill = 0;
                    if (buttonId == 13) {
                        petSkill = 1;
                        if (GameWorld.shop == null) {
                            ScreenManager.getInstance().openMessage("\u9601\u4e0b\u6ca1\u6709\u5e7b\u517d\u6280\u80fd");
                            return;
                        }
                        // The pet skill page needs GameWorld.shop and an SP bar of at least 150.
                        if (playerUnit.getSpBar() < 150) {
                            ScreenManager.getInstance().openMessage("\u9601\u4e0bSP\u4e0d\u8db3\uff0c\u65e0\u6cd5\u6253\u5f00\u5e7b\u517d\u6280\u80fd");
                            return;
                        }
                    }

                    BaseScreen skillPage = ScreenManager.getInstance().openPage(26);
                    pendingAction = null;
                    setAuto(false);
                    DialogHost.getInstance().openDialog(skillPage, 2, petSkill, playerUnit);
                    skillMode = 1;
                    return;
                }
            }
        }
    }

    /**
     * Sends the turn without a target. When no dialog is open it first turns auto mode on,
     * relabels control 2 and gives control 3 image 37 and colour 9, and the auto byte sent is then
     * 1. With param0 true and a stored skill it sends command 99 and keeps the skill; otherwise it
     * sends command 1 and drops it.
     */
    private void escape(boolean param0) {
        byte auto = 0;
        DialogHost.getInstance();
        if (!DialogHost.isOpen()) {
            setAuto(true);
            auto = 1;
            ((Icon) getControl(2)).setText("\u53f3\u952e\u53d6\u6d88\u81ea\u52a8");
            ((Icon) getControl(3)).setIcon(new GameImage(37));
            ((Icon) getControl(3)).color = Config.colors[9];
        }

        if (Settings.pendingEvent != null && param0) {
            if (param0 && Settings.pendingEvent != null) {
                sendBattleCommand(99, playerUnit, null, Settings.pendingEvent[1].getInt(), 1, 0, auto);
            }
            return;
        }

        sendBattleCommand(1, playerUnit, null, 0, 0, 0, auto);
        Settings.pendingEvent = null;
    }

    private void setAuto(boolean enabled) {
        // Switching auto off does nothing while control 3 is not enabled; control 2 is shown
        // exactly while auto is on.
        if (!enabled && !getControl(3).isEnabled()) {
            return;
        }

        Settings.autoMode = enabled;
        if (enabled) {
            showControl(2);
            return;
        }

        hideControl(2);
    }

    /**
     * Stores result records under key param0, merging with any already there: entry 0 of each
     * array is the record count and the rest are records of nine values.
     */
    public final void queueEvent(int param0, DynamicValue[] param1) {
        if (actionMap == null) {
            actionMap = new ImageCache();
        }

        DynamicValue[] existing;
        DynamicValue[] merged;
        if ((existing = (DynamicValue[]) actionMap.get(param0)) != null) {
            // append the new records behind the existing ones and add up the record counts
            int length = existing.length;
            // The new array's count entry is skipped, so for example 19 existing entries plus 10
            // new give 28. merged[0] is the same object as existing[0], so the summed count
            // updates it in place.
            int total = length + param1.length - 1;
            merged = new DynamicValue[total];
            for (int index = 0; index < total; ++index) {
                if (index < length) {
                    merged[index] = existing[index];
                } else {
                    merged[index] = param1[index - length + 1];
                    if (index == length) {
                        merged[0].setTypeTag(merged[0].getInt() + param1[0].getInt());
                    }
                }
            }
        } else {
            merged = param1;
        }

        actionMap.put(param0, merged);
    }

    /**
     * Starts a replay: phase -1, the records queued for updateBattle, the battle pages closed
     * without tearing down the units, and every unit's selection cleared.
     */
    public final void loadRecords(Vector records) {
        this.state2 = -1;
        this.pendingActions = records;
        closeBattle(false);
        int count = GameWorld.battleUnits.size();
        for (int index = 0; index < count; ++index) {
            BattleUnit event = (BattleUnit) GameWorld.battleUnits.nextValue();
            event.selected2 = false;
        }

        this.pendingActions.size();
    }

    /**
     * Shows the action buttons 10 to 16 again, hides button 17 and focuses button 11, undoing
     * advanceTurn.
     */
    public final void resetBattle() {
        for (int index = 0; index < 7; ++index) {
            showControl(index + 10);
        }

        hideControl(17);
        attachControl(11);
    }

    /**
     * Shows text in the tip list (control 19) after clearing it.
     */
    public final void showTip(String text) {
        // This timestamp drives the 3-second removal in notifyChild.
        lastPromptTime = System.currentTimeMillis();
        showControl(19);
        ((ScrollList) getControl(19)).clear();
        ((ScrollList) getControl(19)).appendTokensWithFlag(text, true);
    }

}
