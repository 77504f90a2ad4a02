package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A user beaten by the fox is offered revival (1049 mode 1); reviving where they fell (the
 * dialog's second button, 1049 back) brings them back with half their HP, kept over a new login,
 * for the next fight.
 */
public class ReviveTest {

    @Test
    public void aBeatenUserRevivesWhereTheyFell() throws Exception {
        BattleDriver.enterWorld("loser");
        BattleDriver.tapUnit(BattleDriver.FOX, 24);
        BattleDriver.waitForRound(1);
        assertEquals(100, BattleDriver.unit(GameWorld.player.getId()).getHp());
        BattleDriver.attack();
        BattleDriver.waitForRound(2);
        // the fox's 60 against the player's defence 5
        assertEquals(45, BattleDriver.unit(GameWorld.player.getId()).getHp());
        BattleDriver.attack();
        BattleDriver.waitForBattleEnd();

        Emulator.waitForPage(1);
        // showDialog keeps the dialog's packet once it has filled the page
        Emulator.waitFor("the dialog's packet", new Emulator.Condition() {
            public boolean holds() {
                return DialogHost.getInstance().pendingDialog != null;
            }
        });
        BaseScreen dialog = ScreenManager.getInstance().getTop();
        assertEquals("\u60a8\u9635\u4ea1\u4e86\uff0c\u8bf7\u9009\u62e9\u590d\u6d3b\u65b9\u5f0f", ((ScrollList) dialog.getControl(1)).getText());
        assertArrayEquals(new String[] {"\u6b63\u5e38\u590d\u6d3b", "\u539f\u5730\u590d\u6d3b"}, ((ItemList) dialog.getControl(2)).getItemStrings());
        // where the player fell, once the stand-in keeps it (the client's 1005 comes at most once a second)
        Emulator.waitFor("the fall kept by the stand-in", new Emulator.Condition() {
            public boolean holds() {
                try {
                    int[] kept = MapDriver.keptPosition();
                    return kept[0] / TileSprite.cellWidth == GameWorld.player.x && kept[1] / TileSprite.cellHeight == GameWorld.player.y;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        final int x = GameWorld.player.x, y = GameWorld.player.y;
        // the right button: 原地复活
        Emulator.tap(160, 190);
        Emulator.waitFor("the revival told", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 50
                        && ((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText().indexOf("\u4f60\u5df2\u590d\u6d3b") >= 0;
            }
        });
        assertEquals(x, GameWorld.player.x);
        assertEquals(y, GameWorld.player.y);
        // the HUD's HP bar: half of 100
        assertEquals(50, GameWorld.player.getHp());
        assertEquals(100, GameWorld.player.getMaxHp());
        Emulator.tap(120, 160);

        // a new login: the HUD reads the HP the stand-in kept, told after the player record
        BattleDriver.logInAgain("loser");
        assertEquals(50, GameWorld.player.getHp());
        assertEquals(100, GameWorld.player.getMaxHp());

        // the next fight starts with half the HP
        BattleDriver.tapUnit(BattleDriver.FOX, 24);
        BattleDriver.waitForRound(1);
        assertEquals(50, BattleDriver.unit(GameWorld.player.getId()).getHp());
    }
}
