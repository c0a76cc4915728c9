import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** Each tutorial hint shows once, closed by a key or after its time. */
public class HintsTest {
    @Test
    public void aHintShowsOnceAndClosesByKeyOrTime() throws Exception {
        Phone.toMainMenu();
        Phone.key(Canvas.KEY_NUM5);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(17, Game.menu.state);
        assertTrue(Game.messageShowing);
        assertTrue(Game.hintsShown[1]);

        // the key closes the hint and does nothing else; the waiting hint follows
        assertEquals(1, ((java.util.Vector) Phone.get(Game.class, "pendingHints")).size());
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(0, LevelMenu.curWorld);
        assertTrue(Game.messageShowing);
        assertEquals(0, ((java.util.Vector) Phone.get(Game.class, "pendingHints")).size());
        Phone.run(9900);
        assertTrue(Game.messageShowing);
        Phone.run(200);
        assertFalse(Game.messageShowing);

        // back to the row and into the level list again: no hint there any more
        Phone.soft(Game.rightSoftKey);
        Phone.dismiss();
        assertEquals(16, Game.menu.state);
        Phone.key(Canvas.KEY_NUM5);
        Phone.run(100);
        assertEquals(17, Game.menu.state);
        assertFalse(Game.messageShowing);
    }
}
