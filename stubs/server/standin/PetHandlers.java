/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Pets: each role has its pets here (a new role gets one); they are told once the client
 * is first placed on a map. The pet panel asks a pet's record (1127 mode 1 with the detail flag),
 * summons it or sends it back (1130 mode 10: the owner's client makes it the player's follower;
 * 1703 shows it following the owner to the others on the map; 1127 mode 14 tells the pet's
 * items), renames it (1130 mode 15) or releases it (1130 mode 1, recalled first with mode 10 when
 * it is out). A pet still out when its owner comes back into the game is told as out
 * again with its attributes (1134 [I pet, I n, n x (I attr, I value)], attribute 5 = 1).
 * Every layout is the one the client's PacketRouter handler reads (see each method).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PetHandlers {

    static final class Pet {
        final int id, template;
        String name;
        boolean out;

        Pet(int id, int template, String name) {
            this.id = id; this.template = template; this.name = name;
        }
    }

    private static final Map<Integer, List<Pet>> pets = new HashMap<Integer, List<Pet>>();
    private static final Set<Session> told = new HashSet<Session>();

    private PetHandlers() {
    }

    static void register() {
        final GameServer.Handler before = GameServer.handler(1010);
        GameServer.on(1010, (s, p) -> {
            boolean placed = s.onMap;
            int mapId = s.inGame() ? s.role.mapId : 0;
            if (before != null) {
                before.handle(s, p);
            }
            if (!placed && s.onMap && told.add(s)) {
                for (Pet pet : of(s.role)) {
                    s.send(record(s.role, pet, false));
                }
                // a pet left out the last time in the game follows again: attribute 5 (out) told as 1
                for (Pet pet : of(s.role)) {
                    if (pet.out) {
                        s.send(new Packet(1134).i(pet.id).i(1).i(5).i(1));
                        s.send(items(pet));
                    }
                }
            }
            if (s.onMap && (!placed || s.role.mapId != mapId)) {
                arrived(s);
            }
        });
        GameServer.on(1127, PetHandlers::asked);
        GameServer.on(1130, PetHandlers::operate);
    }

    /** A new role's pets: one young wolf. */
    static List<Pet> of(World.Role r) {
        List<Pet> list = pets.get(r.id);
        if (list == null) {
            list = new ArrayList<Pet>();
            list.add(new Pet(r.id * 10 + 1, 200301, "小狼"));
            pets.put(r.id, list);
        }
        return list;
    }

    private static Pet find(World.Role r, int id) {
        for (Pet pet : of(r)) {
            if (pet.id == id) {
                return pet;
            }
        }
        return null;
    }

    static void leave(Session s) {
        told.remove(s);
    }

    /**
     * 1127 mode 1, a pet (the values from [1] become its attributes): [S 1, I id, I template, I owner,
     * T name, I level, I out (1 = with the player), I 0, I detail (1 opens the pet panel), I 0, I 0,
     * S list (0 = the pets, 1 = the reserve), I 0, I 0, I 0].
     */
    private static Packet record(World.Role r, Pet pet, boolean detail) {
        return new Packet(1127).s(1).i(pet.id).i(pet.template).i(r.id).t(pet.name).i(1).i(pet.out ? 1 : 0).i(0)
                .i(detail ? 1 : 0).i(0).i(0).s(0).i(0).i(0).i(0);
    }

    /**
     * 1127 mode 14, the items of the pet that is out: [S 14, I pet, I 0, I 0, I 0, I 0, B n, n x 12
     * values]. The client keeps [2]-[6] as the out pet's slots (GameWorld.itemSlots, set to -1 when
     * it is sent back) and the items as GameWorld.petItems; the stand-in's pets carry no items.
     */
    private static Packet items(Pet pet) {
        return new Packet(1127).s(14).i(pet.id).i(0).i(0).i(0).i(0).b(0);
    }

    /** 1127 [S 1, I pet] -> its record with the detail flag. */
    private static void asked(Session s, Packet p) {
        Pet pet = s.inGame() && p.num(0) == 1 ? find(s.role, p.num(1)) : null;
        if (pet == null) {
            s.send(new Packet(1519).s(0));
            return;
        }
        s.send(record(s.role, pet, true));
    }

    /**
     * 1130 [S mode, I pet, value] -> 1130 [S mode, I pet, value]: mode 10 summons the pet (value 1,
     * sending back any other) or sends it back (0); 15 renames it (T name); 1 releases it.
     */
    private static void operate(Session s, Packet p) {
        Pet pet = s.inGame() ? find(s.role, p.num(1)) : null;
        if (pet == null) {
            s.send(new Packet(1519).s(0));
            return;
        }
        World.Role r = s.role;
        switch (p.num(0)) {
            case 10:
                // the follower goes before the client forgets which pet is out
                for (Pet other : of(r)) {
                    if (other.out) {
                        follower(s, null);
                        other.out = other == pet;
                        s.send(new Packet(1130).s(10).i(other.id).i(0));
                    }
                }
                pet.out = !pet.out;
                if (pet.out) {
                    s.send(new Packet(1130).s(10).i(pet.id).i(1));
                    s.send(items(pet));
                    follower(s, pet);
                }
                break;
            case 15: {
                String name = p.str(2).trim();
                if (name.length() == 0 || name.length() > 6) {
                    s.send(new Packet(1519).s(0));
                    return;
                }
                pet.name = name;
                s.send(new Packet(1130).s(15).i(pet.id).t(name));
                if (pet.out) {
                    follower(s, null);
                    follower(s, pet);
                }
                break;
            }
            case 1:
                if (pet.out) {
                    follower(s, null);
                    pet.out = false;
                    s.send(new Packet(1130).s(10).i(pet.id).i(0));
                }
                of(r).remove(pet);
                s.send(new Packet(1130).s(1).i(pet.id).i(0));
                break;
            default:
                s.send(new Packet(1519).s(0));
                break;
        }
    }

    /**
     * 1703 [S 1, I unit, I 0, I template, T name] puts the pet beside its owner, 1703 [S 2, I unit]
     * takes it away; told to everyone else on the owner's map (the owner's client has the pet as the
     * player's own follower from 1130 mode 10; a 1703 there would add a second one).
     */
    /** On a map (first placed, or through a portal): the pets out there and this player's pet are shown each way. */
    private static void arrived(Session s) {
        for (Session other : GameServer.world.playersOn(s.role.mapId, s)) {
            for (Pet pet : of(other.role)) {
                if (pet.out) {
                    s.send(new Packet(1703).s(1).i(other.role.id).i(0).i(pet.template).t(pet.name));
                }
            }
        }
        for (Pet pet : of(s.role)) {
            if (pet.out) {
                follower(s, pet);
            }
        }
    }

    private static void follower(Session s, Pet pet) {
        Packet p = pet == null ? new Packet(1703).s(2).i(s.role.id)
                : new Packet(1703).s(1).i(s.role.id).i(0).i(pet.template).t(pet.name);
        for (Session other : GameServer.world.playersOn(s.role.mapId, s)) {
            other.send(p);
        }
    }
}
