import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu and its exit. */
public class MainMenuTest {
    @Test
    public void mainMenuExitAsksAndEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        assertEquals(3, Game.menu.state);
        Phone.key(52);
        assertEquals(6, Game.menu.layout[3][0][1]);
        Phone.key(53);
        assertEquals(6, Game.menu.state);
        Phone.soft(Game.rightSoftKey);
        assertEquals(3, Game.menu.state);

        Phone.key(53);
        Phone.soft(Game.leftSoftKey);
        assertFalse(Game.menu.visible);
        assertNull(Game.instance.loop);
        assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("progress"));
    }
}
