/*
 * Checks what the game loads at start: levels with strictly rising medal thresholds, a group every
 * five levels, a bonus file sized to those groups and the text tables. It also checks two Fonts
 * behaviours: wrapping that stays within a width and keeps every word, and drawing at an anchor.
 * Each test calls Phone.start, which starts the emulator only the first time in a JVM.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The level and bonus files as the game reads them, the texts, and how Fonts wraps and anchors. */
public class DataTest {
    @Test
    public void levelsComeInFiveRowsOfEightWithRisingMedalsAndAGroupEveryFive() throws Exception {
        Phone.start();
        // Every fifth level index, 4 through 39, ends a group, so eight groups in the forty
        // levels.
        assertArrayEquals(new byte[] {4, 9, 14, 19, 24, 29, 34, 39}, Game.menu.openableLevels);
        for (int level = 0; level < 40; level++) {
            Vector medals = LevelMenu.levelRewards[level];
            // Each level has two to six medal scores, each one higher than the one before.
            assertTrue(medals.size() >= 2 && medals.size() <= 6);
            for (int n = 1; n < medals.size(); n++) {
                assertTrue(((Short) medals.elementAt(n)).shortValue() > ((Short) medals.elementAt(n - 1)).shortValue());
            }
        }

        DataInputStream stages = new DataInputStream(getClass().getResourceAsStream("/bonus_levels_new.bin"));
        // The file's first byte counts its stages, three per group, so 3 * 8 = 24.
        assertEquals(3 * Game.menu.openableLevels.length, stages.readByte());
        assertEquals(237, Strings.loadTexts("CoA_MTF_en", "UTF-8").length);
        // Text 2 of the German table is the name of the language.
        assertEquals("Deutsch", Strings.get(2, Strings.loadTexts("CoA_MTF_de", "UTF-8")));
        // A resource that does not exist gives null rather than an exception.
        assertNull(Strings.loadResource("sound"));
    }

    @Test
    public void wrapSplitsBetweenWordsWithinTheWidth() throws Exception {
        Phone.start();
        Vector lines = Fonts.main.wrap(0, "one two three four five six seven", 50);
        assertTrue(lines.size() > 1);
        StringBuffer joined = new StringBuffer();
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            // Widths are measured with the platform font of face 0, style 0, size 8, which the
            // assert takes to match how Fonts.main measures.
            assertTrue(javax.microedition.lcdui.Font.getFont(0, 0, 8).stringWidth(line) <= 50);
            joined.append(n > 0 ? " " : "").append(line);
        }
        // Joining the lines with single spaces gives the input back, so breaks fall only on spaces
        // and no word is lost.
        assertEquals("one two three four five six seven", joined.toString());
        // A single word wider than the width stays whole on one line.
        assertEquals(1, Fonts.main.wrap(0, "unbreakablewordthatislong", 20).size());
    }

    @Test
    public void anchorsCentreStartOrEndTheTextOnXWithItsBottomOnY() throws Exception {
        Phone.start();
        int[] lefts = new int[3];
        for (int anchor = 0; anchor < 3; anchor++) {
            Image image = Image.createImage(128, 40);
            Graphics g = image.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 128, 40);
            // Anchors 0, 1 and 2 each draw the same text at x 64 with its bottom on y 30.
            Fonts.main.drawString(g, 0, "MMMM", 64, 30, anchor);
            int[] row = new int[128 * 40];
            image.getRGB(row, 0, 128, 0, 0, 128, 40);
            lefts[anchor] = 128;
            // Finds the leftmost column that is not white, and asserts that every painted pixel
            // lies above row 30.
            for (int n = 0; n < row.length; n++) {
                if ((row[n] & 0xFFFFFF) != 0xFFFFFF) {
                    lefts[anchor] = Math.min(lefts[anchor], n % 128);
                    assertTrue(n / 128 < 30);
                }
            }
        }
        // Anchor 1 starts the text at x, anchor 0 centres it left of x, and anchor 2 ends it at x,
        // so it starts furthest left.
        assertTrue(lefts[1] >= 64 && lefts[1] < 66);
        assertTrue(lefts[0] < 64 && lefts[0] > lefts[2]);
    }
}
