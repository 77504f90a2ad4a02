/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * The tutorial guide: the player record's [73] is the guide step (the client's guide type,
 * Settings.paint: an arrow at the guided entry of HUD menu 50 and a hint; meanwhile only that entry
 * responds). The steps of a character are World.Role.guide (standin.guide). A step is followed
 * when the request its entry sends comes in; 1017 [I 0, I id, I 1, I 73, I step] then gives the
 * next step, or -1 when the guide is over. Registered after the handlers that answer those requests
 * (it passes the request on to them first).
 */
package standin;

final class GuideHandlers {

    private GuideHandlers() {
    }

    static void register() {
        // menu entry 1 (steps 2, 11, 15, 16, 17): the character window, 1006 [S 21]
        follow(1006, 21, new int[]{2, 11, 15, 16, 17});
        // menu entry 8 (step 14): the task list, 2402 [S 0, B 0]
        follow(2402, 0, new int[]{14});
    }

    private static void follow(int id, final int mode, final int[] steps) {
        final GameServer.Handler before = GameServer.handler(id);
        GameServer.on(id, (s, p) -> {
            if (before != null) {
                before.handle(s, p);
            }
            if (!s.inGame() || p.num(0) != mode) {
                return;
            }
            for (int step : steps) {
                if (step == s.role.guideStep()) {
                    s.role.guide.remove(0);
                    GameServer.log(s, "---", "guide step " + step + " followed, next " + s.role.guideStep());
                    s.send(new Packet(1017).i(0).i(s.role.id).i(1).i(73).i(s.role.guideStep()));
                    return;
                }
            }
        });
    }
}
