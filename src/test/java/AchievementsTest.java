import static org.junit.Assert.*;

import org.junit.Test;

/** Twenty achievements to browse and two pages of statistics. */
public class AchievementsTest {
    @Test
    public void browseTwentyEntriesAndTwoStatisticsPages() throws Exception {
        Phone.toMainMenu();
        Phone.key(54);
        Phone.key(53);
        assertEquals(21, Game.menu.state);
        // the legend needs the three hardest achievements
        Game.achievements[3] = Game.achievements[10] = true;
        Phone.key(53);
        assertEquals(19, Game.menu.state);
        assertFalse(Game.achievements[17]);
        java.util.Set seen = new java.util.HashSet();
        for (int n = 0; n < 20; n++) {
            seen.add(Phone.get(Game.menu, "achievementIndex"));
            Phone.key(54);
        }
        assertEquals(20, seen.size());
        assertFalse(seen.contains((short) 19));
        assertEquals((short) 0, Phone.get(Game.menu, "achievementIndex"));
        Phone.key(52);
        assertEquals((short) 20, Phone.get(Game.menu, "achievementIndex"));
        Phone.soft(Game.rightSoftKey);
        assertEquals(21, Game.menu.state);
        Game.achievements[16] = true;
        Phone.key(53);
        assertTrue(Game.achievements[17]);
        Phone.soft(Game.rightSoftKey);

        Phone.key(56);
        Phone.key(53);
        assertEquals(20, Game.menu.state);
        Phone.key(54);
        assertEquals(1, Game.menu.layout[20][0][1]);
        Phone.key(54);
        assertEquals(0, Game.menu.layout[20][0][1]);
        Phone.soft(Game.rightSoftKey);
        assertEquals(21, Game.menu.state);
    }
}
