package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server puts NPCs and monsters (2030, 1142) and other players (1014) on the map, moves
 * them (1005) and takes them off again (2031, 1010 event 141); a player the client does not know
 * is asked for (1014); monsters of types 200/201 wander about their home; portal markers (1126)
 * are the map's own.
 */
public class OtherUnitsTest {

    private static GameUnit actorNamed(String name) {
        for (int i = 0; i < GameWorld.entities.size(); i++) {
            GameUnit unit = (GameUnit) GameWorld.entities.elementAt(i);
            if (name.equals(unit.buildName())) {
                return unit;
            }
        }
        return null;
    }

    @Test
    public void unitsComeMoveAndGoWithTheMap() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);

        // the village's NPC and its two monsters (2030)
        Emulator.waitFor("the village's NPCs", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.findNpc(100101) != null && GameWorld.findNpc(100102) != null && GameWorld.findNpc(100103) != null;
            }
        });
        PlayerCard chief = GameWorld.findNpc(100101);
        assertEquals("\u6751\u957f", chief.getLabel());
        assertEquals(6, chief.x);
        assertEquals(4, chief.y);
        assertEquals(2, chief.getLevel3());
        final PlayerCard boar = GameWorld.findNpc(100102);
        assertEquals(200, boar.getLevel3());

        // a passer-by first known from its move (1005): the client asks for it (1014) and shows it
        Emulator.waitFor("the passer-by on the map", new Emulator.Condition() {
            public boolean holds() {
                return actorNamed("\u8def\u4eba\u7532") != null;
            }
        });
        final GameUnit walker = actorNamed("\u8def\u4eba\u7532");
        final String from = walker.x + "," + walker.y;
        Emulator.waitFor("the passer-by walking on", new Emulator.Condition() {
            public boolean holds() {
                return !from.equals(walker.x + "," + walker.y);
            }
        });

        // the boar wanders off its home cell (13,12), never more than its radius 3 away
        Emulator.waitFor("the boar wandering", new Emulator.Condition() {
            public boolean holds() {
                return boar.x != 13 || boar.y != 12;
            }
        });
        assertTrue(Math.abs(boar.x - 13) <= 3 && Math.abs(boar.y - 12) <= 3);

        // through the portal east to the valley: the village's units are taken off, the valley's come
        MapDriver.hold(Config.keyCodes[3], "the valley", MapDriver.onMap(1002));
        MapDriver.waitForMap(1002);
        Emulator.waitFor("the valley's NPCs", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.findNpc(100201) != null && GameWorld.findNpc(100202) != null;
            }
        });
        assertNull(GameWorld.findNpc(100101));
        assertNull(GameWorld.findNpc(100102));
        assertNull(actorNamed("\u8def\u4eba\u7532"));
        assertNotNull(GameWorld.findNpc(100203));
        // the portal markers (1126) are the valley's: its way back, not the village's way here
        Emulator.waitFor("the valley's portal marker", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.mails.size() > 0;
            }
        });
        for (int i = 0; i < GameWorld.mails.size(); i++) {
            assertTrue(!"\u8bd5\u70bc\u5c71\u8c37".equals(((UnitSprite) GameWorld.mails.elementAt(i)).label));
        }
    }
}
