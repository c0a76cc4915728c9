import static org.junit.Assert.*;

import org.junit.Test;

/** Sound follows the settings. */
public class SoundTest {
    @Test
    public void soundsFollowTheSettingsAndAFailedSoundStopsNothing() throws Exception {
        Phone.start();
        // no sound can play on the test JVM, yet loading went on to the menu
        assertTrue(SimpleMidlet.resourcesLoaded);
        assertTrue(Game.menu.visible);

        Game.soundEnabled = true;
        Game.effectsOn = false;
        Game.playSound(3);
        assertNull(Phone.get(Game.class, "effect"));
        Game.effectsOn = true;
        Game.playSound(3);
        assertSame(SoundLoader.get(3), Phone.get(Game.class, "effect"));

        Game.soundMode = 0;
        Game.playMusic(5);
        assertNull(Phone.get(Game.class, "music"));
        Game.soundMode = 1;
        Game.playMusic(true);
        assertSame(SoundLoader.get(1), Phone.get(Game.class, "music"));
    }
}
