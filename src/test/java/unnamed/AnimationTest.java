package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An animation record played to its last sub-frame, and text measured as it is drawn.
 */
public class AnimationTest {

    @BeforeClass
    public static void startTheGame() {
        Emulator.start();
    }

    /**
     * An animation in the .dat layout (after its u16 little-endian length): one slot, one sprite
     * entry, three sprite groups (a sprite 30 px above the anchor, one 12 px above, none) and two
     * records: key 11 shows groups 0, 1, 2; key 21 shows group 1 only.
     */
    private static byte[] twoRecords() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // slots 1, entries 1 (LE), groups 3, records 2, group block 15 bytes (LE)
        write(out, 1, 1, 0, 3, 2, 15, 0);
        write(out, 0x00, 0x59, 0x44, 0x90); // slot 0: image 5850000
        write(out, 0, 0, 0, 16, 16); // entry 0: slot 0, region 0,0 16x16
        write(out, 1, 0, 0, 0xFF, 0xF8, 0xFF, 0xE2); // group 0: entry 0 at (-8, -30)
        write(out, 1, 0, 0, 0xFF, 0xF8, 0xFF, 0xF4); // group 1: entry 0 at (-8, -12)
        write(out, 0); // group 2: empty
        write(out, 3, 0, 0, 0, 11, 0, 0, 1, 0, 2, 0); // record 0: key 11, groups 0 1 2
        write(out, 1, 0, 0, 0, 21, 1, 0); // record 1: key 21, group 1
        byte[] data = out.toByteArray();
        byte[] file = new byte[data.length + 2];
        file[0] = (byte) (data.length - 1);
        file[1] = (byte) ((data.length - 1) >> 8);
        System.arraycopy(data, 0, file, 2, data.length);
        return file;
    }

    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    @Test
    public void anEffectPlaysItsRecordToTheLastSubFrameAndStops() {
        Animation effect = Animation.loadFromBytes("990001", twoRecords());
        // started as the game starts a one-shot effect
        effect.setFrame(effect.getIndexed(11), 0);
        effect.setFlag(1, true);
        int[] extents = new int[3];
        boolean[] last = new boolean[3];
        for (int i = 0; i < 3; i++) {
            assertTrue("sub-frame " + i + " still playing", effect.isPlaying());
            assertEquals(i, effect.getSubFrame());
            extents[i] = effect.computeExtent();
            last[i] = effect.isLastFrame();
            effect.tick(0);
        }
        // each sub-frame shows its own sprite group: 30 px, 12 px, nothing above the anchor
        assertEquals(30, extents[0]);
        assertEquals(12, extents[1]);
        assertEquals(0, extents[2]);
        // the 16 px wide sprite at x -8 reaches 8 px right of the anchor
        assertEquals(8, effect.maxExtent);
        assertFalse(last[0]);
        assertFalse(last[1]);
        assertTrue("the third of three sub-frames is the last", last[2]);
        // past the last sub-frame: back to the first, one loop counted, and the effect is over
        assertEquals(0, effect.getSubFrame());
        assertEquals(1, effect.loopCount);
        assertFalse(effect.isPlaying());

        // the other record, found by its key, holds one sub-frame showing group 1
        effect.setFrame(effect.getIndexed(21), 0);
        assertEquals(1, effect.frameIndex);
        assertTrue(effect.isLastFrame());
        assertEquals(12, effect.computeExtent());
    }

    @Test
    public void richTextIsDrawnAsWideAsItMeasures() {
        String line = "Lv 12 \u6d4b\u8bd5\u6587\u5b57 (ok)";
        int measured = UiUtil.measureString(line);
        assertTrue(measured > UiUtil.measureString("Lv 12"));
        assertEquals(UiUtil.measureString("Lv 12 ") + UiUtil.measureString("\u6d4b\u8bd5\u6587\u5b57 (ok)"), measured);
        Image canvas = Image.createImage(240, 40);
        assertEquals(measured, UiUtil.drawRichString(canvas.getGraphics(), line, 0, 0, 0xFFFFFF, 0));
    }

    @Test
    public void anNpcsHoverTextIsCutIntoLinesNarrowerThan100() {
        String first = "\u6b22\u8fce\u6765\u5230\u8bd5\u70bc\u6751\uff0c\u52c7\u58eb\uff01\u8bf7\u5148\u53bb\u6751\u53e3\u627e\u94c1\u5320\u9886\u53d6\u6b66\u5668";
        String second = "Good luck on the road, traveller";
        Vector hover = new Vector();
        hover.addElement(first + "_" + second);
        Vector lines = UiUtil.wrapLines(hover, -1, 100);
        assertTrue("the long first part takes more than one line", lines.size() > 2);
        // the parts split at '_' come back whole, in order, cut into lines
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String text = (String) lines.elementAt(i);
            joined.append(text);
            assertTrue("line " + i + " \"" + text + "\" fits in 100 px", UiUtil.measureString(text) < 100);
        }
        assertEquals(first + second, joined.toString());
        // a line is cut only where one more character would reach 100 px; a part's last line ends
        // where the part ends
        int offset = 0;
        for (int i = 0; i + 1 < lines.size(); i++) {
            String text = (String) lines.elementAt(i);
            offset += text.length();
            if (offset != first.length()) {
                String next = (String) lines.elementAt(i + 1);
                assertTrue("line " + i + " is full", UiUtil.measureString(text + next.charAt(0)) >= 100);
            }
        }
    }
}
