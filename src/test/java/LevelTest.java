import static org.junit.Assert.*;

import org.junit.Test;

/** From the main menu through a new game, the difficulty, the row and the level. */
public class LevelTest {
    @Test
    public void newGameDifficultyRowAndLevelLeadToTheBoard() throws Exception {
        Phone.toMainMenu();
        Game.progressLevel = 3;
        Phone.key(53);
        assertEquals(7, Game.menu.state);
        Phone.key(56);
        Phone.key(53);
        assertEquals(8, Game.menu.state);
        Phone.soft(Game.leftSoftKey);
        assertEquals(15, Game.menu.state);
        assertEquals(0, Game.progressLevel);
        Phone.key(53);
        assertEquals(16, Game.menu.state);
        assertFalse(Game.hardMode);
        Phone.dismiss();

        // a locked row only shows a hint
        Phone.key(54);
        Phone.key(53);
        assertTrue(Game.messageShowing);
        Phone.dismiss();
        assertEquals(16, Game.menu.state);
        Phone.key(52);
        Phone.key(53);
        assertEquals(17, Game.menu.state);
        Phone.dismiss();

        // a later level only shows a hint, an earlier one asks first
        Phone.key(54);
        Phone.key(53);
        assertTrue(Game.messageShowing);
        Phone.dismiss();
        assertEquals(17, Game.menu.state);
        Phone.key(52);
        Game.progressLevel = 1;
        Phone.key(53);
        assertEquals(24, Game.menu.state);
        Phone.soft(Game.leftSoftKey);
        assertEquals(1, Game.screen);
        Phone.settle();
        assertEquals(4, Game.instance.gameField.gameState);
    }
}
