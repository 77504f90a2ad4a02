/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * The stand-in's in-memory state: accounts with passwords, characters per account and their
 * positions, hand-over tickets (1068/1052), the NPCs and monsters of its maps, and a few
 * wandering stand-in walkers shown to clients as other players. Nothing is saved.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class World {

    static final class Account {
        final String name;
        String password;
        final List<Role> roles = new ArrayList<Role>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }

        Role slot(int slot) {
            for (Role r : roles) {
                if (r.slot == slot) {
                    return r;
                }
            }
            return null;
        }
    }

    static final class Role {
        /** Ids from 10,000,001 up: the client's GameUnit gives other players (1,000,000..999,999,999) kind 64. */
        final int id;
        final Account owner;
        /** Changed by a rename (CharacterHandlers). */
        String name;
        /** job * 10 + gender, both 1-based (Config.jobNames / genderNames). */
        final int look;
        final int slot;
        int level = 1;
        int money = 1000;
        /** Experience won in battles (the player record's [15]). */
        int exp;
        /** Wish coins this character has put into the wishing spot (1403 mode 52). */
        int wishCoins;
        int mapId = MapData.FIRST;
        /** Position in the client's pixel units (1005 sends pixels; cell = MapData.CELL). */
        int px, py;
        long arrivedAt;
        /**
         * The tutorial guide steps still to follow (the client's guide types, Settings.paint); the first is
         * the current one. A new character gets those of standin.guide=step,step,... (none by default).
         */
        final List<Integer> guide = new ArrayList<Integer>();

        Role(int id, Account owner, String name, int look, int slot) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.look = look;
            this.slot = slot;
            MapData m = MapData.get(mapId);
            placeAt(m.spawnX, m.spawnY);
            for (String step : System.getProperty("standin.guide", "").split(",")) {
                if (!step.trim().isEmpty()) {
                    guide.add(Integer.valueOf(step.trim()));
                }
            }
        }

        /** The guide step the player is on, -1 for none. */
        int guideStep() { return guide.isEmpty() ? -1 : guide.get(0); }

        int job() { return look / 10; }
        int gender() { return look % 10; }
        /** Type code: family 1 (a player model), last digit the gender (GameUnit.getSubType). */
        int model() { return 100000 + look; }
        int tileX() { return px / MapData.CELL; }
        int tileY() { return py / MapData.CELL; }

        void placeAt(int tx, int ty) {
            px = tx * MapData.CELL + MapData.CELL / 2;
            py = ty * MapData.CELL + MapData.CELL / 2;
        }
    }

    /** What 1068 (or a 1052 switch) hands over: the game socket checks it on the client's 1052. */
    static final class Ticket {
        final int sessionId;
        final Role role;
        final byte key1, key2;
        final int port;

        Ticket(int sessionId, Role role, byte key1, byte key2, int port) {
            this.sessionId = sessionId;
            this.role = role;
            this.key1 = key1;
            this.key2 = key2;
            this.port = port;
        }
    }

    /** An NPC or monster of a map (2030); type as the client reads [5]: 2 talk, 200/201 patrol. */
    static final class Npc {
        final int id, mapId, x, y, type, template, radius;
        final String name, line;
        byte state;

        Npc(int id, int mapId, int x, int y, int type, int template, int radius, String name, String line) {
            this.id = id; this.mapId = mapId; this.x = x; this.y = y; this.type = type;
            this.template = template; this.radius = radius; this.name = name; this.line = line;
        }
    }

    /** A stand-in walker, shown to clients as another player (1014) and moved with 1005. */
    static final class Walker {
        final int id, look, mapId;
        final String name;
        int x, y;

        Walker(int id, String name, int look, int mapId, int x, int y) {
            this.id = id; this.name = name; this.look = look; this.mapId = mapId; this.x = x; this.y = y;
        }
    }

    /** The wishing spot: map, cell x, cell y, and the coins it takes (1403 mode 52, HUD route icon). */
    final int wishMap = 1002, wishX = 10, wishY = 3, wishTotal = 10;
    final Random random = new Random();
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<Integer, Ticket> tickets = new LinkedHashMap<Integer, Ticket>();
    final List<Npc> npcs = new ArrayList<Npc>();
    final List<Walker> walkers = new ArrayList<Walker>();
    /** Sessions that have entered the game (after 1052). */
    final List<Session> players = new ArrayList<Session>();
    private int nextRoleId = 10000001;

    World() {
        npcs.add(new Npc(100101, 1001, 6, 4, 2, 300001, 0, "村长", "欢迎来到试炼村。"));
        // the boar keeps 2 cells off the road (row 7), so walking the road meets no monster
        npcs.add(new Npc(100102, 1001, 13, 12, 200, 300101, 3, "野猪", ""));
        npcs.add(new Npc(100103, 1001, 6, 12, 201, 300102, 2, "灵狐", ""));
        npcs.add(new Npc(100201, 1002, 5, 3, 2, 300002, 0, "守卫", "山谷里有野兽出没。"));
        npcs.add(new Npc(100202, 1002, 16, 11, 200, 300101, 3, "野猪", ""));
        npcs.add(new Npc(100203, 1002, 6, 12, 200, 300101, 3, "野猪", ""));
        npcs.add(new Npc(100301, 1003, 7, 7, 200, 300101, 0, "洞窟野猪", ""));
        walkers.add(new Walker(19000001, "路人甲", 21, 1001, 9, 8));
        walkers.add(new Walker(19000002, "路人乙", 12, 1002, 9, 10));
    }

    Account account(String name) {
        return accounts.get(name);
    }

    Account register(String name, String password) {
        Account a = new Account(name, password);
        accounts.put(name, a);
        return a;
    }

    boolean roleNameTaken(String name) {
        for (Account a : accounts.values()) {
            for (Role r : a.roles) {
                if (r.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    Role createRole(Account owner, String name, int look, int slot) {
        Role r = new Role(nextRoleId++, owner, name, look, slot);
        owner.roles.add(r);
        return r;
    }

    Role findRole(Account owner, int id) {
        for (Role r : owner.roles) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    Ticket issueTicket(Role role, int port) {
        int sessionId;
        do {
            sessionId = random.nextInt(Integer.MAX_VALUE - 1) + 1;
        } while (tickets.containsKey(sessionId));
        // Two header bytes of the game connection; kept clear of "B1" and of HTTP's first letters.
        byte k1 = (byte) (0x80 + random.nextInt(0x7f));
        byte k2 = (byte) (0x80 + random.nextInt(0x7f));
        Ticket t = new Ticket(sessionId, role, k1, k2, port);
        tickets.put(sessionId, t);
        return t;
    }

    Session sessionOf(int roleId) {
        for (Session s : players) {
            if (s.role != null && s.role.id == roleId) {
                return s;
            }
        }
        return null;
    }

    Walker walker(int id) {
        for (Walker w : walkers) {
            if (w.id == id) {
                return w;
            }
        }
        return null;
    }

    List<Session> playersOn(int mapId, Session except) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : players) {
            if (s != except && s.role != null && s.onMap && s.role.mapId == mapId) {
                list.add(s);
            }
        }
        return list;
    }
}
