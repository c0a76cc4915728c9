import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The pause menu of a level. */
public class PauseTest {
    @Test
    public void pauseResumesRestartsHelpsSetsAndQuits() throws Exception {
        Phone.toBoard();
        GameField field = Game.instance.gameField;
        // the right soft key pauses, and resumes
        Phone.key(Game.rightSoftKey);
        assertEquals(9, Game.menu.state);
        assertEquals(0, Game.screen);
        Phone.soft(Game.rightSoftKey);
        assertEquals(1, Game.screen);
        Phone.settle();

        // a tap on the right of the bottom bar pauses; restart asks first
        Phone.tap(110, 155);
        assertEquals(9, Game.menu.state);
        GameField.gamePoints = 1234;
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(6, Game.menu.state);
        Phone.soft(Game.leftSoftKey);
        assertEquals(1, Game.screen);
        assertEquals(0, GameField.gamePoints);
        Phone.settle();

        // help and settings return to the pause menu
        Phone.key(Game.rightSoftKey);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(5, Game.menu.state);
        Phone.soft(Game.rightSoftKey);
        assertEquals(9, Game.menu.state);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(4, Game.menu.state);
        Phone.soft(Game.rightSoftKey);
        assertEquals(9, Game.menu.state);

        // the main menu asks first, then leaves the level
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(6, Game.menu.state);
        Phone.soft(Game.leftSoftKey);
        assertFalse(field.initialized);
        Phone.run(100);
        assertEquals(3, Game.menu.state);
        assertFalse(Game.inGameMenu);
    }
}
