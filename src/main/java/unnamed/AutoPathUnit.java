package unnamed;

public final class AutoPathUnit extends GameUnit {


    public static volatile boolean stopRequested = false;
    public static boolean debugMode = false;
    /** Following the team leader (1023 modes 17/18) or walking a route (DialogHost.followRoute); a key ends it. */
    public boolean autoPathing = false;
    public static volatile boolean routeCancelled = false;

    public Animation pendingTarget;
    public int moveSteps = 0;
    public byte facing = -1;
    public byte targetIndex = -1;
    public short sentX;
    public short sentY;

    /**
     * Whether the player stands elsewhere than at the position last sent, which
     * GameNetwork.sendPosition keeps in sentX and sentY.
     */
    public final boolean canMove(boolean sinceSent) {
        return this.primaryKey != this.sentX || this.secondaryKey != this.sentY;
    }

    public AutoPathUnit(int col, int row, byte type, int typeCode, int direction, int rowInRow, int playerId, String name, int team) {
        super(col, row, (byte) 0, typeCode, direction, playerId, name, 0);

        // The player is type 1, which getDefense (status attribute 33), drawLabel and
        // MapController.updateObject (the pet of a type-1 unit) expect; the id-derived type is
        // for other units.
        this.type = 1;
        this.frame = Config.colors[6];
        this.colorIndex = 0;
        this.textColor = Config.colors[6];
        this.score = 0;
    }


    /**
     * Hidden only when Settings.mode is 0; every other mode counts as visible.
     */
    protected final boolean isVisible() {
        if (Settings.mode == 0)
            return false;
        else
            return true;
    }


    /**
     * Only state is kept, as frame; step is ignored and colorIndex is reset to 0.
     */
    public final void onStep(int state, int step) {
        this.frame = state;
        this.colorIndex = 0;
    }


    /**
     * 点击地块
     */
    public final void onTileChanged(int x, int y) {
        // Taps are ignored while status bit 0x4 is set and the player's facing is not -1.
        if ((GameWorld.player.getIntAttr(33) & 0x4) != 0 && GameWorld.player.facing != -1)
            return;

        DialogHost.getInstance().reset();
        if (MapController.getInstance().tileMap == null)
            return;  // 地图都未加载
        // If any of the status bits in 0x20010 is set, the tap is not handled at all.
        if ((GameWorld.player.getIntAttr(33) & 0x20010) != 0)
            return;

        // Touch coordinates are relative to the screen, so the map offset is added to get map
        // pixels for the hit test.
        UnitSprite.selectedSprite = MapController.findObjectAt(MapController.getInstance()
                        .tileMap.scrollX + x, MapController.getInstance().tileMap.scrollY + y);
        if (UnitSprite.selectedSprite == null) {
            MapController.messageOverlay.restart();
            // While following the leader, the previous overlay point is kept, so the target tile
            // comes from the player's last own tap.
            if (!GameWorld.player.autoPathing) {
                MapController.overlayX = MapController.getInstance().tileMap.scrollX + x;
                MapController.overlayY = MapController.getInstance().tileMap.scrollY + y;
            }

            int tcol = MapController.overlayX / TileSprite.cellWidth;
            int trow = MapController.overlayY / TileSprite.cellWidth;
            // A tap on a blocked cell starts no path finding.
            if (MapController.getInstance().isBlocked(tcol, trow))
                return;

            try {
                DialogHost.getInstance();
                // Answer 2 means the player is following the team leader, so auto routing is
                // refused with a message.
                if (DialogHost.checkState(GameWorld.player.getIntAttr(33)) != 2) {
                    if (GameWorld.player.autoPathing) { // 正在寻路时询问是否中断
                        DialogHost.getInstance();
                        DialogHost.showDialog("是否中断寻路",
                                null, null, null, null, null, false,
                                new String[]{"放弃寻路", "返回"},
                                Settings.getInstance());
                        // This returns before pendingRequest is cleared, so the request is left as
                        // it was while the interrupt dialog is shown.
                        return;
                    } else {
                        navigateTo(x, y);
                    }
                } else {
                    ScreenManager.getInstance().openMessage("跟随队长 不能自动寻路！");
                }
                DialogHost.getInstance().pendingRequest = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Taps on a player card go to the network handler; other object types are ignored.
        if (UnitSprite.selectedSprite instanceof PlayerCard) {
            GameNetwork.getInstance().handleActionResult();
            return;
        }
    }


    public final int getHp() {
        return getIntAttr(2);
    }

    public final String getGuildName() {
        return getStringAttr(38);
    }

    public final byte getCampId() {
        return getByteAttr(71);
    }

    public final String getName() {
        return getStringAttr(4);
    }

    public final short getAvatarId() {
        return getShortAttr(8);
    }

    public final byte getJob() {
        return getByteAttr(22);
    }

    public final int getMp() {
        return getIntAttr(18);
    }

    public final int getMaxMp() {
        return getIntAttr(19);
    }

    public final String getTitle() {
        return getStringAttr(38);
    }

    public final int getMoney() {
        return getIntAttr(37);
    }

    public final short getCharLevel() {
        // Widening from byte to short keeps the sign of the stored byte.
        return (short) getByteAttr(5);
    }

    public final int getMaxHp() {
        return getIntAttr(3);
    }

    public final int getPower() {
        return getIntAttr(72);
    }

    public final String getNickname() {
        // The value is also cached in the nickname field.
        title = getStringAttr(42);
        return title;
    }

    public final int getStatus() {
        return getIntAttr(33);
    }

    /**
     * The player's aura level is attribute 72; the byte attribute 18 that other units use for it
     * holds the player's MP.
     */
    public final int getCritChance() {
        return getPower();
    }

    /**
     * Flag 0x40 of the status word marks the team leader, as the team list sorts it first.
     */
    public final int getLeaderFlag() {
        return getFlags() & 0x40;
    }

    /**
     * The last digit of the type code (1 or 2), which Animation.applyBase also takes as the sex.
     */
    public final byte getGender() {
        return getSubType();
    }

    public final long getExp() {
        return getIntAttr(15);
    }

    public final long getMaxExp() {
        return getIntAttr(16);
    }

    /**
     * Shows or hides the player on the map: puts it in the map's visible list, or takes it out.
     */
    public final void setVisibility(boolean visible) {
        MapController.getInstance().updateObject(this, !visible, false);
    }

    public final byte getRank() {
        return getByteAttr(44);
    }


    public final void moveStep(int touchX, int touchY, int mapW, int mapH) {
        super.moveStep(touchX, touchY, mapW, mapH);
    }

    /**
     * Walks to a tile of the current map along a found path.
     */
    public final void walkTo(short tileX, short tileY) {
        moveToTile(tileX, tileY);
    }

    public final void setPosition(int tileX, int tileY) {
        super.setPosition(tileX, tileY);
    }

    /**
     * The unit is placed at the leader's position and added to the tile map only if a map is
     * loaded, but it is made visible in either case.
     */
    public final void followTeamLeader(int leaderX, int leaderY) {
        super.setPosition(leaderX, leaderY);

        if (MapController.getInstance().tileMap != null) {
            MapController.getInstance().processObject(this, false);
        }
        setVisibility(true);
    }
}
