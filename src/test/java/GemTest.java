/*
 * Puts progress on the last level of the last row, with one medal left and eight bonus levels
 * played, then finishes it with 20 000 points. Leaving the shop afterwards reaches the end screen,
 * marks the game finished and sets achievement 13. Starting over from there turns on hard mode and
 * resets progress to the first row and level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The last level of row 5 leads to the gem and a new game in hard mode. */
public class GemTest {
    @Test
    public void theLastLevelShowsTheGemThenANewGameInHardMode() throws Exception {
        Game.progressRow = 4;
        Game.progressLevel = 7;
        Game.openedMedals = new boolean[] {true, true, true, true, true, false};
        Game.medalCount = 6;
        Game.bonusLevelsPlayed = 8;
        Phone.toBoard();
        Phone.finishLevel(20000);
        Phone.soft(Game.leftSoftKey);
        Phone.run(100);
        assertEquals(18, Game.menu.state);
        Phone.dismiss();
        Phone.soft(Game.rightSoftKey);
        Phone.run(100);
        assertEquals(14, Game.menu.state);
        assertTrue(Game.gameFinished);
        assertTrue(Game.achievements[13]);

        // State 25 is reached by confirming on the end screen, and its left soft key begins the
        // new game.
        Phone.dismiss();
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(25, Game.menu.state);
        Phone.soft(Game.leftSoftKey);
        assertEquals(16, Game.menu.state);
        assertTrue(Game.hardMode);
        assertFalse(Game.gameFinished);
        assertEquals(0, Game.progressRow);
        assertEquals(0, Game.progressLevel);
    }
}
