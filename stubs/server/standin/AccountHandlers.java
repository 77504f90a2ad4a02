/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * The account side (up to the hand-over): log in, register, change the password,
 * server/line list, character list, create, delete, and the hand-over to the game socket (1068).
 *
 * The client code has the replies' handlers but not the requests' senders (the login, server and
 * character pages). The request layouts below are therefore this stand-in's assumption; they use
 * the one builder the client has for account-shaped requests, PacketRouter.sendCommand (the login
 * page, DialogHost.loginPageAction, sends 2101/2100/2102 on the account socket, header "B1"):
 *   1004 [I 0, S code, S 0, I 0, T extra, T password, T name]
 * code 2101 log in (name, password), 2100 register (name, password, extra = password repeated or ""),
 * 2102 change password from the login page (name, password = old, extra = new; answer "REREG_OK"),
 * 2105 create a character (name = character name, password = look as text, job*10+gender,
 *      extra = slot 0..2 as text, "" for the first free one).
 * and for the other steps a packet with the id of its answer, as the client's pages send them
 * (DialogHost.serverPageAction / rolePageAction):
 *   1080 [T name, T info, B line] choose that server of the 1073 list (no values: the character list);
 *   1081 [S 1, I role id] delete (the confirm dialog's mode first); 1068 [I role id] enter the game.
 * Numbers are read from any numeric tag (and from text holding digits).
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class AccountHandlers {

    static final int LOGIN = 2101, REGISTER = 2100, CHANGE_PASSWORD = 2102, CREATE_ROLE = 2105;

    private AccountHandlers() {
    }

    static void register() {
        GameServer.on(1004, AccountHandlers::message);
        GameServer.on(1080, AccountHandlers::chooseServer);
        GameServer.on(1081, AccountHandlers::deleteRole);
        GameServer.on(1068, AccountHandlers::enter);
    }

    private static World world() {
        return GameServer.world;
    }

    // ---- replies the client's GameNetwork.handleServerMessage reads: 1004 [I, S type, S code, I, T param, T action, T text] ----

    static Packet message(int type, String param, String text) {
        return new Packet(1004).i(0).s(type).s(0).i(0).t(param).t("").t(text);
    }

    /** Type 2101, any text but the known words: the client goes back to the login page and shows it. */
    static void refuse(Session s, String text) {
        s.send(message(2101, "SYSTEM", text));
    }

    /** Type 2100, any text but the known words: a message box, the page stays. */
    static void notice(Session s, String text) {
        s.send(message(2100, "SYSTEM", text));
    }

    private static boolean loggedIn(Session s) {
        if (s.account == null) {
            refuse(s, "请先登录账号");
            return false;
        }
        return true;
    }

    // ---- 1004 ----

    private static void message(Session s, Packet p) {
        int code = p.num(1);
        String extra = p.str(4).trim();
        String password = p.str(5).trim();
        String name = p.str(6).trim();
        switch (code) {
            case LOGIN:
                login(s, name, password);
                break;
            case REGISTER:
                register(s, name, password, extra);
                break;
            case CHANGE_PASSWORD:
                changePassword(s, name, password, extra);
                break;
            case CREATE_ROLE:
                createRole(s, name, p.num(5), extra.length() == 0 ? -1 : p.num(4));
                break;
            default:
                GameServer.log(s, "---", "1004 code " + code + " is not served by the stand-in");
        }
    }

    private static void login(Session s, String name, String password) {
        World.Account a = world().account(name);
        if (name.length() == 0 || password.length() == 0) {
            refuse(s, "请输入账号和密码");
        } else if (a == null) {
            refuse(s, "账号不存在，请先注册");
        } else if (!a.password.equals(password)) {
            refuse(s, "密码错误，请重新输入");
        } else {
            s.account = a;
            sendServers(s);
        }
    }

    private static void register(Session s, String name, String password, String repeated) {
        if (name.length() == 0 || password.length() == 0) {
            notice(s, "注册失败，账号和密码不能为空");
        } else if (name.length() > 13 || password.length() > 10) {
            notice(s, "注册失败，账号最多13位，密码最多10位");
        } else if (repeated.length() > 0 && !repeated.equals(password)) {
            notice(s, "注册失败，两次输入的密码不一致");
        } else if (world().account(name) != null) {
            notice(s, "注册失败，账号已存在");
        } else {
            world().register(name, password);
            s.send(message(2101, "SYSTEM", "ACCOK"));
        }
    }

    private static void changePassword(Session s, String name, String oldPassword, String newPassword) {
        World.Account a = world().account(name);
        if (a == null) {
            notice(s, "账号不存在");
        } else if (!a.password.equals(oldPassword)) {
            notice(s, "原密码错误，密码未修改");
        } else if (newPassword.length() == 0 || newPassword.length() > 10) {
            notice(s, "新密码须为1到10位");
        } else {
            a.password = newPassword;
            s.send(message(2100, "SYSTEM", "REREG_OK"));
        }
    }

    // ---- servers and lines (1073, 1702) ----

    /** 1073 [B n, n x (T name, T info, B line)] (the list DialogHost.applyPage reads), then 1702 [S 2, B line]. */
    private static void sendServers(Session s) {
        GameServer.ServerEntry[] servers = GameServer.servers;
        Packet list = new Packet(1073).b(servers.length);
        for (int k = 0; k < servers.length; k++) {
            list.t(servers[k].name).t(servers[k].info()).b(k + 1);
        }
        s.send(list);
        s.send(new Packet(1702).s(2).b(s.line));
    }

    /** 1080 [T name, T info, B line], a row of the 1073 list: that server and line, then 1702 and the characters. */
    private static void chooseServer(Session s, Packet p) {
        if (!loggedIn(s)) {
            return;
        }
        if (p.size() > 0) {
            for (int k = 0; k < GameServer.servers.length; k++) {
                if (GameServer.servers[k].name.equals(p.str(0))) {
                    s.server = k;
                }
            }
            s.line = p.num(2);
            s.send(new Packet(1702).s(2).b(s.line));
        }
        sendRoles(s);
    }

    // ---- characters (1080, 1081, 1004 code 2105) ----

    /** 1080 [B n, n x (I id, I level, I 0, B 0, S look, T name, B slot, 12 x I 0)]. */
    static void sendRoles(Session s) {
        List<World.Role> roles = new ArrayList<World.Role>(s.account.roles);
        Collections.sort(roles, new Comparator<World.Role>() {
            public int compare(World.Role a, World.Role b) {
                return a.slot - b.slot;
            }
        });
        Packet list = new Packet(1080).b(roles.size());
        for (World.Role r : roles) {
            list.i(r.id).i(r.level).i(0).b(0).s(r.look).t(r.name).b(r.slot);
            for (int k = 0; k < 12; k++) {
                list.i(0);
            }
        }
        s.send(list);
    }

    private static void createRole(Session s, String name, int look, int slot) {
        if (!loggedIn(s)) {
            return;
        }
        World.Account a = s.account;
        if (slot < 0) {
            for (slot = 0; slot < 3 && a.slot(slot) != null; slot++) {
                // first free slot
            }
        }
        int job = look / 10, gender = look % 10;
        if (name.length() == 0 || name.length() > 12) {
            notice(s, "角色名须为1到12个字");
        } else if (job < 1 || job > 4 || gender < 1 || gender > 3) {
            notice(s, "请选择角色的种族和职业");
        } else if (slot > 2 || a.slot(slot) != null) {
            notice(s, "没有空的角色位置");
        } else if (world().roleNameTaken(name)) {
            notice(s, "角色名已被使用");
        } else {
            world().createRole(a, name, look, slot);
            s.send(message(2101, "SYSTEM", "NEW_ROLE"));
            sendRoles(s);
        }
    }

    private static void deleteRole(Session s, Packet p) {
        if (!loggedIn(s)) {
            return;
        }
        World.Role r = world().findRole(s.account, p.num(p.size() - 1));
        if (r == null) {
            notice(s, "没有这个角色");
        } else if (world().sessionOf(r.id) != null) {
            notice(s, "角色正在游戏中，不能删除");
        } else {
            s.account.roles.remove(r);
            s.send(new Packet(1081).i(r.id));
        }
    }

    // ---- hand-over (1068) ----

    /**
     * 1068 [T account, T password, T server name, T server info, I session id, I role id, I port,
     * T host, B key1, B key2, B line]: the client connects to host:port, writes key1 key2, sends 1052.
     */
    private static void enter(Session s, Packet p) {
        if (!loggedIn(s)) {
            return;
        }
        World.Role r = world().findRole(s.account, p.num(0));
        if (r == null) {
            notice(s, "请先选择或创建角色");
            return;
        }
        GameServer.ServerEntry server = GameServer.servers[s.server];
        World.Ticket t = world().issueTicket(r, WorldHandlers.homePort(r.mapId, server.port));
        s.send(new Packet(1068).t(s.account.name).t(s.account.password).t(server.name).t(server.info())
                .i(t.sessionId).i(r.id).i(t.port).t(GameServer.host).b(t.key1).b(t.key2).b(s.line));
    }
}
