import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the Game canvas once, shows it, and runs its loop while the MIDlet is
 * active.
 */
public final class SimpleMidlet extends MIDlet {
    static boolean resourcesLoaded = false;
    /**
     * The sound table in play order: effects 0..14 (1 is the level's music, 5 the menu's).
     */
    static String[] soundFiles = {
        "sound_0.wav", "sound_1.wav", "sound_2.wav", "sound_3.wav", "sound_4.wav",
        "sound_5.wav", "sound_6.wav", "sound_7.wav", "sound_8.wav", "sound_9.wav",
        "sound_10.wav", "sound_11.wav", "sound_12.wav", "sound_13.wav", "sound_14.wav"
    };
    static int soundCount = soundFiles.length;

    public SimpleMidlet() {
        Game.midlet = this;
    }

    protected void startApp() {
        if (Game.instance == null) {
            new Game();
        }

        this.updateDisplay();
        Game.instance.loop = new Thread(Game.instance);
        Game.instance.loop.start();
    }

    protected void pauseApp() {
        Game.instance.loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        Game.instance.loop = null;
        Game.saveProgress(true);
        this.notifyDestroyed();
    }

    void updateDisplay() {
        Display.getDisplay(this).setCurrent(Game.instance);
    }
}
