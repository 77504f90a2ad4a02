/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Renaming the character: the character window's rename button sends 1015 [B 29, I role,
 * T name]; the role takes the name (then shown wherever the stand-in tells it: the character window,
 * the role list, the other players) and 1015 mode 29 tells the owner and everyone on the map. Other
 * 1015 modes go on to the handler registered before.
 * Every layout is the one the client's PacketRouter handler reads (see each method).
 */
package standin;

final class CharacterHandlers {

    /** Longest character name (as a new role's, AccountHandlers.createRole). */
    static final int NAME_MAX = 12;

    private CharacterHandlers() {
    }

    static void register() {
        final GameServer.Handler before = GameServer.handler(1015);
        GameServer.on(1015, (s, p) -> {
            if (s.inGame() && p.num(0) == 29) {
                rename(s, p.str(2).trim());
            } else if (before != null) {
                before.handle(s, p);
            }
        });
    }

    /**
     * 1015 [B 29, I role, T name] -> 1015 [B 29, I role, T name] to the owner and the others on the
     * map; a name that is empty, too long or another role's is refused with a notice (1004 type 2100).
     */
    private static void rename(Session s, String name) {
        World.Role r = s.role;
        if (name.length() == 0 || name.length() > NAME_MAX) {
            AccountHandlers.notice(s, "角色名须为1到" + NAME_MAX + "个字");
        } else if (!name.equals(r.name) && GameServer.world.roleNameTaken(name)) {
            AccountHandlers.notice(s, "角色名已被使用");
        } else {
            r.name = name;
            Packet told = new Packet(1015).b(29).i(r.id).t(name);
            s.send(told);
            for (Session other : GameServer.world.playersOn(r.mapId, s)) {
                other.send(told);
            }
        }
    }
}
