/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * The character's things: the character window (1006 mode 21), item details
 * (2401 mode 2), the bag's item actions (use 1008 mode 3, split 1008 mode 1, drop 1009 mode 3, sell
 * 1009 mode 3 with a 1; -55 a failure) and
 * the title worn (1015 mode 28), forging the equipped items (1303 modes 12 and 1), gem slots (1103 modes 11, 6 and 12: list, inlay a
 * gem of the bag, level up), the warehouse (1147 modes 0 and 1: list, take out). Each role keeps its
 * own items, warehouse and slots here: the healing
 * items of its bag are BattleHandlers' (their counts stay there), the rest are listed below. The bag
 * and the equipment are told once the client is first placed on a map (after 1010 command 137).
 * Every layout is the one the client's PacketRouter handler reads (see each method).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ItemHandlers {

    /** What an item is for: worn (equipment), only carried (material), or set in a gem slot. */
    static final int EQUIPMENT = 1, MATERIAL = 2, GEM = 3;

    static final class Thing {
        final int id, template, kind, attack;
        final String name, text;
        boolean worn;
        int strengthen;
        /** How many the stack holds (1008 [3]). */
        int count = 1;

        Thing(int id, int template, int kind, int attack, String name, String text, boolean worn) {
            this.id = id; this.template = template; this.kind = kind; this.attack = attack;
            this.name = name; this.text = text; this.worn = worn;
        }

        String label() {
            return strengthen == 0 ? name : name + "+" + strengthen;
        }
    }

    /** The title a role may wear (1015 mode 28), and the roles wearing it. */
    static final String TITLE = "试炼新人";
    private static final Set<Integer> titled = new HashSet<Integer>();
    /** Money one forging costs per level the item already has (100 for +0 to +1). */
    static final int FORGE_COST = 100;
    /** The price a piece of the things below sells for (1008 [9]); the healing items sell for none. */
    static final int SELL_PRICE = 10;
    /** Gem slots 1..3 of a new role: the first open, the others locked; money a slot level costs. */
    static final int SLOTS = 3, SLOT_COST = 50;
    /** Each role's gem slots: {gem template (0 = empty), locked, level}, slot k + 1 at index k. */
    private static final Map<Integer, int[][]> slots = new HashMap<Integer, int[][]>();

    private static final Map<Integer, List<Thing>> things = new HashMap<Integer, List<Thing>>();
    /** What each role keeps in the warehouse (1147), by role id. */
    private static final Map<Integer, List<Thing>> stored = new HashMap<Integer, List<Thing>>();
    private static final Set<Session> told = new HashSet<Session>();
    /** The id the next stack split off gets. */
    private static int nextId = 3100;

    private ItemHandlers() {
    }

    static void register() {
        final GameServer.Handler unit = GameServer.handler(1010);
        GameServer.on(1010, (s, p) -> {
            boolean placed = s.onMap;
            if (unit != null) {
                unit.handle(s, p);
            }
            if (!placed && s.onMap && told.add(s)) {
                tell(s);
            }
        });
        take(1006, ItemHandlers::window);
        take(2401, ItemHandlers::details);
        take(1008, ItemHandlers::use);
        take(1009, ItemHandlers::drop);
        take(1303, ItemHandlers::forge);
        take(1103, ItemHandlers::gemSlot);
        take(1015, ItemHandlers::title);
        take(1147, ItemHandlers::warehouse);
    }

    /** The handlers registered before these, by id: the modes not served here go on to them. */
    private static final Map<Integer, GameServer.Handler> before = new HashMap<Integer, GameServer.Handler>();

    private static void take(int id, GameServer.Handler handler) {
        GameServer.Handler earlier = GameServer.handler(id);
        if (earlier != null) {
            before.put(id, earlier);
        }
        GameServer.on(id, handler);
    }

    /** A mode these handlers don't serve: to the earlier handler of the id, if any. */
    private static void pass(Session s, Packet p) {
        GameServer.Handler earlier = before.get(p.id);
        if (earlier != null) {
            earlier.handle(s, p);
        }
    }

    /** A new role's things: a sword worn; a cloth armour, six ore and a ruby in the bag. */
    static List<Thing> of(World.Role r) {
        List<Thing> list = things.get(r.id);
        if (list == null) {
            list = new ArrayList<Thing>();
            list.add(new Thing(3001, 1201, EQUIPMENT, 8, "铁剑", "攻击+8", true));
            list.add(new Thing(3002, 1202, EQUIPMENT, 0, "布甲", "防御+5", false));
            list.add(new Thing(3003, 5101, MATERIAL, 0, "铁矿石", "锻造用的矿石", false));
            list.get(2).count = 6;
            list.add(new Thing(3004, 7101, GEM, 0, "红宝石", "镶嵌后攻击+3", false));
            things.put(r.id, list);
        }
        return list;
    }

    static Thing find(World.Role r, int id) {
        for (Thing t : of(r)) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    static void leave(Session s) {
        told.remove(s);
    }

    /** The bag (the healing items first, as the battles tell them) and the equipment. */
    private static void tell(Session s) {
        for (int k = 0; k < BattleHandlers.ITEMS.length; k++) {
            if (BattleHandlers.bag(s.role)[k] > 0) {
                s.send(BattleHandlers.bagItem(s.role, k));
            }
        }
        for (Thing t : of(s.role)) {
            s.send(item(s.role, t, 1));
        }
        if (titled.contains(s.role.id)) {
            s.send(new Packet(1015).b(28).i(s.role.id).t(TITLE).i(0));
        }
    }

    /** 1015 [B 28]: the title put on or taken off -> 1015 [B 28, I id, T title ("" = none), I 0]. */
    private static void title(Session s, Packet p) {
        if (!s.inGame() || p.num(0) != 28) {
            pass(s, p);
            return;
        }
        int id = s.role.id;
        boolean on = titled.add(id);
        if (!on) {
            titled.remove(id);
        }
        s.send(new Packet(1015).b(28).i(id).t(on ? TITLE : "").i(0));
    }

    /** Something new in the bag (bought, handed out, a reward) -> 1008 mode 1. */
    static void give(Session s, int template, String name, int count) {
        Thing t = new Thing(nextId++, template, MATERIAL, 0, name, name, false);
        t.count = count;
        of(s.role).add(t);
        s.send(item(s.role, t, 1));
    }

    /** The bag slot of a carried thing (1..15, after the healing items), 0 for a worn one. */
    private static int slot(World.Role r, Thing t) {
        if (t.worn) {
            return 0;
        }
        return BattleHandlers.ITEMS.length + of(r).indexOf(t) + 1;
    }

    /**
     * 1008 mode 1 (new) or 3 (changed), an item: [B mode, I item, I owner, S count, S durability,
     * B bag slot (0 = worn, -55 = the action failed), S slot, S 0, I price, I sell price, I template,
     * T name, S bind, S level, B grade, I expiry, S strengthening, T "", B stars, T description,
     * T owner name, T extra, B flags]. Mode 12 (a worn item changed) has the same layout.
     */
    private static Packet item(World.Role r, Thing t, int mode) {
        return itemAt(r, t, mode, slot(r, t));
    }

    private static Packet itemAt(World.Role r, Thing t, int mode, int slot) {
        return new Packet(1008).b(mode).i(t.id).i(r.id).s(t.count).s(100).b(slot).s(slot).s(0).i(0).i(SELL_PRICE)
                .i(t.template).t(t.label()).s(0).s(1).b(0).i(0).s(t.strengthen).t("").b(0)
                .t(t.text).t(r.name).t("").b(0);
    }

    /** 1006 [S 21] -> 1006 [S 21, T lines...]: the character window's lines (page 8). */
    private static void window(Session s, Packet p) {
        if (!s.inGame() || p.num(0) != 21) {
            pass(s, p);
            return;
        }
        World.Role r = s.role;
        int attack = 10;
        StringBuilder worn = new StringBuilder();
        for (Thing t : of(r)) {
            if (t.worn) {
                attack += t.attack + 5 * t.strengthen;
                worn.append(worn.length() == 0 ? "" : "、").append(t.label());
            }
        }
        for (int[] slot : slotsOf(r)) {
            attack += slot[0] != 0 ? 3 + slot[2] : 0;
        }
        s.send(new Packet(1006).s(21).t("名字：" + r.name).t("等级：" + r.level).t("称号：" + (titled.contains(r.id) ? TITLE : "无"))
                .t("攻击：" + attack).t("金钱：" + r.money).t("装备：" + (worn.length() == 0 ? "无" : worn.toString())));
    }

    /** 2401 [S 2, I item] -> 2401 [S 2, I item, I template, I 0, T name, T state, T more] (page 9). */
    private static void details(Session s, Packet p) {
        if (!s.inGame() || p.num(0) != 2) {
            pass(s, p);
            return;
        }
        Thing t = find(s.role, p.num(1));
        if (t == null) {
            for (int k = 0; k < BattleHandlers.ITEMS.length; k++) {
                if (BattleHandlers.ITEMS[k][0] == p.num(1)) {
                    s.send(new Packet(2401).s(2).i(p.num(1)).i(BattleHandlers.ITEM_TEMPLATE).i(0)
                            .t(BattleHandlers.ITEM_NAMES[k]).t("数量" + BattleHandlers.bag(s.role)[k])
                            .t("恢复" + BattleHandlers.ITEMS[k][1] + "点生命"));
                    return;
                }
            }
            s.send(new Packet(1519).s(0));
            return;
        }
        s.send(new Packet(2401).s(2).i(t.id).i(t.template).i(0).t(t.label())
                .t(t.worn ? "已装备" : "在背包中").t(t.text + (t.strengthen > 0 ? "，强化+" + t.strengthen : "")));
    }

    /**
     * 1008 [B 3, I item], use: a healing item is used up one by one (its new count, or 1009 mode 3
     * when none is left); equipment is put on (slot 0), taking off what was worn of the same
     * template family; anything else fails (slot -55).
     */
    private static void use(Session s, Packet p) {
        if (s.inGame() && p.num(0) == 1) {
            split(s, p.num(1));
            return;
        }
        if (!s.inGame() || p.num(0) != 3) {
            pass(s, p);
            return;
        }
        World.Role r = s.role;
        int id = p.num(1);
        for (int k = 0; k < BattleHandlers.ITEMS.length; k++) {
            int[] bag = BattleHandlers.bag(r);
            if (BattleHandlers.ITEMS[k][0] == id && bag[k] > 0) {
                bag[k]--;
                s.send(bag[k] > 0 ? BattleHandlers.bagItem(r, k) : new Packet(1009).s(3).i(id).b(0));
                return;
            }
        }
        Thing t = find(r, id);
        if (t == null || t.kind != EQUIPMENT || t.worn) {
            s.send(t == null ? new Packet(1009).s(3).i(id).b(-55) : itemAt(r, t, 3, -55));
            return;
        }
        for (Thing other : of(r)) {
            if (other.worn && other.template == t.template) {
                other.worn = false;
                s.send(item(r, other, 3));
            }
        }
        t.worn = true;
        s.send(item(r, t, 3));
    }

    /**
     * 1008 [B 1, I item], split: a carried stack of two or more is parted in halves, the second a new
     * item at the bag's end -> 1008 mode 3 (the first, its new count) and 1008 mode 1 (the new one);
     * a single item, a healing item (one count kept by the battles) or a worn one fails (slot -55).
     */
    private static void split(Session s, int id) {
        World.Role r = s.role;
        Thing t = find(r, id);
        if (t == null || t.worn || t.count < 2) {
            s.send(t == null ? new Packet(1009).s(3).i(id).b(-55) : itemAt(r, t, 3, -55));
            return;
        }
        Thing half = new Thing(nextId++, t.template, t.kind, t.attack, t.name, t.text, false);
        half.count = t.count / 2;
        t.count -= half.count;
        of(r).add(half);
        s.send(item(r, t, 3));
        s.send(item(r, half, 1));
    }

    /**
     * 1009 [S 3, I item], drop, or [S 3, I item, B 1], sell -> 1009 [S 3, I item, B 0] (gone) or
     * [.., B -55] (not in the bag); a sale adds the sell price the item record tells (1008 [9]) per
     * piece -> 1017 [I 0, I id, I 1, I 37, I money].
     */
    private static void drop(Session s, Packet p) {
        if (!s.inGame() || p.num(0) != 3) {
            pass(s, p);
            return;
        }
        World.Role r = s.role;
        int id = p.num(1);
        boolean healing = false;
        for (int k = 0; k < BattleHandlers.ITEMS.length; k++) {
            if (BattleHandlers.ITEMS[k][0] == id && BattleHandlers.bag(r)[k] > 0) {
                BattleHandlers.bag(r)[k] = 0;
                healing = true;
            }
        }
        Thing t = healing ? null : find(r, id);
        if (!healing && (t == null || t.worn)) {
            s.send(new Packet(1009).s(3).i(id).b(-55));
            return;
        }
        if (t != null) {
            of(r).remove(t);
        }
        s.send(new Packet(1009).s(3).i(id).b(0));
        if (p.num(2) == 1) {
            r.money += t == null ? 0 : SELL_PRICE * t.count;
            s.send(new Packet(1017).i(0).i(r.id).i(1).i(37).i(r.money));
        }
    }

    /**
     * 1303 [B 12] -> 1303 [B 12, B n, n x (I item, T name)], the worn items that can be forged;
     * 1303 [S 1, I item] forges one for FORGE_COST x (its level + 1) money -> 1303 [B 1, B ok, T text],
     * then 1008 mode 12 (the worn item anew) and 1017 [I 0, I id, I 1, I 37, I money].
     */
    private static void forge(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        World.Role r = s.role;
        if (p.num(0) == 12) {
            Packet list = new Packet(1303).b(12).b(0);
            int n = 0;
            for (Thing t : of(r)) {
                if (t.worn) {
                    list.i(t.id).t(t.label());
                    n++;
                }
            }
            s.send(list.set(1, (byte) n));
            return;
        }
        if (p.num(0) != 1) {
            pass(s, p);
            return;
        }
        Thing t = find(r, p.num(1));
        if (t == null || !t.worn) {
            s.send(new Packet(1303).b(1).b(0).t("只能锻造身上的装备"));
            return;
        }
        int cost = FORGE_COST * (t.strengthen + 1);
        if (r.money < cost) {
            s.send(new Packet(1303).b(1).b(0).t("金钱不足，锻造需要" + cost));
            return;
        }
        r.money -= cost;
        t.strengthen++;
        s.send(new Packet(1303).b(1).b(1).t("锻造成功：" + t.label() + "，花费" + cost));
        s.send(item(r, t, 12));
        s.send(new Packet(1017).i(0).i(r.id).i(1).i(37).i(r.money));
    }

    static int[][] slotsOf(World.Role r) {
        int[][] list = slots.get(r.id);
        if (list == null) {
            list = new int[SLOTS][];
            for (int k = 0; k < SLOTS; k++) {
                list[k] = new int[]{0, k == 0 ? 0 : 1, 0};
            }
            slots.put(r.id, list);
        }
        return list;
    }

    /**
     * 1103 [S 11] -> 1103 [S 11, B n, n x (I slot, I gem, B locked, S level)]: the gem slots (page 207);
     * 1103 [S 6, I slot] sets the bag's first gem in that open, empty slot -> 1009 [S 3, I gem item, B 0]
     * and 1103 [S 6, I slot, I gem]; 1103 [S 12, I slot] raises a slot with a gem a level for
     * SLOT_COST x (level + 1) money -> 1103 [S 12, I slot, S level] and 1017 (money). What can't be
     * done is told (1004 type 2023, the message box).
     */
    private static void gemSlot(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        World.Role r = s.role;
        int[][] list = slotsOf(r);
        int mode = p.num(0);
        if (mode == 11) {
            Packet answer = new Packet(1103).s(11).b(SLOTS);
            for (int k = 0; k < SLOTS; k++) {
                answer.i(k + 1).i(list[k][0]).b(list[k][1]).s(list[k][2]);
            }
            s.send(answer);
            return;
        }
        int k = p.num(1) - 1;
        int[] slot = k >= 0 && k < SLOTS ? list[k] : null;
        if (mode != 6 && mode != 12) {
            pass(s, p);
            return;
        }
        if (slot == null) {
            return;
        }
        if (slot[1] != 0) {
            s.send(AccountHandlers.message(2023, "", "这个凹槽还没有开启"));
            return;
        }
        if (mode == 6) {
            Thing gem = null;
            for (Thing t : of(r)) {
                if (t.kind == GEM && gem == null) {
                    gem = t;
                }
            }
            if (slot[0] != 0 || gem == null) {
                s.send(AccountHandlers.message(2023, "", slot[0] != 0 ? "凹槽里已有宝石" : "背包里没有宝石"));
                return;
            }
            of(r).remove(gem);
            slot[0] = gem.template;
            s.send(new Packet(1009).s(3).i(gem.id).b(0));
            s.send(new Packet(1103).s(6).i(k + 1).i(slot[0]));
            return;
        }
        int cost = SLOT_COST * (slot[2] + 1);
        if (slot[0] == 0 || r.money < cost) {
            s.send(AccountHandlers.message(2023, "", slot[0] == 0 ? "凹槽里还没有宝石" : "金钱不足，升级需要" + cost));
            return;
        }
        r.money -= cost;
        slot[2]++;
        s.send(new Packet(1103).s(12).i(k + 1).s(slot[2]));
        s.send(new Packet(1017).i(0).i(r.id).i(1).i(37).i(r.money));
    }

    /** A new role's warehouse: a return scroll and a wooden shield. */
    static List<Thing> storedOf(World.Role r) {
        List<Thing> list = stored.get(r.id);
        if (list == null) {
            list = new ArrayList<Thing>();
            list.add(new Thing(3005, 5102, MATERIAL, 0, "回城符", "回到试炼村", false));
            list.add(new Thing(3006, 1203, EQUIPMENT, 0, "木盾", "防御+3", false));
            stored.put(r.id, list);
        }
        return list;
    }

    /**
     * 1147 [S 0] -> 1147 [S 0, T name...], the warehouse's items (page 216); 1147 [S 1, B index] takes
     * that item out into the bag -> 1008 mode 1 (the new bag item), then 1147 [S 1, T name...] (what is left).
     */
    private static void warehouse(Session s, Packet p) {
        if (!s.inGame() || p.num(0) != 0 && p.num(0) != 1) {
            pass(s, p);
            return;
        }
        World.Role r = s.role;
        List<Thing> list = storedOf(r);
        int mode = p.num(0);
        if (mode == 1) {
            int index = p.num(1);
            if (index < 0 || index >= list.size()) {
                s.send(AccountHandlers.message(2023, "", "仓库里没有这件物品"));
                return;
            }
            Thing t = list.remove(index);
            of(r).add(t);
            s.send(item(r, t, 1));
        }
        Packet answer = new Packet(1147).s(mode);
        for (Thing t : list) {
            answer.t(t.label());
        }
        s.send(answer);
    }
}
