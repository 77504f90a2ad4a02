package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A tap on a monster starts a battle (page 24); fleeing closes it; met again, an attack and
 * then a skill chosen on page 26 beat it, and the victory summary (1049 mode 3) is shown. Between
 * them a healing item from the bag (button 15, the item dialog) used on the player heals it.
 */
public class BattleTest {

    @Test
    public void aNewUserFleesOnceThenBeatsTheBoarWithAnAttackAndASkill() throws Exception {
        BattleDriver.enterWorld("fighter");
        BattleDriver.tapUnit(BattleDriver.BOAR, 24);
        BattleScreen battle = BattleDriver.waitForRound(1);
        BattleUnit boar = BattleDriver.unit(BattleDriver.BOAR_KEY);
        assertEquals("\u91ce\u732a", boar.getLabel());
        assertEquals(60, boar.getHp());

        // flee (button 14): the battle page closes
        Emulator.tap(BattleDriver.FLEE, BattleDriver.BUTTON_ROW);
        BattleDriver.waitForBattleEnd();

        // the boar is met again (a tap on it, or it comes within a cell)
        BattleDriver.tapUnit(BattleDriver.BOAR, 24);
        battle = BattleDriver.waitForRound(1);
        assertEquals("\u56de\u5408 1/30", ((Icon) battle.getControl(3)).getText());
        BattleDriver.attack();
        battle = BattleDriver.waitForRound(2);
        assertEquals("\u56de\u5408 2/30", ((Icon) battle.getControl(3)).getText());
        // 25 attack against defence 3, and the boar's 12 against the player's 5
        boar = BattleDriver.unit(BattleDriver.BOAR_KEY);
        assertEquals(38, boar.getHp());
        BattleUnit player = BattleDriver.unit(GameWorld.player.getId());
        assertEquals(93, player.getHp());

        // the item button lists the bag; the potion chosen, two taps on the player use it: healed
        // to full (100) before the boar's 7, where without it 86 would be left; one potion fewer
        Emulator.tap(BattleDriver.ITEM, BattleDriver.BUTTON_ROW);
        // back, then every bag item (showDialog opens page 1 before it fills the list), each on the screen
        Emulator.waitFor("back and the bag's items on page 1", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 1
                        && ((ItemList) ScreenManager.getInstance().getTop().getControl(2)).itemCount == GameWorld.bagItems.size() + 1;
            }
        });
        ItemList items = (ItemList) ScreenManager.getInstance().getTop().getControl(2);
        for (int i = 0; i < items.itemCount; i++) {
            ScrollList item = (ScrollList) items.items.elementAt(i);
            assertTrue(item.getText(), item.x + item.width <= GameMain.screenWidth && item.y + item.height <= GameMain.screenHeight);
        }
        Emulator.tap(160, 190);
        Emulator.waitForPage(24);
        short[] at = BattleScreen.getUnitPosition(player);
        Emulator.tap(at[0], at[1] - 20);
        Emulator.tap(at[0], at[1] - 20);
        BattleDriver.waitForRound(3);
        assertEquals(93, BattleDriver.unit(GameWorld.player.getId()).getHp());
        assertEquals(2, ((Item) GameWorld.bagItems.elementAt(0)).quantity);

        // the skill page lists the skill; choosing it aims at the boar, a tap on the boar casts it
        Emulator.tap(BattleDriver.SKILL, BattleDriver.BUTTON_ROW);
        Emulator.waitForPage(26);
        // the page is pushed, then its list filled, on the game's thread
        Emulator.waitFor("the skill listed", new Emulator.Condition() {
            public boolean holds() {
                return "\u91cd\u51fb".equals(((ItemList) ScreenManager.getInstance().getTop().getControl(2)).getItemStrings()[0]);
            }
        });
        Emulator.tap(75, 100);
        Emulator.waitForPage(24);
        Emulator.tap(BattleDriver.ENEMY_X, BattleDriver.ENEMY_Y);
        BattleDriver.waitForBattleEnd();
        // the summary box is set, then its text, on the game's thread
        Emulator.waitFor("the victory summary", new Emulator.Condition() {
            public boolean holds() {
                String summary = Settings.battleSummary.getText();
                return summary.indexOf("\u6218\u6597\u80dc\u5229") >= 0 && summary.indexOf("\u51fb\u8d25\u4e86\u91ce\u732a") >= 0;
            }
        });
        // the HUD's experience bar reads the experience won (10 a round and 20)
        assertEquals(50, GameWorld.player.getExp());
        // the world draws it for a moment, then drops it
        Emulator.waitFor("the summary shown, then dropped", new Emulator.Condition() {
            public boolean holds() {
                return Settings.battleSummary == null;
            }
        });
        // the beaten boar has left the map
        Emulator.waitFor("the boar gone", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.findNpc(BattleDriver.BOAR) == null;
            }
        });
        assertNull(BattleDriver.battle());
    }
}
