/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Rewards and the ranking. Which rewards a character has claimed is kept
 * here; a claim pays points (ShopHandlers keeps them) when the character meets the reward's level.
 *   1609 [S 1, I player] out (HUD grid 1 cell 2, page 249 "刷新") -> 1609 [S 1, B n, n x (I id, T name,
 *        B claimed)], the list on page 249;
 *   1609 [S 2, I id] out (a tap on a reward) -> 1609 [S 2, I id, B 1], 1184 [S 2, I points] and
 *        1619 [S 1, I id, T what it gave] (page 205); refused: 1619 [S 7, T...] (page 237);
 *   1157 [S 1, I page] out (page 249 "排行", page 209's page buttons) -> 1157 [S 1, I 0, I page,
 *        I pages, B n, n x (T name, B level, B class)]: every character the stand-in knows, by level,
 *        then money.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RewardHandlers {

    /** A reward: id, name, the level it needs, the points it gives. */
    static final class Reward {
        final int id, level, points;
        final String name;

        Reward(int id, String name, int level, int points) {
            this.id = id; this.name = name; this.level = level; this.points = points;
        }
    }

    static final Reward[] REWARDS = {
        new Reward(1, "新手礼包", 1, 50),
        new Reward(2, "十级礼包", 10, 100),
    };
    /** Ranking rows a page. */
    static final int RANK_PAGE_SIZE = 8;

    private static final Map<Integer, Set<Integer>> claimed = new HashMap<Integer, Set<Integer>>();

    private RewardHandlers() {
    }

    static void register() {
        GameServer.on(1609, RewardHandlers::reward);
        GameServer.on(1157, RewardHandlers::ranking);
    }

    private static Set<Integer> claimed(World.Role r) {
        Set<Integer> set = claimed.get(r.id);
        if (set == null) {
            claimed.put(r.id, set = new HashSet<Integer>());
        }
        return set;
    }

    private static void reward(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        World.Role r = s.role;
        if (p.num(0) == 1) {
            Packet list = new Packet(1609).s(1).b(REWARDS.length);
            for (Reward w : REWARDS) {
                list.i(w.id).t(w.name).b(claimed(r).contains(w.id) ? 1 : 0);
            }
            s.send(list);
            return;
        }
        Reward w = null;
        for (Reward each : REWARDS) {
            if (p.num(0) == 2 && each.id == p.num(1)) {
                w = each;
            }
        }
        if (w == null) {
            s.send(new Packet(1519).s(0));
        } else if (claimed(r).contains(w.id)) {
            s.send(new Packet(1619).s(7).t(w.name).t("已经领取过了"));
        } else if (r.level < w.level) {
            s.send(new Packet(1619).s(7).t(w.name).t("需要" + w.level + "级才能领取，您现在" + r.level + "级"));
        } else {
            claimed(r).add(w.id);
            s.send(new Packet(1609).s(2).i(w.id).b(1));
            ShopHandlers.addPoints(s, w.points);
            s.send(new Packet(1619).s(1).i(w.id).t(w.name).t("点券+" + w.points));
        }
    }

    private static void ranking(Session s, Packet p) {
        if (!s.inGame() || p.num(0) != 1) {
            return;
        }
        List<World.Role> roles = new ArrayList<World.Role>();
        for (World.Account a : GameServer.world.accounts.values()) {
            roles.addAll(a.roles);
        }
        roles.sort((a, b) -> a.level != b.level ? b.level - a.level : b.money - a.money);
        int pages = Math.max(1, (roles.size() + RANK_PAGE_SIZE - 1) / RANK_PAGE_SIZE);
        int page = Math.max(0, Math.min(pages - 1, p.num(1)));
        List<World.Role> shown = roles.subList(page * RANK_PAGE_SIZE, Math.min(roles.size(), (page + 1) * RANK_PAGE_SIZE));
        Packet list = new Packet(1157).s(1).i(0).i(page).i(pages).b(shown.size());
        for (World.Role r : shown) {
            list.t(r.name).b(r.level).b(r.job());
        }
        s.send(list);
    }
}
