/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Battles: a monster encounter (2405 type 6 next to a type-200 NPC, or type 0 on a
 * monster) starts a turn-based battle with the player and that monster (walked into, type 6, the
 * monster walks in: 1048 modes 3 and 2, then 1050 [S 1]); each command (1041) is
 * played as a round computed from the command and the units' numbers (HP, attack, defence, SP)
 * kept here; victory or defeat ends it, a defeat offers revival (1049). A role's bag holds a few
 * healing items (1008, told at its first battle); one used in battle (1041 cmd 4) heals and is gone.
 * Every layout is the one the client's PacketRouter handler reads (see each method).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BattleHandlers {

    private BattleHandlers() {
    }

    /** One combatant: its key ([15] of 1048, the id every battle packet names) and its numbers. */
    static final class Fighter {
        final int key, kind, side, slot, model, level;
        final String name;
        int hp, maxHp, sp, maxSp, attack, defence;

        Fighter(int key, int kind, int side, int slot, int model, int level, String name) {
            this.key = key; this.kind = kind; this.side = side; this.slot = slot; this.model = model;
            this.level = level; this.name = name;
        }

        boolean alive() {
            return hp > 0;
        }
    }

    /** A running battle of one session. */
    static final class Battle {
        final World.Npc npc;
        final Fighter player;
        final List<Fighter> fighters = new ArrayList<Fighter>();
        int round;
        int resultKey;
        /** Set once the round's records are out, cleared when the client reports their playback (1040 phase 2). */
        boolean playing;
        /** What the end of the playback brings: 0 next round, 1 victory, 2 defeat, 3 fled. */
        int outcome;

        Battle(World.Npc npc, Fighter player) {
            this.npc = npc;
            this.player = player;
        }

        Fighter find(int key) {
            for (Fighter f : fighters) {
                if (f.key == key) {
                    return f;
                }
            }
            return null;
        }

        Fighter firstEnemyOf(Fighter f) {
            for (Fighter other : fighters) {
                if (other.side != f.side && other.alive()) {
                    return other;
                }
            }
            return null;
        }

        boolean sideAlive(int side) {
            for (Fighter f : fighters) {
                if (f.side == side && f.alive()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The skills the stand-in knows (1041 cmd 99, p3): id -> {SP cost, attack multiplier in percent}. */
    static final int[][] SKILLS = {{1001, 20, 200}};
    static final String[] SKILL_NAMES = {"重击"};
    /** Healing items (1041 cmd 4, p3): item id -> HP restored. */
    static final int[][] ITEMS = {{2001, 50}};
    static final String[] ITEM_NAMES = {"伤药"};
    /** Their template (1008 [10]): its hundreds digit 1 makes the client aim them at its own side. */
    static final int ITEM_TEMPLATE = 1100;
    /** How many of each a role's bag holds at first. */
    static final int ITEM_STOCK = 3;
    /** The healing items each role still holds, in ITEMS order, by role id. */
    private static final Map<Integer, int[]> bags = new HashMap<Integer, int[]>();
    /** 1042 [8], the effect code: its last digit 2 sends the actor up to the target to strike. */
    static final int STRIKE = 2;
    /** Monster keys in battle lie above the NPC ids. */
    static final int MONSTER_KEY = 50000000;

    private static final Map<Session, Battle> battles = new HashMap<Session, Battle>();
    /** The player's HP between battles (a defeat leaves 0 until revival), by role id. */
    private static final Map<Integer, Integer> playerHp = new HashMap<Integer, Integer>();
    /** The monsters each session has beaten on its present map (gone from it until the map is entered again). */
    private static final Map<Session, Set<Integer>> beaten = new HashMap<Session, Set<Integer>>();
    /** Sessions that have been told their skills (1141 adds to the client's list). */
    private static final Set<Session> skillsTold = new HashSet<Session>();

    static void register() {
        final GameServer.Handler before = GameServer.handler(2405);
        GameServer.on(2405, (s, p) -> {
            if (!encounter(s, p) && before != null) {
                before.handle(s, p);
            }
        });
        GameServer.on(1041, BattleHandlers::command);
        GameServer.on(1040, BattleHandlers::playbackDone);
        GameServer.on(1050, (s, p) -> GameServer.log(s, "---", "battle entry shown"));
        GameServer.on(1056, (s, p) -> GameServer.log(s, "---", "battle closed by the client"));
        GameServer.on(1049, BattleHandlers::revive);
    }

    static boolean inBattle(Session s) {
        return battles.containsKey(s);
    }

    /** The player's numbers: HP 80 + 20 a level (kept between battles), attack 20 + 5 a level, defence 5, SP 100. */
    private static Fighter playerFighter(World.Role r) {
        Fighter f = new Fighter(r.id, 1, 0, 1, r.model(), r.level, r.name);
        f.maxHp = 80 + 20 * r.level;
        Integer kept = playerHp.get(r.id);
        f.hp = kept == null ? f.maxHp : Math.min(kept, f.maxHp);
        f.maxSp = 100;
        f.sp = 100;
        f.attack = 20 + 5 * r.level;
        f.defence = 5;
        return f;
    }

    /** A monster's numbers from its template: the fox (300102) is far stronger than the boar. */
    private static Fighter monsterFighter(World.Npc n) {
        // The battle model is of family 2 (UnitSprite.setTypeCode builds families 1 and 2 from the base
        // animation); the map's template family 3 has no battle art.
        Fighter f = new Fighter(MONSTER_KEY + n.id, 4, 1, 1, 200000 + n.template % 1000, 1, n.name);
        boolean strong = n.template == 300102;
        f.maxHp = strong ? 400 : 60;
        f.hp = f.maxHp;
        f.attack = strong ? 60 : 12;
        f.defence = 3;
        return f;
    }

    // ---- start: 2405 [B 1, I npc, I 0, S x, S y, S type, S 0] ----

    private static boolean encounter(Session s, Packet p) {
        if (!s.inGame() || !s.onMap) {
            return false;
        }
        int type = p.num(5);
        World.Npc npc = null;
        for (World.Npc n : GameServer.world.npcs) {
            if (n.id == p.num(1) && n.mapId == s.role.mapId && (n.type == 200 || n.type == 201)) {
                npc = n;
            }
        }
        if (npc == null || (type != 6 && type != 0)) {
            return false;
        }
        Set<Integer> gone = beaten.get(s);
        if (gone != null && gone.contains(npc.id)) {
            s.send(new Packet(1519).s(0)); // a request sent before the client dropped it
            return true;
        }
        if (battles.containsKey(s)) {
            s.send(new Packet(1519).s(0));
            return true;
        }
        Fighter player = playerFighter(s.role);
        if (!player.alive()) {
            // the revival offer (1049 mode 1) is open: no fight before it is answered
            s.send(new Packet(1519).s(0));
            return true;
        }
        Battle b = new Battle(npc, player);
        b.fighters.add(player);
        b.fighters.add(monsterFighter(npc));
        battles.put(s, b);
        s.send(status(s, true));
        if (skillsTold.add(s)) {
            s.send(skills());
            for (int k = 0; k < ITEMS.length; k++) {
                s.send(bagItem(s.role, k));
            }
        }
        // the units shown at once come before the round that opens the battle page (1040 phase 1
        // refreshes them there, so its first frame has the player's unit)
        for (Fighter f : b.fighters) {
            if (type != 6 || f.side == player.side) {
                s.send(unit(0, f));
            }
        }
        startRound(s, b);
        for (Fighter f : b.fighters) {
            if (type == 6 && f.side != player.side) {
                // the walk-in opening of a battle the player walked into: the monster is kept
                // (mode 3, not yet shown) and queued to walk in (mode 2)
                s.send(unit(3, f));
                s.send(unit(2, f));
            }
        }
        if (type == 6) {
            // 1050 [S 1] plays the queue; once all have walked in the client shows the fighters at
            // their places and reports it (1050 [S 2, I round, I id])
            s.send(new Packet(1050).s(1));
        }
        return true;
    }

    /**
     * 1141 [I n, n x (I 0, I skill id, T name, I SP cost, I 0, I 0, I 0, I 0 (any target state),
     * I 3 (target: an enemy))]: the player's skills, listed on the battle's skill page 26.
     */
    private static Packet skills() {
        Packet p = new Packet(1141).i(SKILLS.length);
        for (int k = 0; k < SKILLS.length; k++) {
            p.i(0).i(SKILLS[k][0]).t(SKILL_NAMES[k]).i(SKILLS[k][1]).i(0).i(0).i(0).i(0).i(3);
        }
        return p;
    }

    /**
     * 1017 [I 0, I id, I 1, I 33, I flags]: the player's status flags, with 0x10 while fighting
     * (the client then sends no encounters and does not walk), the dungeon flag where it is one and
     * the team's (SocialHandlers.teamFlags).
     */
    private static Packet status(Session s, boolean fighting) {
        int flags = (MapData.get(s.role.mapId).dungeon ? DungeonHandlers.PLAYER_FLAG : 0) | SocialHandlers.teamFlags(s.role.id);
        return new Packet(1017).i(0).i(s.role.id).i(1).i(33).i(fighting ? flags | 0x10 : flags);
    }

    /** 1040 [S phase, I unit, B 0, I 0, I 0, I 0, I 0]. */
    private static Packet phase(int phase, int unit) {
        return new Packet(1040).s(phase).i(unit).b(0).i(0).i(0).i(0).i(0);
    }

    private static void startRound(Session s, Battle b) {
        b.round++;
        b.playing = false;
        s.send(phase(1, 0));
    }

    /**
     * 1048, one combatant (20 values): [0]S mode, [1]I key, [2]I model, [3]I 0, [4]I 0, [5]I HP,
     * [6]B level, [7]S 0, [8]S side, [9]I 0, [10]S 0, [11]T name, [12]S SP, [13]S kind (1 player,
     * 4 monster), [14]S slot, [15]I key, [16]I SP, [17]I max HP, [18]I max SP, [19]B 0.
     */
    private static Packet unit(int mode, Fighter f) {
        return new Packet(1048).s(mode).i(f.key).i(f.model).i(0).i(0).i(f.hp).b(f.level).s(0).s(f.side).i(0).s(0)
                .t(f.name).s(f.sp).s(f.kind).s(f.slot).i(f.key).i(f.sp).i(f.maxHp).i(f.maxSp).b(0);
    }

    // ---- a round: 1041 [S cmd, B round-1, I actor, I actor slot, I target, I target slot, I p3, I p4, B auto, I 0] ----

    private static void command(Session s, Packet p) {
        Battle b = battles.get(s);
        int cmd = p.num(0);
        if (b == null || cmd == 201) {
            return; // 201: auto mode switched, nothing to answer
        }
        if (b.playing) {
            GameServer.log(s, "---", "1041 while round " + b.round + " plays back, ignored");
            return;
        }
        b.playing = true;
        Fighter player = b.player;
        Fighter target = b.find(p.num(4));
        if (cmd == 6) {
            MapData m = MapData.get(s.role.mapId);
            if (!m.dungeon) {
                b.outcome = 3;
                s.send(tip(2, "你逃离了战斗"));
                finish(s, b);
                return;
            }
        } else if (cmd == 4) {
            int heal = lookup(ITEMS, p.num(6));
            int[] bag = bag(s.role);
            int k = 0;
            while (k < ITEMS.length && ITEMS[k][0] != p.num(6)) {
                k++;
            }
            if (heal > 0 && bag[k] > 0) {
                bag[k]--;
                s.send(bag[k] > 0 ? bagItem(s.role, k) : new Packet(1009).s(3).i(ITEMS[k][0]).b(0));
                heal = Math.min(heal, player.maxHp - player.hp);
                player.hp += heal;
                act(s, b, 4, player, player, new int[]{player.key, 22, heal});
            }
        } else if (cmd == 99) {
            int skill = p.num(6);
            int[] def = null;
            for (int[] k : SKILLS) {
                if (k[0] == skill) {
                    def = k;
                }
            }
            if (def != null && player.sp >= def[1]) {
                if (target == null || target.side == player.side || !target.alive()) {
                    target = b.firstEnemyOf(player);
                }
                player.sp -= def[1];
                strike(s, b, 99, player, target, player.attack * def[2] / 100, -def[1]);
            } else {
                s.send(tip(1, "SP不足"));
            }
        } else {
            // cmd 1 (attack) and anything unknown: a plain attack on the target, or the first living enemy
            if (target == null || target.side == player.side || !target.alive()) {
                target = b.firstEnemyOf(player);
            }
            strike(s, b, 1, player, target, player.attack, 0);
        }
        // the monsters still standing answer
        for (Fighter f : b.fighters) {
            if (f.side != player.side && f.alive() && player.alive()) {
                strike(s, b, 1, f, player, f.attack, 0);
            }
        }
        if (!b.sideAlive(1)) {
            b.outcome = 1;
        } else if (!player.alive()) {
            b.outcome = 2;
        } else {
            b.outcome = 0;
        }
        s.send(phase(2, 0));
    }

    static int[] bag(World.Role r) {
        int[] bag = bags.get(r.id);
        if (bag == null) {
            bag = new int[ITEMS.length];
            java.util.Arrays.fill(bag, ITEM_STOCK);
            bags.put(r.id, bag);
        }
        return bag;
    }

    /**
     * 1008 mode 1, a bag item: [B 1, I item, I owner, S count, S durability, B bag slot, S slot, S 0,
     * I price, I sell price, I template, T name, S bind, S level, B grade, I expiry, S strengthening,
     * T "", B stars, T description, T owner name, T extra, B flags].
     */
    static Packet bagItem(World.Role r, int k) {
        return new Packet(1008).b(1).i(ITEMS[k][0]).i(r.id).s(bag(r)[k]).s(0).b(k + 1).s(k + 1).s(0).i(0).i(0)
                .i(ITEM_TEMPLATE).t(ITEM_NAMES[k]).s(0).s(1).b(0).i(0).s(0).t("").b(0)
                .t("恢复" + ITEMS[k][1] + "点生命").t("").t("").b(0);
    }

    private static int lookup(int[][] table, int id) {
        for (int[] row : table) {
            if (row[0] == id) {
                return row[1];
            }
        }
        return 0;
    }

    /** An attack of power on the target: damage = power - defence (at least 1); SP change on the actor. */
    private static void strike(Session s, Battle b, int actionType, Fighter actor, Fighter target, int power, int spChange) {
        if (target == null) {
            return;
        }
        int damage = Math.max(1, power - target.defence);
        damage = Math.min(damage, target.hp);
        target.hp -= damage;
        List<int[]> results = new ArrayList<int[]>();
        results.add(new int[]{target.key, 22, -damage});
        if (spChange != 0) {
            results.add(new int[]{actor.key, 31, spChange});
        }
        if (!target.alive()) {
            results.add(new int[]{target.key, 7, 0});
        }
        act(s, b, actionType, actor, target, results.toArray(new int[0][]));
    }

    /**
     * One action: 1059 [S key, I n, n x (I unit, I actor, I 0, I kind, I amount, T "", I 1, I 0, I 0)]
     * (kinds 22 HP change, 31 SP change, 7 death), then the record 1042 [I 0, I actor, I target,
     * I 0, I 0, I action type, I 0, I 1 (cooldown), I effect, I 0, I key, T ""]; effect digit 2
     * (STRIKE) makes the actor run up and hit (the hit shows the HP change), 0 acts in place.
     */
    private static void act(Session s, Battle b, int actionType, Fighter actor, Fighter target, int[]... results) {
        act(s, b, actionType, actionType == 4 ? 0 : STRIKE, actor, target, results);
    }

    private static void act(Session s, Battle b, int actionType, int effect, Fighter actor, Fighter target, int[]... results) {
        int key = ++b.resultKey;
        Packet list = new Packet(1059).s(key).i(results.length);
        for (int[] r : results) {
            list.i(r[0]).i(actor.key).i(0).i(r[1]).i(r[2]).t("").i(1).i(0).i(0);
        }
        s.send(list);
        s.send(new Packet(1042).i(0).i(actor.key).i(target.key).i(0).i(0).i(actionType).i(0).i(1).i(effect).i(0).i(key).t(""));
    }

    /** 1044 [I 0, I code, T tip, I 0]: a tip on the battle page. */
    private static Packet tip(int code, String text) {
        return new Packet(1044).i(0).i(code).t(text).i(0);
    }

    // ---- 1040 [S 2, I 1500, B 0, I ms, I round-1, I 0, I 0]: the round has been played back ----

    private static void playbackDone(Session s, Packet p) {
        Battle b = battles.get(s);
        if (b == null || p.num(0) != 2 || !b.playing) {
            return;
        }
        if (b.outcome == 0) {
            startRound(s, b);
        } else {
            finish(s, b);
        }
    }

    /**
     * The end: 1040 phase 6 for the player (the client closes the battle page), 1040 phase 0 (the
     * client answers 1056); then a victory summary 1049 [S 3, 7 x I (exp, pet exp, mount exp, money,
     * learning, experience, spirit), T, B 0, T, T], or the revival offer 1049 [S 1].
     */
    private static void finish(Session s, Battle b) {
        battles.remove(s);
        World.Role r = s.role;
        playerHp.put(r.id, b.player.hp);
        s.send(phase(6, r.id));
        s.send(phase(0, 0));
        s.send(status(s, false));
        if (b.outcome == 1) {
            // the beaten monster leaves this player's map until the map is entered again:
            // 2031 [I id, I 0, I 0, I 0, S 2]
            s.send(new Packet(2031).i(b.npc.id).i(0).i(0).i(0).s(2));
            Set<Integer> gone = beaten.get(s);
            if (gone == null) {
                beaten.put(s, gone = new HashSet<Integer>());
            }
            gone.add(b.npc.id);
            int exp = 10 * b.round + 20, money = 5 + b.npc.template % 100;
            r.money += money;
            r.exp += exp;
            s.send(vitals(r));
            s.send(new Packet(1049).s(3).i(exp).i(0).i(0).i(money).i(0).i(0).i(0).t("击败了" + b.npc.name).b(0).t("").t(""));
        } else {
            s.send(vitals(r));
            if (b.outcome == 2) {
                s.send(new Packet(1049).s(1));
            }
        }
    }

    /**
     * 1017 [I 0, I id, I 4, then attribute and value: 2 HP, 3 max HP, 15 experience, 37 money]: the
     * player's numbers as kept here, read by the HUD's bars (AutoPathUnit.getHp, getMaxHp, getExp);
     * also told as the character enters the game, after its player record.
     */
    static Packet vitals(World.Role r) {
        Fighter f = playerFighter(r);
        return new Packet(1017).i(0).i(r.id).i(4).i(2).i(f.hp).i(3).i(f.maxHp).i(15).i(r.exp).i(37).i(r.money);
    }

    // ---- 1049 [S 1, I choice]: revival, 0 normal (back to the map's spawn), 1 where the player fell ----

    private static void revive(Session s, Packet p) {
        if (!s.inGame() || p.num(0) != 1) {
            return;
        }
        World.Role r = s.role;
        Integer hp = playerHp.get(r.id);
        if (hp == null || hp > 0) {
            return;
        }
        int maxHp = 80 + 20 * r.level;
        if (p.num(1) == 1) {
            playerHp.put(r.id, maxHp / 2);
        } else {
            playerHp.put(r.id, maxHp);
            MapData m = MapData.get(r.mapId);
            r.placeAt(m.spawnX, m.spawnY);
            r.arrivedAt = System.currentTimeMillis();
        }
        // 1010 event 137 [I 0, I id, S tile x, S tile y, S 0, I 0, S 137] puts the player there
        s.send(new Packet(1010).i(0).i(r.id).s(r.tileX()).s(r.tileY()).s(0).i(0).s(137));
        s.send(vitals(r));
        s.send(AccountHandlers.message(2023, "SYSTEM", "你已复活"));
    }

    /** A map entered (1110): its monsters are all there again for this session. */
    static void entered(Session s) {
        beaten.remove(s);
    }

    /** A session that leaves drops its battle. */
    static void leave(Session s) {
        battles.remove(s);
        skillsTold.remove(s);
        beaten.remove(s);
        DungeonHandlers.leave(s);
    }
}
