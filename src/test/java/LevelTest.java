import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** From the main menu through a new game, the difficulty, the row and the level. */
public class LevelTest {
    @Test
    public void newGameDifficultyRowAndLevelLeadToTheBoard() throws Exception {
        Phone.toMainMenu();
        Game.progressLevel = 3;
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(7, Game.menu.state);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(8, Game.menu.state);
        Phone.soft(Game.leftSoftKey);
        assertEquals(15, Game.menu.state);
        assertEquals(0, Game.progressLevel);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(16, Game.menu.state);
        assertFalse(Game.hardMode);
        Phone.dismiss();

        // a locked row only shows a hint
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        assertTrue(Game.messageShowing);
        Phone.dismiss();
        assertEquals(16, Game.menu.state);
        Phone.key(Canvas.KEY_NUM4);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(17, Game.menu.state);
        Phone.dismiss();

        // a later level only shows a hint, an earlier one asks first
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        assertTrue(Game.messageShowing);
        Phone.dismiss();
        assertEquals(17, Game.menu.state);
        Phone.key(Canvas.KEY_NUM4);
        Game.progressLevel = 1;
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(24, Game.menu.state);
        Phone.soft(Game.leftSoftKey);
        assertEquals(1, Game.screen);
        Phone.settle();
        assertEquals(4, Game.instance.gameField.gameState);
    }
}
