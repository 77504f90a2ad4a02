/*
 * Serves as the single HUD page of the game screen and as the holder of static client settings.
 * loadSettings reads the stored system settings and applyConfig replaces them from a packet; both
 * end in applyDisplayFlags, so showChat and showNames follow cfg1 and cfg2. The page comes from
 * getInstance. initPage builds its portrait and level label, paint draws bars, map name, chat
 * strip, guide arrows and battle summary, and handleTouch turns taps and keys into page openings
 * and packets. handleKey stores the last key in lastCommand, and notifyChild reads it to stop the
 * player before it runs team-follow movement, chat expiry and item pickup. initPage needs
 * GameWorld.player set, and paint draws nothing of its own without one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Settings extends BaseScreen {

    /**
     * Shared chat strip, created on the first updateChat call and kept across instances because it
     * is static. paint draws it only while showChat is true and it holds at least one row.
     */
    private static ScrollList chatPanel;
    public String noticeText = "";
    public int noticeCount = 0;
    public long noticeTime = 0L;
    /**
     * Single page returned by getInstance and getCurrent; it stays null until the first of those
     * calls.
     */
    private static Settings instance = null;
    private static GameImage backgroundImage = new GameImage(5850000);
    /**
     * Chat channel in use. storeRecord changes it, only to a value from 0 to 26, and updateChat
     * re-applies it to chatPanel on every call.
     */
    public static byte defaultChannel = 1;
    public static byte detailLevel = 4;
    public static boolean enabled = true;
    public static boolean muted;
    public static byte mode = 1;
    /**
     * Cleared by applyDisplayFlags whenever cfg1 is non-zero; paint draws the chat strip only
     * while this is true.
     */
    public static boolean showChat = true;
    /**
     * Cleared by applyDisplayFlags whenever cfg2 is non-zero.
     */
    public static boolean showNames = true;
    public static boolean showEffects = true;
    public static byte quality;
    public static byte fadeLevel = 0;
    public static byte frameLimit = 30;
    public static byte brightness = 0;
    public static byte contrast = 0;
    public static boolean vibrate = true;
    public static byte moveSpeed = 1;
    public static byte zoom = 1;
    /**
     * Portrait picked by initPage from the player's job and gender; paint draws it at (0, 5) when
     * it is set.
     */
    private static GameImage topImage;
    /**
     * Number label that updateHud fills with the character level and places at (45, 9). paint
     * draws it after the portrait, so it sits on top.
     */
    private static NumberLabel hpBar = new NumberLabel(6, 10, 3, 0, 0);

    /**
     * Cached DialogHost, used by notifyChild for the follow lock check and the update it runs on
     * each call.
     */
    private DialogHost dialogHost = DialogHost.getInstance();
    /**
     * Reset to false by onPointerUp after every release.
     */
    public boolean dragging = false;
    private int menuTimeout = 60;

    public static int maxCount = 10;
    /**
     * Built by initPage from id 7120 and Config.imagePaths[3], and replaced on every initPage
     * call.
     */
    public static Animation autoFight;
    /**
     * paint sets this back to null once its 3 seconds have passed, so code that shows a new
     * summary has to set summaryTime as well, or the summary vanishes after one paint.
     */
    public static ScrollList battleSummary;
    public static long summaryTime;
    public static DynamicValue[] pendingEvent;
    public static long lastSwitch;
    public static byte textSize = 1;
    /** Auto battle is on. */
    public static boolean autoMode = false;
    /** Battle hp bars are hidden. */
    public static boolean hideBars = false;
    /** Unit display: 1 shows only the selected unit, 3 drops labels, 4 hides monsters. */
    public static byte displayMode = 0;
    public static byte showLabel = 1;
    public static boolean showAll = true;
    public static boolean showBadges = true;
    public static boolean showHints = true;
    /** 1 or 3 labels other players' sprites. */
    public static byte labelMode = 0;
    public static long lastCommandTime;
    /** 1 makes other players use their alternate model; sent when connecting. */
    public static byte clientType = 0;
    public static byte rankMode;
    public static byte teamMode;
    /** Sent with map and art requests. */
    public static int serverId;
    public static int stress;
    /** A tip widget drawn over every page for 3 seconds after tipTime. */
    public static Widget tipWidget;
    public static long tipTime;
    /** System settings, saved in this order by UiUtil.saveSettings. */
    public static String serverUrl = "";
    public static String ip = "";
    public static int portNo;
    public static byte lang;
    public static byte cfg1;
    public static byte cfg2;
    public static byte cfg3;
    public static byte cfg4;
    public static byte gauge;
    /**
     * Secondary page that receives the keys the selected child did not consume. onDrag disables it
     * when the player drags on open map.
     */
    public BaseScreen childPage;
    public String blessingText = "";
    public int noticeId;
    public int pageIndex;
    public boolean dirty;
    public boolean battleMode;
    private int delay;

    public String hintsText = "";
    /**
     * Last key code seen by handleKey. notifyChild treats a non-zero value, like a non-zero
     * argument, as input that may stop the player, and clears it for most keys; onPointerUp always
     * clears it.
     */
    public int lastCommand = 0;
    /**
     * Time of the last chat change. updateChat refreshes it, and notifyChild drops one line when
     * more than 30000 ms pass without a change.
     */
    private long lastChatTime = System.currentTimeMillis();
    /**
     * -99 marks "not yet placed"; the first paint with a non-zero max exp replaces it with half
     * the screen width.
     */
    private int hpDisplay;
    private int hpRaw;
    /**
     * Exp percentage, recomputed by paint at most once every 2000 ms.
     */
    private int hpPercent;
    /**
     * paint sets this to -15 unless exp*-25/max is -25 or lower, which for a positive max needs
     * exp at least equal to the max.
     */
    private int hpOffset;
    /**
     * Time of the last hpOffset and hpPercent refresh; the initial 0 makes the first paint compute
     * them.
     */
    private long lastHpUpdate;
    private boolean pressed;
    private boolean pendingTouch;
    private long pendingTimeMs;

    static {
        System.currentTimeMillis();
        System.currentTimeMillis();
    }

    public Settings() {
        super(0, 0, 0, -1);
        new IndexedStore();
        // The -99 sentinel has to be set here so that the first paint can detect it and place
        // hpDisplay.
        hpDisplay = -99;
        hpRaw = 0;
        hpPercent = 0;
        hpOffset = 0;
        lastHpUpdate = 0L;
        pressed = false;
        pendingTouch = false;
        pendingTimeMs = 0L;
    }

    /**
     * Creates the page on the first call and returns that same object on every later call.
     */
    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Prepares the HUD each time the page is set up. It builds the autoFight animation, resets
     * DialogHost state, gives menu control 50 tiles 160 and 161, chooses the portrait and
     * refreshes the level label, and only then runs the base class initialisation.
     * GameWorld.player is read without a null check, so the player has to be loaded first. Always
     * returns true.
     */
    public final boolean initPage() {

        short id = 7120;
        autoFight = Animation.create(Integer.toString(id), Config.imagePaths[3], 1);
        DialogHost.getInstance().resetState();

        getControl(50).setTiles(new short[]{160, 161});

        // Portrait ids come in pairs per job, the first of each pair for gender 1. Job 2 with
        // gender 1 gives 2*1+1-1 = 2, the third id, and job 1 with gender 2 gives 1. Job 0 gives a
        // negative index and job 4 gives 6 or 7; both fall back to index 0.
        int[] intArray = new int[]{5754444, 5764444, 5714444, 5724444, 5734444, 5744444};
        byte gender = GameWorld.player.getGender();
        int index;
        // portrait index from job and gender, falling back to the first image
        if ((index = 2 * (GameWorld.player.getJob() - 1) + gender - 1) < 0 || index > intArray.length - 1) {
            index = 0;
        }

        topImage = new GameImage(intArray[index]);

        updateHud();
        super.initPage();
        return true;
    }

    /**
     * Static, so code outside the page can refresh the level label. It reads GameWorld.player,
     * which must be set, and repositions the label on every call.
     */
    public static void updateHud() {
        short level = GameWorld.player.getCharLevel();
        hpBar.setValue(level, false);
        hpBar.setPosition(45, 9);
    }

    /**
     * The HUD page, created if needed.
     */
    public static Settings getCurrent() {
        return getInstance();
    }

    /**
     * The server's system settings (2032), in the order UiUtil.saveSettings stores them: server
     * url, ip, port, language, four options and the gauge option. They are saved at once.
     */
    public static void applyConfig(PacketSender packet) {
        serverUrl = packet.getStringValue(0);
        ip = packet.getStringValue(1);
        portNo = packet.getIntValue(2);
        lang = packet.getByteValue(3);
        cfg1 = packet.getByteValue(4);
        cfg2 = packet.getByteValue(5);
        cfg3 = packet.getByteValue(6);
        cfg4 = packet.getByteValue(7);
        gauge = packet.getByteValue(8);
        // Applied before saving, so the HUD follows the new cfg1 and cfg2 at once.
        applyDisplayFlags();
        UiUtil.saveSettings();
    }

    /**
     * The display options the system settings keep: cfg1 1 hides the HUD chat strip, cfg2 1 hides
     * the names over the units.
     */
    public static void applyDisplayFlags() {
        // Any non-zero value hides the strip, not just 1: a cfg1 of 2 also leaves showChat false.
        showChat = cfg1 == 0;
        showNames = cfg2 == 0;
    }

    /**
     * Read at the start: the system settings UiUtil.saveSettings stored, then their display
     * options. The fields are taken from the end, as splitString drops an empty first one; with
     * nothing stored the defaults stay.
     */
    public static void loadSettings() {
        try {
            String[] fields = UiUtil.splitStored("LW_OL_SystemSet_New", 1, "|");
            int n = fields.length;
            // Fewer than seven fields cannot supply port, language, the four options and gauge, so
            // every setting keeps its current value.
            if (n < 7) {
                return;
            }
            // Counting from the end lets shorter records still load. With 9 fields serverUrl is
            // fields[0] and gauge is fields[8]; with 8 fields serverUrl becomes empty and ip is
            // fields[0]; with 7 both become empty and the port is fields[0].
            serverUrl = n > 8 ? fields[n - 9] : "";
            ip = n > 7 ? fields[n - 8] : "";
            // A field that is not a number throws here or below. Fields already assigned keep
            // their new values, later ones keep their old values, and applyDisplayFlags is
            // skipped.
            portNo = Integer.parseInt(fields[n - 7]);
            lang = Byte.parseByte(fields[n - 6]);
            cfg1 = Byte.parseByte(fields[n - 5]);
            cfg2 = Byte.parseByte(fields[n - 4]);
            cfg3 = Byte.parseByte(fields[n - 3]);
            cfg4 = Byte.parseByte(fields[n - 2]);
            gauge = Byte.parseByte(fields[n - 1]);
            applyDisplayFlags();
        }
        catch (Exception e) {
            // The exception stops loading but does not leave the method, so startup continues with
            // whatever was read before the failure.
            DialogHost.log();
            e.getMessage();
        }
    }

    /**
     * Set while the player is in a battle, cleared when it ends.
     */
    public final void setBattleMode(boolean on) {
        battleMode = on;
    }

    /**
     * Frames the HUD waits, set when the player starts walking to a tile.
     */
    public final void setDelay(int frames) {
        delay = frames;
    }

    /**
     * Acts on the focused control and reports whether one was handled; x and y only feed
     * getControlAt. With no focus, or a hidden one, it returns false. While player.targetIndex or
     * player.facing is not -1, a control off the guide (grid cursor or list index not equal to
     * guideIndex, or group id modulo 100 not equal to guideControl) shows the guide message,
     * issues command 6 and returns false. Otherwise the group id modulo 1000 picks a page, a
     * DialogHost panel or a packet. Every id that reaches this dispatch returns true.
     */
    private boolean handleTouch(int x, int y) {
        getControlAt(x, y);
        Widget focused;
        if ((focused = getControl(getFocusIndex())) != null && (focused == null || focused.isVisible())) {
            // while a guide is active only the guided control may be used
            if (GameWorld.player != null && GameWorld.player.targetIndex != -1 && focused != null || GameWorld.player.facing != -1) {
                if (focused instanceof PagedGrid && ((PagedGrid) focused).cursorState[0] != DialogHost.getInstance().guideIndex) {
                    ScreenManager.getInstance().openMessage("当前处于指引状态,按箭头指引进行");
                    ScreenManager.getInstance().handleCommand(6);
                    return false;
                }
                if (focused instanceof ItemList && ((ItemList) focused).selectedIndex != DialogHost.getInstance().guideIndex) {
                    ScreenManager.getInstance().openMessage("当前处于指引状态,按箭头指引进行");
                    ScreenManager.getInstance().handleCommand(6);
                    return false;
                }
                // Group ids are compared modulo 100 here but dispatched modulo 1000 below: a group
                // id of 1050 matches guideControl 50 and dispatches as 50.
                if (focused.getGroupId() % 100 != DialogHost.getInstance().guideControl) {
                    ScreenManager.getInstance().openMessage("当前处于指引状态,按箭头指引进行");
                    ScreenManager.getInstance().handleCommand(6);
                    return false;
                }
            }
            if (focused != null) {
                int buttonIndex = focused.getGroupId() % 1000;
                // Control 50 is the pop-up menu list. selectedIndex 0 to 10 each map to one page,
                // panel or packet; any other index does nothing but still counts as handled.
                if (buttonIndex == 50) {
                    int index = ((ItemList) getControl(50)).selectedIndex;
                    if (index == 0) {
                        DialogHost.getInstance().openBagPage();
                    } else {
                        if (index == 1) {
                            PacketSender.getInstance();
                            // Menu index 1 and button 4 send the same 1006 request with value 21.
                            PacketSender.sendPacket(1006, new ShortValue((short) 21), true);
                        } else {
                            if (index == 2) {
                                // Page 302 is opened before the 2402 request is sent, the same
                                // pair that cell 1 of button 2's grid uses.
                                ScreenManager.getInstance().openPage(302);

                                PacketSender.getInstance();
                                PacketSender.sendPacket(2402, new ShortValue((short) 0), new DynamicValue((byte) 0), false);
                            } else {
                                if (index == 3) {
                                    ScreenManager.getInstance().openPage(21);
                                } else {
                                    if (index == 4) {
                                        ScreenManager.getInstance().openPage(15);
                                        DialogHost.getInstance().refreshItems();
                                    } else {
                                        if (index == 5) {
                                            ScreenManager.getInstance().openPage(12);
                                            DialogHost.getInstance().refreshFriends();
                                        } else {
                                            if (index == 6) {
                                                DialogHost.getInstance().openPointsPage();
                                            } else {
                                                if (index == 7) {
                                                    ScreenManager.getInstance().openPage(249);
                                                } else {
                                                    if (index == 8) {
                                                        DialogHost.getInstance().openTaskPanel();
                                                    } else {
                                                        if (index == 9) {
                                                            DialogHost.getInstance().openTab(0);
                                                        } else {
                                                            if (index == 10) {
                                                                ScreenManager.getInstance().openPage(23);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (buttonIndex == 13) {
                        DialogHost.getInstance().openTab(0);
                    } else {
                        if (buttonIndex == 4) {
                            PacketSender.getInstance();
                            PacketSender.sendPacket(1006, new ShortValue((short) 21), true);
                        } else {
                            if (buttonIndex == 18) {
                                DialogHost.getInstance().openTaskPanel();
                            } else {
                                if (buttonIndex == 10) {
                                    ScreenManager.getInstance().openPage(21);
                                } else {
                                    if (buttonIndex == 2) {
                                        PagedGrid grid = (PagedGrid) focused;
                                        // Button 2 is a grid whose first cursor value names the
                                        // cell: 0 opens the bag, 1 opens page 302 and sends 2402,
                                        // 2 opens page 15, 3 opens page 12, and both 4 and 5 open
                                        // page 23. Any other value does nothing.
                                        switch (grid.cursorState[0]) {
                                            case 0:
                                                DialogHost.getInstance().openBagPage();
                                                break;
                                            case 1:
                                                ScreenManager.getInstance().openPage(302);
                                                PacketSender.getInstance();
                                                PacketSender.sendPacket(2402, new ShortValue((short) 0), new DynamicValue((byte) 0), false);
                                                break;
                                            case 2:
                                                ScreenManager.getInstance().openPage(15);
                                                DialogHost.getInstance().refreshItems();
                                                break;
                                            case 3:
                                                ScreenManager.getInstance().openPage(12);
                                                DialogHost.getInstance().refreshFriends();
                                                break;
                                            case 4:
                                                ScreenManager.getInstance().openPage(23);
                                                break;
                                            case 5:
                                                ScreenManager.getInstance().openPage(23);
                                                break;
                                        }

                                    } else {
                                        if (buttonIndex == 1) {
                                            PagedGrid grid = (PagedGrid) focused;
                                            // In button 1's grid, cell 2 sends 1609 with the
                                            // player's id, and cell 4 opens page 302 and sends
                                            // 1608 with 190000. Cell 4 is the last case, so its
                                            // missing break changes nothing.
                                            switch (grid.cursorState[0]) {
                                                case 0:
                                                    DialogHost.getInstance().openTaskPanel();
                                                    break;
                                                case 1:
                                                    DialogHost.getInstance().openPointsPage();
                                                    break;
                                                case 2:
                                                    PacketSender.getInstance();
                                                    PacketSender.sendPacket(1609, new ShortValue((short) 1), new DynamicValue(GameWorld.player.getId()), true);
                                                    break;
                                                case 3:
                                                    ScreenManager.getInstance().openPage(249);
                                                    break;
                                                case 4:
                                                    ScreenManager.getInstance().openPage(302);
                                                    PacketSender.getInstance();
                                                    PacketSender.sendPacket(1608, new ShortValue((short) 2), new IntItem(190000), true);
                                            }
                                        } else {
                                            if (buttonIndex == 10) {
                                                PagedGrid grid = (PagedGrid) focused;
                                                switch (grid.cursorState[0]) {
                                                    case 0:
                                                        DialogHost.getInstance().openTab(0);
                                                        break;
                                                    case 1:
                                                        ScreenManager.getInstance().openPage(15);
                                                        DialogHost.getInstance().refreshItems();
                                                        break;
                                                    case 2:
                                                        PacketSender.getInstance();
                                                        PacketSender.sendPacket(1608, new ShortValue((short) 2), new IntItem(190000), true);
                                                        break;
                                                    case 3:
                                                        ScreenManager.getInstance().openPage(12);
                                                        DialogHost.getInstance().refreshFriends();
                                                        break;
                                                    case 4:
                                                        ScreenManager.getInstance().openPage(23);
                                                        break;
                                                }

                                            } else {
                                                // Buttons 3 and 12 are toggles whose first tile
                                                // marks the state. A first tile of 41 means the
                                                // companion control (2 for button 3, 1 for button
                                                // 12) is shown, and a tap swaps the tiles and hides
                                                // it. A first tile of 42 swaps them back and shows
                                                // it. Any other first tile does nothing.
                                                if (buttonIndex == 3 || buttonIndex == 12) {
                                                    short[] focusIndex = focused.getTiles();
                                                    PagedGrid grid = (PagedGrid) getControl(10);
                                                    // Control 10's height is rebuilt as the sum of its
                                                    // row heights on every toggle; rows of 20, 20 and 24
                                                    // give 64.
                                                    grid.height = 0;
                                                    for (int i = 0; i < grid.rowHeights.length; i++) {
                                                        grid.height = grid.height + grid.rowHeights[i];
                                                    }
                                                    int thisindex = grid.height;
                                                    if (focusIndex[0] == 41) {
                                                        focused.setTiles(new short[]{42, 41});
                                                        if (buttonIndex == 3) {
                                                            hideControl(2);
                                                        } else {
                                                            hideControl(1);
                                                        }
                                                    } else {
                                                        if (focusIndex[0] == 42) {
                                                            focused.setTiles(new short[]{41, 42});
                                                            if (buttonIndex == 3) {
                                                                showControl(2);
                                                            } else {
                                                                showControl(1);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    if (buttonIndex == 17) {
                                                        // Button 17 only acts when its icon state is 100. On
                                                        // the current map the player walks to the target
                                                        // tile. On any other map 1145 is sent with the map
                                                        // id and the coordinates cut to bytes, so a targetX
                                                        // of 300 goes out as 44.
                                                        Icon icon = (Icon) getControl(17);
                                                        if (icon.state == 100) {
                                                            if (MapController.getInstance().mapId == icon.targetMapId) {
                                                                GameWorld.player.walkTo((short) icon.targetX, (short) icon.targetY);
                                                            } else {
                                                                PacketSender.getInstance();
                                                                PacketSender.sendPacket(1145, new ShortValue((short) 0), new IntItem(icon.targetMapId), new ByteValue((byte) icon.targetX), new ByteValue((byte) icon.targetY), false);
                                                            }
                                                        }
                                                    } else {
                                                        if (buttonIndex == 9) {
                                                            ;
                                                        } else {
                                                            if (buttonIndex == 5) {
                                                                // Page 15 opens on its second tab: list 1 is set to
                                                                // index 1 and DialogHost records tab 1 for that
                                                                // page.
                                                                BaseScreen tmpPage = ScreenManager.getInstance().openPage(15);
                                                                ((ItemList) tmpPage.getControl(1)).setSelectedIndex(1);
                                                                DialogHost.getInstance().setPageTab(1, tmpPage);
                                                            } else {
                                                                if (buttonIndex == 6) {
                                                                    DialogHost.getInstance().openPointsPage();
                                                                } else {
                                                                    if (buttonIndex == 7) {
                                                                        ScreenManager.getInstance().openPage(249);
                                                                    } else {
                                                                        if (buttonIndex == 8) {
                                                                            // Flag 0x40 without 0x80 asks for confirmation
                                                                            // through a dialog carrying 1170 and 5, and 0x80
                                                                            // sends 1403 with 35 at once. Flags of 0x40 bring up
                                                                            // the dialog, 0xC0 sends the packet, and with
                                                                            // neither bit set nothing happens.
                                                                            int playerFlag = GameWorld.player.getFlags();
                                                                            if ((playerFlag & 0x40) != 0 && (playerFlag & 0x80) == 0) {
                                                                                DynamicValue args[] = new DynamicValue[4];
                                                                                args[0] = new DynamicValue(1170);
                                                                                args[1] = new DynamicValue((short) 5);
                                                                                args[2] = new DynamicValue(0);
                                                                                args[3] = new DynamicValue(0);
                                                                                DialogHost.getInstance().showDialog("确定要离开副本吗？", args[0], args[1], args[2], args[3], null, true, null, null);
                                                                            } else {
                                                                                if ((playerFlag & 0x80) != 0) {
                                                                                    PacketSender.getInstance();
                                                                                    PacketSender.sendPacket(1403, new ShortValue((short) 35), true);
                                                                                }
                                                                            }
                                                                        } else {
                                                                            if (buttonIndex == 16) {
                                                                                PacketSender.getInstance();
                                                                                PacketSender.sendPacket(1170, new ShortValue((short) 6), true);
                                                                            } else {
                                                                                // Any other group id drops the selection, so a later
                                                                                // call does not act on a stale focus.
                                                                                setSelectedChild((Widget) null);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Runs the page's recurring work for the latest key code. It binds this page to DialogHost,
     * calls handleIdle whenever more than 180000 ms have passed since a recorded action, and
     * returns right there if there is no player. After that it may stop the player, processes the
     * network queue, moves team members, drops old chat lines, updates DialogHost and picks up
     * items under the player. Exceptions in that work are printed and swallowed. Finally it clears
     * lastCommand for most non-zero codes.
     */
    public final void notifyChild(int paramInt) {
        DialogHost.getInstance().bindPage(this);
        // A lastActionTime of 0 or less turns the idle check off; otherwise it fires each time
        // three minutes (180000 ms) have passed since that time.
        if (GameMain.lastActionTime > 0L && System.currentTimeMillis() - GameMain.lastActionTime > 180000L) {
            DialogHost.getInstance().handleIdle();
        }

        int i = lastCommand;
        try {
            if (GameWorld.player == null) {
                return;
            }
            // Only a pending key from handleKey or a non-zero argument can stop the player; with
            // both 0 this block is skipped.
            if (i != 0 || paramInt != 0) {
                if (!(getControl(50).isVisible())) {
                    // Stopping needs this page on top, no state 7, no path, and one of these:
                    // flags 0x20010 set, page 24 open, or applyAction refusing the code. Because
                    // of short-circuiting, applyAction is only evaluated when the flags are clear
                    // and page 24 is absent.
                    if (ScreenManager.getInstance().getTop() == this &&
                            (GameWorld.player == null || ((GameWorld.player.getFlags() & 0x20010) != 0) || ScreenManager.getInstance().findByPage(24) != null || !GameWorld.player.applyAction(paramInt)) &&
                            !GameWorld.player.hasState(7) && GameWorld.player.path == null) {
                        GameWorld.player.stopMoving();
                    }
                }
            }
            GameNetwork gameNetwork = GameNetwork.getInstance();
            gameNetwork.processQueue();
            int followMode = DialogHost.getInstance().getFollowMode();
            int memberCount = GameWorld.teamMembers.size();

            AutoPathUnit local_main = GameWorld.player;
            // In follow modes above 1, each entry of GameWorld.teamMembers carries a member id in
            // element 0. An id that findActor cannot resolve moves the player instead, behind the
            // previous entry's leader, except in mode 3, where the player is never moved.
            if (followMode > 1) {
                // team members walk after the member they follow
                GameUnit leader = null;
                for (int k = 0; k < memberCount; k++) {
                    DynamicValue[] member = (DynamicValue[]) GameWorld.teamMembers.elementAt(k);
                    GameUnit actor = GameWorld.findActor(member[0].intValue());
                    if (actor != null) {
                        // A member with leaderId 0 leads itself; otherwise its leader is looked up
                        // by id, and that lookup may return null.
                        if (actor != null && actor.leaderId == 0) {
                            leader = actor;
                        } else {
                            leader = GameWorld.findActor(actor.leaderId);
                        }
                        if (actor != null && actor.leaderId != 0) {
                            // A member flagged 0x40000000 is skipped here, so leader is
                            // not advanced to it.
                            if ((actor.getFlags() & 0x40000000) != 0) {
                                continue;
                            }
                            // When the lookup fails and the id is the player's own, the player
                            // becomes the leader.
                            if (leader == null && GameWorld.player.getId() == actor.leaderId) {
                                leader = GameWorld.player;
                            }
                            // With no leader found the actor is not moved, and it becomes the
                            // leader for the next entry.
                            if (leader == null) {
                                leader = actor;
                                continue;
                            }
                            // Once on the leader's target tile, the actor is eased onto that
                            // tile's centre rather than re-pathed. With cellWidth 16 and tileX 3
                            // the centre x is 3*16+8 = 56.
                            if (actor.x == leader.tileX && actor.y == leader.tileY) {
                                if (!actor.hasState(7)) {
                                    int local_cur_x = leader.tileX * TileSprite.cellWidth + (TileSprite.cellWidth >> 1);
                                    // The y centre multiplies tileY by cellWidth and adds half of
                                    // cellHeight; with cellWidth 16, cellHeight 12 and tileY 2 it
                                    // is 32+6 = 38.
                                    int local_cur_y = leader.tileY * TileSprite.cellWidth + (TileSprite.cellHeight >> 1);
                                    // primaryKey and secondaryKey are compared with that centre.
                                    // When both match, the actor has arrived and stops; otherwise
                                    // requestMove eases it there at Config.followSpeed.
                                    if (actor.primaryKey == local_cur_x && actor.secondaryKey == local_cur_y) {
                                        actor.stopMoving();
                                    } else {
                                        DialogHost.getInstance().requestMove(actor, Config.followSpeed, local_cur_x, local_cur_y);
                                    }
                                }
                            } else if (actor.path == null) {
                                // Off the target tile, a new path is started only when the actor
                                // has none, so a walk in progress is not restarted on each call.
                                actor.moveToTile(leader.tileX, leader.tileY);
                            }
                        }
                        // Members that reach this line become the leader for the next entry, so
                        // the list forms a chain in its own order.
                        leader = actor;
                    } else if (followMode != 3 && leader != null) {
                        if (GameWorld.player.x == leader.tileX && GameWorld.player.y == leader.tileY) {
                            if (!GameWorld.player.hasState(7)) {
                                int local_cur_x = leader.tileX * TileSprite.cellWidth + (TileSprite.cellWidth >> 1);
                                int local_cur_y = leader.tileY * TileSprite.cellWidth + (TileSprite.cellHeight >> 1);
                                if (GameWorld.player.primaryKey == local_cur_x && GameWorld.player.secondaryKey == local_cur_y) {
                                    GameWorld.player.stopMoving();
                                } else {
                                    // The player is eased at a fixed speed of 10, while members
                                    // use Config.followSpeed.
                                    DialogHost.getInstance().requestMove(GameWorld.player, 10, local_cur_x, local_cur_y);
                                }
                            }
                        } else if (GameWorld.player.path == null || GameWorld.player.path.size() == 0) {
                            // A path in progress is kept.
                            // A tileX of 0 is read as "no target" and replaced by the leader's
                            // current tile, so a real target in column 0 is also replaced.
                            if (leader.tileX == 0) {
                                leader.tileX = leader.x;
                                leader.tileY = leader.y;
                            }
                            GameWorld.player.moveToTile(leader.tileX, leader.tileY);
                        }
                        // The player then leads the next entry, the same way a resolved member
                        // does.
                        leader = GameWorld.player;
                    }
                }
                GameUnit actor0;
                if (followMode == 3 && (GameWorld.teamLeader == null || (actor0 = GameWorld.findActor(GameWorld.teamLeader[0].intValue())) == null)) {
                }
            } else if (followMode == 1 && memberCount > 1) {
                GameUnit actor = local_main;
                for (int k = 0; k < memberCount; k++) {
                    DynamicValue[] member = (DynamicValue[]) GameWorld.teamMembers.elementAt(k);
                    int memberId = member[0].intValue();
                    GameUnit actor2 = GameWorld.findActor(memberId);
                    int flag;
                    if (memberId != local_main.getId() && actor2 != null && ((flag = actor2.getFlags()) & 0x40000000) == 0
                            && (memberCount != 2 || (flag & 0x4000) == 0 || !dialogHost.isFollowLocked())) {
                        actor2.tryCollide(actor.tileX, actor.tileY, (short) local_main.pendingAction, 1, actor);
                        actor = actor2;
                    }
                }
            }

            if (chatPanel != null) {
                // After 30 seconds without a change, updateChat with true drops the oldest line
                // and restarts the timer, so lines leave one every 30 seconds.
                if (System.currentTimeMillis() - lastChatTime > 30000L) {
                    lastChatTime = System.currentTimeMillis();
                    updateChat("", true);
                }
            }
            dialogHost.update();
            if (GameWorld.player != null) {
                // Items on the player's tile are collected unless the player is in state 7.
                if (!(GameWorld.player.hasState(7))) {
                    MapController.getInstance().pickupAt(GameWorld.player.x, GameWorld.player.y);
                }
            }
        } catch (Exception localException) {
            // An exception only aborts the work above; the lastCommand handling below still runs.
            localException.printStackTrace();
        }


        // Codes from keyCodes[3] to keyCodes[4], and from 10000 to 10003, keep lastCommand, so the
        // next call sees them again.
        if (paramInt <= Config.keyCodes[4] && paramInt >= Config.keyCodes[3] || paramInt >= 10000 && paramInt <= 10003) {
            return;
        }

        // Any other non-zero code clears the pending key; an argument of 0 leaves it as it was.
        if (paramInt != 0) {
            this.lastCommand = 0;
        }
    }


    /**
     * Refreshes DialogHost tips, effects and messages. Then, only when there is a player, it draws
     * the HUD from back to front: exp bar, chat strip, page widgets, portrait, level label, hp and
     * mp bars, map name and coordinates. It also shows or hides controls 8, 9 and 16 according to
     * map and player flags. It draws the auto-path marker, the guide arrow and text, and last the
     * battle summary, which it also expires. Widgets are drawn before the portrait and bars, so
     * those cover them.
     */
    public final void paint(Graphics graphics) {
        DialogHost.getInstance().updateTips();
        DialogHost.getInstance().updateEffects();
        DialogHost.getInstance().updateMessages();
        System.currentTimeMillis();

        if (GameWorld.player == null) {
            return;
        }
        long exp = GameWorld.player.getExp();
        long fullExp;

        if ((fullExp = GameWorld.player.getMaxExp()) != 0L) {
            // hpOffset and hpPercent are refreshed at most every 2000 ms from exp and max exp. Exp
            // 50 of 200 gives 50*-25/200 = -6, which becomes -15, and 50*100/200 = 25 percent.
            if (System.currentTimeMillis() - lastHpUpdate > 2000L) {
                hpOffset = (int) (exp * -25L / fullExp);
                if (hpOffset > -25) {
                    hpOffset = -15;
                }
                hpPercent = (int) (exp * 100L / fullExp);
                // Exp above the max would give more than 100 percent, so the value is capped.
                if (hpPercent > 100) {
                    hpPercent = 100;
                }
                lastHpUpdate = System.currentTimeMillis();
            }
            if (hpDisplay == -99) {
                // This runs only while the -99 marker remains; the clamp keeps the value at 0 or
                // above.
                hpDisplay = GameMain.screenWidth >> 1;
                hpDisplay = hpDisplay < 0 ? 0 : hpDisplay;
            }
        }
        // The exp bar is drawn even when max exp is 0, and drawBar gets the live values rather
        // than the cached 2-second ones.
        DialogHost.getInstance().drawBar(graphics, 167, 168, 12, 41, GameWorld.player.getExp(), GameWorld.player.getMaxExp(), 200, false, null);

        if (showChat && chatPanel != null && chatPanel.rows.size() != 0) {
            // The background spans the full width at the strip's y. The clip is then reset to the
            // whole screen so that earlier clipping does not cut the strip.
            UiUtil.drawBackgroundBar(graphics, 0, chatPanel.y, GameMain.screenWidth, chatPanel.height, GameMain.screenWidth);
            UiUtil.setClipRect(graphics, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
            chatPanel.paint(graphics);
        }
        drawWidget(graphics);

        AutoPathUnit player = GameWorld.player;

        if (player != null) {
            if (topImage != null) {
                topImage.draw(graphics, 0, 5, 0, 0);
            }
            hpBar.paint(graphics);

            DialogHost.getInstance().drawBar(graphics, 73, 74, 44, 23, player.getHp(), player.getMaxHp(), 128, false, null);
            DialogHost.getInstance().drawBar(graphics, 75, 76, 44, 33, player.getMp(), player.getMaxMp(), 128, false, null);


            // The map name is centred in a 110-pixel box at the right edge, at x = width + ((110 -
            // textWidth) >> 1) - 110. On a 240-pixel screen a 50-pixel name starts at 240+30-110 =
            // 160.
            UiUtil.drawRichString(graphics, MapController.getInstance().text, GameMain.screenWidth + (110 - UiUtil.stringWidth(MapController.getInstance().text) >> 1) - 110, 5, 16777215, 0);
            // Coordinates print as "x" and then ", y" at 40 and 28 pixels from the right edge. On
            // a 240-pixel screen that is 200 and 212, both at y 18 and in white (16777215 is
            // 0xFFFFFF).
            UiUtil.drawRichString(graphics, new StringBuffer().append("").append(GameWorld.player.x).toString(), GameMain.screenWidth - 40, 18, 16777215, 0);
            UiUtil.drawRichString(graphics, new StringBuffer().append(", ").append(GameWorld.player.y).toString(), GameMain.screenWidth - 28, 18, 16777215, 0);
        }
        UiUtil.setClipRect(graphics, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        getControl(6);
        // Controls 8 and 16 are shown, with the label, only when the map has flag 0x200000 and the
        // player has 0x40 without 0x80. This happens only while 8 is hidden, so the label is set
        // once each time they are shown.
        if ((MapController.getInstance().mapFlags & 0x200000) != 0 || (GameWorld.player.getFlags() & 0x80) != 0) {
            if (!getControl(8).isVisible()) {
                if ((GameWorld.player.getFlags() & 0x80) == 0 && (GameWorld.player.getFlags() & 0x40) != 0) {
                    showControl(8);
                    getInstance().showControl(16);
                    ((Icon) getInstance().getControl(8)).setText("右键离开");
                }
            }
        }


        if (GameWorld.player.autoPathing) {
            // The marker is drawn while auto-pathing at ((width - 150) >> 1, height >> 1); on a
            // 240 by 320 screen that is (45, 160).
            UiUtil.drawImageIfPresent(graphics, GameImage.getImage(6920000), GameMain.screenWidth - 150 >> 1, GameMain.screenHeight >> 1);
        }

        // Maps flagged 0x200000 or 0x40000000 hide control 9, and those with 0x200000 but not
        // 0x40000000 also show 16. On other maps, while control 9's state is not 100, 16 is hidden
        // and 9 is shown when list 19 exists but is hidden.
        if ((MapController.getInstance().mapFlags & 0x200000) != 0 || (MapController.getInstance().mapFlags & 0x40000000) != 0) {
            hideControl(9);
            if ((MapController.getInstance().mapFlags & 0x40000000) == 0) {
                showControl(16);
            }
        } else if (getControl(9).state != 100) {
            ScrollList playerSmallMapIconPage = (ScrollList) getControl(19);

            if (playerSmallMapIconPage != null) {
                if ((MapController.getInstance().mapFlags & 0x40000000) == 0) {
                    if (!((ScrollList) getControl(19)).isVisible()) {
                        showControl(9);
                    }
                }
            }
            hideControl(16);
        }

        // guide arrow and hint for the current guide step
        if (GameWorld.player.facing != 9) {
            // targetIndex picks the arrow. Each branch passes an animation id, offsets and a final
            // argument to drawGuide, and some also set DialogHost.guideText. Every value from 1 to
            // 17 has a branch; any other value draws nothing.
            int guideType = GameWorld.player.targetIndex;
            if (guideType == 1 || guideType == 8) {
                DialogHost.getInstance().drawGuide(this, 50, 7162, 50, 0, graphics, 0);
            } else if (guideType == 2) {
                DialogHost.getInstance().drawGuide(this, 50, 7162, 50, 0, graphics, 1);
            } else if (guideType == 3 || guideType == 7 || guideType == 4 || guideType == 5 || guideType == 6) {
                DialogHost.getInstance().drawGuide(this, 50, 7162, 50, 0, graphics, 0);
            } else if (guideType == 9) {
                // Step 9 makes sure control 2 is visible before its arrow is drawn.
                if (!getControl(2).isVisible()) {
                    showControl(2);
                }
                DialogHost.getInstance().drawGuide(this, 50, 7162, 50, 0, graphics, 4);
            } else if (guideType == 10) {
                DialogHost.getInstance().drawGuide(this, 50, 7161, 0, 0, graphics, 9);
                DialogHost.guideText = "您可以查找本地图附近的npc，帮您继续旅程";
            } else if (guideType == 11 || guideType == 15 || guideType == 16) {
                DialogHost.getInstance().drawGuide(this, 50, 7160, 0, 10, graphics, 1);
                if (guideType == 11) {
                    DialogHost.guideText = "恭喜您获得称号";
                } else if (guideType == 15) {
                    DialogHost.guideText = "每个职业都有自己职阶等级，您可以升级自己的职阶";
                } else {
                    DialogHost.guideText = "每个职业都有自己专长，您可以进行进修";
                }
            } else if (guideType == 12) {
                DialogHost.guideText = "装备凹槽开启，可以镶嵌宝石!";
                DialogHost.getInstance().drawGuide(this, 50, 7160, 0, 10, graphics, 0);
            } else if (guideType == 13) {
                DialogHost.guideText = "是时候找些伙伴一起了";
                DialogHost.getInstance().drawGuide(this, 50, 7160, 0, 10, graphics, 5);
            } else if (guideType == 14) {
                DialogHost.guideText = "商城里的东西都是珍品，购物需要消耗点券哦，您可以先进行充值";
                DialogHost.getInstance().drawGuide(this, 50, 7162, 50, 0, graphics, 8);
            } else if (guideType == 17) {
                DialogHost.guideText = "您可以适当参加一些副本和日常活动";
                DialogHost.getInstance().drawGuide(this, 50, 7161, 0, 0, graphics, 1);
            }
        }

        // The battle summary shows where the 1049 handler placed it, for 3000 ms after summaryTime.
        if (battleSummary != null) {
            UiUtil.drawBackgroundBar(graphics, battleSummary.x, battleSummary.y, battleSummary.width, battleSummary.height, battleSummary.width);
            battleSummary.paint(graphics);
            UiUtil.setClipRect(graphics, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
            // Nulling happens after painting, so a summary whose time has already passed is still
            // drawn once.
            if (System.currentTimeMillis() - summaryTime > 3000L) {
                battleSummary = null;
            }
        }
    }

    /**
     * Handles soft commands: the ids commandId builds from offsets 7 and 8 send the pending target
     * with 3 or 4. After that, for any command, if GameNetwork's selected label is the
     * cancel-pathfinding text, the player stops, auto-pathing is turned off and the path is
     * dropped.
     */
    public final void onCommand(int command, Widget source) {
        if (command == commandId((byte) 7)) {
            sendTarget(new ShortValue((short) 3));
        } else if (command == commandId((byte) 8)) {
            sendTarget(new ShortValue((short) 4));
        }
        GameNetwork.getInstance();
        if (GameNetwork.getSelectedLabel().equals("放弃寻路")) {
            GameWorld.player.stopMoving();
            GameWorld.player.autoPathing = false;
            GameWorld.player.path = null;
        }
    }

    /**
     * Sends 1023 with the message and GameWorld.pendingTarget, then clears the target and issues
     * command 1. Without a pending target it does nothing, so a second press cannot send again.
     */
    private static void sendTarget(DynamicValue message) {
        if (GameWorld.pendingTarget != null) {
            PacketSender.getInstance();
            PacketSender.sendPacket(1023, message, GameWorld.pendingTarget, false);
            GameWorld.pendingTarget = null;
            ScreenManager.getInstance().handleCommand(1);
        }
    }

    /**
     * The command id is ScreenManager.toTime(3) plus the offset, so onCommand's checks follow
     * whatever base that call returns.
     */
    private static int commandId(byte offset) {
        ScreenManager.getInstance();
        return ScreenManager.toTime(3) + offset;
    }

    /**
     * Adds a line (false) or drops the oldest one (true), then fits the strip to its content and
     * anchors it to the bottom. Text longer than 512 characters is ignored completely, and the
     * timer is left alone. The strip is created on first use and its channel is reset to
     * defaultChannel. When control 2 exists, the strip moves to this page's x and to screenHeight
     * minus its content height: 60 pixels of content on a 320-pixel screen put it at y 260.
     * lastChatTime restarts on every accepted call.
     */
    public final void updateChat(String paramString, boolean paramBoolean) {
        if (paramString.length() > 512) {
            return;
        }
        if (chatPanel == null) {
            ScrollList temp = new ScrollList(GameMain.screenWidth, 50, 1000, 0, -1);
            temp.textColor = 0x55ef;
            chatPanel = temp;
        }
        int i;
        if (chatPanel.channel != defaultChannel) {
            chatPanel.setChannel(defaultChannel);
        }
        if (paramBoolean) {
            // drop the oldest line
            ScrollList textPanel2 = chatPanel;
            // An empty strip is left as it is, so the 30-second expiry does nothing once every
            // line is gone.
            if (0 < textPanel2.rows.size()) {
                textPanel2.rows.removeElementAt(0);
                textPanel2.recalculate();
            }
        } else {
            chatPanel.appendText(paramString, true);
            chatPanel.setChannel(defaultChannel);
        }
        i = chatPanel.getContentHeight();
        chatPanel.setSize(0, i);
        short j = x;
        if (chatPanel != null) {
            if (getControl(2) != null) {
                chatPanel.setPosition(j, GameMain.screenHeight - i);
            }
        }
        lastChatTime = System.currentTimeMillis();
    }

    /**
     * The chat form of GameNetwork.toggleChat: the channel number and the line. Another channel
     * becomes defaultChannel; a line goes out as 1004 with the channel's type 2000 + channel.
     */
    public final void storeRecord(String channel, String line, byte mode) {
        byte chosen = defaultChannel;
        try {
            // A channel that is not a number keeps the current one, and the line is still sent.
            chosen = Byte.parseByte(channel.trim());
        } catch (NumberFormatException e) {
            // not a number: the channel stays
        }
        // Only 0 to 26 are accepted: "5" switches to channel 5, while "30" or "-1" leave the
        // channel unchanged.
        if (chosen >= 0 && chosen <= 26 && chosen != defaultChannel) {
            defaultChannel = chosen;
        }
        // A line that is blank after trimming only changes the channel and sends nothing.
        if (line.trim().length() > 0) {
            PacketRouter.sendCommand(2000 + defaultChannel, line.trim(), "", GameWorld.player.getName());
        }
    }

    /**
     * Applies one NPC talk packet to page 6 and returns that page; it returns null when the page
     * is absent and the type is 100. Byte 5 picks the action. Type 1 reopens page 6, closing an
     * open one with command 6 first, and queues the text. Type 2 appends the value from byte 4 and
     * the string to data 5 when that list exists. Type 6 issues command 6. Type 100 builds the
     * dialog from the first queued text and the collected options. Other types change nothing.
     */
    public static BaseScreen handleNpcTalk(PacketSender paramPacketSender) {
        byte npcIndex = paramPacketSender.getByteValue(4);
        byte dataType = paramPacketSender.getByteValue(5);
        String dataValue = paramPacketSender.getStringValue(6);
        BaseScreen tmpPage = ScreenManager.getInstance().findByPage(6);
        if (dataType == 1) {
            if (tmpPage == null) {
                tmpPage = ScreenManager.getInstance().openPage(6);
            } else {
                ScreenManager.getInstance().handleCommand(6);
                tmpPage = ScreenManager.getInstance().openPage(6);
            }
        } else {
            if (tmpPage == null) {
                if (dataType == 100) {
                    return tmpPage;
                }
            }
        }

        Vector tmpVector;
        DynamicValue[] chatMessages;
        switch (dataType) {
            case 1:
                // Entries are four-slot arrays: slot 2 holds the text and slot 1 the selected
                // sprite's type code, which stays null when no sprite is selected.
                chatMessages = new DynamicValue[4];
                chatMessages[2] = new DynamicValue(dataValue);
                if (UnitSprite.selectedSprite != null) {
                    chatMessages[1] = new DynamicValue(UnitSprite.selectedSprite.getTypeCode());
                }
                ((Vector) tmpPage.getData(4)).addElement(chatMessages);
                break;
            case 2:
                tmpVector = (Vector) tmpPage.getData(5);
                // Options are stored flat, as a value followed by its label, two elements per
                // option.
                if (tmpVector != null) {
                    Vector friendList = (Vector) tmpPage.getData(5);
                    DynamicValue temp1 = new DynamicValue(npcIndex);
                    friendList.addElement(temp1);
                    ((Vector) tmpPage.getData(5)).addElement(dataValue);
                }
                break;
            case 6:
                ScreenManager.getInstance().handleCommand(6);
                break;
            case 100:
                tmpVector = (Vector) tmpPage.getData(4);
                if (tmpVector == null) {
                    return tmpPage;
                }
                // Only the first queued entry is shown; any later entries stay in data 4.
                chatMessages = (DynamicValue[]) tmpVector.elementAt(0);
                ((ScrollList) tmpPage.getControl(4)).clear();
                // The text goes in as rows.
                ((ScrollList) tmpPage.getControl(4)).appendTokens(chatMessages[2].toString());
                // Half the flat size is the option count: 6 elements give 3 labels, read from
                // positions 1, 3 and 5 into slots 0, 1 and 2.
                int tempCount = ((Vector) tmpPage.getData(5)).size() / 2;
                String[] actionOptions = new String[tempCount];
                int j = 1;
                // option labels sit at the odd positions, after their ids
                while (j < ((Vector) tmpPage.getData(5)).size()) {
                    actionOptions[j / 2] = ((Vector) tmpPage.getData(5)).elementAt(j).toString();
                    j += 2;
                }
                if ((Icon) tmpPage.getControl(9) != null && UnitSprite.selectedSprite != null) {
                    ((Icon) tmpPage.getControl(9)).setText(UnitSprite.selectedSprite.getLabel());
                }
                ((ItemList) tmpPage.getControl(6)).setItems(actionOptions);
                try {
                    DynamicValue headMsg = chatMessages[1];
                    // The head animation id is the stored type code. When slot 1 is null this call
                    // throws, the catch prints the exception, and control 6 is still attached
                    // afterwards.
                    Animation headAnimation = Animation.loadById(headMsg.intValue());
                    if (headAnimation != null) {
                        if (headAnimation.frameCount() == headAnimation.frameCount()) {
                            // Flag 2 and frame 0 are set before the animation goes into slot 8.
                            headAnimation.setFlag(2, true);
                            headAnimation.setFrame(0, 0);
                            tmpPage.setAnimation(8, headAnimation);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Control 6, the option list, is attached last, after its items are set.
                tmpPage.attachControl(6);
                break;
        }

        return tmpPage;
    }


    /**
     * Handles a key, treated as a hardware key only when both pointer values are 0. While menu 50
     * is hidden, keyCodes[1] opens it and keyCodes[6] toggles chat; otherwise either key activates
     * the focus through handleTouch. keyCodes[0] closes the menu unless the guide holds it;
     * otherwise it offers to leave when control 8 shows, or else drops the selected sprite.
     * keyCodes[2] to [5] cancel a path while the menu is hidden. The key then goes to the selected
     * child, then to childPage if unconsumed, then to the shortcut keys, and is stored in
     * lastCommand.
     */
    public final void handleKey(int keyCode, int pointerX, int pointerY) {
        if (pointerX == 0 && pointerY == 0) {
            if (keyCode == Config.keyCodes[1] || keyCode == Config.keyCodes[6]) {
                if (getControl(50) != null && !getControl(50).isVisible()) {
                    if (keyCode == Config.keyCodes[1]) {
                        openMenu(50, true);
                    } else if (keyCode == Config.keyCodes[6]) {
                        GameNetwork.getInstance().toggleChat();
                    }
                } else {
                    // A handled focus ends the call here, so the key is not passed on and not
                    // stored in lastCommand.
                    if (handleTouch(pointerX, pointerY)) {
                        return;
                    }
                }
            } else if (keyCode == Config.keyCodes[0]) {
                if (getControl(50).isVisible()) {
                    // While the guide points at the menu, the back key is swallowed, so the guided
                    // menu stays open and lastCommand is not updated.
                    if (DialogHost.getInstance().guideControl == 50) {
                        return;
                    } else {
                        hideControl(50);
                    }
                } else if (getControl(8).isVisible()) {
                    int playerFlag = GameWorld.player.getFlags();
                    if ((playerFlag & 0x40) != 0 && (playerFlag & 0x80) == 0) {
                        DynamicValue args[] = new DynamicValue[4];
                        args[0] = new DynamicValue(1170);
                        args[1] = new DynamicValue((short) 5);
                        args[2] = new DynamicValue(0);
                        args[3] = new DynamicValue(0);
                        DialogHost.getInstance().showDialog("确定要离开副本吗？", args[0], args[1], args[2], args[3], null, true, null, null);
                    }
                } else {
                    if (UnitSprite.selectedSprite != null) {
                        UnitSprite.selectedSprite = null;
                    }
                }
            } else if ((keyCode == Config.keyCodes[2]) || (keyCode == Config.keyCodes[3]) || (keyCode == Config.keyCodes[4]) || (keyCode == Config.keyCodes[5])) {
                if (getControl(50) == null) {
                    return;
                }

                if (!(getControl(50).isVisible())) {
                    // keyCodes[2] to [5] drop an existing path and stop the player before the key
                    // is dispatched.
                    if (GameWorld.player.path != null) {
                        GameWorld.player.path = null;
                        GameWorld.player.stopMoving();
                    }
                }
            }
        }
        boolean flag = dispatchKey(getSelectedChild(), keyCode);
        // childPage only sees keys that the selected child did not consume.
        if (childPage != null && !flag) {
            childPage.handleKey(keyCode, pointerX, pointerY);
        }

        if (keyCode != Config.keyCodes[6]) {
            if (keyCode == Config.keyCodes[9]) {
                // keyCodes[9] rebuilds the guide animation from id 7160 and sets it to frame 0.
                DialogHost.getInstance().guideAnimation = Animation.create(Integer.toString(7160), Config.imagePaths[3], 0);
                DialogHost.getInstance().guideAnimation.setFrame(0, 0);
            } else if (keyCode == Config.keyCodes[10]) {
                // keyCodes[10] opens page 271 and starts a DialogHost transition of 8 frames from
                // the current time.
                ScreenManager.getInstance().openPage(271);
                DialogHost.getInstance().openTime = System.currentTimeMillis();
                DialogHost.getInstance().transitionFrames = 8;
            } else if (keyCode == Config.keyCodes[12]) {
                // keyCodes[12] opens page 26 and passes the page found under that id to openDialog
                // with 2 and 1.
                ScreenManager.getInstance().openPage(26);
                DialogHost.getInstance().openDialog(ScreenManager.getInstance().findByPage(26), 2, (byte) 1, null);
            } else if (keyCode == Config.keyCodes[13]) {
            } else if (keyCode == Config.keyCodes[15]) {
                PacketRouter.sendCommand(2000, "/getitem 3 3", "", GameWorld.player.getName());
            } else if (keyCode == Config.keyCodes[16]) {
                // keyCodes[16] restores HUD controls in the order 2, 3, 1, 5, 6, 12. Control 2
                // gets five icons, 6 gets icon 201 in cell 0, 5 gets its text, and 3 gets tiles 41
                // and 42 and hides 2. Since 2 is filled before 3 runs, it ends up filled but
                // hidden. Grids not skipped by continue also get tiles 0 and 40.
                byte controlIds[] = new byte[6];
                controlIds[0] = 2;
                controlIds[1] = 3;
                controlIds[2] = 1;
                controlIds[3] = 5;
                controlIds[4] = 6;
                controlIds[5] = 12;
                for (int index = 0; index < controlIds.length; index++) {
                    Widget controls2 = getControl(controlIds[index]);
                    if (controlIds[index] == 18) {
                        Icon tempIcon = new Icon("", 0, 0);
                        tempIcon.setIcon(new GameImage(200));
                        ((PagedGrid) controls2).setCell(tempIcon, 0);
                    } else if (controlIds[index] == 6) {
                        Icon tempIcon = new Icon("", 0, 0);
                        tempIcon.setIcon(new GameImage(201));
                        ((PagedGrid) controls2).setCell(tempIcon, 0);
                    } else if (controlIds[index] == 7) {
                        Icon tempIcon = new Icon("", 0, 0);
                        tempIcon.setIcon(new GameImage(203));
                        ((PagedGrid) controls2).setCell(tempIcon, 0);
                    } else if (controlIds[index] == 5) {
                        Icon iv = (Icon) controls2;
                        iv.setText("队伍");
                        continue;
                    } else if (controlIds[index] == 3) {
                        PagedGrid grid4 = (PagedGrid) getControl(controlIds[index]);
                        grid4.setTiles(new short[]{41, 42});
                        hideControl(2);
                        continue;
                    } else if (controlIds[index] == 10) {
                        Icon tempIcon = new Icon("", 0, 0);
                        tempIcon.setIcon(new GameImage(210));
                        ((PagedGrid) controls2).setCell(tempIcon, 0);
                    } else if (controlIds[index] == 2) {
                        short iconIds[] = new short[5];
                        iconIds[0] = 212;
                        iconIds[1] = 218;
                        iconIds[2] = 206;
                        iconIds[3] = 215;
                        iconIds[4] = 220;
                        for (int slot = 0; slot < iconIds.length; slot++) {
                            Icon tempIcon = new Icon("", 0, 0);
                            tempIcon.setIcon(new GameImage(iconIds[slot]));
                            ((PagedGrid) controls2).setCell(tempIcon, slot);
                        }

                    }
                    if (controls2 instanceof PagedGrid) {
                        ((PagedGrid) controls2).setTiles(new short[]{0, 40});
                    }
                }

            }
        }

        // Stored even when nothing consumed the key, for notifyChild to act on; the earlier
        // returns skip this.
        lastCommand = keyCode;
    }

    /**
     * Handles a drag. When no control is under the point, it passes the point to
     * player.onTileChanged unless flags 0x20010 block movement, and then disables childPage if
     * there is one.
     */
    public final void onDrag(int x, int y) {
        if (getControlAt(x, y) == null) {
            if ((GameWorld.player.getFlags() & 0x20010) != 0) {
                return;
            }
            GameWorld.player.onTileChanged(x, y);
            if (childPage != null) {
                childPage.setEnabled(false);
                return;
            }
        } else {
            Widget widget = getControlAt(x, y);
            if (GameWorld.player.path != null && widget == null) {
                GameWorld.player.stopMoving();
                GameWorld.player.path.removeAllElements();
                GameWorld.player.autoPathing = false;
                widget.setEnabled(false);
            }
        }
    }

    /**
     * Handles a release. handleTouch gets the first chance and, when it acts, ends the call before
     * the resets below. Otherwise a release inside a bottom corner clears pendingTouch, and one
     * elsewhere on open map goes to player.onTileChanged. dragging and lastCommand are cleared at
     * the end, so notifyChild does not treat the release as a pending key.
     */
    public final void onPointerUp(int x, int y) {
        // super.onPointerUp runs first so focus is updated before handleTouch reads it.
        super.onPointerUp(x, y);
        // A tap on the map (no control under it) leaves no control focused, so handleTouch does
        // not act for the one tapped before.
        if (getControlAt(x, y) == null) {
            setSelectedChild(null);
        }
        if (handleTouch(x, y)) return;
        boolean leftDrag = false;
        boolean rightDrag = false;
        // Each corner is a 30-pixel square: on a 240 by 320 screen that is x 0 to 30 or 210 to
        // 240, with y 290 to 320.
        int leftArea = 30;
        int rightArea = 30;

        // bottom corners are reserved for the soft keys
        leftDrag = UiUtil.inRect(x, y, 0, leftArea, height - 30, height);
        rightDrag = UiUtil.inRect(x, y, width - rightArea, width, height - 30, height);

        if (leftDrag || rightDrag) {
            pendingTouch = false;
        } else {
            // A release in a corner never moves the player, even when it is over the map.
            if (getControlAt(x, y) == null) {
                GameWorld.player.onTileChanged(x, y);
            }
        }
        dragging = false;
        lastCommand = 0;
    }

    /**
     * Clears pressed before the base class handles the press and pendingTouch after it, so a
     * pending touch never outlives a new press.
     */
    public final void onPointerDown(int x, int y) {
        pressed = false;
        super.onPointerDown(x, y);
        pendingTouch = false;
    }


}
