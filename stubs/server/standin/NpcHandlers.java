/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * NPC dialogue: a tap on a talking NPC (types 2, 3, 9, 10, 38) sends 2405 type 0; the
 * answer is the page-6 dialogue under the same id, read by Settings.handleNpcTalk
 * [B 1, I npc, I 0, S 0, B option id, B kind, T text] (kind 1 text, 2 an option, 6 close, 100 show).
 * The chosen option comes back as the type of another 2405 (DialogHost.npcPageAction). Taking the
 * rations is confirmed on a 1605 dialog whose button sends the confirming 2405; who has taken them
 * is kept here, by character.
 * Battles take 2405 first (BattleHandlers) and pass the rest on to this handler.
 */
package standin;

import java.util.HashSet;
import java.util.Set;

final class NpcHandlers {

    /** The options (type of the 2405 that chooses them) and the one sent by the rations dialog. */
    static final int TALK = 0, ASK = 1, RATIONS = 2, BYE = 3, TAKE = 4, BOARD = 5;
    /** The village notice board, a page the client has no file of. */
    static final int BOARD_PAGE = 280;
    /** The rations' template (1008 [10]). */
    static final int RATIONS_TEMPLATE = 5103;

    private static final Set<Integer> fed = new HashSet<Integer>();

    private NpcHandlers() {
    }

    static void register() {
        final GameServer.Handler before = GameServer.handler(2405);
        GameServer.on(2405, (s, p) -> {
            if (!talk(s, p) && before != null) {
                before.handle(s, p);
            }
        });
        GameServer.on(1608, NpcHandlers::pageAsked);
    }

    private static boolean talk(Session s, Packet p) {
        if (!s.inGame()) {
            return false;
        }
        World.Npc npc = null;
        for (World.Npc n : GameServer.world.npcs) {
            if (n.id == p.num(1) && n.mapId == s.role.mapId
                    && (n.type == 2 || n.type == 3 || n.type == 9 || n.type == 10 || n.type == 38)) {
                npc = n;
            }
        }
        if (npc == null) {
            return false;
        }
        int type = p.num(5);
        GameServer.log(s, "---", npc.name + " talk " + type);
        switch (type) {
            case TALK:
                page(s, npc, npc.line, true);
                break;
            case ASK: {
                StringBuilder beasts = new StringBuilder();
                int count = 0;
                for (World.Npc n : GameServer.world.npcs) {
                    if (n.mapId == npc.mapId && (n.type == 200 || n.type == 201)) {
                        beasts.append(count++ == 0 ? "" : "、").append(n.name);
                    }
                }
                page(s, npc, count == 0 ? "这里很太平。" : "附近有" + count + "只野兽出没：" + beasts + "，出门小心。", true);
                break;
            }
            case RATIONS:
                if (fed.contains(s.role.id)) {
                    page(s, npc, "你已经领过干粮了。", false);
                } else {
                    s.send(line(npc, 0, 6, ""));
                    // 1605 [T text, cmd, a, b, I n, n extras]: 确定 (button 1, mode b % 100000 = 1) sends
                    // 2405 [S 1, I npc, I 0, S x, S y, S TAKE, S 0]; 返回 (mode 1 / 100000 = 0) sends nothing.
                    s.send(new Packet(1605).t(npc.name + "：要领一份干粮吗？").s(2405).i(1).i(npc.id).i(5)
                            .i(0).s(p.num(3)).s(p.num(4)).s(TAKE).s(0));
                }
                break;
            case BOARD:
                // 1608 mode 10 opens the page from the client's record store ui<page>; without it the
                // client asks (1608 mode 1, pageAsked). 2500 fills it when it is open.
                s.send(line(npc, 0, 6, ""));
                s.send(new Packet(1608).s(10).i(BOARD_PAGE));
                s.send(board());
                break;
            case TAKE:
                if (fed.add(s.role.id)) {
                    ItemHandlers.give(s, RATIONS_TEMPLATE, "干粮", 1);
                    page(s, npc, "拿好干粮，路上小心。", false);
                } else {
                    page(s, npc, "你已经领过干粮了。", false);
                }
                break;
            default:
                s.send(line(npc, 0, 6, ""));
                break;
        }
        return true;
    }

    /** A new page 6: the text, the options, then show. */
    private static void page(Session s, World.Npc npc, String text, boolean all) {
        s.send(line(npc, 0, 1, text));
        if (all) {
            s.send(line(npc, ASK, 2, "打听消息"));
            s.send(line(npc, RATIONS, 2, "领取干粮"));
            s.send(line(npc, BOARD, 2, "查看告示"));
        }
        s.send(line(npc, BYE, 2, "告辞"));
        s.send(line(npc, 0, 100, ""));
    }

    /**
     * 1608 [S 1, I page] out asks for a page's file: 1407 kind 44 [B 44, I 0, Y bytes] hands the bytes,
     * 1608 [S 1, I page, B 0] opens it (the client keeps it in ui<page> and, having asked, closes it
     * again), then 1608 mode 10 opens it from the record store and 2500 fills it.
     */
    private static void pageAsked(Session s, Packet p) {
        if (p.num(0) != 1 || p.num(1) != BOARD_PAGE) {
            GameServer.log(s, "---", "no page " + p.num(1) + " here");
            return;
        }
        s.send(new Packet(1407).b(44).i(0).y(boardFile()));
        s.send(new Packet(1608).s(1).i(BOARD_PAGE).b(0));
        s.send(new Packet(1608).s(10).i(BOARD_PAGE));
        s.send(board());
    }

    /** 2500: label 1 the title (a leading space keeps its colour), text 2 the travellers in the world. */
    private static Packet board() {
        int id = BOARD_PAGE * 1000;
        return new Packet(2500).i(0).i(id + 1).s(1).t(" 试炼村告示")
                .i(id + 2).s(1).t("村中现有旅人" + GameServer.world.players.size() + "位。野兽伤人，出村结伴。")
                .i(id + 999);
    }

    /**
     * The page file as ScreenManager.loadPageFile reads it (the form tools/mkres.py writes): the
     * root control, then label 1 (type 2) and text 2 (type 11, a tap reaches the page).
     */
    private static byte[] boardFile() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(BOARD_PAGE * 1000);
            out.writeByte(0);
            out.writeUTF("");
            widget(out, 0, 60, 240, 140, -1, 8);
            out.writeByte(0);
            out.writeByte(2);
            out.writeInt(BOARD_PAGE * 1000 + 1);
            out.writeByte(2);
            out.writeUTF("");
            widget(out, 20, 70, 200, 16, -1, 8);
            out.writeUTF("");
            out.writeInt(0);
            out.write(new byte[5]);
            out.writeInt(BOARD_PAGE * 1000 + 2);
            out.writeByte(11);
            out.writeUTF("");
            widget(out, 20, 90, 200, 100, 8, 12);
            out.writeUTF("");
            out.writeByte(0);
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A widget record: links (none), x, y, w, h, colour, 0, style, attributes. */
    private static void widget(java.io.DataOutputStream out, int x, int y, int w, int h, int style, int attrs)
            throws java.io.IOException {
        for (int i = 0; i < 4; i++) {
            out.writeShort(-1);
        }
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(style);
        out.writeByte(attrs);
    }

    private static Packet line(World.Npc npc, int option, int kind, String text) {
        return new Packet(2405).b(1).i(npc.id).i(0).s(0).b(option).b(kind).t(text);
    }
}
