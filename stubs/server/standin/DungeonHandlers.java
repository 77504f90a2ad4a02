/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Dungeons (副本): the cave's floors carry map flag 0x200000 in 1110 and give the player
 * status flag 0x40 (1017), so the HUD shows its leave button (control 8) and next-floor button
 * (control 16). 1170 [S 5, I 0] (the leave confirmation) takes the player out to the map the
 * dungeon was entered from; 1170 [S 6] goes down to the next floor. Both are answered with
 * 1170 [S 2] (the client closes its instance page 212) and the new map (1010 event 137, 1110).
 */
package standin;

import java.util.HashSet;
import java.util.Set;

final class DungeonHandlers {

    /** 1110 [2]: the map is a dungeon. */
    static final int MAP_FLAG = 0x200000;
    /** 1006 [33]: the player is inside a dungeon (0x80 would mean a team dungeon left through 1403). */
    static final int PLAYER_FLAG = 0x40;
    /** The floors in order, and where leaving puts the player (map, cell x, cell y: the village, by the cave's entrance). */
    static final int[] FLOORS = {1003, 1004};
    static final int[] EXIT = {1001, 4, 7};

    /** Sessions whose player is on a dungeon map (told flag 0x40). */
    private static final Set<Session> inside = new HashSet<Session>();

    private DungeonHandlers() {
    }

    static void register() {
        GameServer.on(1170, DungeonHandlers::instance);
    }

    /**
     * After 1110: 1017 [I 0, I id, I 1, I 33, I flags] sets or clears the player's dungeon flag as
     * the new map is a dungeon or not (sent when that changes), keeping the team's (SocialHandlers.teamFlags).
     */
    static void entered(Session s, MapData m) {
        if (!(m.dungeon ? inside.add(s) : inside.remove(s))) {
            return; // no change
        }
        s.send(new Packet(1017).i(0).i(s.role.id).i(1).i(33).i((m.dungeon ? PLAYER_FLAG : 0) | SocialHandlers.teamFlags(s.role.id)));
    }

    private static void instance(Session s, Packet p) {
        if (!s.inGame() || !s.onMap) {
            return;
        }
        MapData m = MapData.get(s.role.mapId);
        int mode = p.num(0);
        if (!m.dungeon || BattleHandlers.inBattle(s) || (mode != 5 && mode != 6)) {
            s.send(new Packet(1519).s(0)); // clears the client's network wait
            return;
        }
        MapData.Portal way;
        if (mode == 5) {
            way = new MapData.Portal(0, 0, EXIT[0], EXIT[1], EXIT[2], MapData.get(EXIT[0]).name);
        } else {
            int floor = 0;
            while (floor < FLOORS.length && FLOORS[floor] != m.id) {
                floor++;
            }
            if (floor + 1 >= FLOORS.length) {
                s.send(AccountHandlers.message(2023, "SYSTEM", "已是副本最后一层"));
                return;
            }
            MapData next = MapData.get(FLOORS[floor + 1]);
            way = new MapData.Portal(0, 0, next.id, next.spawnX, next.spawnY, next.name);
        }
        s.send(new Packet(1170).s(2));
        WorldHandlers.transfer(s, way);
    }

    static void leave(Session s) {
        inside.remove(s);
    }
}
