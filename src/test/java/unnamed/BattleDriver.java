package unnamed;

/**
 * Drives a user into the world and through battles against the stand-in started in
 * this JVM: logs in as a new user, enters the village (map 1001), taps units on the map and the
 * battle page's buttons (page 24: buttons along the bottom, the enemy of slot 1 at 20,160).
 */
final class BattleDriver {

    /** The battle page's buttons (x of each, row 274..296) and the point that hits the enemy of slot 1. */
    static final int ATTACK = 20, SKILL = 60, ITEM = 140, FLEE = 180, BUTTON_ROW = 285;
    static final int ENEMY_X = 20, ENEMY_Y = 130;
    /** The stand-in's village monsters: a boar (type 200) and a far stronger fox (type 201). */
    static final int BOAR = 100102, FOX = 100103;
    /** Their keys in battle (the stand-in numbers monsters 50,000,000 + their NPC id). */
    static final int BOAR_KEY = 50100102, FOX_KEY = 50100103;

    private BattleDriver() {
    }

    /**
     * The account test with one character (name, look 11) logs in, picks the first server and
     * enters the village with that character (EntryDriver's taps); waits for the map and its
     * monsters.
     */
    static void enterWorld(String name) throws Exception {
        EntryDriver.start("test:" + name + ":11");
        EntryDriver.logIn();
        enterVillage(name);
    }

    /** The connection dropped (the GM's /drop), then the account back in with the same character. */
    static void logInAgain(String name) throws Exception {
        LoginDriver.chat("1", "/drop " + name);
        Emulator.waitForPage(109);
        EntryDriver.logInOnPage();
        enterVillage(name);
    }

    /** From the server list (page 10) on: the first server, the character name, the village. */
    static void enterVillage(String name) {
        EntryDriver.pickServer(0);
        Emulator.waitForCell(29, 1, 0, name + " 1\u7ea7");
        EntryDriver.tapSlot(0);
        EntryDriver.tapButton(EntryDriver.ENTER);
        Emulator.waitForPage(3);
        Emulator.waitFor("the village", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player != null && MapController.getInstance().mapId == 1001
                        && MapController.getInstance().tileMap != null && GameWorld.findNpc(BOAR) != null
                        && Emulator.topPage() == 3;
            }
        });
    }

    /** Taps the unit on the map; while it is off screen, taps the ground towards it and walks. */
    static void tapUnit(int npcId, final int thenPage) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.topPage() != thenPage && System.currentTimeMillis() < end) {
            PlayerCard unit = GameWorld.findNpc(npcId);
            TileMap map = MapController.getInstance().tileMap;
            int x = unit.primaryKey - map.scrollX, y = unit.secondaryKey - map.scrollY;
            if (x > 10 && x < 230 && y > 40 && y < 260) {
                if (!crowded(unit, unit.primaryKey, unit.secondaryKey, 80)) {
                    Emulator.tap(x, y);
                }
            } else {
                int tapX = Math.max(20, Math.min(220, x)), tapY = Math.max(60, Math.min(250, y));
                // a tap there would meet another monster: along the player's own row instead
                if (crowded(unit, tapX + map.scrollX, tapY + map.scrollY, 40)) {
                    tapY = GameWorld.player.secondaryKey - map.scrollY;
                }
                Emulator.tap(tapX, tapY);
            }
            for (int i = 0; i < 20 && Emulator.topPage() != thenPage; i++) {
                Thread.sleep(50);
            }
        }
        Emulator.waitForPage(thenPage);
    }

    /** Whether another monster than unit (they patrol) stands within reach of the map point; a tap reaches 40 px. */
    private static boolean crowded(PlayerCard unit, int mapX, int mapY, int reach) {
        for (int i = 0; i < GameWorld.npcs.size(); i++) {
            PlayerCard other = (PlayerCard) GameWorld.npcs.elementAt(i);
            if (other != unit && Math.abs(other.primaryKey - mapX) <= reach
                    && Math.abs(other.secondaryKey - mapY) <= reach) {
                return true;
            }
        }
        return false;
    }

    static BattleScreen battle() {
        return (BattleScreen) ScreenManager.getInstance().findByPage(24);
    }

    /** Waits until the battle page is on top and waits for the user's choice of round n, its number shown. */
    static BattleScreen waitForRound(final int n) {
        Emulator.waitFor("round " + n + " waiting for a choice", new Emulator.Condition() {
            public boolean holds() {
                BattleScreen battle = battle();
                return Emulator.topPage() == 24 && battle.state2 == 3 && battle.playerSlot == n
                        && BattleScreen.units.size() == 2 && ("\u56de\u5408 " + n + "/30").equals(((Icon) battle.getControl(3)).getText());
            }
        });
        return battle();
    }

    /** The unit of the battle with that key ([15] of 1048). */
    static BattleUnit unit(int key) {
        return (BattleUnit) GameWorld.battleUnits.get(key);
    }

    /** Button 11 aims at the first enemy, a tap on it attacks. */
    static void attack() {
        Emulator.tap(ATTACK, BUTTON_ROW);
        Emulator.tap(ENEMY_X, ENEMY_Y);
    }

    static void waitForBattleEnd() {
        Emulator.waitFor("the battle page closed", new Emulator.Condition() {
            public boolean holds() {
                return battle() == null;
            }
        });
    }
}
