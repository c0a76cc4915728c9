import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The settings keep and save on OK, and restore on Cancel. */
public class SettingsTest {
    @Test
    public void okKeepsAndSavesCancelRestores() throws Exception {
        Phone.toMainMenu();
        assertEquals(0, Game.soundMode);
        for (int n = 0; n < 3; n++) Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(4, Game.menu.state);
        // music on, effects off, hard mode on
        for (int n = 0; n < 4; n++) Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM6);
        Phone.soft(Game.leftSoftKey);
        assertEquals(3, Game.menu.state);
        assertEquals(1, Game.soundMode);
        assertFalse(Game.effectsOn);
        assertTrue(Game.hardMode);
        // both sound selectors read 39 for on and 40 for off
        int[][][] labels = (int[][][]) Phone.get(Game.menu, "textKeys");
        assertEquals("On", Strings.get(labels[4][0][Game.menu.layout[4][0][1]], Game.texts));
        assertEquals("Off", Strings.get(labels[4][1][Game.menu.layout[4][1][1]], Game.texts));

        // saved: a restart reads them back
        Game.soundMode = 0;
        Game.effectsOn = true;
        Game.hardMode = false;
        Phone.load();
        assertEquals(1, Game.soundMode);
        assertFalse(Game.effectsOn);
        assertTrue(Game.hardMode);

        // changes that Cancel drops; the main menu still points at Settings
        Phone.key(Canvas.KEY_NUM5);
        for (int n = 0; n < 4; n++) Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(0, Game.soundMode);
        Phone.soft(Game.rightSoftKey);
        assertEquals(3, Game.menu.state);
        assertEquals(1, Game.soundMode);
        assertFalse(Game.effectsOn);
    }
}
