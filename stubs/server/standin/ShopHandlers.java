/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Points and the shop. The points are a number this stand-in keeps per character (no
 * payment of any kind); a purchase is paid from them and refused when they are too few.
 *   1184 [S 0, I points, B type, B level] on entering the game (DialogHost keeps them, page 235
 *        shows them); [S 2, I points] after a change.
 *   1182 [S 0] out (page 235 "商城") -> 1182 [S 0, I 0, B currency, B total, B n, n x (I id, T name,
 *        T price text, I price, I template)], the goods on page 165;
 *   1182 [S 1, I id] out (a tap on goods) -> 1182 [S 1, 18 values in 1008's item order], page 166;
 *   1403 [S 31, I id] out (page 166 "购买") -> 1403 [S 31, T...], the purchase asked on page 304;
 *   1403 [S 36, I id] out (page 304 "确认购买") -> 1403 [S 36, T...] the result, and 1184 mode 2.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

final class ShopHandlers {

    /** One of the goods: id (distinct id / 1000, as page 165 keys them), name, price in points, picture template. */
    static final class Goods {
        final int id, price, template;
        final String name;

        Goods(int id, String name, int price, int template) {
            this.id = id; this.name = name; this.price = price; this.template = template;
        }
    }

    static final Goods[] GOODS = {
        new Goods(1000, "小还丹", 30, 200001),
        new Goods(2000, "金创药", 60, 200002),
        new Goods(3000, "白马", 500, 200003),
    };
    /** Points a character starts with (-Dstandin.points). */
    static final int START_POINTS = Integer.getInteger("standin.points", 100);

    private static final Map<Integer, Integer> points = new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> spent = new HashMap<Integer, Integer>();

    private ShopHandlers() {
    }

    static void register() {
        final GameServer.Handler enter = GameServer.handler(1052);
        GameServer.on(1052, (s, p) -> {
            enter.handle(s, p);
            if (s.inGame()) {
                s.send(new Packet(1184).s(0).i(points(s.role)).b(1).b(level(s.role)));
            }
        });
        GameServer.on(1182, ShopHandlers::shop);
        final GameServer.Handler before = GameServer.handler(1403);
        GameServer.on(1403, (s, p) -> {
            if (!menu(s, p) && before != null) {
                before.handle(s, p);
            }
        });
    }

    static int points(World.Role r) {
        Integer n = points.get(r.id);
        return n == null ? START_POINTS : n;
    }

    /** Points spent so far. */
    static int spent(World.Role r) {
        Integer n = spent.get(r.id);
        return n == null ? 0 : n;
    }

    /** The points level: one for every 100 points spent. */
    static int level(World.Role r) {
        return spent(r) / 100;
    }

    /** Adds (or with a negative amount takes) points and tells the client the new number. */
    static void addPoints(Session s, int amount) {
        points.put(s.role.id, points(s.role) + amount);
        s.send(new Packet(1184).s(2).i(points(s.role)));
    }

    private static Goods goods(int id) {
        for (Goods g : GOODS) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    private static void shop(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        if (p.num(0) == 0) {
            Packet list = new Packet(1182).s(0).i(0).b(1).b(GOODS.length).b(GOODS.length);
            for (Goods g : GOODS) {
                list.i(g.id).t(g.name).t(g.price + "点券").i(g.price).i(g.template);
            }
            s.send(list);
        } else if (p.num(0) == 1) {
            Goods g = goods(p.num(1));
            if (g == null) {
                s.send(new Packet(1519).s(0));
                return;
            }
            // [0]I id, [1]I owner, [2]S count, [3]S durability, [4]B slot, [5]S pos, [6]S 0, [7]I price,
            // [8]I sell price, [9]I template, [10]T name, [11]S bound, [12]S level, [13]B grade,
            // [14]I expiry, [15]S strength, [16]T, [17]B stars
            s.send(new Packet(1182).s(1).i(g.id).i(s.role.id).s(1).s(100).b(0).s(0).s(0).i(g.price).i(0)
                    .i(g.template).t(g.name).s(0).s(1).b(0).i(0).s(0).t("").b(0));
        }
    }

    private static boolean menu(Session s, Packet p) {
        int mode = p.num(0);
        if (!s.inGame() || mode != 31 && mode != 36) {
            return false;
        }
        Goods g = goods(p.num(1));
        if (g == null) {
            s.send(new Packet(1403).s(36).t("没有这件商品"));
            return true;
        }
        int have = points(s.role);
        if (mode == 31) {
            s.send(new Packet(1403).s(31).t("购买" + g.name).t("价格：" + g.price + "点券").t("现有点券：" + have));
        } else if (have < g.price) {
            GameServer.log(s, "---", "refused " + g.name + ": " + have + " < " + g.price);
            s.send(new Packet(1403).s(36).t("点券不足").t("购买" + g.name + "需要" + g.price + "点券，您现有" + have + "点券"));
        } else {
            spent.put(s.role.id, spent(s.role) + g.price);
            s.send(new Packet(1403).s(36).t("购买成功").t("获得" + g.name + "，花费" + g.price + "点券"));
            ItemHandlers.give(s, g.template, g.name, 1);
            addPoints(s, -g.price);
            s.send(new Packet(1184).s(1).b(level(s.role)));
        }
        return true;
    }
}
