package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * From the bag page (5) the pets button opens the pet list (page 233); a tap on the pet asks its
 * record (1127 with the detail flag), which opens the pet panel (page 47). Summoned (1130 mode 10)
 * it is drawn beside the player on the map, comes after it when it walks and stands beside it
 * after a portal (1010 event 137); renamed (1130 mode 15) its new name shows; sent back (1130 mode
 * 10 again) it leaves the map and rests.
 */
public class PetTest {

    /** Page 47's buttons 4 (55 x 20 from 10, 270): summon, rename, release, back. */
    static final int SUMMON = 37, RENAME = 92, BUTTONS = 280;

    static void waitForPanel(final String what) {
        Emulator.waitFor("page 47 saying " + what, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 47
                        && Emulator.text(ScreenManager.getInstance().getTop(), 2).equals(what);
            }
        });
    }

    /**
     * Back to the map from the pet panel: page 47's back, page 233's, page 5's, then the back key
     * closes menu 50.
     */
    static void backToTheMap() {
        Emulator.tap(202, BUTTONS);
        Emulator.waitForPage(233);
        Emulator.tap(120, 280);
        Emulator.waitForPage(5);
        Emulator.tap(147, 280);
        Emulator.waitForPage(3);
        Emulator.key(Config.keyCodes[0]);
        Emulator.waitFor("menu 50 hidden", new Emulator.Condition() {
            public boolean holds() {
                return !Settings.getInstance().getControl(50).isVisible();
            }
        });
    }

    /** The pet drawn on the map beside the player: within a cell of it on the screen. */
    static Emulator.Condition besideThePlayer() {
        return new Emulator.Condition() {
            public boolean holds() {
                CharacterSprite pet = GameWorld.player.skill;
                MapController map = MapController.getInstance();
                return pet != null && map.visibleObjects.contains(pet)
                        && Math.abs(map.toScreenX(pet.primaryKey) - GameWorld.player.getScreenX()) <= TileSprite.cellWidth
                        && Math.abs(map.toScreenY(pet.secondaryKey) - GameWorld.player.getScreenY()) <= TileSprite.cellHeight;
            }
        };
    }

    @Test
    public void aNewUserSummonsAndRenamesThePet() throws Exception {
        BattleDriver.enterWorld("tamer");
        PetReturnTest.openPanel();
        waitForPanel("\u5c0f\u72fc\u4f11\u606f\u4e2d");

        Emulator.tap(SUMMON, BUTTONS);
        waitForPanel("\u5c0f\u72fc\u51fa\u6218\u4e2d");
        assertEquals("\u5c0f\u72fc", GameWorld.player.skill.getLabel());
        Emulator.waitFor("the wolf drawn beside the player", besideThePlayer());

        // three cells right with the arrow key, and the wolf comes after the player
        backToTheMap();
        Emulator.Condition standingBeside = new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player.skill.path == null && besideThePlayer().holds();
            }
        };
        final int x = GameWorld.player.x;
        MapDriver.hold(Config.keyCodes[3], "the player three cells right", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player.x >= x + 3;
            }
        });
        Emulator.waitFor("the wolf beside the player again", standingBeside);

        // a tap on the cave's portal (2,10): the player walks there with the wolf a cell behind; in
        // the cave the wolf stands beside the player, who takes no further step
        MapDriver.tapCell(2, 10);
        MapDriver.waitForMap(1003);
        Emulator.waitFor("the wolf beside the player in the cave", standingBeside);
        assertEquals(3, GameWorld.player.y);

        PetReturnTest.openPanel();
        waitForPanel("\u5c0f\u72fc\u51fa\u6218\u4e2d");
        // field 5, the new name, then rename
        Emulator.tap(120, 210);
        LoginDriver.confirmForm(new String[] {"\u963f\u9ec4"});
        Emulator.tap(RENAME, BUTTONS);
        waitForPanel("\u963f\u9ec4\u51fa\u6218\u4e2d");
        assertEquals("\u963f\u9ec4", Emulator.cell(1, 0));

        // the same button again sends it back: off the map, resting
        final CharacterSprite pet = GameWorld.player.skill;
        Emulator.tap(SUMMON, BUTTONS);
        waitForPanel("\u963f\u9ec4\u4f11\u606f\u4e2d");
        assertFalse(MapController.getInstance().visibleObjects.contains(pet));
    }
}
