/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Teams, friends, mail, trades and the player picker, in the layouts the
 * client's PacketRouter handlers read: 1023 handleTeamInvite, 1026 handleGroupList, 1019
 * handleResourceUpdate, 1103 handleSkillSlots modes 0-4 and 1500 handleMailUpdate, 1181
 * handleTradeList, 1010 event 186 (handleUnitEvent). The client's pages send each request under
 * the id of its answer (DialogHost's team, friends, picker and trade page actions):
 *   1010 command 186 [I 0, I unit, S 0, S 0, S 0, I purpose, S 186]  the player picker (page 164);
 *   1023 [S 2, I player] invite, [S 3|4, I inviter] accept/refuse, [S 12, I self] leave the team;
 *   1019 [S 1, T name] add a friend, [S 4, I id] remove one;
 *   1500 [S 2] the mails, [S 3, I mail] read, [S 4, I mail] delete, [S 5, T to, T text] send;
 *   1181 [S 0, I player] open a trade, [S 1, I 0, S amount] offer money, [S 2, B 1|0] confirm/cancel.
 * A team's members carry the team flags (1017 attribute 33: 0x4000, the leader also 0x40), are
 * gathered on the leader's cell (1010 event 142) and follow it on their own once auto-follow is on
 * (1023 [S 17] as the team forms, [S 18] as the leader moves). Everything is kept in memory per
 * character (role id); nothing is saved.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SocialHandlers {

    private SocialHandlers() {
    }

    /** A mail in a character's mailbox. */
    static final class Mail {
        final int id, fromId;
        final String fromName, text;

        Mail(int id, int fromId, String fromName, String text) {
            this.id = id;
            this.fromId = fromId;
            this.fromName = fromName;
            this.text = text;
        }
    }

    /** A trade between two players: the money each offers and whether each has confirmed. */
    static final class Trade {
        final Session[] sides;
        final int[] money = new int[2];
        final boolean[] confirmed = new boolean[2];

        Trade(Session a, Session b) {
            sides = new Session[]{a, b};
        }

        int side(Session s) {
            return sides[0] == s ? 0 : 1;
        }
    }

    /** Each team member's team (one shared list per team, the leader first), by role id. */
    private static final Map<Integer, List<Integer>> teams = new HashMap<Integer, List<Integer>>();
    /** Open invitations: invitee role id -> inviter role id. */
    private static final Map<Integer, Integer> invited = new HashMap<Integer, Integer>();
    /** Friends, blacklist and enemies of each role id (role ids). */
    private static final Map<Integer, List<Integer>> friends = new HashMap<Integer, List<Integer>>();
    private static final Map<Integer, List<Integer>> blacklist = new HashMap<Integer, List<Integer>>();
    private static final Map<Integer, List<Integer>> enemies = new HashMap<Integer, List<Integer>>();
    private static final Map<Integer, List<Mail>> mailboxes = new HashMap<Integer, List<Mail>>();
    private static final Map<Session, Trade> trades = new HashMap<Session, Trade>();
    private static int nextMail = 1;
    /** The picker's purposes: the packet the chosen player is sent with. */
    static final int TEAM = 1023, TRADE = 1181;

    static void register() {
        final GameServer.Handler enter = GameServer.handler(1052);
        GameServer.on(1052, (s, p) -> {
            enter.handle(s, p);
            if (s.inGame()) {
                entered(s);
            }
        });
        final GameServer.Handler unit = GameServer.handler(1010);
        GameServer.on(1010, (s, p) -> {
            if (s.inGame() && p.num(6) == 186) {
                picker(s, p.num(5));
            } else if (unit != null) {
                unit.handle(s, p);
            }
        });
        GameServer.on(1023, SocialHandlers::team);
        GameServer.on(1019, SocialHandlers::friend);
        GameServer.on(1500, SocialHandlers::mail);
        GameServer.on(1181, SocialHandlers::trade);
    }

    private static World world() {
        return GameServer.world;
    }

    private static List<Integer> list(Map<Integer, List<Integer>> lists, int roleId) {
        List<Integer> list = lists.get(roleId);
        if (list == null) {
            list = new ArrayList<Integer>();
            lists.put(roleId, list);
        }
        return list;
    }

    /** A character the stand-in knows, online or not, by id or by name; null if none. */
    private static World.Role role(int id, String name) {
        for (World.Account a : world().accounts.values()) {
            for (World.Role r : a.roles) {
                if (r.id == id || r.name.equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    private static void refuse(Session s, String text) {
        s.send(AccountHandlers.message(2023, "SYSTEM", text));
    }

    /**
     * In the game: the friends, blacklist and enemies (1019 modes 7, 10, 11: [B n, n x (I id, T
     * name, I online, I 0, I 0)]); whoever has this character as a friend is told it is online
     * (1019 [S 6, I id]).
     */
    private static void entered(Session s) {
        s.send(entries(7, friends, s.role.id));
        s.send(entries(10, blacklist, s.role.id));
        s.send(entries(11, enemies, s.role.id));
        for (Session other : world().players) {
            if (other != s && other.role != null && list(friends, other.role.id).contains(s.role.id)) {
                other.send(new Packet(1019).s(6).i(s.role.id));
            }
        }
    }

    private static Packet entries(int mode, Map<Integer, List<Integer>> lists, int roleId) {
        List<Integer> ids = list(lists, roleId);
        Packet p = new Packet(1019).s(mode).b(ids.size());
        for (int id : ids) {
            World.Role r = role(id, null);
            p.i(id).t(r == null ? "" : r.name).i(world().sessionOf(id) != null ? 1 : 0).i(0).i(0);
        }
        return p;
    }

    /** The player left the game: its team, its trade and its friends learn of it. */
    static void leave(Session s) {
        if (s.role == null || !world().players.contains(s)) {
            return;
        }
        leaveTeam(s.role.id);
        invited.remove(s.role.id);
        Trade t = trades.get(s);
        if (t != null) {
            closeTrade(t, 0);
        }
        for (Session other : world().players) {
            if (other != s && other.role != null && list(friends, other.role.id).contains(s.role.id)) {
                other.send(new Packet(1019).s(8).i(s.role.id).i(0));
            }
        }
    }

    // ---- the player picker, 1010 command 186 -> 1010 [I purpose, I 0, S 0, S 0, S 0, I 164, S 186] ----

    /** Page 164 lists the players around; the purpose (1023 team, 1181 trade) says what a choice sends. */
    private static void picker(Session s, int purpose) {
        if (purpose != TEAM && purpose != TRADE) {
            GameServer.log(s, "---", "picker for " + purpose + " is not served");
            return;
        }
        s.send(new Packet(1010).i(purpose).i(0).s(0).s(0).s(0).i(164).s(186));
    }

    // ---- teams ----

    private static void team(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        int me = s.role.id;
        switch (p.num(0)) {
            case 2: {
                Session other = world().sessionOf(p.num(1));
                if (other == null || other == s) {
                    refuse(s, "对方不在线，无法邀请");
                } else if (teams.containsKey(other.role.id)) {
                    refuse(s, other.role.name + "已经在队伍中");
                } else if (teams.containsKey(me) && teams.get(me).size() >= 5) {
                    refuse(s, "队伍已满");
                } else {
                    invited.put(other.role.id, me);
                    // [S 2, I inviter, T name, S level, I 0, B 0, B 0]
                    other.send(new Packet(1023).s(2).i(me).t(s.role.name).s(s.role.level).i(0).b(0).b(0));
                }
                break;
            }
            case 3:
            case 4: {
                Integer inviter = invited.remove(me);
                Session leader = inviter == null || inviter != p.num(1) ? null : world().sessionOf(inviter);
                if (leader == null) {
                    refuse(s, "邀请已失效");
                } else if (p.num(0) == 4) {
                    refuse(leader, s.role.name + "拒绝了你的组队邀请");
                } else {
                    join(leader, s);
                }
                break;
            }
            case 12:
                leaveTeam(me);
                break;
            default:
                GameServer.log(s, "---", "1023 mode " + p.num(0) + " is not served");
        }
    }

    /**
     * s joins the leader's team: the newcomer gets the whole team, the others the newcomer (1026
     * [S 0, B n, n x member]); then every member's team panel opens (1023 [S 11]), every member gets
     * the team flags (1017), the members on the leader's map are moved to its cell with their team
     * (1010 [I 0, I id, S x, S y, S 0, I 0, S 142]), the others gathered follow again (1023 [S 18]) and
     * the newcomer's auto-follow goes on (1023 [S 17]); a member's key ends its following.
     */
    private static void join(Session leader, Session s) {
        List<Integer> team = teams.get(leader.role.id);
        if (team == null) {
            team = new ArrayList<Integer>();
            team.add(leader.role.id);
            teams.put(leader.role.id, team);
        }
        if (team.size() >= 5) {
            refuse(s, "队伍已满");
            return;
        }
        List<Integer> before = new ArrayList<Integer>(team);
        team.add(s.role.id);
        teams.put(s.role.id, team);
        if (before.size() == 1) {
            leader.send(members(team));
        } else {
            List<Integer> newcomer = new ArrayList<Integer>();
            newcomer.add(s.role.id);
            for (int id : before) {
                Session member = world().sessionOf(id);
                if (member != null) {
                    member.send(members(newcomer));
                }
            }
        }
        s.send(members(team));
        for (int id : team) {
            Session member = world().sessionOf(id);
            if (member != null) {
                member.send(new Packet(1023).s(11));
                member.send(new Packet(1017).i(0).i(id).i(1).i(33).i(teamFlags(id)));
                if (member.onMap && member.role.mapId == leader.role.mapId) {
                    if (member.role.tileX() != leader.role.tileX() || member.role.tileY() != leader.role.tileY()) {
                        member.role.placeAt(leader.role.tileX(), leader.role.tileY());
                        member.role.arrivedAt = System.currentTimeMillis(); // its report from before is stale
                        Packet seen = new Packet(1005).i(id).s(member.role.px * 100 / MapData.CELL).s(member.role.py * 100 / MapData.CELL);
                        for (Session other : world().playersOn(leader.role.mapId, member)) {
                            if (!team.contains(other.role.id)) {
                                other.send(seen); // the others on the map see it there
                            }
                        }
                    }
                    member.send(new Packet(1010).i(0).i(id).s(leader.role.tileX()).s(leader.role.tileY()).s(0).i(0).s(142));
                    if (member != leader && member != s) {
                        member.send(new Packet(1023).s(18));
                    }
                }
            }
        }
        s.send(new Packet(1023).s(17));
    }

    /** The team bits of a character's status flags (1017 attribute 33): 0x4000 in a team, 0x40 its leader. */
    static int teamFlags(int roleId) {
        List<Integer> team = teams.get(roleId);
        return team == null ? 0 : team.get(0) == roleId ? 0x4040 : 0x4000;
    }

    /**
     * 1026 [S 0, B n], per member 12 values and its buffs: I id, I id, T name, S level, B job,
     * I hp, I max hp, I mp, I max mp, I map, B state, I 0, then B 0 buffs.
     */
    private static Packet members(List<Integer> ids) {
        Packet p = new Packet(1026).s(0).b(ids.size());
        for (int id : ids) {
            World.Role r = role(id, null);
            p.i(id).i(id).t(r.name).s(r.level).b(r.job()).i(100).i(100).i(100).i(100).i(r.mapId).b(0).i(0).b(0);
        }
        return p;
    }

    /**
     * The member leaves its team: it and every other member drop it (1023 [S 12, I id]) and get
     * their team flags anew (1017, a new leader its 0x40); a team of one is no team.
     */
    private static void leaveTeam(int me) {
        List<Integer> team = teams.remove(me);
        if (team == null) {
            return;
        }
        team.remove(Integer.valueOf(me));
        Session self = world().sessionOf(me);
        for (int id : team) {
            Session member = world().sessionOf(id);
            if (member != null) {
                member.send(new Packet(1023).s(12).i(me));
                member.send(new Packet(1017).i(0).i(id).i(1).i(33).i(teamFlags(id)));
            }
            if (self != null) {
                self.send(new Packet(1023).s(12).i(id));
            }
        }
        if (self != null) {
            self.send(new Packet(1023).s(12).i(me));
            self.send(new Packet(1017).i(0).i(me).i(1).i(33).i(0));
        }
        if (team.size() == 1) {
            leaveTeam(team.get(0));
        }
    }

    // ---- friends ----

    private static void friend(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        List<Integer> mine = list(friends, s.role.id);
        switch (p.num(0)) {
            case 1: {
                World.Role r = role(0, p.str(1).trim());
                if (r == null) {
                    refuse(s, "没有名为" + p.str(1).trim() + "的角色");
                } else if (r == s.role || mine.contains(r.id)) {
                    refuse(s, r == s.role ? "不能加自己为好友" : r.name + "已经是你的好友");
                } else {
                    mine.add(r.id);
                    s.send(new Packet(1019).s(1).i(r.id).t(r.name));
                    if (world().sessionOf(r.id) != null) {
                        s.send(new Packet(1019).s(6).i(r.id));
                    }
                }
                break;
            }
            case 4:
                if (mine.remove(Integer.valueOf(p.num(1)))) {
                    s.send(new Packet(1019).s(4).i(p.num(1)));
                } else {
                    refuse(s, "没有这个好友");
                }
                break;
            default:
                GameServer.log(s, "---", "1019 mode " + p.num(0) + " is not served");
        }
    }

    // ---- mail ----

    private static void mail(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        List<Mail> box = mailbox(s.role.id);
        switch (p.num(0)) {
            case 2:
                for (Mail m : box) {
                    s.send(mailEntry(m));
                }
                s.send(new Packet(1500).s(2));
                break;
            case 3:
            case 4: {
                Mail m = null;
                for (Mail each : box) {
                    if (each.id == p.num(1)) {
                        m = each;
                    }
                }
                if (m == null) {
                    refuse(s, "没有这封邮件");
                } else if (p.num(0) == 3) {
                    s.send(new Packet(1500).s(3).i(m.id).t("来自" + m.fromName + "：").t(m.text));
                } else {
                    box.remove(m);
                    s.send(new Packet(1500).s(4).i(m.id));
                }
                break;
            }
            case 5: {
                World.Role to = role(0, p.str(1).trim());
                String text = p.str(2).trim();
                if (to == null) {
                    s.send(new Packet(1500).s(5).t("没有名为" + p.str(1).trim() + "的角色，邮件未发送"));
                } else if (text.isEmpty()) {
                    s.send(new Packet(1500).s(5).t("邮件内容不能为空"));
                } else {
                    Mail m = new Mail(nextMail++, s.role.id, s.role.name, text);
                    mailbox(to.id).add(m);
                    s.send(new Packet(1500).s(5).t("邮件已发送给" + to.name));
                    Session other = world().sessionOf(to.id);
                    if (other != null) {
                        other.send(mailEntry(m));
                        other.send(new Packet(1500).s(9).b(1));
                    }
                }
                break;
            }
            default:
                GameServer.log(s, "---", "1500 mode " + p.num(0) + " is not served");
        }
    }

    private static List<Mail> mailbox(int roleId) {
        List<Mail> box = mailboxes.get(roleId);
        if (box == null) {
            box = new ArrayList<Mail>();
            mailboxes.put(roleId, box);
        }
        return box;
    }

    /** 1103 [S 0, I 0, B 0, B 1], the mail's 13 values: I sender, I mail, T sender, T text, B 0, 8 x I 0. */
    private static Packet mailEntry(Mail m) {
        return new Packet(1103).s(0).i(0).b(0).b(1).i(m.fromId).i(m.id).t(m.fromName).t(m.text).b(0)
                .i(0).i(0).i(0).i(0).i(0).i(0).i(0).i(0);
    }

    // ---- trades ----

    private static void trade(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        Trade t = trades.get(s);
        switch (p.num(0)) {
            case 0: {
                Session other = world().sessionOf(p.num(1));
                if (other == null || other == s || !other.onMap || other.role.mapId != s.role.mapId) {
                    refuse(s, "对方不在附近，无法交易");
                } else if (t != null || trades.containsKey(other)) {
                    refuse(s, t != null ? "你正在交易中" : other.role.name + "正在交易中");
                } else {
                    t = new Trade(s, other);
                    trades.put(s, t);
                    trades.put(other, t);
                    s.send(new Packet(1181).s(0).i(other.role.id).t(other.role.name));
                    other.send(new Packet(1181).s(0).i(s.role.id).t(s.role.name));
                }
                break;
            }
            case 1: {
                int amount = p.num(2);
                if (t == null || p.num(1) != 0) {
                    refuse(s, "无法放入交易");
                } else if (amount <= 0 || t.money[t.side(s)] + amount > s.role.money) {
                    refuse(s, "金钱不足");
                } else {
                    t.money[t.side(s)] += amount;
                    t.confirmed[0] = t.confirmed[1] = false;
                    Packet offer = new Packet(1181).s(1).i(s.role.id).i(0).t("金币").s(amount);
                    t.sides[0].send(offer);
                    t.sides[1].send(offer);
                }
                break;
            }
            case 2:
                if (t == null) {
                    break;
                }
                if (p.num(1) != 1) {
                    closeTrade(t, 0);
                    break;
                }
                t.confirmed[t.side(s)] = true;
                if (t.confirmed[0] && t.confirmed[1]) {
                    World.Role a = t.sides[0].role, b = t.sides[1].role;
                    a.money += t.money[1] - t.money[0];
                    b.money += t.money[0] - t.money[1];
                    closeTrade(t, 1);
                    // the money (attribute 37) as 1017 [I 0, I id, I 1, I 37, I money] tells it
                    for (Session side : t.sides) {
                        side.send(new Packet(1017).i(0).i(side.role.id).i(1).i(37).i(side.role.money));
                    }
                }
                break;
            default:
                GameServer.log(s, "---", "1181 mode " + p.num(0) + " is not served");
        }
    }

    /** 1181 [S 2, B done] to both sides: their trade pages close. */
    private static void closeTrade(Trade t, int done) {
        for (Session side : t.sides) {
            trades.remove(side);
            side.send(new Packet(1181).s(2).b(done));
        }
    }
}
