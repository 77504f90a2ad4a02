package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The chosen character enters the world: 1068 hands over the game server's address and key,
 * the client reconnects there and sends 1052, the player record (1006 mode 2) opens the HUD (page
 * 3), and 1010 event 137 places the player on the record's tile. The choice is kept for the next
 * character list (HX_OL_RoleChoice).
 */
public class EnterWorldTest {

    @Test
    public void theChosenCharacterEntersTheWorldWithTheHud() throws Exception {
        EntryDriver.start("test:\u963f\u98de:32");
        EntryDriver.logIn();
        EntryDriver.pickServer(0);
        Emulator.waitForCell(29, 1, 0, "\u963f\u98de 1\u7ea7");
        int roleId = ((DynamicValue[]) DialogHost.characterList.elementAt(0))[0].intValue();

        EntryDriver.tapSlot(0);
        EntryDriver.tapButton(EntryDriver.ENTER);
        Emulator.waitForPage(3);
        final AutoPathUnit player = GameWorld.player;
        assertEquals("\u963f\u98de", player.getName());
        assertEquals(roleId, player.getId());
        assertEquals("test|0", RecordStoreHelper.readStringRecord("HX_OL_RoleChoice", 1));
        Emulator.waitFor("the player on the tile of its record", new Emulator.Condition() {
            public boolean holds() {
                return player.x == player.getShortAttr(35) && player.y == player.getShortAttr(36)
                        && player.primaryKey / TileSprite.cellWidth == player.x && player.secondaryKey / TileSprite.cellWidth == player.y;
            }
        });
    }
}
