/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Activities: the server starts them, so GM commands (chat lines, as in ChatHandlers)
 * drive them; the stand-in keeps which activity runs until when, the crits a GM gave each
 * character and how often each character was in the game when an activity ran.
 *   "/activity" -> 1183 [S 0, B n, n x (I id, T name)], the list on page 255;
 *   1183 [S 1, I id] out (a tap on page 255's list) -> the crits kept for the character, 1183 [S 5, I n]
 *        (small) / [S 6, I n] (big), then 1183 [S 1, I id, T text] (its text and how long it still runs);
 *   "/crit n", "/crit big n" -> keeps a crit for the character (told on the top bar, 1004 type 2011);
 *   "/activity id seconds" -> starts it: 1533 [S 0, T] to every player now and when its time is over;
 *   "/records" -> 1618 [S 1, B n, n x (I id, T name, I times)], then 1618 [S 3] (page 210).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ActivityHandlers {

    /** An activity: id, name, what it is. */
    static final class Activity {
        final int id;
        final String name, text;

        Activity(int id, String name, String text) {
            this.id = id; this.name = name; this.text = text;
        }
    }

    static final Activity[] ACTIVITIES = {
        new Activity(1, "双倍经验", "活动期间战斗经验翻倍"),
        new Activity(2, "幸运宝箱", "活动期间打开宝箱有机会获得爆击"),
    };

    /** Running activities: id -> end time (ms). */
    private static final Map<Integer, Long> running = new LinkedHashMap<Integer, Long>();
    /** Crits kept per role id, not told yet: +n small, -n big. */
    private static final Map<Integer, List<Integer>> crits = new HashMap<Integer, List<Integer>>();
    /** Per role id: activity id -> the runs the character was in the game for. */
    private static final Map<Integer, Map<Integer, Integer>> records = new HashMap<Integer, Map<Integer, Integer>>();

    private ActivityHandlers() {
    }

    static void register() {
        final GameServer.Handler chat = GameServer.handler(1004);
        GameServer.on(1004, (s, p) -> {
            if (!(s.inGame() && gm(s, p.str(6).trim())) && chat != null) {
                chat.handle(s, p);
            }
        });
        GameServer.on(1183, ActivityHandlers::detail);
    }

    private static Activity find(int id) {
        for (Activity a : ACTIVITIES) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The GM commands above; false for any other line (ChatHandlers answers it). */
    private static boolean gm(Session s, String line) {
        String[] words = line.startsWith("/") ? line.substring(1).trim().split("\\s+") : new String[] {""};
        try {
            if (words[0].equals("activity") && words.length == 1) {
                Packet list = new Packet(1183).s(0).b(ACTIVITIES.length);
                for (Activity a : ACTIVITIES) {
                    list.i(a.id).t(a.name);
                }
                s.send(list);
                return true;
            }
            if (words[0].equals("activity") && words.length == 3 && find(Integer.parseInt(words[1])) != null) {
                start(find(Integer.parseInt(words[1])), Integer.parseInt(words[2]));
                return true;
            }
            if (words[0].equals("crit") && (words.length == 2 || words.length == 3 && words[1].equals("big"))) {
                int n = Integer.parseInt(words[words.length - 1]);
                List<Integer> kept = crits.get(s.role.id);
                if (kept == null) {
                    crits.put(s.role.id, kept = new ArrayList<Integer>());
                }
                kept.add(words.length == 3 ? -n : n);
                s.send(AccountHandlers.message(2011, "GM", s.role.name + (words.length == 3 ? "获得大爆击+" : "获得小爆击+") + n));
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        if (words[0].equals("records") && words.length == 1) {
            Map<Integer, Integer> mine = records.get(s.role.id);
            Packet list = new Packet(1618).s(1).b(mine == null ? 0 : mine.size());
            for (Map.Entry<Integer, Integer> e : mine == null ? new HashMap<Integer, Integer>().entrySet() : mine.entrySet()) {
                list.i(e.getKey()).t(find(e.getKey()).name).i(e.getValue());
            }
            s.send(list);
            s.send(new Packet(1618).s(3));
            return true;
        }
        return false;
    }

    /** Every player in the game takes part: a record each, and the start told (1533 mode 0). */
    private static void start(Activity a, int seconds) {
        running.put(a.id, System.currentTimeMillis() + seconds * 1000L);
        for (Session other : GameServer.world.players) {
            Map<Integer, Integer> mine = records.get(other.role.id);
            if (mine == null) {
                records.put(other.role.id, mine = new LinkedHashMap<Integer, Integer>());
            }
            mine.put(a.id, mine.containsKey(a.id) ? mine.get(a.id) + 1 : 1);
            other.send(new Packet(1533).s(0).t(a.name + "开始了，持续" + seconds + "秒"));
        }
    }

    /** 1183 [S 1, I id]: the crits kept for the character, then the activity's text and time left. */
    private static void detail(Session s, Packet p) {
        Activity a = find(p.num(1));
        if (!s.inGame() || p.num(0) != 1 || a == null) {
            return;
        }
        List<Integer> kept = crits.remove(s.role.id);
        for (int n : kept == null ? new ArrayList<Integer>() : kept) {
            s.send(new Packet(1183).s(n < 0 ? 6 : 5).i(Math.abs(n)));
        }
        Long end = running.get(a.id);
        long left = end == null ? 0 : (end - System.currentTimeMillis() + 999) / 1000;
        s.send(new Packet(1183).s(1).i(a.id).t(a.text + "_" + (left > 0 ? "进行中，还剩" + left + "秒" : "未开始")));
    }

    /** Once a second: an activity whose time is over ends, told to every player (1533 mode 0). */
    static void tick(long tick) {
        long now = System.currentTimeMillis();
        for (Integer id : new ArrayList<Integer>(running.keySet())) {
            if (now >= running.get(id)) {
                running.remove(id);
                for (Session other : GameServer.world.players) {
                    other.send(new Packet(1533).s(0).t(find(id).name + "结束了"));
                }
            }
        }
    }
}
