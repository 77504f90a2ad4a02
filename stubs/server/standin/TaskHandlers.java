/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Tasks. Each character's task states are kept here (0 open, 1 accepted, 2 done); a
 * task's progress is read from what the stand-in keeps of the character (money, points spent).
 *   2402 [S 0, B 0] out (HUD menu 2 / grid 2, openTaskPanel) or 1608 [S 2, I 190000] (HUD grid 1
 *        cell 4) -> 2402 [S 0, S n, B 1, n x (I id, B state, B kind, S level, S target, T name, S npc)];
 *   2402 [S 1, I task] out (a tap on page 302) -> 2402 [S 1, I id, B state, B kind, S level, T name,
 *        S 0, S 0, S target, T text, B n, n x (I template, I count), I money, B accept, B progress,
 *        B hand in], the detail on page 303 with the buttons that apply;
 *   2402 [S 3, I task] out (accept) -> 2402 [S 3, the task's list record] and the detail again;
 *   2402 [S 2, I task] out (progress) -> 2402 [S 2, B status, S progress, B kind, S target, B 1,
 *        I step, B state, T text, B 0, B mode 0], page 301;
 *   2402 [S 13, I task] out (hand in) -> 2402 [S 13, I task, B state, T text] and the reward: the
 *        money (1017 attribute 37) and the items (1008 mode 1).
 */
package standin;

import java.util.HashMap;
import java.util.Map;

final class TaskHandlers {

    /** The HUD's task-list request (grid 1 cell 4): 1608 [S 2, I LIST_PAGE]. */
    static final int LIST_PAGE = 190000;
    static final int OPEN = 0, ACCEPTED = 1, DONE = 2;

    /** A task: id, name, text, kind (0 money saved, 1 points spent), target, reward money and items. */
    static final class Task {
        final int id, kind, target, money, rewardTemplate, rewardCount;
        final String name, text, rewardName;

        Task(int id, String name, String text, int kind, int target, int money, int rewardTemplate, String rewardName, int rewardCount) {
            this.id = id; this.name = name; this.text = text; this.kind = kind; this.target = target;
            this.money = money; this.rewardTemplate = rewardTemplate; this.rewardName = rewardName; this.rewardCount = rewardCount;
        }

        int progress(World.Role r) {
            return Math.min(target, kind == 0 ? r.money : ShopHandlers.spent(r));
        }
    }

    static final Task[] TASKS = {
        new Task(190001, "积攒盘缠", "出门在外，身上要有1500两盘缠。", 0, 1500, 200, 200001, "小还丹", 2),
        new Task(190002, "初入商城", "到商城用点券买一件东西。", 1, 1, 100, 200002, "金创药", 1),
    };

    private static final Map<Integer, Map<Integer, Integer>> states = new HashMap<Integer, Map<Integer, Integer>>();

    private TaskHandlers() {
    }

    static void register() {
        GameServer.on(2402, TaskHandlers::task);
        final GameServer.Handler before = GameServer.handler(1608);
        GameServer.on(1608, (s, p) -> {
            if (s.inGame() && p.num(0) == 2 && p.num(1) == LIST_PAGE) {
                s.send(list(s.role));
            } else if (before != null) {
                before.handle(s, p);
            }
        });
    }

    private static int state(World.Role r, Task t) {
        Map<Integer, Integer> m = states.get(r.id);
        Integer state = m == null ? null : m.get(t.id);
        return state == null ? OPEN : state;
    }

    private static void setState(World.Role r, Task t, int state) {
        Map<Integer, Integer> m = states.get(r.id);
        if (m == null) {
            states.put(r.id, m = new HashMap<Integer, Integer>());
        }
        m.put(t.id, state);
    }

    private static Task find(int id) {
        for (Task t : TASKS) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private static void task(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        World.Role r = s.role;
        int mode = p.num(0);
        if (mode == 0) {
            s.send(list(r));
            return;
        }
        Task t = find(p.num(1));
        if (t == null) {
            s.send(new Packet(1519).s(0));
            return;
        }
        switch (mode) {
            case 1:
                s.send(detail(r, t));
                break;
            case 2:
                s.send(new Packet(2402).s(2).b(state(r, t)).s(t.progress(r)).b(t.kind).s(t.target).b(1)
                        .i(t.id * 10 + 1).b(t.progress(r) >= t.target ? 1 : 0)
                        .t((t.kind == 0 ? "身上的钱 " : "花费点券 ") + t.progress(r) + "/" + t.target).b(0).b(0));
                break;
            case 3:
                if (state(r, t) == OPEN) {
                    setState(r, t, ACCEPTED);
                }
                s.send(new Packet(2402).s(3).i(t.id).b(state(r, t)).b(t.kind).s(1).s(t.target).t(t.name).s(0));
                s.send(detail(r, t));
                break;
            case 13:
                if (state(r, t) == ACCEPTED && t.progress(r) >= t.target) {
                    setState(r, t, DONE);
                    r.money += t.money;
                    s.send(new Packet(2402).s(13).i(t.id).b(DONE).t("任务完成，获得金钱" + t.money));
                    s.send(new Packet(1017).i(0).i(r.id).i(1).i(37).i(r.money));
                    ItemHandlers.give(s, t.rewardTemplate, t.rewardName, t.rewardCount);
                } else {
                    s.send(new Packet(2402).s(13).i(t.id).b(state(r, t))
                            .t(state(r, t) == DONE ? "这个任务已经完成了" : "任务尚未完成：" + t.progress(r) + "/" + t.target));
                }
                break;
            default:
                s.send(new Packet(1519).s(0));
                break;
        }
    }

    /** 2402 mode 0: every task with this character's state. */
    private static Packet list(World.Role r) {
        Packet p = new Packet(2402).s(0).s(TASKS.length).b(1);
        for (Task t : TASKS) {
            p.i(t.id).b(state(r, t)).b(t.kind).s(1).s(t.target).t(t.name).s(0);
        }
        return p;
    }

    /** 2402 mode 1: the detail; the flags show accept (open), progress (accepted), hand in (accepted and reached). */
    private static Packet detail(World.Role r, Task t) {
        int state = state(r, t);
        return new Packet(2402).s(1).i(t.id).b(state).b(t.kind).s(1).t(t.name).s(0).s(0).s(t.target).t(t.text)
                .b(1).i(t.rewardTemplate).i(t.rewardCount).i(t.money)
                .b(state == OPEN ? 1 : 0).b(state == ACCEPTED ? 1 : 0).b(state == ACCEPTED && t.progress(r) >= t.target ? 1 : 0);
    }
}
