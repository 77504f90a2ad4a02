package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Cell 3 of HUD grid 1 opens page 249, whose "排行" shows the ranking (1157 mode 1) on page 209:
 * the header row, then each character the stand-in knows with level and class.
 */
public class RankingTest {

    @Test
    public void aNewUserReadsTheRanking() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        // grid 1: five cells of 28 from (30, 300)
        Emulator.tapForPage(128, 308, 249);
        // list 2: refresh, ranking, back in cells of 66 from (20, 260)
        Emulator.tap(119, 270);
        Emulator.waitForPage(209);
        Emulator.waitForCell(209, 1, 3, "\u884c\u8005");
        assertEquals("\u540d\u5b57", Emulator.cell(1, 0));
        assertEquals("1", Emulator.cell(1, 4));
        assertEquals(Config.jobNames[0], Emulator.cell(1, 5));
        assertEquals(null, Emulator.cell(1, 6));
    }
}
