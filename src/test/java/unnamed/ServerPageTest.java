package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The chief's "查看告示" opens the notice board, a page the client ships no file of (280): the
 * server sends it (1407 kind 44 + 1608 mode 1), the client keeps it in record store ui280 and
 * opens it from there (1608 mode 10); 2500 fills it. Closed and asked for again, it opens from the
 * record store.
 */
public class ServerPageTest {

    private static void openBoard() {
        BaseScreen talk = NpcTalkTest.waitForTalk("\u6b22\u8fce\u6765\u5230\u8bd5\u70bc\u6751\u3002");
        assertEquals("\u67e5\u770b\u544a\u793a", ((ItemList) talk.getControl(6)).getItemStrings()[2]);
        Emulator.tap(NpcTalkTest.OPTION_X, NpcTalkTest.OPTION_Y + 2 * NpcTalkTest.OPTION_ROW);
        // 2500 fills the title, then the text, on the game's thread
        Emulator.waitFor("the filled notice board", new Emulator.Condition() {
            public boolean holds() {
                BaseScreen top = ScreenManager.getInstance().getTop();
                return Emulator.topPage() == 280
                        && "\u8bd5\u70bc\u6751\u544a\u793a".equals(((Icon) top.getControl(280001)).getText())
                        && "\u6751\u4e2d\u73b0\u6709\u65c5\u4eba1\u4f4d\u3002\u91ce\u517d\u4f24\u4eba\uff0c\u51fa\u6751\u7ed3\u4f34\u3002"
                                .equals(((ScrollList) top.getControl(280002)).getText());
            }
        });
    }

    @Test
    public void theNoticeBoardComesFromTheServerAndReopensFromTheRecordStore() throws Exception {
        BattleDriver.enterWorld("reader");
        assertNull(RecordStoreHelper.loadRecord("ui280"));
        BattleDriver.tapUnit(NpcTalkTest.CHIEF, 6);
        openBoard();
        Object[] kept = RecordStoreHelper.loadRecord("ui280");
        assertNotNull(kept);
        assertEquals(0, ((String[]) kept[1]).length);

        // a tap on the board's text (its first row; 2500 fits the text's height to its rows) closes
        // it; asked for again, it opens from ui280
        Emulator.tap(120, 98);
        Emulator.waitForPage(3);
        BattleDriver.tapUnit(NpcTalkTest.CHIEF, 6);
        openBoard();
    }
}
