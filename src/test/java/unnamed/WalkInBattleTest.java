package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A battle the player walks into (no tap: the boar comes within a cell, 2405 type 6) opens with
 * the boar walking in (1048 modes 3 and 2, 1050 [S 1]): it comes from the left of its place, stops
 * there, and round 1 waits for the user's choice with both fighters standing.
 */
public class WalkInBattleTest {

    @Test
    public void theBoarWalkedIntoWalksIntoTheBattle() throws Exception {
        BattleDriver.enterWorld("walkin");
        walkUpTo(BattleDriver.BOAR);

        // the boar walks in from the left of its place: seen on its way, short of the place
        final int place = Config.enemyPos[0][0];
        final int[] seen = new int[1];
        Emulator.waitFor("the boar walking in", new Emulator.Condition() {
            public boolean holds() {
                BattleScreen battle = BattleDriver.battle();
                if (battle == null || battle.animQueue == null) {
                    return false;
                }
                BattleUnit unit = (BattleUnit) battle.animQueue.elementAt(0);
                seen[0] = ((DynamicValue[]) battle.animQueue.elementAt(1))[0].getInt();
                return "\u91ce\u732a".equals(unit.getLabel());
            }
        });
        assertTrue("boar at " + seen[0] + ", its place " + place, seen[0] >= place - 40 && seen[0] < place);

        // walked in: both stand at their places and round 1 waits for a choice
        BattleScreen battle = BattleDriver.waitForRound(1);
        Emulator.waitFor("the walk-in over", new Emulator.Condition() {
            public boolean holds() {
                return BattleDriver.battle().animQueue == null;
            }
        });
        BattleUnit boar = BattleDriver.unit(BattleDriver.BOAR_KEY);
        assertTrue(BattleScreen.units.contains(boar));
        assertTrue(BattleScreen.units.contains(BattleDriver.unit(GameWorld.player.getId())));
        assertEquals("\u56de\u5408 1/30", ((Icon) battle.getControl(3)).getText());
    }

    /** Arrow keys, a step at a time, towards the monster (never a tap on it) until the battle opens. */
    private static void walkUpTo(int npcId) throws Exception {
        AutoPathUnit player = GameWorld.player;
        long end = System.currentTimeMillis() + 30000;
        boolean across = true;
        int stuck = 0;
        while (Emulator.topPage() != 24 && System.currentTimeMillis() < end) {
            PlayerCard unit = GameWorld.findNpc(npcId);
            int dx = unit.primaryKey / TileSprite.cellWidth - player.x;
            int dy = unit.secondaryKey / TileSprite.cellHeight - player.y;
            int key;
            if (across && dx != 0 || dy == 0) {
                key = dx > 0 ? 3 : 2;
            } else {
                key = dy > 0 ? 5 : 4;
            }
            int x = player.x, y = player.y;
            Emulator.display().keyPressed(Config.keyCodes[key]);
            Thread.sleep(150);
            Emulator.display().keyReleased(Config.keyCodes[key]);
            for (int i = 0; i < 10 && Emulator.topPage() != 24 && player.x == x && player.y == y; i++) {
                Thread.sleep(50);
            }
            // blocked that way (a second time: the first key may have come while the game waited
            // on the network, which drops it): try the other
            stuck = player.x == x && player.y == y ? stuck + 1 : 0;
            if (stuck == 2) {
                across = !across;
                stuck = 0;
            }
        }
        Emulator.waitForPage(24);
    }
}
