/*
 * Checks a full save and load round trip. Game fields are set, written with saveProgress(true),
 * wiped, then read back through Phone.load, and every value must return. A second pass resets,
 * saves with saveProgress(false) and loads again, checking that progress comes back empty while
 * achievements and the total score remain.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Progress, achievements, hints seen and settings survive a restart. */
public class SaveTest {
    @Test
    public void progressAndSettingsAreReadBackAndResetKeepsAchievements() throws Exception {
        Phone.toMainMenu();
        Game.progressRow = 2;
        Game.progressLevel = 5;
        Game.openedMedals = new boolean[] {true, false, true};
        Game.chestStates[17] = 1;
        Game.starCount = 9;
        Game.freeStars = 4;
        Game.totemLevels[1] = 2;
        Game.bonusCaps[8] = 3;
        Game.bonusLevelsPlayed = 3;
        Game.bonusLevelPending = true;
        Game.achievements[12] = true;
        Game.hintsShown[5] = true;
        Game.totalScore = 123456789L;
        Game.playTime = 77;
        GameField.bonusIndex = 4;
        Game.hardMode = true;
        Game.levelStarted = true;
        // Saved with true, every field set above must come back after the load below, settings
        // such as hard mode included.
        Game.saveProgress(true);

        Game.resetProgress();
        // These are cleared by hand so that each value asserted below can only have come from the
        // load.
        Game.achievements = new boolean[21];
        Game.hintsShown = new boolean[16];
        Game.totalScore = 0;
        Game.playTime = 0;
        GameField.bonusIndex = 0;
        Game.hardMode = false;
        Phone.load();
        assertEquals(2, Game.progressRow);
        assertEquals(5, Game.progressLevel);
        assertArrayEquals(new boolean[] {true, false, true}, Game.openedMedals);
        assertEquals(1, Game.chestStates[17]);
        assertEquals(9, Game.starCount);
        assertEquals(4, Game.freeStars);
        assertEquals(2, Game.totemLevels[1]);
        assertEquals(3, Game.bonusCaps[8]);
        assertEquals(3, Game.bonusLevelsPlayed);
        assertTrue(Game.bonusLevelPending);
        assertTrue(Game.achievements[12]);
        assertTrue(Game.hintsShown[5]);
        assertEquals(123456789L, Game.totalScore);
        assertEquals(77, Game.playTime);
        assertEquals(4, GameField.bonusIndex);
        assertTrue(Game.hardMode);

        // a new game keeps achievements and statistics; the menu rebuilds medals and chests
        Game.resetProgress();
        // This save follows a reset, so it carries no progress, yet achievements and score from
        // the first save must persist.
        Game.saveProgress(false);
        Phone.load();
        assertEquals(0, Game.progressRow);
        assertNull(Game.chestStates);
        assertNull(Game.openedMedals);
        // After the reset the totem level reads -1 rather than the 2 saved earlier.
        assertEquals(-1, Game.totemLevels[1]);
        assertTrue(Game.achievements[12]);
        assertEquals(123456789L, Game.totalScore);
    }
}
