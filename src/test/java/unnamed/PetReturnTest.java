package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A pet left out (summoned) when the player's connection ends is told as out again when he
 * comes back into the game (1134, the pet's attribute 5 = 1): it follows him on the map and the pet
 * panel (page 47) says so.
 */
public class PetReturnTest {

    /** Menu 50's bag entry, the bag's pets button (page 233), a tap on the pet: the pet panel. */
    static void openPanel() throws Exception {
        Peer.openMenuEntry(0, 5);
        Emulator.tap(37, 280);
        Emulator.waitFor("the pet listed", new Emulator.Condition() {
            public boolean holds() {
                String pet = Emulator.cell(1, 0);
                return Emulator.topPage() == 233 && pet != null && pet.length() > 0;
            }
        });
        Emulator.tap(120, 52);
    }

    @Test
    public void thePetLeftOutFollowsAgainAfterComingBack() throws Exception {
        BattleDriver.enterWorld("\u9a6f\u517d");
        openPanel();
        PetTest.waitForPanel("\u5c0f\u72fc\u4f11\u606f\u4e2d");
        Emulator.tap(PetTest.SUMMON, PetTest.BUTTONS);
        PetTest.waitForPanel("\u5c0f\u72fc\u51fa\u6218\u4e2d");

        // back to the map; the connection dropped, then the account back in with the same character
        PetTest.backToTheMap();
        BattleDriver.logInAgain("\u9a6f\u517d");
        Emulator.waitFor("the wolf following on the map", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 3 && GameWorld.player != null && GameWorld.player.skill != null
                        && MapController.getInstance().visibleObjects.contains(GameWorld.player.skill);
            }
        });
        assertEquals("\u5c0f\u72fc", GameWorld.player.skill.getLabel());
        openPanel();
        PetTest.waitForPanel("\u5c0f\u72fc\u51fa\u6218\u4e2d");
    }
}
