/*
 * Drives the level menu through Phone's key, soft-key and field-reading calls, starting from the
 * main menu. It browses the achievement list in both directions, checks that one achievement is
 * granted on entering only once the ones it needs are set, then pages through the statistics.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** Twenty achievements to browse and two pages of statistics. */
public class AchievementsTest {
    @Test
    public void browseTwentyEntriesAndTwoStatisticsPages() throws Exception {
        Phone.toMainMenu();
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        // Key 6 then 5 from the main menu must open the achievements screen, state 21.
        assertEquals(21, Game.menu.state);
        // the legend needs the three hardest achievements
        Game.achievements[3] = Game.achievements[10] = true;
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(19, Game.menu.state);
        assertFalse(Game.achievements[17]);
        java.util.Set seen = new java.util.HashSet();
        // Twenty presses of 6 must show twenty different indices, never 19, and come back to 0.
        for (int n = 0; n < 20; n++) {
            seen.add(Phone.get(Game.menu, "achievementIndex"));
            Phone.key(Canvas.KEY_NUM6);
        }
        assertEquals(20, seen.size());
        assertFalse(seen.contains((short) 19));
        assertEquals((short) 0, Phone.get(Game.menu, "achievementIndex"));
        // Key 4 from index 0 must wrap to the last entry, 20.
        Phone.key(Canvas.KEY_NUM4);
        assertEquals((short) 20, Phone.get(Game.menu, "achievementIndex"));
        Phone.soft(Game.rightSoftKey);
        assertEquals(21, Game.menu.state);
        // With 3, 10 and 16 all set, opening the list again must grant 17.
        Game.achievements[16] = true;
        Phone.key(Canvas.KEY_NUM5);
        assertTrue(Game.achievements[17]);
        Phone.soft(Game.rightSoftKey);

        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(20, Game.menu.state);
        // Key 6 must flip the statistics page in layout[20][0][1] from 0 to 1 and back.
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(1, Game.menu.layout[20][0][1]);
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(0, Game.menu.layout[20][0][1]);
        Phone.soft(Game.rightSoftKey);
        assertEquals(21, Game.menu.state);
    }
}
