import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The start and the language of a first start. */
public class StartTest {
    @Test
    public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        Phone.start();
        assertEquals(1, Game.menu.state);
        Phone.key(Canvas.KEY_NUM6);
        Phone.soft(Game.leftSoftKey);
        assertEquals(2, Game.menu.state);
        assertEquals(1, Game.language);
        assertEquals("Ton einschalten?", Strings.get(18, Game.texts));

        // a later start reads the language back and skips the question
        Game.language = -1;
        Game.texts = null;
        new Game();
        Phone.run(100);
        assertEquals(2, Game.menu.state);
        assertEquals(1, Game.language);
        assertEquals("Ton einschalten?", Strings.get(18, Game.texts));

        Phone.soft(Game.leftSoftKey);
        assertEquals(3, Game.menu.state);
        assertEquals(1, Game.soundMode);
        assertTrue(Game.soundEnabled);
    }
}
