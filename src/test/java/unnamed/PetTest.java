package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * From the bag page (5) the pets button opens the pet list (page 233); a tap on the pet asks its
 * record (1127 with the detail flag), which opens the pet panel (page 47). Summoned (1130 mode 10)
 * it follows the player on the map; renamed (1130 mode 15) its new name shows; sent back (1130 mode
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

    @Test
    public void aNewUserSummonsAndRenamesThePet() throws Exception {
        BattleDriver.enterWorld("tamer");
        Peer.openMenuEntry(0, 5);
        // button 13, "幻兽": the pet list
        Emulator.tap(37, 280);
        Emulator.waitFor("the wolf listed", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 233
                        && "\u5c0f\u72fc".equals(Emulator.cell(1, 0));
            }
        });
        Emulator.tap(120, 52);
        waitForPanel("\u5c0f\u72fc\u4f11\u606f\u4e2d");

        Emulator.tap(SUMMON, BUTTONS);
        waitForPanel("\u5c0f\u72fc\u51fa\u6218\u4e2d");
        Emulator.waitFor("the wolf on the map beside the player", new Emulator.Condition() {
            public boolean holds() {
                CharacterSprite pet = GameWorld.player.skill;
                return pet != null && "\u5c0f\u72fc".equals(pet.getLabel())
                        && MapController.getInstance().visibleObjects.contains(pet)
                        && Math.abs(pet.x - GameWorld.player.x) <= 1 && Math.abs(pet.y - GameWorld.player.y) <= 1;
            }
        });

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
