/*
 * Keeps one canvas and the static state that the level menu, the field and the save code all read
 * and write. The platform's key and pointer callbacks only append to a queue, and the loop thread
 * alone drains it, so menu and field state change on one thread only. Each step handles the queued
 * events in arrival order, then either counts down the hint box, opens the next waiting hint, or
 * advances the current screen. paint covers the screen with a loading bar whenever that screen has
 * nothing to show. Saving writes every value field by field in a fixed order that the loading code
 * reads back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and the state the menu and the field share. One loop thread runs update: it
 * hands on the queued keys and taps, then updates the menu (screen 0) or the field (screen 1),
 * and paints. Settings and progress are kept in two record stores.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Set by the constructor; the static helpers such as repaintNow reach the canvas through it,
     * and SimpleMidlet builds a Game only while it is still null.
     */
    static Game instance;
    static SimpleMidlet midlet;
    static LevelMenu menu;
    GameField gameField;
    /**
     * The loop runs while this is its thread; SimpleMidlet sets it on start and clears it on pause.
     */
    Thread loop;

    // screens, input and the debug switch
    static byte screen = 0;
    static byte prevScreen = -1;
    static boolean transitionActive = false;
    static boolean pendingRefresh = false;
    static boolean inputLocked = false;
    static int keyState = 0;
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;
    /**
     * Copies the value rightSoftKey has when the class initialises, -7; a later change to
     * rightSoftKey does not carry over to selectKey.
     */
    static int selectKey = rightSoftKey;
    static boolean cheatsEnabled = false;

    // settings
    static byte language = -1;
    static String[] languages = {"en", "de"};
    static String[] texts = null;
    static byte[] soundModes = {0, 1};
    static byte soundMode = 0;
    static boolean soundEnabled = false;
    static boolean effectsOn = true;
    static boolean hardMode = false;

    // progress
    static byte progressRow = 0;
    static byte progressLevel = 0;
    static byte medalCount = 2;
    static boolean[] openedMedals = null;
    static byte[] chestStates = null;
    static short starCount = 0;
    static short freeStars = 0;
    static byte[] totemLevels = {-1, -1, -1, -1, -1};
    static byte[] totemCaps = {-1, -1, -1, -1, -1};
    static byte[] bonusLevels = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte[] bonusCaps = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    static byte bonusLevelsPlayed = 0;
    static boolean bonusLevelPending = false;
    static byte bonusStep = 0;
    static boolean gameFinished = false;
    static boolean noMissedMedals = true;
    static boolean allMedalsOpen = false;
    static int medalsEarned = 0;
    static boolean[] achievements = new boolean[21];
    static boolean[] hintsShown = new boolean[16];
    static boolean hintsDisabled = false;

    // statistics
    static long totalScore = 0;
    static int bestLevelScore = 0;
    static int totalChains = 0;
    static int totemsBroken = 0;
    static int bonusesUsed = 0;
    static int coinsCollected = 0;
    static int playTime = 0;
    static int bonusCount = 0;
    static int maxSingleScore = 0;

    // the level being played, not saved
    static boolean levelStarted = false;
    static boolean inGameMenu = false;
    static int score = 0;
    static int bonusScore = 0;
    static int prevScore = 0;
    static int timeDisplay = 0;
    static byte levelIndex = 0;
    static byte[] levelOrder = null;
    static byte[] savedCells = new byte[81];

    // common images and fonts; no font beyond the system font is configured
    static Image arrowImage = null;
    static Image backgroundTile = null;
    static Image buttonImage = null;
    static short buttonWidth = 0;
    static short buttonHeight = 0;
    static int border = 4;
    static int fontCount = 1;
    static String[] fontFiles = null;
    static int[] fontColors = null;
    static int[] fontStyles = null;

    // the hint box and the loading bar
    static boolean messageShowing = false;
    static Image overlayImage = null;
    private static int messageTime = 0;
    private static Vector pendingHints = new Vector();
    private static int loadingSteps = 1;
    private static int loadingDone = 0;

    private static final Random RANDOM = new Random();
    private static final int LEVEL_MUSIC = 1;
    private static SoundLoader music = null;
    private static SoundLoader effect = null;
    private static int playMs = 0;
    /**
     * Each entry is an int[1] holding a key code or an int[2] holding a tap's x and y; update
     * tells the two apart by length and always takes from the front.
     */
    private final Vector input = new Vector();

    Game() {
        instance = this;
        this.setFullScreenMode(true);
        // Saved state is read before LevelMenu and GameField are built at the end of the
        // constructor, so both constructors already see the loaded values.
        loadSaved();
        try {
            backgroundTile = Image.createImage("/background.png");
            buttonImage = Image.createImage("/button.png");
            buttonWidth = (short) buttonImage.getWidth();
            // buttonHeight is half the image's height, so a 20 px high button.png gives 10; if
            // either image fails to load, the exception is printed, the field stays null and
            // construction goes on.
            buttonHeight = (short) (buttonImage.getHeight() >> 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        menu = new LevelMenu();
        this.gameField = new GameField();
    }

    public void run() {
        long last = System.currentTimeMillis();
        // Ends once loop no longer names this thread: pauseApp sets it to null, and a restart
        // gives the loop to a new thread, so the old one stops at its next check.
        while (this.loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // delta is the real time since the last step, so a slow frame makes the next step
            // larger instead of being lost.
            this.update(now - last);
            last = now;
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One step of the loop: queued input first, then the hint box or the current screen. The
     * screen stands still while a hint shows.
     */
    void update(long delta) {
        while (!this.input.isEmpty()) {
            int[] event = (int[]) this.input.elementAt(0);
            this.input.removeElementAt(0);
            // A key or tap while the hint box shows only closes it; the event is not passed on to
            // the field or the menu.
            if (messageShowing) {
                messageShowing = false;
            } else if (event.length == 1) {
                keyState = event[0];
                int action = 0;
                try {
                    // getGameAction throws for codes that map to no game action, such as the soft
                    // keys; action then stays 0 and the raw key code is still passed on.
                    action = this.getGameAction(event[0]);
                } catch (IllegalArgumentException e) {
                }

                if (screen == 1) {
                    this.gameField.keyPressed(event[0], action);
                } else {
                    menu.handleKey(event[0], action);
                }
            } else if (screen == 1) {
                this.gameField.pointerPressed(event[0], event[1]);
            } else {
                menu.handlePointer(event[0], event[1]);
            }
        }

        // The countdown runs after the input, so a key in this same step has already cleared
        // messageShowing; while the box stays, the screen gets no update at all.
        if (messageShowing) {
            messageTime -= delta;
            messageShowing = messageTime > 0;
            return;
        }

        // A waiting hint opens on the first step after the previous box closes, and that step
        // skips the screen update too.
        if (!pendingHints.isEmpty()) {
            int[] hint = (int[]) pendingHints.elementAt(0);
            pendingHints.removeElementAt(0);
            showHint((short) hint[0], hint[1], (byte) 0);
            return;
        }

        if (screen == 1) {
            this.gameField.update(delta);
            // Play time grows only while the field is in game state 4; sub-second remainders carry
            // over in playMs, so 980 ms carried plus a 45 ms step adds one second and keeps 25.
            if (this.gameField.gameState == 4) {
                playMs += delta;
                playTime += playMs / 1000;
                playMs %= 1000;
            }
        } else {
            menu.update(delta);
        }
    }

    /**
     * The current screen, or the loading bar while it draws nothing: the field out of play, the
     * menu hidden or reloading (state 27).
     */
    protected void paint(Graphics g) {
        // Decided before painting: the field is always painted and the bar may then cover it,
        // while the menu is not painted at all during loading.
        boolean loading = screen == 1 ? this.gameField.gameState != 4 : !menu.visible || menu.state == 27;
        if (screen == 1) {
            this.gameField.paint(g);
        } else if (!loading) {
            menu.paint(g);
        }

        // Sets the clip to the whole 128x160 area, whatever clip the screen's paint left, before
        // the bar and the box are drawn.
        g.setClip(0, 0, 128, 160);
        if (loading) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.setColor(0xFCD6A6);
            g.drawRect(13, 75, 101, 9);
            // The inner bar spans at most 98 px in proportion to the steps done: 4 steps with 1
            // done gives 24 px, and done is capped at steps so extra stepLoading calls leave it
            // full.
            g.fillRect(15, 77, 98 * Math.min(loadingDone, loadingSteps) / loadingSteps, 6);
        }

        if (messageShowing && overlayImage != null) {
            // Centred on the middle of the 128x160 area.
            g.drawImage(overlayImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void keyPressed(int key) {
        // Called on the platform's event thread; it only queues, so no game state is touched
        // outside the loop thread.
        this.input.addElement(new int[] {key});
    }

    protected void pointerPressed(int x, int y) {
        this.input.addElement(new int[] {x, y});
    }

    /**
     * A number in 0..n-1.
     */
    static int random(int n) {
        return RANDOM.nextInt(n);
    }

    /**
     * Switches the screen at once; effect 0, the only one, is a plain cut.
     */
    static void setScreen(byte next, byte previous, byte effect) {
        // The effect argument is not used; the change shows on the next paint.
        screen = next;
        prevScreen = previous;
    }

    static void showLoading(byte steps) {
        loadingSteps = steps;
        loadingDone = 0;
        repaintNow();
    }

    static void stepLoading() {
        loadingDone++;
        repaintNow();
    }

    /**
     * Loading runs on the loop thread, so the bar is painted from here.
     */
    private static void repaintNow() {
        if (instance != null) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    /**
     * Shows text textId in a box for ms milliseconds or until a key. A hint asked for while
     * another shows waits for it. Type 0, the only one, is the plain box.
     */
    static void showHint(short textId, int ms, byte type) {
        if (messageShowing) {
            pendingHints.addElement(new int[] {textId, ms});
            return;
        }

        Vector lines = Fonts.main.wrap(0, Strings.get(textId, texts), 104);
        int lineHeight = Fonts.main.getHeight();
        overlayImage = Image.createImage(112, lines.size() * lineHeight + 8);
        Graphics g = overlayImage.getGraphics();
        g.setColor(0xFCD6A6);
        g.fillRect(0, 0, 112, overlayImage.getHeight());
        g.setColor(0x331000);
        g.drawRect(0, 0, 111, overlayImage.getHeight() - 1);
        for (int n = 0; n < lines.size(); n++) {
            Fonts.main.drawString(g, 0, (String) lines.elementAt(n), 56, 4 + (n + 1) * lineHeight, 0);
        }

        // update counts messageTime down by each step's delta, and a key closes the box earlier;
        // texts must already be loaded, since the hint's text is looked up there.
        messageTime = ms;
        messageShowing = true;
    }

    static void playSound(int n) {
        if (soundEnabled && effectsOn) {
            // The previous effect is stopped first, so at most one effect sounds at a time, and
            // this one plays once; SoundLoader.get needs the table to already hold entry n.
            stopSound();
            effect = SoundLoader.get(n);
            effect.play(1);
        }
    }

    static void stopSound() {
        if (effect != null) {
            effect.stop();
        }
    }

    static void playMusic(int track) {
        // Music plays only in sound mode 1, looping without end, and replaces whatever track was
        // playing before.
        if (soundMode == 1) {
            stopMusic();
            music = SoundLoader.get(track);
            music.play(-1);
        }
    }

    /**
     * true plays the level's music, false stops the music.
     */
    static void playMusic(boolean on) {
        if (on) {
            playMusic(LEVEL_MUSIC);
        } else {
            stopMusic();
        }
    }

    static void stopMusic() {
        if (music != null) {
            music.stop();
        }
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The settings record is the language, the sound mode, then the three switches;
            // loadSaved reads them back in exactly this order, so a change here needs the same
            // change there.
            out.writeByte(language);
            out.writeByte(soundMode);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(effectsOn);
            out.writeBoolean(hardMode);
            write("settings", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the progress, the statistics, the achievements and the hints seen; withSettings saves
     * the settings too.
     */
    static void saveProgress(boolean withSettings) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This sequence is the record format: loadSaved reads the same fields in the same
            // order, and an inserted or reordered field would shift every value after it.
            out.writeByte(progressRow);
            out.writeByte(progressLevel);
            out.writeByte(medalCount);
            writeFlags(out, openedMedals);
            writeBytes(out, chestStates);
            out.writeShort(starCount);
            out.writeShort(freeStars);
            writeBytes(out, totemLevels);
            writeBytes(out, totemCaps);
            writeBytes(out, bonusLevels);
            writeBytes(out, bonusCaps);
            out.writeByte(bonusLevelsPlayed);
            out.writeBoolean(bonusLevelPending);
            out.writeByte(bonusStep);
            out.writeBoolean(gameFinished);
            out.writeBoolean(noMissedMedals);
            out.writeBoolean(allMedalsOpen);
            out.writeInt(medalsEarned);
            // GameField's bonusIndex travels with the progress record, between medalsEarned and
            // totalScore.
            out.writeByte(GameField.bonusIndex);
            out.writeLong(totalScore);
            out.writeInt(bestLevelScore);
            out.writeInt(totalChains);
            out.writeInt(totemsBroken);
            out.writeInt(bonusesUsed);
            out.writeInt(coinsCollected);
            out.writeInt(playTime);
            out.writeInt(bonusCount);
            out.writeInt(maxSingleScore);
            writeFlags(out, achievements);
            writeFlags(out, hintsShown);
            write("progress", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (withSettings) {
            saveSettings();
        }
    }

    /**
     * A new game: achievements, statistics and hints seen stay. LevelMenu rebuilds chestStates and
     * openedMedals.
     */
    static void resetProgress() {
        // medalCount, medalsEarned and GameField.bonusIndex are left as they are too.
        progressRow = 0;
        progressLevel = 0;
        openedMedals = null;
        chestStates = null;
        starCount = 0;
        freeStars = 0;
        for (int n = 0; n < totemLevels.length; n++) {
            // Every totem and bonus slot goes back to -1, the value these arrays start with.
            totemLevels[n] = totemCaps[n] = -1;
        }

        for (int n = 0; n < bonusLevels.length; n++) {
            bonusLevels[n] = bonusCaps[n] = -1;
        }

        bonusLevelsPlayed = 0;
        bonusLevelPending = false;
        bonusStep = 0;
        gameFinished = false;
        noMissedMedals = true;
        allMedalsOpen = false;
    }

    /**
     * Reads the settings and the progress saved by an earlier run, if any.
     */
    private static void loadSaved() {
        try {
            // Either store may be missing, which keeps the defaults; if a record ends early, the
            // fields read before the failure keep their new values, the rest keep theirs, and the
            // exception is only printed.
            DataInputStream in = read("settings");
            if (in != null) {
                language = in.readByte();
                soundMode = in.readByte();
                soundEnabled = in.readBoolean();
                effectsOn = in.readBoolean();
                hardMode = in.readBoolean();
            }

            in = read("progress");
            if (in != null) {
                progressRow = in.readByte();
                progressLevel = in.readByte();
                medalCount = in.readByte();
                openedMedals = readFlags(in);
                chestStates = readBytes(in);
                starCount = in.readShort();
                freeStars = in.readShort();
                totemLevels = readBytes(in);
                totemCaps = readBytes(in);
                bonusLevels = readBytes(in);
                bonusCaps = readBytes(in);
                bonusLevelsPlayed = in.readByte();
                bonusLevelPending = in.readBoolean();
                bonusStep = in.readByte();
                gameFinished = in.readBoolean();
                noMissedMedals = in.readBoolean();
                allMedalsOpen = in.readBoolean();
                medalsEarned = in.readInt();
                GameField.bonusIndex = in.readByte();
                totalScore = in.readLong();
                bestLevelScore = in.readInt();
                totalChains = in.readInt();
                totemsBroken = in.readInt();
                bonusesUsed = in.readInt();
                coinsCollected = in.readInt();
                playTime = in.readInt();
                bonusCount = in.readInt();
                maxSingleScore = in.readInt();
                achievements = readFlags(in);
                hintsShown = readFlags(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void write(String name, byte[] data) throws Exception {
        // The store is created on the first save and holds a single record: added the first time,
        // which makes it record 1 in a new store, and overwritten in place after that.
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }

        store.closeRecordStore();
    }

    /**
     * The record saved under name, or null when there is none.
     */
    private static DataInputStream read(String name) throws Exception {
        // The stores are listed first so that reading never creates an empty one; listRecordStores
        // returns null when the MIDlet has no stores.
        String[] names = RecordStore.listRecordStores();
        for (int n = 0; names != null && n < names.length; n++) {
            if (names[n].equals(name)) {
                RecordStore store = RecordStore.openRecordStore(name, false);
                byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
                store.closeRecordStore();
                return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
            }
        }

        return null;
    }

    // arrays are saved with their length first; -1 stands for null
    private static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
        // A short length, then the bytes: {-1, -1} is written as 00 02 FF FF, and null as FF FF
        // alone.
        out.writeShort(values == null ? -1 : values.length);
        if (values != null) {
            out.write(values);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // Any negative length reads back as null, matching the -1 that writeBytes uses.
        short length = in.readShort();
        if (length < 0) {
            return null;
        }

        byte[] values = new byte[length];
        in.readFully(values);
        return values;
    }

    private static void writeFlags(DataOutputStream out, boolean[] values) throws IOException {
        // Same layout as writeBytes, with one writeBoolean byte per flag.
        out.writeShort(values == null ? -1 : values.length);
        for (int n = 0; values != null && n < values.length; n++) {
            out.writeBoolean(values[n]);
        }
    }

    private static boolean[] readFlags(DataInputStream in) throws IOException {
        short length = in.readShort();
        if (length < 0) {
            return null;
        }

        boolean[] values = new boolean[length];
        for (int n = 0; n < length; n++) {
            values[n] = in.readBoolean();
        }

        return values;
    }
}
