import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM on MicroEmulator's headless device, stops its loop thread,
 * and then drives Game's update, paint and input directly.
 */
final class Phone {
    static final int STEP = 20;
    private static Image screen;

    static synchronized void start() throws Exception {
        if (Game.instance != null) {
            return;
        }

        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "SimpleMidlet"});
        long end = System.currentTimeMillis() + 60000;
        while (!(Game.instance != null && Game.menu.visible && (Game.menu.state == 1 || Game.menu.state == 2))) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the menu did not load");
            }
            Thread.sleep(50);
        }

        Thread loop = Game.instance.loop;
        Game.midlet.pauseApp();
        loop.join();
        screen = Image.createImage(128, 160);
    }

    /** From a first start: the first language, sound off, the main menu. */
    static void toMainMenu() throws Exception {
        start();
        soft(Game.leftSoftKey);
        soft(Game.rightSoftKey);
    }

    /** Closes the hints that show, each with a key that does nothing else. */
    static void dismiss() {
        for (int n = 0; n < 20; n++) {
            step();
            if (!Game.messageShowing) {
                return;
            }
            key(Canvas.KEY_NUM0);
        }
    }

    /** From a first start to the still board of the first level. */
    static void toBoard() throws Exception {
        if (Game.instance == null) {
            toMainMenu();
            key(Canvas.KEY_NUM5);
            key(Canvas.KEY_NUM5);
            dismiss();
            key(Canvas.KEY_NUM5);
        }
        settle();
    }

    /** Runs the board, closing its hints, until nothing moves. */
    static void settle() throws Exception {
        GameField field = Game.instance.gameField;
        for (int n = 0; n < 1000; n++) {
            dismiss();
            if (Game.screen == 1 && field.gameState == 4 && !((Boolean) get(field, "bannerShowing")) && !((Boolean) get(field, "levelEnding"))
                    && !((Boolean) get(field, "busy")) && ((Byte) get(field, "refillStage")) == 0
                    && !((Boolean) get(field, "needsMatchCheck"))) {
                return;
            }
        }
        throw new IllegalStateException("the board did not settle");
    }

    /** Ends the running level with the given score and no crystals, up to its result. */
    static void finishLevel(int points) throws Exception {
        settle();
        GameField.gamePoints = points;
        set(GameField.class, "crystalCount", (short) 0);
        Game.instance.gameField.timeLeft = 1;
        for (int n = 0; n < 1000 && Game.menu.state != 10; n++) {
            dismiss();
        }
        dismiss();
    }

    /** Runs the loop for ms milliseconds of game time, painting every step. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += STEP) {
            step();
        }
    }

    static void step() {
        Game.instance.update(STEP);
        paint();
    }

    static void paint() {
        Game.instance.paint(screen.getGraphics());
    }

    /** Presses a key and lets the loop hand it on. */
    static void key(int key) {
        Game.instance.keyPressed(key);
        step();
    }

    /** A soft key only places the menu cursor; the menu confirms it 500 ms later. */
    static void soft(int key) {
        key(key);
        run(600);
    }

    /** Reads the settings and progress back from the record stores, as a start does. */
    static void load() throws Exception {
        java.lang.reflect.Method load = Game.class.getDeclaredMethod("loadSaved");
        load.setAccessible(true);
        load.invoke(null);
    }

    /** Reads a private field of the game's own classes. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    /** A field of a class, or of an object's class. */
    private static java.lang.reflect.Field field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void tap(int x, int y) {
        Game.instance.pointerPressed(x, y);
        step();
    }
}
