/*
 * Checks the main menu's exit. One move left lands on item 6, and confirming it asks first. The
 * right soft key cancels the question; the left soft key confirms, hides the menu, clears the loop
 * thread and leaves a "progress" record store saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The main menu and its exit. */
public class MainMenuTest {
    @Test
    public void mainMenuExitAsksAndEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        assertEquals(3, Game.menu.state);
        Phone.key(Canvas.KEY_NUM4);
        assertEquals(6, Game.menu.layout[3][0][1]);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(6, Game.menu.state);
        Phone.soft(Game.rightSoftKey);
        assertEquals(3, Game.menu.state);

        Phone.key(Canvas.KEY_NUM5);
        Phone.soft(Game.leftSoftKey);
        assertFalse(Game.menu.visible);
        assertNull(Game.instance.loop);
        assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("progress"));
    }
}
