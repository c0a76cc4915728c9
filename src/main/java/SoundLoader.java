import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound table that Game plays from: create adds an entry, load makes its MMAPI Player.
 * Entries keep the order of SimpleMidlet.soundFiles. A sound that cannot be made or played stays
 * silent.
 */
final class SoundLoader {
    private static final Vector TABLE = new Vector();

    private final String contentType;
    private final int volume;
    private final int loopCount;
    private Player player = null;

    private SoundLoader(String contentType, int volume, int loopCount) {
        this.contentType = contentType;
        this.volume = volume;
        this.loopCount = loopCount;
    }

    /**
     * A new entry at the end of the table. A null contentType is taken from the data's header,
     * volume 0 leaves the device's level, and loopCount 0 plays a sound as often as play asks.
     */
    static SoundLoader create(String contentType, int volume, int loopCount) {
        SoundLoader sound = new SoundLoader(contentType, volume, loopCount);
        TABLE.addElement(sound);
        return sound;
    }

    static SoundLoader get(int n) {
        return (SoundLoader) TABLE.elementAt(n);
    }

    /**
     * Makes the player from data; from prefetch 1 on it is also prefetched, so it starts at once.
     */
    void load(byte[] data, int prefetch) {
        try {
            String type = this.contentType;
            if (type == null) {
                type = data[0] == 'M' && data[1] == 'T' ? "audio/midi" : "audio/x-wav";
            }

            this.player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            this.player.realize();
            if (this.volume > 0) {
                ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.volume);
            }

            if (prefetch > 0) {
                this.player.prefetch();
            }
        } catch (Exception e) {
            System.out.println("sound not loaded: " + e);
            this.player = null;
        }
    }

    /**
     * Plays from the start, loops times (-1 without end) unless the entry fixes its loop count.
     */
    void play(int loops) {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.setMediaTime(0);
                this.player.setLoopCount(this.loopCount != 0 ? this.loopCount : loops);
                this.player.start();
            }
        } catch (Exception e) {
            System.out.println("sound not played: " + e);
        }
    }

    void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Exception e) {
            System.out.println("sound not stopped: " + e);
        }
    }
}
