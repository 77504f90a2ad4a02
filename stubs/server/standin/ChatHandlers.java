/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Chat channels and the GM command, notices and announcements, in the layouts the
 * client's PacketRouter handlers read (1004 handleNameChange, 1033 handleSystemNotice,
 * 1176 handleNoticeBar).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatHandlers {

    private ChatHandlers() {
    }

    /** A notice of the stand-in's own list: 1033 [I id, T title, T text], open for seconds. */
    static final class Notice {
        final int id;
        final String title, text;
        final int seconds;

        Notice(int id, String title, String text, int seconds) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.seconds = seconds;
        }
    }

    /** The stand-in's notices, newest first; the GM command "/notice" announces them. */
    static final List<Notice> notices = new ArrayList<Notice>();
    /** The channel type (2000 + channel) each player is on: the one it last wrote on. */
    private static final Map<Session, Integer> channels = new HashMap<Session, Integer>();
    /** When each player's announcement opened (ms), until it closes. */
    private static final Map<Session, Long> announced = new HashMap<Session, Long>();
    /** What the GM command gave each character: role id -> (item -> count). */
    private static final Map<Integer, Map<Integer, Integer>> items = new HashMap<Integer, Map<Integer, Integer>>();
    /** A player's channel until it writes: channel 1, the client's first (Settings.defaultChannel). */
    static final int FIRST_CHANNEL = 2001;

    static {
        notices.add(new Notice(1, "试炼公告", "欢迎来到试炼服务器_本服为试玩服，数据不保存", 4));
        notices.add(new Notice(2, "维护通知", "每周一早上维护两小时", 4));
    }

    static void register() {
        final GameServer.Handler account = GameServer.handler(1004);
        GameServer.on(1004, (s, p) -> {
            if (s.inGame()) {
                chat(s, p);
            } else if (account != null) {
                account.handle(s, p);
            }
        });
    }

    private static World world() {
        return GameServer.world;
    }

    // ---- 1004 [I 0, S type, S 0, I 0, T sender, T target, T text] (PacketRouter.sendCommand) ----

    /**
     * A line starting with "/" is a GM command and is answered; any other line on a channel type
     * 2000-2026 puts the writer on that channel and goes to every player on it, the writer too,
     * as 1004 [I 0, S type, S 0, I 0, T sender, T "", T text] under the name the stand-in keeps.
     */
    private static void chat(Session s, Packet p) {
        int type = p.num(1);
        String text = p.str(6).trim();
        if (text.startsWith("/")) {
            gm(s, text);
            return;
        }
        if (type < 2000 || type > 2026 || text.isEmpty()) {
            GameServer.log(s, "---", "1004 type " + type + " is no channel line, ignored");
            return;
        }
        channels.put(s, type);
        Packet line = AccountHandlers.message(type, s.role.name, text);
        for (Session other : world().players) {
            if (channelOf(other) == type) {
                other.send(line);
            }
        }
    }

    private static int channelOf(Session s) {
        Integer type = channels.get(s);
        return type == null ? FIRST_CHANNEL : type;
    }

    /**
     * "/getitem item count" adds count of item to what the character holds and tells it on the
     * top bar (1004 type 2011, shown as "[GM]：text"); "/notice" opens the announcement; another
     * command gets a message box (2023).
     */
    private static void gm(Session s, String command) {
        String[] words = command.substring(1).trim().split("\\s+");
        if (words[0].equals("getitem") && words.length == 3) {
            try {
                int item = Integer.parseInt(words[1]);
                int count = Integer.parseInt(words[2]);
                Map<Integer, Integer> held = items.get(s.role.id);
                if (held == null) {
                    held = new LinkedHashMap<Integer, Integer>();
                    items.put(s.role.id, held);
                }
                Integer before = held.get(item);
                int now = (before == null ? 0 : before) + count;
                held.put(item, now);
                s.send(AccountHandlers.message(2011, "GM", s.role.name + "获得物品" + item + "×" + count + "，共" + now + "个"));
                return;
            } catch (NumberFormatException e) {
                // falls through to the unknown-command answer
            }
        }
        if (words[0].equals("notice") && words.length == 1 && !notices.isEmpty()) {
            announce(s);
            return;
        }
        if (notices(s, words, command)) {
            return;
        }
        if (words[0].equals("kick") && words.length == 2 && kick(words[1])) {
            return;
        }
        if (words[0].equals("drop") && words.length == 2 && drop(words[1])) {
            return;
        }
        if (words[0].equals("http") && words.length == 1 && Net.handOver(s)) {
            return;
        }
        if (words[0].equals("release") && (words.length == 2 || words.length == 3 && words[2].equals("force"))) {
            try {
                release(Integer.parseInt(words[1]), words.length == 3);
                return;
            } catch (NumberFormatException e) {
                // falls through to the unknown-command answer
            }
        }
        s.send(AccountHandlers.message(2023, "GM", "无法执行的GM命令：" + command));
    }

    // ---- "/kick name" ends that player's client: 1010 [I 0, I 0, S 0, S 0, S 0, I 0, S 149] ----

    /** False when no player of that name is in the game. */
    private static boolean kick(String name) {
        for (Session other : world().players) {
            if (other.role.name.equals(name)) {
                other.send(new Packet(1010).i(0).i(0).s(0).s(0).s(0).i(0).s(149));
                return true;
            }
        }
        return false;
    }

    // ---- "/drop name" ends that player's connection; "/http" (Net.handOver) moves the game to HTTP ----

    /** The stand-in closes that player's connection and forgets the player; false when no player of that name is in the game. */
    private static boolean drop(String name) {
        for (Session other : world().players) {
            if (other.role.name.equals(name)) {
                GameServer.disconnected(other);
                other.close();
                return true;
            }
        }
        return false;
    }

    // ---- "/release version [force]" offers the client update ----

    /** The newest client version the stand-in knows of (standin.clientVersion, default the client's 310). */
    private static int released = Integer.getInteger("standin.clientVersion", 310);

    /**
     * The stand-in now knows of client version; every player whose 1052 named an older one is
     * offered the update at the address of that version: the version page (1527 [B 4, I 0, B 1, T
     * line]) and the offer dialog (1504 [I 0, T url]); with force the client is sent there at once
     * (1078 [B 0, T url]).
     */
    private static void release(int version, boolean force) {
        released = Math.max(released, version);
        String url = "http://" + GameServer.host + ":" + GameServer.accountPort + "/client/" + released + ".jad";
        for (Session other : world().players) {
            if (other.clientVersion >= released) {
                continue;
            }
            if (force) {
                other.send(new Packet(1078).b(0).t(url));
                continue;
            }
            other.send(new Packet(1527).b(4).i(0).b(1).t("*9\u6700\u65b0\u5ba2\u6237\u7aef\u7248\u672c\u53f7:" + released + "_"));
            other.send(new Packet(1504).i(0).t(url));
        }
    }

    // ---- notices ----

    /**
     * The GM commands on the stand-in's notice list: "/broadcast" puts every notice's text on the
     * top bar of every player (1004 type 2024), "/tip" the newest title on the second bar (2029);
     * "/event" tells the newest notice as a map event (1521 [S 30, T title, T text]); "/page"
     * opens page 306 with the titles (1527 [B 1, T "公告_title_title..."]); "/remove id" drops a
     * notice for every player (1033 [S 4, I id]); "/addline id text" adds a line to a notice
     * (1033 [S 11, I id, T text], after the notice list again) and opens it (1033 [S 5, I id]). False when the command is none
     * of these or names no notice the stand-in has.
     */
    private static boolean notices(Session s, String[] words, String command) {
        if (notices.isEmpty()) {
            return false;
        }
        Notice newest = notices.get(0);
        if (words[0].equals("broadcast") && words.length == 1) {
            for (Notice n : notices) {
                Packet bar = AccountHandlers.message(2024, "GM", n.title + "：" + n.text);
                for (Session other : world().players) {
                    other.send(bar);
                }
            }
            return true;
        }
        if (words[0].equals("tip") && words.length == 1) {
            s.send(AccountHandlers.message(2029, "GM", newest.title));
            return true;
        }
        if (words[0].equals("event") && words.length == 1) {
            s.send(new Packet(1521).s(30).t(newest.title).t(newest.text));
            return true;
        }
        if (words[0].equals("page") && words.length == 1) {
            StringBuilder titles = new StringBuilder("公告");
            for (Notice n : notices) {
                titles.append('_').append(n.title);
            }
            s.send(new Packet(1527).b(1).t(titles.toString()));
            return true;
        }
        if ((words[0].equals("remove") && words.length == 2) || (words[0].equals("addline") && words.length >= 3)) {
            Notice found = null;
            for (Notice n : notices) {
                if (String.valueOf(n.id).equals(words[1])) {
                    found = n;
                }
            }
            if (found == null) {
                return false;
            }
            int at = notices.indexOf(found);
            if (words[0].equals("remove")) {
                notices.remove(at);
                for (Session other : world().players) {
                    other.send(new Packet(1033).s(4).i(found.id));
                }
                return true;
            }
            String line = command.substring(command.indexOf(words[1]) + words[1].length()).trim();
            // the client drops a notice it has closed: the notices again, then the line
            s.send(noticeList());
            notices.set(at, new Notice(found.id, found.title, found.text + "_" + line, found.seconds));
            s.send(new Packet(1033).s(11).i(found.id).t(line));
            s.send(new Packet(1033).s(5).i(found.id));
            return true;
        }
        return false;
    }

    /**
     * The announcement: the notice list (1033 [S 3, B n, n x (I id, T title, T text)], page 306
     * with the titles), the newest notice opened (1033 [S 5, I id]) and its title on the HUD notice
     * control (1176 [B 7, I id, T text]).
     */
    private static void announce(Session s) {
        s.send(noticeList());
        Notice newest = notices.get(0);
        s.send(new Packet(1033).s(5).i(newest.id));
        s.send(new Packet(1176).b(7).i(newest.id).t(newest.title));
        announced.put(s, System.currentTimeMillis());
    }

    private static Packet noticeList() {
        Packet list = new Packet(1033).s(3).b(notices.size());
        for (Notice n : notices) {
            list.i(n.id).t(n.title).t(n.text);
        }
        return list;
    }

    /**
     * Once a second: an announcement whose notice's seconds are over is closed (1033 [S 6, I id],
     * page 306 closes) and the HUD notice hidden (1176 [B 5]).
     */
    static void tick(long tick) {
        long now = System.currentTimeMillis();
        announced.keySet().retainAll(world().players);
        channels.keySet().retainAll(world().players);
        if (notices.isEmpty()) {
            return;
        }
        Notice newest = notices.get(0);
        for (Session s : new ArrayList<Session>(announced.keySet())) {
            if (now - announced.get(s) >= newest.seconds * 1000L) {
                announced.remove(s);
                s.send(new Packet(1033).s(6).i(newest.id));
                s.send(new Packet(1176).b(5));
            }
        }
    }
}
