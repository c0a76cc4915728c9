/*
 * Opens help from the main menu, turns its pages forward, and then opens the credits and checks
 * that they scroll. Both screens return to the main menu with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** Seven help pages and the scrolling credits, each back to the main menu. */
public class HelpTest {
    @Test
    public void helpTurnsSevenPagesAndAboutScrolls() throws Exception {
        Phone.toMainMenu();
        // Four moves to the right reach the help item, which opens as state 5.
        for (int n = 0; n < 4; n++) Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(5, Game.menu.state);
        Phone.key(Canvas.KEY_NUM4);
        for (int page = 2; page <= 8; page++) {
            Phone.key(Canvas.KEY_NUM6);
            // layout[5][0][1] holds the page index, which runs 1 to 6 and then wraps to 0 on the
            // seventh press.
            assertEquals((page - 1) % 7, Game.menu.layout[5][0][1]);
        }
        Phone.soft(Game.rightSoftKey);
        assertEquals(3, Game.menu.state);

        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(11, Game.menu.state);
        int top = (Integer) Phone.get(Game.menu, "scrollY");
        Phone.run(2000);
        int scrolled = (Integer) Phone.get(Game.menu, "scrollY");
        // scrollY is shifted 16 bits, so over 2000 ms of game time the text must rise by more than
        // 20 whole units.
        assertTrue(scrolled < top - (20 << 16));
        Phone.soft(Game.rightSoftKey);
        assertEquals(3, Game.menu.state);
    }
}
