package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A tap on the village chief (type 2) opens his dialogue (page 6: text, options, name); the
 * option "领取干粮" is answered with a dialog (1605, page 1) whose "确定" brings his answer on page 6.
 */
public class NpcTalkTest {

    static final int CHIEF = 100101;
    /** Page 6's option list: rows of 22 from y 230. */
    static final int OPTION_X = 120, OPTION_Y = 230 + 11, OPTION_ROW = 22;

    /** Waits for page 6 on top with text in its text 4 and its options listed, returns it. */
    static BaseScreen waitForTalk(final String text) {
        Emulator.waitFor("page 6 saying " + text, new Emulator.Condition() {
            public boolean holds() {
                BaseScreen top = ScreenManager.getInstance().getTop();
                return Emulator.topPage() == 6 && text.equals(((ScrollList) top.getControl(4)).getText())
                        && ((ItemList) top.getControl(6)).getItemStrings() != null;
            }
        });
        return ScreenManager.getInstance().getTop();
    }

    @Test
    public void aNewUserTalksToTheChiefAndTakesTheRations() throws Exception {
        BattleDriver.enterWorld("talker");
        BattleDriver.tapUnit(CHIEF, 6);
        BaseScreen talk = waitForTalk("\u6b22\u8fce\u6765\u5230\u8bd5\u70bc\u6751\u3002");
        assertEquals("\u6751\u957f", ((Icon) talk.getControl(9)).getText());
        assertArrayEquals(new String[] {"\u6253\u542c\u6d88\u606f", "\u9886\u53d6\u5e72\u7cae", "\u67e5\u770b\u544a\u793a", "\u544a\u8f9e"},
                ((ItemList) talk.getControl(6)).getItemStrings());

        // "领取干粮": page 6 closes, the dialog asks; "确定" takes them
        Emulator.tap(OPTION_X, OPTION_Y + OPTION_ROW);
        Emulator.waitFor("the dialog asking", new Emulator.Condition() {
            public boolean holds() {
                // showDialog keeps the dialog's packet once it has filled the page
                return Emulator.topPage() == 1 && "\u6751\u957f\uff1a\u8981\u9886\u4e00\u4efd\u5e72\u7cae\u5417\uff1f"
                        .equals(((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText())
                        && DialogHost.getInstance().pendingDialog != null;
            }
        });
        Emulator.tap(160, 190);
        talk = waitForTalk("\u62ff\u597d\u5e72\u7cae\uff0c\u8def\u4e0a\u5c0f\u5fc3\u3002");
        assertArrayEquals(new String[] {"\u544a\u8f9e"}, ((ItemList) talk.getControl(6)).getItemStrings());

        // "告辞" closes the dialogue
        Emulator.tap(OPTION_X, OPTION_Y);
        Emulator.waitForPage(3);

        // a second tap on him: the units hit are those of the last tap alone, so he is listed once
        BattleDriver.tapUnit(CHIEF, 6);
        waitForTalk("\u6b22\u8fce\u6765\u5230\u8bd5\u70bc\u6751\u3002");
        Vector hits = (Vector) MapDriver.field(MapController.class, null, "hitObjects");
        PlayerCard chief = GameWorld.findNpc(CHIEF);
        assertTrue(hits.contains(chief));
        assertEquals(hits.indexOf(chief), hits.lastIndexOf(chief));
    }
}
