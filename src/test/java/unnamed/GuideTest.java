package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A new character given guide step 17 (standin.guide): the HUD points at entry 1 of menu 50
 * (the character window) with the step's hint, and only that entry responds; following it opens
 * the window and ends the guide: the arrow and the hint are gone.
 */
public class GuideTest {

    static final String HINT = "\u60a8\u53ef\u4ee5\u9002\u5f53\u53c2\u52a0\u4e00\u4e9b\u526f\u672c\u548c\u65e5\u5e38\u6d3b\u52a8";

    /** Waits for page 8 (the character window) with the character's lines. */
    static void waitForWindow() {
        Emulator.waitFor("the character window", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 8
                        && ((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText().indexOf("\u884c\u8005") >= 0;
            }
        });
    }

    @Test
    public void onlyTheGuidedEntryRespondsAndFollowingItEndsTheGuide() throws Exception {
        System.setProperty("standin.guide", "17");
        MapDriver.enterTheWorld();
        Emulator.waitFor("the guide arrow at menu 50 entry 1 with its hint", new Emulator.Condition() {
            public boolean holds() {
                DialogHost host = DialogHost.getInstance();
                return GameWorld.player.targetIndex == 17 && host.guideControl == 50 && host.guideIndex == 1
                        && host.guideAnimation.animId == 7161 && HINT.equals(DialogHost.guideText);
            }
        });

        // the HUD's own "角色" button is not the guided control
        Emulator.tap(218, 46);
        Emulator.waitFor("the guide's refusal", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 50 && ((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText()
                        .indexOf("\u5f53\u524d\u5904\u4e8e\u6307\u5f15\u72b6\u6001") >= 0;
            }
        });
        Emulator.tap(120, 160);
        Emulator.waitForPage(3);

        // the left soft key opens menu 50; the down key moves to its entry 1, where the arrow points,
        // and the fire key takes it: it opens the window and ends the guide
        Emulator.key(Config.keyCodes[1]);
        final ItemList menu = (ItemList) Settings.getInstance().getControl(50);
        Emulator.waitFor("menu 50 shown", new Emulator.Condition() {
            public boolean holds() {
                return menu.isVisible();
            }
        });
        Emulator.key(Config.keyCodes[5]);
        Emulator.waitFor("entry 1 chosen", new Emulator.Condition() {
            public boolean holds() {
                return menu.selectedIndex == 1;
            }
        });
        Emulator.key(Config.keyCodes[6]);
        waitForWindow();
        Emulator.waitFor("the guide over: no arrow drawn, no hint", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player.targetIndex == -1 && DialogHost.getInstance().guideControl == -1;
            }
        });
        assertNull(DialogHost.guideText);
        assertEquals(-1, GameWorld.player.facing);
    }
}
