/*
 * Runs the front-end menus of a MIDP game as a state machine keyed on the byte field state. update
 * does the per-frame work: music, hints, reward bookkeeping and moving progress on to the next
 * level or row. paint draws the current state's screen and then the buttons listed for it in
 * layout and textKeys. handleKey and handlePointer move the cursor, change selector values or call
 * activate, which switches state. loadMenu builds images, parses the level table from
 * /levels_new.bin and fills any still-null progress arrays in Game; releaseResources frees the
 * images and sets state 27, so the next update reloads them.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold screen images and cursor data that releaseResources drops. The static level
 * tables and browsing fields keep their values across releases, so a reload finds the same browsed
 * level.
 */
public final class LevelMenu {
    /**
     * Static flag raised by in-game menu option 1 when Game.prevScreen is 1. While it is set,
     * state 6 draws its alternate prompt, and its confirm resets the running level instead of
     * leaving it. Both answers in state 6 clear it.
     */
    private static boolean returnPending = false;
    private static boolean returnDone = false;
    /**
     * Sound mode and effects flag captured each time settings (state 4) opens. Its cancel button
     * puts them back, undoing the live preview that adjustValue applies while the selectors
     * change.
     */
    private byte savedMode;
    private boolean savedSound;
    /**
     * Tick icons for the level-choice reward list: index 0 marks a reward already reached, index 1
     * one still open.
     */
    private Image[] okIcons = null;
    /**
     * Latch that lets update start music 5 only once. loadMenu and releaseResources clear it, and
     * so does the settings cancel when it restores a different sound mode, so music starts again
     * after a reload or a mode change.
     */
    boolean actionSent = false;
    /**
     * Index of the selected entry in layout[state]. Rows differ in length, so every state change
     * also sets it; otherwise it could point past the end of the new row.
     */
    byte cursor = 0;
    /**
     * Set by a soft key press together with repaintPending to arm the delayed confirm that paint
     * fires. handleKey clears both on entry.
     */
    private boolean keyHeld = false;
    /**
     * activate in state 18 sets this flag alone, which does not fire a confirm unless keyHeld is
     * also set.
     */
    private boolean repaintPending = false;
    /**
     * Sum of update ticks. A soft key press zeroes it so paint can wait until it passes 500 before
     * confirming.
     */
    private int elapsedMs = 0;

    // Menu layout data: each row = array of {type, labelIndex, count, x, y, w, h}
    // type 0 = button, types 1..3 = value selectors with arrows; type 3 has no button background
    short[][][] layout = {
        {{0, 0, 0, 0, 0, 128, 160}},
        {{1, 0, (short) Game.languages.length, 5, 70, 118, 17}, {0, 0, 0, 5, 140, 58, 17}},
        {{0, 0, 0, 0, 135, 48, 19}, {0, 0, 0, 80, 135, 48, 19}},
        {{1, 0, 7, 25, 138, 77, 17}},
        {{2, 0, (short) Game.soundModes.length, 69, 23, 48, 17}, {2, 0, 2, 69, 50, 48, 17}, {2, 0, 2, 69, 76, 48, 17}, {0, 0, 0, 0, 135, 48, 19}, {0, 0, 0, 80, 135, 48, 19}},
        {{3, 0, 7, 10, 135, 64, 17}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 0, 135, 48, 19}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 2, 13, 50, 101, 17}, {0, 0, 2, 13, 73, 101, 17}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 0, 135, 48, 19}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 13, 24, 101, 17}, {0, 0, 0, 13, 48, 101, 17}, {0, 0, 0, 13, 71, 101, 17}, {0, 0, 0, 13, 94, 101, 17}, {0, 0, 0, 13, 118, 101, 17}},
        {{0, 0, 0, 40, 128, 48, 17}},
        {{0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 5, 140, 58, 17}, {0, 0, 0, 64, 140, 58, 17}},
        {{0, 0, 0, 13, 94, 101, 17}, {0, 0, 0, 13, 118, 101, 17}},
        {{0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 2, 13, 48, 101, 17}, {0, 0, 2, 13, 71, 101, 17}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 0, 135, 80, 19}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 13, 84, 101, 17}, {0, 0, 0, 13, 108, 101, 17}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 0, 135, 48, 19}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 80, 135, 48, 19}},
        {{3, 0, 2, 10, 135, 64, 17}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 2, 13, 48, 101, 17}, {0, 0, 2, 13, 71, 101, 17}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 13, 24, 101, 17}, {0, 0, 0, 13, 48, 101, 17}, {0, 0, 0, 13, 71, 101, 17}, {0, 0, 0, 13, 94, 101, 17}, {0, 0, 0, 13, 118, 101, 17}},
        {{0, 0, 0, 0, 135, 48, 19}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 0, 135, 48, 19}, {0, 0, 0, 80, 135, 48, 19}},
        {{0, 0, 0, 5, 140, 58, 17}, {0, 0, 0, 64, 140, 58, 17}}
    };

    // Text ids for each menu option (indexes into Game.texts)
    private int[][][] textKeys = {
        {new int[0]},
        {{1, 2}, {22}},
        {{19}, {20}},
        {{23, 84, 85, 26, 70, 234, 27}},
        {{40, 39}, {39, 40}, {82, 83}, {22}, {21}},
        {{72, 71, 71, 71, 71, 71, 71}, {21}},
        {{19}, {20}},
        {{29}, {28}, {21}},
        {{22}, {21}},
        {{24}, {25}, {70}, {26}, {14}},
        {{77}},
        {{21}},
        {{19}, {20}},
        {{25}, {27}},
        {{158}},
        {{82}, {83}, {21}},
        {{24}, {14}},
        {{141}, {85}, {21}},
        {{141}, {14}},
        {{21}},
        {{72, 71}, {21}},
        {{142}, {11}, {21}},
        {{24}, {25}, {143}, {26}, {14}},
        {{19}, {20}},
        {{19}, {20}},
        {{19}, {20}}
    };

    /**
     * paint does nothing while this is false. It is cleared during loading and whenever control
     * goes back to the game screen, and set again once a menu screen is ready.
     */
    boolean visible = false;
    /**
     * Current screen. Values used here: 0 startup, 1 language choice, 2 sound prompt, 3 main menu,
     * 4 settings, 5 seven text pages, 6 quit or reset prompt, 7 continue choice, 8 reset prompt, 9
     * and 22 in-game menus, 10 level result, 11 scrolling text, 13 prompt, 14 final totals, 15
     * difficulty, 16 row choice, 17 level choice, 18 upgrade screen, 19 achievements, 20
     * statistics, 21 their menu, 23 to 25 prompts, 27 reload pending, and -1 exit. layout and
     * textKeys are indexed by it.
     */
    byte state = 0;
    /**
     * Set by the first update call in state 0.
     */
    private boolean initialized = false;
    /**
     * Loaded by loadMenu only while it is null. releaseResources nulls it, so it is reloaded on
     * every menu load.
     */
    Image upArrow = null;
    /**
     * HUD images filled by loadMenu at indexes 0, 2, 7, 8 and 9. Slot 2 is a strip: its left half
     * is drawn for every chest and its right half is laid over it once the chest is earned.
     */
    private Image[] hudImages = null;
    /**
     * Item icons: 0 to 4 are totem heads and 5 to 13 shop bonuses. paint uses the same index for
     * the icon and for the snapshot column, and selectedTotem runs over it.
     */
    private Image[] totemImages = null;
    /**
     * Grayscale copies of totemImages built in loadMenu. paint uses them when the item's cap in
     * snapshot[1] is negative.
     */
    private Image[] totemGrayImages = null;
    /**
     * Index 0 is drawn for a bought slot, an unspent star in the pile and a star in flight. Index
     * 1 marks a slot that can still be bought.
     */
    private Image[] starImages = null;
    /**
     * Six star slots on the upgrade screen. Levels 0 and 1 take one slot each and levels 2 and 3
     * take two each (see toSlot), matching the one- and two-star prices in handleKey. Six stars
     * therefore take an item from level -1 to level 3.
     */
    private short[][] starPositions = {{34, 83}, {52, 83}, {70, 83}, {74, 83}, {88, 83}, {92, 83}};
    /**
     * snapshot[0] holds the working item levels and snapshot[1] their caps, with totem entries
     * first and bonus entries after them. The upgrade screen edits only row 0, and restoreSnapshot
     * writes it back to Game.
     */
    private byte[][] snapshot = new byte[2][];
    /**
     * True while a star flies between the pile and a slot. handleKey and handlePointer ignore all
     * input until update clears it.
     */
    private boolean dragging = false;
    /**
     * Total travel in whole pixels. update adds it times tick * 100 to the 16.16 dragPos each
     * frame, so a flight ends once the ticks sum to about 65536 / 100 = 655, whatever its length.
     */
    private short[] dragSpeed = new short[2];
    /**
     * True when buying, with the star flying from the pile up to a slot. False when selling, with
     * the star flying from the slot down to the pile. It selects both the stop test in update and
     * the counts paint shows during the flight.
     */
    private boolean dragBackwards = false;
    /**
     * Flying star position in 16.16 fixed point: the pixel is value >> 16.
     */
    private int[] dragPos = new int[2];
    /**
     * Pile point that stars fly to and from.
     */
    private short[] dragTarget = {64, 110};
    /**
     * Index of the item shown on the upgrade screen. LEFT and RIGHT wrap it over
     * totemImages.length.
     */
    private byte selectedTotem = 0;
    /**
     * Door for a row beyond progress. paint also uses its width to place the arrows beside either
     * door image.
     */
    private Image lockedDoor;
    private Image lightDoor;
    /**
     * Index 0 is the earned badge; index 1 is a gray copy used for achievements not yet earned.
     */
    private Image[] achievementImages = null;
    /**
     * Achievement shown in state 19, from 0 to 20. LEFT and RIGHT skip 19, so 20 entries are
     * reachable.
     */
    private short achievementIndex = 0;
    /**
     * One byte per achievement. activate awards achievement 17 once every entry marked 2 (indexes
     * 3, 10 and 16) is earned.
     */
    private byte[] achievementGroups = {0, 1, 0, 2, 0, 0, 0, 1, 0, 0, 2, 1, 1, 0, 0, 0, 2, 3, 3, 3, 3};
    /**
     * Counts presses on a locked row in row choice; the 40th press sets achievement 11. It is
     * reset whenever row choice is entered from difficulty or level choice.
     */
    private byte levelPressCount = 0;
    /**
     * Reward thresholds per level in thousands of points, filled from /levels_new.bin. The index
     * is row * 8 + level, so 40 entries cover rows 0 to 4 of eight levels each; for example, entry
     * 12 is row 1, level 4.
     */
    static Vector[] levelRewards = new Vector[40];
    /**
     * Chest threshold per level in thousands of points, doubled in hard mode. A cost of 0 means
     * the level has no chest.
     */
    private static short[] levelCost = new short[40];
    /**
     * Baseline y of the row title in row choice.
     */
    private static byte titleY = 15;
    /**
     * For each -1 marker in the level file, the id of the last level read before it. A finished
     * level equal to openableLevels[Game.bonusLevelsPlayed] queues a bonus level.
     */
    byte[] openableLevels = null;
    /**
     * Level being browsed or played. It is -1 until the first loadMenu copies Game's progress into
     * it, and it may differ from Game.progressLevel while the player looks at other levels.
     */
    static byte curWorld = -1;
    /**
     * Row of the browsed level, from 0 to 4.
     */
    static byte curRow = 0;
    /**
     * Number of rewards of the browsed level; it bounds the reward loops in paint.
     */
    static byte curCount = 2;
    /**
     * Chest state of the browsed level: -1 no chest, 0 not yet earned, 1 earned.
     */
    static byte curChestState = -1;
    /**
     * Set when every reward of the current level is open. activate sets it from the result screen,
     * or from Game.allMedalsOpen when continuing, and update in state 17 consumes it to advance
     * progress.
     */
    private boolean chestOpened = false;
    /**
     * Set when the last level of a row is done. update in state 16 then moves to the next row or,
     * after row 4, to the final totals.
     */
    private boolean awaitingGem = false;
    private boolean spareFlag = false;
    /**
     * Centre of the gem image on the final totals screen.
     */
    private short[] gemPos = {64, 31};
    /**
     * Reward index opened by the current result screen, or -1 if none. It is found once per result
     * and reset when that screen closes.
     */
    private byte lastOpenMedal = -1;
    /**
     * Scrolling page text, fetched on each paint in state 11.
     */
    private String pageText = "";
    /**
     * Top of the scrolling text in 16.16 fixed point. The value 4194304 is 64 << 16, so the text
     * starts 64 px down.
     */
    private int scrollY = 4194304;
    /**
     * Height of the wrapped scrolling text, measured on the first paint. -1 means not yet
     * measured.
     */
    private short pageHeight = -1;
    /**
     * Set when this result screen has just earned the chest star, so paint adds the earned half
     * next to the cost.
     */
    private boolean starOnChest = false;
    /**
     * Keeps the result-screen counters from changing on every frame, because update runs each
     * frame. It is cleared when the result closes.
     */
    private boolean rewardGiven = false;
    /**
     * Set when a result opened every reward, or when a bonus level is ended from its menu. The
     * next reload from the game then opens the upgrade screen instead of level choice.
     */
    static boolean needsRefresh = false;
    /**
     * True only when the upgrade screen was opened from the main menu. Its back button then
     * returns to the main menu instead of level choice.
     */
    private static boolean fromLevelFlag = false;
    /**
     * Scroll offset (16.16) and direction shared by every drawScrollingText call. One offset
     * serves whichever text is on screen, and it is not reset when the text changes.
     */
    private static int scrollOffset = 0;
    private static boolean scrollingBack = false;

    /**
     * Loads every image and table the menu screens need, then fills in any shared Game progress
     * arrays that are still null. Errors are printed and swallowed; an exception in this first
     * block skips the rest of it, including the level table.
     */
    private void loadMenu() {
        Game.stepLoading();
        try {
            System.out.println("load menu");
            Game.midlet.updateDisplay();
            Game.stepLoading();
            // Texts are loaded here only when absent; update state 0 reloads them itself before
            // calling this method.
            if (Game.texts == null) {
                Game.texts = Strings.loadTexts("CoA_MTF_" + Game.languages[Game.language], "UTF-8");
            }
            Game.stepLoading();
            // arrowImage is kept in Game across releases, so it is loaded only once.
            if (Game.arrowImage == null) {
                Game.arrowImage = Image.createImage("/arrow.png");
            }
            Game.stepLoading();
            this.okIcons = new Image[2];
            this.okIcons[0] = Image.createImage("/ok.png");
            this.okIcons[1] = Image.createImage("/ne_ok.png");
            // stepLoading is called between load stages; these consecutive calls add steps without
            // loading anything.
            Game.stepLoading();
            Game.stepLoading();
            Game.stepLoading();
            Game.stepLoading();
            // The array has ten slots, but only 0, 2, 7, 8 and 9 are filled here.
            this.hudImages = new Image[10];
            this.hudImages[0] = Image.createImage("/level_hud.png");
            this.hudImages[2] = Image.createImage("/chest_star.png");
            this.hudImages[7] = Image.createImage("/level_hud_coins.png");
            this.hudImages[8] = Image.createImage("/level_hud_key.png");
            this.hudImages[9] = Image.createImage("/litlle_gem.png");
            // The heads are assigned out of index order. The index, not the line order, decides
            // which head pairs with which snapshot column.
            this.totemImages = new Image[14];
            this.totemImages[0] = Image.createImage("/totems/totem_head_blue_small.png");
            this.totemImages[4] = Image.createImage("/totems/totem_head_green_small.png");
            this.totemImages[1] = Image.createImage("/totems/totem_head_orange_small.png");
            this.totemImages[3] = Image.createImage("/totems/totem_head_red_small.png");
            this.totemImages[2] = Image.createImage("/totems/totem_head_white_small.png");
            this.totemImages[5] = Image.createImage("/shop/store_dynamit_bonus.png");
            this.totemImages[6] = Image.createImage("/shop/store_coin_bonus.png");
            this.totemImages[7] = Image.createImage("/shop/store_rainbow_bonus.png");
            this.totemImages[8] = Image.createImage("/shop/store_lightning_bonus.png");
            this.totemImages[9] = Image.createImage("/shop/store_spyglass_bonus.png");
            this.totemImages[10] = Image.createImage("/shop/store_time_bonus.png");
            this.totemImages[11] = Image.createImage("/shop/store_number_bonus.png");
            this.totemImages[12] = Image.createImage("/shop/store_supertime_bonus.png");
            this.totemImages[13] = Image.createImage("/shop/store_price_bonus.png");
            this.totemGrayImages = new Image[14];

            // This block has its own try, so a failure here only stops the grayscale copies and
            // loading carries on with the star images.
            try {
                // grayscale copies of the shop icons for locked items
                for (int index = 0; index < this.totemGrayImages.length; index++) {
                    int[] pixels = new int[this.totemImages[index].getWidth() * this.totemImages[index].getHeight()];
                    this.totemImages[index].getRGB(pixels, 0, this.totemImages[index].getWidth(), 0, 0, this.totemImages[index].getWidth(), this.totemImages[index].getHeight());

                    for (int p = 0; p < pixels.length; p++) {
                        // Plain average of red, green and blue. For 0xFF306090 the sum (0x30 +
                        // 0x60 + 0x90) / 3 is 96 = 0x60, so the pixel becomes 0xFF606060.
                        int gray = ((pixels[p] >> 16 & 0xff) + (pixels[p] >> 8 & 0xff) + (pixels[p] & 0xff)) / 3;
                        // The 0xff000000 mask keeps the source alpha, and createRGBImage is told
                        // to process alpha, so transparent pixels stay transparent.
                        pixels[p] = pixels[p] & 0xff000000 | gray << 16 | gray << 8 | gray;
                    }

                    this.totemGrayImages[index] = Image.createRGBImage(pixels, this.totemImages[index].getWidth(), this.totemImages[index].getHeight(), true);
                }

                // Pauses the loading thread for one second before continuing.
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.starImages = new Image[2];
            this.starImages[0] = Image.createImage("/star_shop.png");
            this.starImages[1] = Image.createImage("/star_light.png");

            try {
                this.achievementImages = new Image[2];
                this.achievementImages[0] = Image.createImage("/achievements/earned.png");
                int[] pixels = new int[this.achievementImages[0].getWidth() * this.achievementImages[0].getHeight()];
                this.achievementImages[0].getRGB(pixels, 0, this.achievementImages[0].getWidth(), 0, 0, this.achievementImages[0].getWidth(), this.achievementImages[0].getHeight());

                for (int p = 0; p < pixels.length; p++) {
                    int gray = ((pixels[p] >> 16 & 0xff) + (pixels[p] >> 8 & 0xff) + (pixels[p] & 0xff)) / 3;
                    pixels[p] = pixels[p] & 0xff000000 | gray << 16 | gray << 8 | gray;
                }

                this.achievementImages[1] = Image.createRGBImage(pixels, this.achievementImages[0].getWidth(), this.achievementImages[0].getHeight(), true);
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The upgrade screen opens on the first item after every load.
            this.selectedTotem = 0;
            Game.stepLoading();
            if (this.upArrow == null) {
                this.upArrow = Image.createImage("/eng_up.png");
            }

            this.lockedDoor = Image.createImage("/doors/locked_3.png");
            this.lightDoor = Image.createImage("/doors/light_3.png");

            // Records repeat until end of file. A level record is a short other than -1, a cost
            // short, a reward-count byte and that many reward shorts; a -1 short closes a row
            // group. The loop ends only through EOFException, whose handler holds all the setup
            // that follows.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/levels_new.bin"));
            byte levelCount = 0;
            Vector rowEnds = new Vector();
            try {
                // each level: marker, cost, reward count, rewards; a -1 marker closes a group of levels
                while (true) {
                    // The leading short of each record is read and dropped unless it is -1.
                    if (stream.readShort() != -1) {
                        // Example: shorts 1 and 40, byte 3, then shorts 10, 20 and 30 give the
                        // next level a cost of 40 and rewards {10, 20, 30}.
                        levelCost[levelCount] = stream.readShort();
                        byte rewardCount = stream.readByte();
                        levelRewards[levelCount] = new Vector();

                        for (int r = 0; r < rewardCount; r++) {
                            short reward = stream.readShort();
                            levelRewards[levelCount].addElement(new Short(reward));
                        }

                        levelCount++;
                        continue;
                    }

                    // Stores the id of the last level read; after eight records and a -1, the
                    // entry is 7.
                    rowEnds.addElement(new Byte((byte) (levelCount - 1)));
                }
            } catch (EOFException e) {
                // Any end of file, whether between records or inside one, lands here.
                stream.close();
                this.openableLevels = new byte[rowEnds.size()];

                for (int n = 0; n < rowEnds.size(); n++) {
                    this.openableLevels[n] = ((Byte) rowEnds.elementAt(n)).byteValue();
                }

                // Built only when no chest states exist yet. Levels with cost 0 get -1 (no chest)
                // and the rest get 0 (not yet earned).
                if (Game.chestStates == null) {
                    Game.chestStates = new byte[levelCost.length];

                    for (int n = 0; n < levelCost.length; n++) {
                        if (levelCost[n] == 0) {
                            Game.chestStates[n] = -1;
                        } else {
                            Game.chestStates[n] = 0;
                        }
                    }
                }

                if (Game.openedMedals == null) {
                    // The reward count of the first level sizes the open-reward flags, and
                    // Game.medalCount takes the same value in the same expression.
                    Game.openedMedals = new boolean[Game.medalCount = (byte) levelRewards[0].size()];

                    for (int n = 0; n < Game.medalCount; n++) {
                        Game.openedMedals[n] = false;
                    }
                }

                // Browsing starts at the saved progress only on the very first load; later reloads
                // keep the level the player was looking at.
                if (curWorld == -1) {
                    curWorld = Game.progressLevel;
                    curRow = Game.progressRow;
                    curCount = Game.medalCount;
                    // Level id is row * 8 + level: row 2, level 5 gives 21.
                    curChestState = Game.chestStates[(curRow << 3) + curWorld];
                }

                // Twenty-one achievement flags, all false on the first run.
                if (Game.achievements == null) {
                    Game.achievements = new boolean[21];

                    for (int n = 0; n < 21; n++) {
                        Game.achievements[n] = false;
                    }
                }

                Game.stepLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Syncs the sound selector (layout row 4, entry 0) with the current mode, so settings
        // opens on the real value.
        this.layout[4][0][1] = (short) Game.soundMode;
        Game.stepLoading();

        try {
            // Fonts and sounds are loaded once per run; SimpleMidlet.resourcesLoaded stops later
            // reloads from repeating this.
            if (!SimpleMidlet.resourcesLoaded) {
                Strings.loadResource("font");

                // Font n takes its image from fontFiles[2n] and its data from fontFiles[2n + 1]; n
                // starts at 1.
                for (int n = 1; n < Game.fontCount; n++) {
                    Fonts.get(Game.fontCount).loadFont(n, Strings.loadImage(Game.fontFiles[2 * n]), Strings.loadResource(Game.fontFiles[2 * n + 1]), Game.fontColors[1], Game.fontStyles[1]);
                }

                Game.stepLoading();
                Strings.loadResource("sound");
                // One loading step per batch of sounds. With 9 sounds, batchSize is 1 + 9 / 3 = 4;
                // the counter climbs from 0 to 5 over five sounds, and the sixth sound resets it
                // and calls stepLoading.
                byte batchSize = (byte) (1 + SimpleMidlet.soundCount / 3);
                byte loaded = 0;

                for (int n = 0; n < SimpleMidlet.soundCount; n++) {
                    SoundLoader.create(null, 0, 0).load(Strings.loadResource(SimpleMidlet.soundFiles[n]), 1);
                    if (loaded <= batchSize && n != SimpleMidlet.soundCount) {
                        loaded++;
                    } else {
                        loaded = 0;
                        Game.stepLoading();
                    }
                }

                SimpleMidlet.resourcesLoaded = true;
                Game.stepLoading();
            } else {
                // Steps are still counted when fonts and sounds are already loaded, so the
                // indicator keeps moving.
                Game.stepLoading();
                Game.stepLoading();
                Game.stepLoading();
                Game.stepLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In the effects selector 0 means on and 1 off; in the hard mode selector 1 means on.
        this.layout[4][1][1] = Game.effectsOn ? (short) 0 : (short) 1;
        this.layout[4][2][1] = Game.hardMode ? (short) 1 : (short) 0;
        // Lets update start menu music again.
        this.actionSent = false;
    }

    /**
     * Tiles Game.backgroundTile over the 128 x 160 screen and frames it with bands Game.border
     * pixels wide. Nearly every screen in paint draws this first.
     */
    static void drawBackground(Graphics graphics) {
        short y = 0;

        for (short x = 0; x < 128; x += Game.backgroundTile.getWidth()) {
            for (; y < 160; y += Game.backgroundTile.getHeight()) {
                graphics.drawImage(Game.backgroundTile, x, y, 0);
            }

            // y is shared with the inner loop, so it must be reset for each column; without the
            // reset only the first column would be tiled.
            y = 0;
        }

        graphics.setColor(3346432);
        // Top and bottom bands span the full width; the side bands fit between them, so the
        // corners are painted once.
        graphics.fillRect(0, 0, 128, Game.border);
        graphics.fillRect(0, 160 - Game.border, 128, Game.border);
        graphics.fillRect(0, Game.border, Game.border, 160 - 2 * Game.border);
        graphics.fillRect(128 - Game.border, Game.border, Game.border, 160 - 2 * Game.border);
        // Leaves the color at 0, which paint's full-screen fillRect then uses.
        graphics.setColor(0);
    }

    /**
     * Drops every image loadMenu made and sets state 27, so the next update outside the game
     * screen reloads them. Every call in this class sets Game.screen to 1 first, handing control
     * to the game.
     */
    private void releaseResources() {
        System.out.println("release menu");
        this.visible = false;
        this.actionSent = false;
        this.upArrow = null;
        this.hudImages[0] = null;
        this.hudImages[1] = null;
        this.hudImages[2] = null;
        this.hudImages[3] = null;
        this.hudImages[4] = null;
        this.hudImages[7] = null;
        this.hudImages[8] = null;
        this.hudImages[9] = null;
        this.hudImages = null;

        for (int n = 0; n < this.totemImages.length; n++) {
            this.totemImages[n] = null;
        }

        this.totemImages = null;

        for (int n = 0; n < this.totemGrayImages.length; n++) {
            this.totemGrayImages[n] = null;
        }

        this.totemGrayImages = null;
        this.starImages[0] = null;
        this.starImages[1] = null;
        this.starImages = null;
        this.lockedDoor = null;
        this.lightDoor = null;
        this.okIcons[0] = null;
        this.okIcons[1] = null;
        this.okIcons = null;

        for (int n = 0; n < this.achievementImages.length; n++) {
            this.achievementImages[n] = null;
        }

        this.achievementImages = null;
        // update in state 27 returns early while Game.screen is 1, so the reload waits until
        // control comes back to the menu.
        this.state = 27;

        try {
            // Requests garbage collection and waits half a second after the images are released.
            System.gc();
            Thread.sleep(500L);
        } catch (Exception e) {
        }
    }

    /**
     * Adds tick to elapsedMs, then runs the current state's work. Most menu states only manage
     * music.
     */
    final void update(long tick) {
        this.elapsedMs = (int) (this.elapsedMs + tick);
        switch (this.state) {
            case 0:
                // On the first call only, Game.setScreen is called and the method returns; the
                // real loading happens on the next call.
                if (!this.initialized) {
                    this.visible = false;
                    Game.setScreen((byte) 0, (byte) -1, (byte) 0);
                    this.initialized = true;
                    return;
                }

                // With no saved language, language 0 is used and the language choice opens instead
                // of the sound prompt.
                if (Game.language == -1) {
                    Game.language = 0;
                    this.state = 1;
                }

                try {
                    // The old texts are dropped before the new ones load, so both copies need not
                    // be held at once.
                    Game.texts = null;
                    System.gc();
                    Game.texts = Strings.loadTexts("CoA_MTF_" + Game.languages[Game.language], "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Game.showLoading((byte) 14);
                // Keeps state 1 if the language choice was just selected above; otherwise it
                // becomes 2, the sound prompt.
                this.state = this.state == 1 ? (byte) 1 : (byte) 2;
                this.loadMenu();
                Game.stepLoading();
                this.visible = true;
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 15:
            case 19:
            case 20:
            case 21:
            case 25:
                // Shared by most menu states: mode 0 stops music, and mode 1 starts music 5 once
                // per load, never while the in-game menu is open.
                if (Game.soundMode == 0) {
                    Game.stopMusic();
                }

                if (!this.actionSent && !Game.inGameMenu && Game.soundMode == 1) {
                    Game.playMusic(5);
                    this.actionSent = true;
                    return;
                }
                break;
            case 9:
            case 22:
                Game.stopMusic();
                return;
            case 10: {
                // Each hint appears at most once, as recorded in Game.hintsShown, and never when
                // hints are disabled.
                if (!Game.hintsDisabled && !Game.hintsShown[8]) {
                    Game.showHint((short) 49, 10000, (byte) 0);
                    Game.hintsShown[8] = true;
                }

                if (!Game.hintsDisabled && !Game.hintsShown[9]) {
                    Game.showHint((short) 50, 10000, (byte) 0);
                    Game.hintsShown[9] = true;
                }

                // True only when the result shown belongs to the level at the player's progress
                // point.
                boolean currentLevel = curRow == Game.progressRow && curWorld == Game.progressLevel;
                byte levelId = (byte) ((curRow << 3) + curWorld);
                ((Short) levelRewards[levelId].elementAt(0)).shortValue();
                ((Short) levelRewards[levelId].elementAt(1)).shortValue();
                ((Short) levelRewards[levelId].elementAt(0)).shortValue();
                // Earned points in thousands, truncated: 79999 points give 79.
                short earned = (short) ((Game.score + Game.bonusScore) / 1000);
                // The chest star is granted once per level, turning state 0 into 1. Example: a
                // cost of 40 in hard mode needs 80, so 79999 points give 79 and miss.
                if (curChestState == 0 && earned >= levelCost[levelId] * (Game.hardMode ? 2 : 1)) {
                    curChestState = 1;
                    Game.chestStates[levelId] = 1;
                    // Each star raises both starCount and freeStars, and applyItemFlags unlocks
                    // whatever the new star count opens.
                    Game.starCount++;
                    Game.freeStars++;
                    applyItemFlags(Game.starCount);
                    System.out.println("add star on chest");
                    this.starOnChest = true;
                    boolean starred = true;

                    // Achievement 18 needs every level's chest either earned (1) or absent (-1);
                    // any 0 keeps it off.
                    for (int n = 0; n < Game.chestStates.length; n++) {
                        starred &= Game.chestStates[n] != 0;
                    }

                    if (starred) {
                        Game.achievements[18] = true;
                    }
                }

                if (currentLevel) {
                    // Chosen once per result screen; the value stays until activate closes the
                    // screen.
                    if (this.lastOpenMedal == -1) {
                        byte id = (byte) ((curRow << 3) + curWorld);

                        // Scans from the last reward to the first and opens at most one per
                        // result: the first reward reached and not yet opened. With rewards {10,
                        // 20, 30} in normal mode and 25000 points, 30000 is missed and 20000 is
                        // reached, so index 1 opens. A second result with the same score would
                        // open index 0.
                        for (int n = levelRewards[id].size() - 1; n >= 0; n--) {
                            short reward = ((Short) levelRewards[id].elementAt(n)).shortValue();
                            int factor = Game.hardMode ? 2 : 1;
                            // The threshold is cast to short before the multiplication by 1000, so
                            // reward * factor must fit in a short.
                            if (Game.score + Game.bonusScore >= (short) (reward * factor) * 1000 && !Game.openedMedals[n]) {
                                System.out.println("turn on g_last_open_chest_medals " + n);
                                this.lastOpenMedal = (byte) n;
                                break;
                            }
                        }
                    }

                    // A result that opens nothing clears Game.noMissedMedals, which row completion
                    // in state 17 checks for achievement 16.
                    if (this.lastOpenMedal == -1) {
                        Game.noMissedMedals = false;
                    }

                    // Thanks to rewardGiven, one counter changes per result. GameField.bonusIndex
                    // counts results that opened nothing and reaches achievement 3 at 7;
                    // Game.medalsEarned counts results that opened a reward and reaches
                    // achievement 12 at 50.
                    if (this.lastOpenMedal == -1 && !Game.achievements[3] && !this.rewardGiven) {
                        GameField.bonusIndex++;
                        this.rewardGiven = true;
                        if (GameField.bonusIndex == 7) {
                            Game.achievements[3] = true;
                        }
                    }

                    if (this.lastOpenMedal != -1 && !Game.achievements[12] && !this.rewardGiven) {
                        Game.medalsEarned++;
                        this.rewardGiven = true;
                        if (Game.medalsEarned == 50) {
                            Game.achievements[12] = true;
                        }
                    }

                    // This runs on every frame with the same index until the screen closes.
                    if (this.lastOpenMedal != -1) {
                        Game.openedMedals[this.lastOpenMedal] = true;
                    }
                }

                if (Game.soundMode == 0) {
                    Game.stopMusic();
                }

                if (!this.actionSent && !Game.inGameMenu && Game.soundMode == 1) {
                    Game.playMusic(5);
                    this.actionSent = true;
                    return;
                }
                break;
            }
            case 11:
                if (Game.soundMode == 0) {
                    Game.stopMusic();
                }

                if (!this.actionSent && !Game.inGameMenu && Game.soundMode == 1) {
                    Game.playMusic(5);
                    this.actionSent = true;
                }

                // restart the credits scroll once the text has left the screen
                if (this.scrollY >> 16 < -this.pageHeight) {
                    // Restarts at 6946816 = 106 << 16, that is 106 px down, once the top of the
                    // text has passed -pageHeight.
                    this.scrollY = 6946816;
                }

                // Moves up by tick * 1000 units of 1/65536 px, so ticks summing to 1000 move the
                // text 1000000 / 65536, about 15 px.
                this.scrollY = (int) (this.scrollY - tick * 1000L);
                break;
            case 14:
                if (Game.soundMode == 0) {
                    Game.stopMusic();
                }

                if (!this.actionSent && !Game.inGameMenu && Game.soundMode == 1) {
                    Game.playMusic(5);
                    this.actionSent = true;
                    return;
                }
                break;
            case 16:
                if (!Game.hintsDisabled && !Game.hintsShown[0]) {
                    Game.showHint((short) 41, 10000, (byte) 0);
                    Game.hintsShown[0] = true;
                }

                // Finishes a completed row. It runs here because update in state 17 switched to
                // row choice with awaitingGem set.
                if (this.awaitingGem) {
                    // Row 4 is the last. Progress stays on level 7, the gem image loads, the game
                    // is marked finished and the final totals (state 14) follow.
                    if (Game.progressRow == 4) {
                        Game.progressLevel = 7;

                        try {
                            GameField.extraImage = Image.createImage("/gem.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        this.state = 14;
                        this.awaitingGem = false;
                        Game.gameFinished = true;
                    } else {
                        // Otherwise progress moves to level 0 of the next row. Game.medalCount,
                        // curCount and fresh reward flags are sized for that level, and progress
                        // is saved.
                        curWorld = 0;
                        Game.progressLevel = 0;
                        curRow++;
                        Game.progressRow++;
                        Game.medalCount = curCount = (byte) levelRewards[(curRow << 3) + curWorld].size();
                        Game.openedMedals = new boolean[curCount];

                        for (int n = 0; n < Game.openedMedals.length; n++) {
                            Game.openedMedals[n] = false;
                        }

                        curChestState = Game.chestStates[(curRow << 3) + curWorld];
                        Game.saveProgress(true);
                        this.awaitingGem = false;
                    }
                }

                if (Game.soundMode == 0) {
                    Game.stopMusic();
                }

                if (!this.actionSent && !Game.inGameMenu && Game.soundMode == 1) {
                    Game.playMusic(5);
                    this.actionSent = true;
                    return;
                }
                break;
            case 17:
                if (!Game.hintsDisabled && !Game.hintsShown[1]) {
                    Game.showHint((short) 42, 10000, (byte) 0);
                    Game.hintsShown[1] = true;
                }

                if (!Game.hintsDisabled && !Game.hintsShown[2]) {
                    Game.showHint((short) 43, 10000, (byte) 0);
                    Game.hintsShown[2] = true;
                }

                // Set when all of the browsed level's rewards were opened. Advancing happens here,
                // so it runs once in level choice after the reload that follows a result.
                if (this.chestOpened) {
                    this.chestOpened = false;
                    Game.allMedalsOpen = false;
                    // Level 7 is the last of a row. The code switches to row choice with
                    // awaitingGem set and awards achievement 13, plus 16 if Game.noMissedMedals is
                    // still true.
                    if (Game.progressLevel == 7) {
                        this.awaitingGem = true;
                        this.state = 16;
                        Game.achievements[13] = true;
                        if (Game.noMissedMedals) {
                            Game.achievements[16] = true;
                        }

                        // Re-armed for the next row.
                        Game.noMissedMedals = true;
                    } else {
                        System.out.println("next level");
                        // Moves to the next level in the row, sizes fresh reward flags for it and
                        // saves.
                        curWorld++;
                        Game.progressLevel++;
                        Game.medalCount = curCount = (byte) levelRewards[(curRow << 3) + curWorld].size();
                        Game.openedMedals = new boolean[curCount];

                        for (int n = 0; n < Game.openedMedals.length; n++) {
                            Game.openedMedals[n] = false;
                        }

                        curChestState = Game.chestStates[(curRow << 3) + curWorld];
                        Game.saveProgress(true);
                    }
                }

                if (Game.soundMode == 0) {
                    Game.stopMusic();
                }

                if (!this.actionSent && !Game.inGameMenu && Game.soundMode == 1) {
                    Game.playMusic(5);
                    this.actionSent = true;
                    return;
                }
                break;
            case 18:
                if (!Game.hintsDisabled && !Game.hintsShown[6]) {
                    Game.showHint((short) 47, 10000, (byte) 0);
                    Game.hintsShown[6] = true;
                }

                if (!Game.hintsDisabled && !Game.hintsShown[10]) {
                    Game.showHint((short) 51, 10000, (byte) 0);
                    Game.hintsShown[10] = true;
                }

                if (this.dragging) {
                    // dragSpeed is a distance in pixels, so each axis moves distance * tick * 100
                    // / 65536 px. A 27 px drop over a tick of 16 moves about 0.66 px.
                    this.dragPos[0] = (int) (this.dragPos[0] + this.dragSpeed[0] * tick * 100L);
                    this.dragPos[1] = (int) (this.dragPos[1] + this.dragSpeed[1] * tick * 100L);
                    if (this.dragBackwards) {
                        // A buy flies upward and stops once above the target slot's y. A sale
                        // flies down and stops once past the pile's y of 110.
                        if (this.dragPos[1] >> 16 < this.starPositions[toSlot(this.snapshot[0][this.selectedTotem])][1]) {
                            this.dragging = false;
                        }
                    } else if (this.dragPos[1] >> 16 > this.dragTarget[1]) {
                        this.dragging = false;
                    }
                }

                if (Game.soundMode == 0) {
                    Game.stopMusic();
                }

                if (!this.actionSent && !Game.inGameMenu && Game.soundMode == 1) {
                    Game.playMusic(5);
                    this.actionSent = true;
                    return;
                }
                break;
            case 27:
                System.out.println("update menu state load menu");
                // Nothing is reloaded while the game screen is active.
                if (Game.screen == 1) {
                    return;
                }

                Game.showLoading((byte) 15);
                this.loadMenu();
                Game.stepLoading();
                // When coming back from the game, the upgrade screen opens if needsRefresh is set,
                // and level choice otherwise. An exit from the in-game menu overrides both with
                // the main menu.
                if (Game.prevScreen == 1) {
                    if (needsRefresh) {
                        this.saveSnapshot();
                        this.state = 18;
                        fromLevelFlag = false;
                        // Relabels the upgrade screen's second button with text 232 for this entry
                        // path.
                        this.textKeys[18][1][0] = 232;
                    } else {
                        this.state = 17;
                    }

                    // Bonus mode ends with every return from the game.
                    GameField.bonusMode = false;
                    if (Game.inGameMenu) {
                        this.state = 3;
                        Game.inGameMenu = false;
                    }
                } else {
                    // Any reload that does not follow the game opens the main menu.
                    this.state = 3;
                }

                this.visible = true;
                return;
            default:
                break;
        }
    }

    /**
     * Shows the result of the finished level (state 10) over the game screen.
     */
    final void refresh() {
        this.state = 10;
        this.cursor = 0;
        this.visible = true;
        // prevScreen 1 tells the later reload in state 27 that the menu was entered from the game;
        // screen 0 hands control to this menu.
        Game.prevScreen = 1;
        Game.screen = 0;
    }

    /**
     * Opens the in-game menu: state 22 in a bonus world, state 9 otherwise.
     */
    final void openMenu() {
        // Marks a level as in progress, so settings and text pages return to the in-game menu and
        // update does not start menu music.
        Game.inGameMenu = true;
        this.state = GameField.bonusMode ? (byte) 22 : (byte) 9;
        this.cursor = 0;
        this.visible = true;
        Game.prevScreen = 1;
        Game.screen = 0;
    }

    /**
     * Applies the unlocks tied to a total star count. Each listed count sets one or more caps in
     * Game.totemCaps or Game.bonusCaps, and any other count changes nothing. Callers pass the
     * already raised Game.starCount, so the 8th star sets totemCaps[0] = 0, bonusCaps[3] = 1 and
     * bonusCaps[1] = 0. Later counts raise the same caps step by step; bonusCaps[0] becomes 0, 1,
     * 2 and 3 at stars 1, 14, 27 and 81.
     */
    static void applyItemFlags(short itemType) {
        switch (itemType) {
            case 1:
                Game.bonusCaps[0] = 0;
                Game.bonusCaps[6] = 0;
                break;
            case 2:
                Game.totemCaps[3] = 0;
                Game.bonusCaps[2] = 0;
                break;
            case 3:
                Game.bonusCaps[5] = 0;
                Game.bonusCaps[3] = 0;
                Game.bonusCaps[7] = 0;
                break;
            case 4:
                Game.totemCaps[4] = 0;
                break;
            case 6:
                Game.bonusCaps[8] = 0;
                break;
            case 8:
                Game.totemCaps[0] = 0;
                Game.bonusCaps[3] = 1;
                Game.bonusCaps[1] = 0;
                break;
            case 11:
                Game.totemCaps[2] = 0;
                break;
            case 12:
                Game.totemCaps[1] = 0;
                break;
            case 13:
                Game.bonusCaps[6] = 1;
                Game.bonusCaps[4] = 0;
                break;
            case 14:
                Game.bonusCaps[0] = 1;
                break;
            case 16:
                Game.totemCaps[3] = 1;
                Game.bonusCaps[7] = 1;
                break;
            case 18:
                Game.bonusCaps[5] = 1;
                break;
            case 20:
                Game.totemCaps[1] = 1;
                Game.bonusCaps[1] = 1;
                break;
            case 22:
                Game.bonusCaps[2] = 1;
                break;
            case 24:
                Game.totemCaps[4] = 1;
                break;
            case 25:
                Game.bonusCaps[6] = 2;
                break;
            case 26:
                Game.totemCaps[2] = 1;
                break;
            case 27:
                Game.bonusCaps[0] = 2;
                break;
            case 29:
                Game.bonusCaps[4] = 1;
                break;
            case 31:
                Game.bonusCaps[3] = 2;
                break;
            case 32:
                Game.totemCaps[3] = 2;
                break;
            case 34:
                Game.totemCaps[0] = 1;
                break;
            case 35:
                Game.bonusCaps[8] = 1;
                break;
            case 37:
                Game.totemCaps[1] = 2;
                break;
            case 39:
                Game.bonusCaps[2] = 2;
                break;
            case 41:
                Game.bonusCaps[5] = 2;
                break;
            case 43:
                Game.totemCaps[4] = 2;
                break;
            case 45:
                Game.bonusCaps[7] = 2;
                break;
            case 47:
                Game.totemCaps[2] = 2;
                break;
            case 49:
                Game.bonusCaps[8] = 2;
                break;
            case 51:
                Game.bonusCaps[6] = 3;
                break;
            case 53:
                Game.totemCaps[0] = 2;
                break;
            case 55:
                Game.bonusCaps[4] = 2;
                break;
            case 57:
                Game.totemCaps[4] = 3;
                break;
            case 59:
                Game.bonusCaps[2] = 3;
                break;
            case 60:
                Game.bonusCaps[7] = 3;
                break;
            case 62:
                Game.bonusCaps[8] = 3;
                Game.totemCaps[2] = 3;
                break;
            case 66:
                Game.bonusCaps[1] = 2;
                break;
            case 68:
                Game.bonusCaps[4] = 3;
                Game.totemCaps[1] = 3;
                break;
            case 72:
                Game.totemCaps[3] = 3;
                break;
            case 75:
                Game.bonusCaps[5] = 3;
                break;
            case 76:
                Game.bonusCaps[3] = 3;
                break;
            case 78:
                Game.bonusCaps[1] = 3;
                break;
            case 81:
                Game.bonusCaps[0] = 3;
                break;
            case 83:
                Game.totemCaps[0] = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Copies the working levels in snapshot[0] back into Game.totemLevels and then
     * Game.bonusLevels, in the order saveSnapshot read them, and saves progress. The upgrade
     * screen calls it on every exit, so edits are kept.
     */
    private void restoreSnapshot() {
        byte index = 0;

        for (int n = 0; n < Game.totemLevels.length; n++) {
            Game.totemLevels[n] = this.snapshot[0][index];
            index++;
        }

        for (int n = 0; n < Game.bonusLevels.length; n++) {
            Game.bonusLevels[n] = this.snapshot[0][index];
            index++;
        }

        Game.saveProgress(true);
    }

    /**
     * Takes a fresh copy of the item levels (row 0) and caps (row 1) from Game, totem entries
     * first. Any earlier copy that was not written back is discarded. It is called on each entry
     * to the upgrade screen and after a cheat star.
     */
    private void saveSnapshot() {
        this.snapshot[0] = new byte[Game.totemLevels.length + Game.bonusLevels.length];
        this.snapshot[1] = new byte[Game.totemLevels.length + Game.bonusLevels.length];
        byte index = 0;

        for (int n = 0; n < Game.totemLevels.length; n++) {
            this.snapshot[0][index] = Game.totemLevels[n];
            this.snapshot[1][index] = Game.totemCaps[n];
            index++;
        }

        for (int n = 0; n < Game.bonusLevels.length; n++) {
            this.snapshot[0][index] = Game.bonusLevels[n];
            this.snapshot[1][index] = Game.bonusCaps[n];
            index++;
        }
    }

    /**
     * Points browsing at the progress level and prepares Game to start it: score 0, levelStarted
     * set, and reward flags created if none exist.
     */
    private void prepareLevel() {
        curWorld = Game.progressLevel;
        // curRow is assigned inside the expression; row 3, level 2 gives id 26.
        short levelId = (short) (((curRow = Game.progressRow) << 3) + curWorld);
        curCount = (byte) levelRewards[levelId].size();
        curChestState = Game.chestStates[levelId];
        if ((short) (levelCost[levelId] * (Game.hardMode ? 2 : 1)) == 0) {
            for (int n = 0; n < 2; n++) {
                ((Short) levelRewards[levelId].elementAt(n)).shortValue();
            }
        }

        // Reward flags are created only if none exist, sized by this level's reward count.
        if (Game.openedMedals == null) {
            System.out.println("first update g_last_open_chest_medals");
            Game.openedMedals = new boolean[levelRewards[levelId].size()];

            for (int n = 0; n < Game.openedMedals.length; n++) {
                Game.openedMedals[n] = false;
            }
        }

        Game.levelStarted = true;
        Game.score = 0;
    }

    /**
     * Returns true if any item's working level differs from its cap. The upgrade screen uses it,
     * when free stars remain, to ask before leaving.
     */
    private boolean hasChanges() {
        for (int n = 0; n < this.snapshot[0].length; n++) {
            if (this.snapshot[0][n] != this.snapshot[1][n]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps an item level to the last star slot it fills: 0 to 0, 1 to 1, 2 to 3, 3 to 5, and
     * anything else, including -1, to -1, meaning no slot.
     */
    private static byte toSlot(byte upgradeValue) {
        int slot = -1;
        switch (upgradeValue) {
            case 0:
                slot = 0;
                break;
            case 1:
                slot = 1;
                break;
            case 2:
                slot = 3;
                break;
            case 3:
                slot = 5;
                break;
            default:
                break;
        }

        return (byte) slot;
    }

    /**
     * Draws nothing while hidden. Otherwise it clears the screen, draws the state's own content
     * inside the labelled block, then the state's layout buttons, and finally fires a pending
     * soft-key confirm.
     */
    final void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }

        graphics.setClip(0, 0, 128, 160);
        // Fills with the current color; drawBackground and drawButton both leave it at 0.
        graphics.fillRect(0, 0, 128, 160);
        screen: {
            switch (this.state) {
                case 1:
                    drawBackground(graphics);
                    break screen;
                case 2:
                    drawBackground(graphics);
                    drawTextById(graphics, 64, 20, 18, 0, true, 102, Fonts.main.getHeight() >> 1);
                    break screen;
                case 3:
                    drawBackground(graphics);
                    graphics.drawImage(this.upArrow, 64, Game.border, 17);
                    break screen;
                case 4:
                    drawBackground(graphics);
                    drawTextById(graphics, 9, 36, 36, 1, true, 102, Fonts.main.getHeight() >> 1);
                    drawTextById(graphics, 9, 63, 34, 1, true, 102, Fonts.main.getHeight() >> 1);
                    drawTextById(graphics, 9, 85, 157, 1, true, 57, Fonts.main.getHeight() >> 1);
                    break screen;
                case 5: {
                    drawBackground(graphics);
                    int page = 1;
                    // The page selector value, 0 to 6, picks text 56 to 62 and the page number
                    // shown as page/7.
                    switch (this.layout[this.state][0][1]) {
                        case 0:
                            drawTextById(graphics, 64, 13, 56, 0, true, 118, Fonts.main.getHeight() / 3);
                            break;
                        case 1:
                            drawTextById(graphics, 64, 13, 57, 0, true, 118, Fonts.main.getHeight() / 3);
                            page = 2;
                            break;
                        case 2:
                            drawTextById(graphics, 64, 13, 58, 0, true, 118, Fonts.main.getHeight() / 3);
                            page = 3;
                            break;
                        case 3:
                            drawTextById(graphics, 64, 13, 59, 0, true, 118, Fonts.main.getHeight() / 3);
                            page = 4;
                            break;
                        case 4:
                            drawTextById(graphics, 64, 13, 60, 0, true, 118, Fonts.main.getHeight() / 3);
                            page = 5;
                            break;
                        case 5:
                            drawTextById(graphics, 64, 13, 61, 0, true, 118, Fonts.main.getHeight() / 3);
                            page = 6;
                            break;
                        case 6:
                            drawTextById(graphics, 64, 13, 62, 0, true, 118, Fonts.main.getHeight() / 3);
                            page = 7;
                            break;
                        default:
                            break;
                    }

                    try {
                        graphics.setClip(0, 0, 128, 160);
                        Fonts.main.drawString(graphics, 0, page + "/7", 43, 149, 0);
                        break screen;
                    } catch (Exception e) {
                        break screen;
                    }
                }
                case 6:
                    drawBackground(graphics);
                    // The prompt text depends on how state 6 was entered: a pending level reset,
                    // the in-game quit, or quitting from the main menu.
                    if (returnPending) {
                        drawTextById(graphics, 64, 20, 68, 0, true, 102, Fonts.main.getHeight() >> 1);
                        break screen;
                    }

                    drawTextById(graphics, 64, 20, Game.inGameMenu ? 73 : 13, 0, true, 102, Fonts.main.getHeight() >> 1);
                    break screen;
                case 7:
                    drawBackground(graphics);
                    drawTextById(graphics, 64, 20, 75, 0, true, 102, Fonts.main.getHeight() >> 1);
                    break screen;
                case 8:
                    drawBackground(graphics);
                    drawTextById(graphics, 64, 20, 17, 0, true, 102, Fonts.main.getHeight() >> 1);
                    break screen;
                case 9:
                case 22:
                    drawBackground(graphics);
                    drawTextById(graphics, 64, 11, 31, 0, false, 128, Fonts.main.getHeight() >> 1);
                    break screen;
                case 10: {
                    drawBackground(graphics);
                    // Id of the level whose result is shown.
                    short levelId = (short) ((curRow << 3) + curWorld);
                    byte column = 0;

                    for (int n = 0; n < curCount; n++) {
                        // A reward counts as reached when the level lies before the progress
                        // point, when it is the progress level and that reward is opened, or when
                        // the game is finished.
                        boolean passed = !(curRow >= Game.progressRow && (curRow != Game.progressRow || curWorld >= Game.progressLevel)
                                && (curRow != Game.progressRow || curWorld != Game.progressLevel || !Game.openedMedals[n])
                                && !Game.gameFinished);
                        // Rewards 0 to 2 fill the left column, and later ones fill a right column
                        // whose rows restart at the top. y is 20 + 11 * row, so reward 4 sits at
                        // 31 on the right.
                        if (column < 3) {
                            drawText(graphics, 18, 20 + n * 11,
                                    ((Short) levelRewards[levelId].elementAt(n)).shortValue() * (Game.hardMode ? 2 : 1) + " 000", 1, false, 0, 0);
                            graphics.drawImage(passed ? GameField.okImages[0] : GameField.okImages[1], 55, 20 + n * 11 - (Fonts.main.getHeight() >> 1), 6);
                        } else {
                            drawText(graphics, 68, 20 + 11 * (n - 3),
                                    ((Short) levelRewards[levelId].elementAt(n)).shortValue() * (Game.hardMode ? 2 : 1) + " 000", 1, false, 0, 0);
                            graphics.drawImage(passed ? GameField.okImages[0] : GameField.okImages[1], 105, 20 + 11 * (n - 3) - (Fonts.main.getHeight() >> 1), 6);
                        }

                        column++;
                    }

                    // No chest text is drawn for levels whose chest state is -1.
                    if (Game.chestStates[levelId] != -1) {
                        // The cost and the left star half show unless the chest was earned on an
                        // earlier result; a star earned on this result shows both halves.
                        if (Game.chestStates[levelId] != 1 || this.starOnChest) {
                            drawText(graphics, 70, 50 + (Fonts.main.getHeight() >> 1),
                                    levelCost[levelId] * (Game.hardMode ? 2 : 1) + " 000", 2, false, 0, 0);
                            graphics.drawRegion(GameField.starImage, 0, 0, GameField.starImage.getWidth() >> 1, GameField.starImage.getHeight(), 0, 85, 50, 3);
                        }

                        if (Game.chestStates[levelId] == 1 && this.starOnChest) {
                            graphics.drawRegion(GameField.starImage, GameField.starImage.getWidth() >> 1, 0, GameField.starImage.getWidth() >> 1, GameField.starImage.getHeight(), 0, 85, 50, 3);
                        }
                    }

                    drawTextById(graphics, Game.border + 2, 72, 87, 1, false, 128, Fonts.main.getHeight() >> 1);
                    drawTextById(graphics, Game.border + 2, 81, 88, 1, true, 64, Fonts.main.getHeight() >> 1);
                    drawText(graphics, 128 - Game.border - 2, 72, String.valueOf(Game.score), 2, false, 128, Fonts.main.getHeight() >> 1);
                    drawText(graphics, 128 - Game.border - 2, 81 + Fonts.main.getHeight(), String.valueOf(Game.bonusScore), 2, false, 128, Fonts.main.getHeight() >> 1);
                    drawTextById(graphics, Game.border + 2, 100, 90, 1, false, 128, Fonts.main.getHeight() >> 1);
                    drawText(graphics, 128 - Game.border - 2, 100, String.valueOf(Game.score + Game.bonusScore), 2, false, 128, Fonts.main.getHeight() >> 1);
                    break screen;
                }
                case 11:
                    drawBackground(graphics);

                    try {
                        this.pageText = Strings.get(233, Game.texts);
                        if (this.pageHeight == -1) {
                            // Measured once as the wrapped line count times 1.5 font heights, the
                            // same step drawText uses with half-height spacing; 10 lines of a 10
                            // px font give 150.
                            this.pageHeight = (short) (Fonts.main.wrap(0, this.pageText, 118).size() * (Fonts.main.getHeight() + (Fonts.main.getHeight() >> 1)));
                        }
                    } catch (Exception e) {
                        this.pageText = " ";
                    }

                    // Clips to a 126 px band starting at the border, so the scrolling text stays
                    // off the top band.
                    graphics.setClip(0, Game.border, 128, 126);
                    drawText(graphics, 64, 1 + (this.scrollY >> 16), this.pageText, 0, true, 118, Fonts.main.getHeight() / 3);
                    graphics.setClip(0, 0, 128, 160);
                    break screen;
                case 13:
                    drawBackground(graphics);
                    drawTextById(graphics, 64, 20, 79, 0, true, 102, Fonts.main.getHeight() >> 1);
                    break screen;
                case 14:
                    try {
                        drawBackground(graphics);
                        graphics.drawImage(GameField.extraImage, this.gemPos[0], this.gemPos[1], 3);
                        drawTextById(graphics, 64, 15, 159, 0, false, 128, Fonts.main.getHeight());
                        drawTextById(graphics, 10, 40 + 2 * Fonts.main.getHeight(), 90, 1, true, 64, Fonts.main.getHeight() >> 1);
                        Fonts.main.drawString(graphics, 0, String.valueOf(Game.totalScore), 118, 40 + 2 * Fonts.main.getHeight(), 2);
                        drawTextById(graphics, 10, 40 + 4 * Fonts.main.getHeight(), 89, 1, true, 64, Fonts.main.getHeight() >> 1);
                        // Each star is shown as 500000 points; 12 stars give 6000000.
                        Fonts.main.drawString(graphics, 0, String.valueOf(500000 * Game.starCount), 118, 40 + 4 * Fonts.main.getHeight(), 2);
                        drawTextById(graphics, 10, 40 + 6 * Fonts.main.getHeight(), 88, 1, true, 64, Fonts.main.getHeight() >> 1);
                        Fonts.main.drawString(graphics, 0, "30000000", 118, 40 + 7 * Fonts.main.getHeight() + 3, 2);
                        graphics.setClip(0, 0, 128, 160);
                        break screen;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 15:
                    drawBackground(graphics);
                    drawTextById(graphics, 64, 20, 81, 0, true, 102, Fonts.main.getHeight() >> 1);
                    break screen;
                case 16:
                    drawBackground(graphics);

                    try {
                        // Row titles are 1-based: curRow 0 shows 1.
                        drawText(graphics, 64, titleY, Strings.get(203, Game.texts) + " " + (curRow + 1), 0, true,
                                128, Fonts.main.getHeight() >> 1);
                    } catch (Exception e) {
                    }

                    // Rows up to the progress row show the lit door.
                    if (curRow <= Game.progressRow) {
                        graphics.drawImage(this.lightDoor, 64, 80, 3);
                    } else {
                        graphics.drawImage(this.lockedDoor, 64, 80, 3);
                    }

                    // Both arrows are placed using lockedDoor's width. Transform 2
                    // (Sprite.TRANS_MIRROR) flips the second arrow for the right side.
                    graphics.drawImage(Game.arrowImage, 64 - (this.lockedDoor.getWidth() >> 1) - 4, 80, 10);
                    graphics.drawRegion(Game.arrowImage, 0, 0, Game.arrowImage.getWidth(), Game.arrowImage.getHeight(), 2, 64 + (this.lockedDoor.getWidth() >> 1) + 4, 80, 6);
                    break screen;
                case 17:
                    try {
                        drawBackground(graphics);
                        graphics.drawImage(this.hudImages[0], 0, 0, 0);
                        byte column = 0;

                        for (int n = 0; n < curCount; n++) {
                            int reward = ((Short) levelRewards[(curRow << 3) + curWorld].elementAt(n)).shortValue() * (Game.hardMode ? 2 : 1);
                            boolean passed = !(curRow >= Game.progressRow && (curRow != Game.progressRow || curWorld >= Game.progressLevel)
                                    && (curRow != Game.progressRow || curWorld != Game.progressLevel || !Game.openedMedals[n])
                                    && !Game.gameFinished);
                            if (column < 3) {
                                drawText(graphics, 23, 30 + n * 11, reward + "000", 1, false, 0, Fonts.main.getHeight());
                                graphics.drawImage(passed ? this.okIcons[0] : this.okIcons[1], 55, 30 + n * 11 - (Fonts.main.getHeight() >> 1), 6);
                            } else {
                                drawText(graphics, 73, 30 + 11 * (n - 3), reward + "000", 1, false, 0, Fonts.main.getHeight());
                                graphics.drawImage(passed ? this.okIcons[0] : this.okIcons[1], 105, 30 + 11 * (n - 3) - (Fonts.main.getHeight() >> 1), 6);
                            }

                            column++;
                        }

                        // The chest cost doubles in hard mode, like the rewards.
                        int cost = levelCost[(curRow << 3) + curWorld] * (Game.hardMode ? 2 : 1);
                        byte chestState;
                        if ((chestState = Game.chestStates[(curRow << 3) + curWorld]) != -1) {
                            drawText(graphics, 64, 75, cost + " 000", 0, false, 0, 0);
                            // The left half of the strip is drawn for every chest, and the right
                            // half is laid over it once the chest is earned.
                            graphics.drawRegion(this.hudImages[2], 0, 0, this.hudImages[2].getWidth() >> 1, this.hudImages[2].getHeight(), 0, 96, 60, 17);
                            if (chestState == 1) {
                                graphics.drawRegion(this.hudImages[2], this.hudImages[2].getWidth() >> 1, 0, this.hudImages[2].getWidth() >> 1,
                                        this.hudImages[2].getHeight(), 0, 96, 60, 17);
                            }
                        }

                        // The progress row shows one coin per finished level (progressLevel of
                        // them) and the key while progressLevel is below 8; earlier rows show all
                        // eight coins.
                        if (curRow == Game.progressRow && !Game.gameFinished) {
                            for (int n = 0; n < Game.progressLevel; n++) {
                                graphics.drawImage(this.hudImages[7], 2 + n * this.hudImages[7].getWidth(), 0, 20);
                            }

                            if (Game.progressLevel < 8) {
                                graphics.drawImage(this.hudImages[8], 110, 5, 3);
                            }
                        } else if (curRow < Game.progressRow) {
                            for (int n = 0; n < 8; n++) {
                                graphics.drawImage(this.hudImages[7], 2 + n * this.hudImages[7].getWidth(), 0, 20);
                            }
                        }

                        graphics.drawImage(Game.arrowImage, 6, 32, 0);
                        graphics.drawRegion(Game.arrowImage, 0, 0, Game.arrowImage.getWidth(), Game.arrowImage.getHeight(), 2, 115, 32, 0);
                        break screen;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break screen;
                    }
                case 18:
                    try {
                        drawBackground(graphics);
                        // A negative cap shows the item gray.
                        if (this.snapshot[1][this.selectedTotem] >= 0) {
                            graphics.drawImage(this.totemImages[this.selectedTotem], 64, 72, 33);
                        } else {
                            graphics.drawImage(this.totemGrayImages[this.selectedTotem], 64, 72, 33);
                        }

                        // Arrows for item browsing; the mirrored one sits on the right.
                        graphics.drawImage(Game.arrowImage, 32, 60, 24);
                        graphics.drawRegion(Game.arrowImage, 0, 0, Game.arrowImage.getWidth(), Game.arrowImage.getHeight(), 2, 96, 60, 20);
                        // lit stars for the levels still available up to the cap
                        short shownLevel = (short) (this.dragging && this.dragBackwards ? (int) this.snapshot[0][this.selectedTotem] : this.snapshot[0][this.selectedTotem] + 1);
                        // Lit slots run from just after the highest bought slot up to the cap's
                        // slot. For level 1, cap 3, not dragging: shownLevel is 2 and firstLit =
                        // toSlot(1) = 1, so slots 2 to 5 are lit and slots 0 and 1 are drawn as
                        // bought.
                        short firstLit = (short) toSlot((byte) (shownLevel - 1));
                        for (int n = firstLit + 1; n <= toSlot(this.snapshot[1][this.selectedTotem]); n++) {
                            graphics.drawImage(this.starImages[1], this.starPositions[n][0], this.starPositions[n][1], 3);
                        }

                        // During a buy the level has already risen, so one level less is drawn as
                        // bought until the star lands.
                        short boughtLevel = (short) (this.dragging && this.dragBackwards ? this.snapshot[0][this.selectedTotem] - 1 : (int) this.snapshot[0][this.selectedTotem]);
                        short lastBought = (short) toSlot((byte) boughtLevel);
                        // Each bought slot gets a star and, just below it, the arrow turned by
                        // transform 7 (Sprite.TRANS_MIRROR_ROT90).
                        for (int n = 0; n <= lastBought; n++) {
                            graphics.drawImage(this.starImages[0], this.starPositions[n][0], this.starPositions[n][1], 3);
                            graphics.drawRegion(Game.arrowImage, 0, 0, Game.arrowImage.getWidth(), Game.arrowImage.getHeight(), 7, this.starPositions[n][0],
                                    this.starPositions[n][1] + this.starImages[0].getHeight(), 3);
                        }

                        graphics.setClip(0, 5, 128, 40);
                        // The description text id is 218 + item when nothing is bought and 167 +
                        // item otherwise.
                        drawScrollingText(graphics, 64, 12, this.selectedTotem + (lastBought == -1 ? 218 : 167), 0, true, 128 - 2 * Game.border - 2, Fonts.main.getHeight() >> 1,
                                (short) 43);
                        graphics.setClip(0, 0, 128, 160);
                        // stack of unspent stars, three per row
                        int starY = 155 - this.starImages[0].getHeight() - Game.border << 16;
                        // 131072 is 2 px in 16.16, split over the rows of three. With 7 free stars
                        // there are (7 + 2) / 3 = 3 rows, each 43690 units (about 0.67 px) below
                        // the last, so the whole pile spans about 2 px.
                        int step = 131072 / (Game.freeStars > 0 ? (Game.freeStars + 2) / 3 : 1);
                        // While a sold star flies to the pile, one star fewer is drawn.
                        short shownStars = (short) (this.dragging && !this.dragBackwards ? Game.freeStars - 1 : (int) Game.freeStars);
                        boolean topRow = true;
                        for (int n = 0; n < shownStars; n += 3) {
                            starY += step;
                            for (int col = 0; col < 3 && n + col < shownStars; col++) {
                                graphics.drawImage(this.starImages[0], 47 + col * 10, starY >> 16, 20);
                                // Only the first row gets the arrow above the pile, turned by
                                // transform 5 (Sprite.TRANS_ROT90) and drawn once per star in that
                                // row at the same point.
                                if (topRow) {
                                    graphics.drawRegion(Game.arrowImage, 0, 0, Game.arrowImage.getWidth(), Game.arrowImage.getHeight(), 5, 64,
                                            (starY >> 16) - 5, 33);
                                }
                            }

                            topRow = false;
                        }

                        // The flying star is drawn last, over everything else.
                        if (this.dragging) {
                            graphics.drawImage(this.starImages[0], this.dragPos[0] >> 16, this.dragPos[1] >> 16, 3);
                        }

                        break screen;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break screen;
                    }
                case 19:
                    drawBackground(graphics);
                    // Image 0 is used for an earned achievement and the gray copy otherwise; the
                    // title text is 181 + index.
                    graphics.drawImage(this.achievementImages[Game.achievements[this.achievementIndex] ? 0 : 1], 47, 12, 0);
                    drawTextById(graphics, 64, 62, 181 + this.achievementIndex, 0, false, 0, Fonts.main.getHeight() >> 1);
                    graphics.setClip(0, 64, 128, 70);
                    // The description is text 112 + index once earned and 91 + index before.
                    drawScrollingText(graphics, 64, 73, Game.achievements[this.achievementIndex] ? 112 + this.achievementIndex : 91 + this.achievementIndex, 0, true, 128 - 2 * Game.border - 2, Fonts.main.getHeight() >> 1,
                            (short) 70);
                    graphics.setClip(0, 0, 128, 160);
                    // Index 19 is skipped, so indexes 0 to 18 show 1 to 19 and index 20 shows 20.
                    Fonts.main.drawString(graphics, 0, (this.achievementIndex > 18 ? (int) this.achievementIndex : this.achievementIndex + 1) + "/20", 43,
                            149, 0);
                    graphics.drawImage(Game.arrowImage, 30, 22, 0);
                    graphics.drawRegion(Game.arrowImage, 0, 0, Game.arrowImage.getWidth(), Game.arrowImage.getHeight(), 2, 89, 22, 0);
                    break screen;
                case 20: {
                    drawBackground(graphics);
                    int page = 1;
                    switch (this.layout[this.state][0][1]) {
                        case 0:
                            try {
                                // Each value sits on the last wrapped line of its label. A label
                                // that wraps to 2 lines with a 10 px font puts the value at 17 +
                                // 15 = 32.
                                Vector lines = Fonts.main.wrap(0, Strings.get(90, Game.texts), 85);
                                drawTextById(graphics, 6, 17, 90, 1, true, 85, Fonts.main.getHeight() >> 1);
                                drawText(graphics, 128 - Game.border, 17 + (lines.size() - 1) * (3 * Fonts.main.getHeight() / 2),
                                        String.valueOf(Game.totalScore), 2, false, 128, Fonts.main.getHeight() >> 1);
                                Vector lines1 = Fonts.main.wrap(0, Strings.get(133, Game.texts), 85);
                                drawTextById(graphics, 6, 17 + 5 * Fonts.main.getHeight(), 133, 1, true, 85, Fonts.main.getHeight() >> 1);
                                drawText(graphics, 128 - Game.border, 17 + 5 * Fonts.main.getHeight() + (lines1.size() - 1) * (3 * Fonts.main.getHeight() / 2),
                                        String.valueOf(Game.bestLevelScore), 2, false, 128, Fonts.main.getHeight() >> 1);
                                Vector lines2 = Fonts.main.wrap(0, Strings.get(134, Game.texts), 85);
                                drawTextById(graphics, 6, 17 + 10 * Fonts.main.getHeight(), 134, 1, true, 85, Fonts.main.getHeight() >> 1);
                                drawText(graphics, 128 - Game.border, 17 + 10 * Fonts.main.getHeight() + (lines2.size() - 1) * (3 * Fonts.main.getHeight() / 2),
                                        String.valueOf(Game.totalChains), 2, false, 128, Fonts.main.getHeight() >> 1);
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        case 1:
                            try {
                                Vector lines = Fonts.main.wrap(0, Strings.get(137, Game.texts), 85);
                                drawTextById(graphics, 6, 17, 137, 1, true, 85, Fonts.main.getHeight() >> 1);
                                drawText(graphics, 128 - Game.border, 17 + (lines.size() - 1) * (3 * Fonts.main.getHeight() / 2),
                                        String.valueOf(Game.totemsBroken), 2, false, 128, Fonts.main.getHeight() >> 1);
                                Vector lines1 = Fonts.main.wrap(0, Strings.get(138, Game.texts), 85);
                                drawTextById(graphics, 6, 17 + 5 * Fonts.main.getHeight(), 138, 1, true, 85, Fonts.main.getHeight() >> 1);
                                drawText(graphics, 128 - Game.border, 17 + 5 * Fonts.main.getHeight() + (lines1.size() - 1) * (3 * Fonts.main.getHeight() / 2),
                                        String.valueOf(Game.bonusesUsed), 2, false, 128, Fonts.main.getHeight() >> 1);
                                Vector lines2 = Fonts.main.wrap(0, Strings.get(139, Game.texts), 85);
                                drawTextById(graphics, 6, 17 + 10 * Fonts.main.getHeight(), 139, 1, true, 85, Fonts.main.getHeight() >> 1);
                                drawText(graphics, 128 - Game.border, 17 + 10 * Fonts.main.getHeight() + (lines2.size() - 1) * (3 * Fonts.main.getHeight() / 2),
                                        String.valueOf(Game.coinsCollected), 2, false, 128, Fonts.main.getHeight() >> 1);
                                Vector lines3 = Fonts.main.wrap(0, Strings.get(140, Game.texts), 85);
                                drawTextById(graphics, 6, 17 + 15 * Fonts.main.getHeight(), 140, 1, true, 85, Fonts.main.getHeight() >> 1);
                                drawText(graphics, 128 - Game.border, 17 + 15 * Fonts.main.getHeight() + (lines3.size() - 1) * (3 * Fonts.main.getHeight() / 2),
                                        String.valueOf(Game.playTime), 2, false, 128, Fonts.main.getHeight() >> 1);
                                page = 2;
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        default:
                            break;
                    }

                    try {
                        Fonts.main.drawString(graphics, 0, page + "/2", 43, 149, 0);
                        break screen;
                    } catch (Exception e) {
                        break screen;
                    }
                }
                case 21:
                    drawBackground(graphics);
                    break screen;
                case 23:
                    drawBackground(graphics);
                    drawTextById(graphics, 64, 20, 155, 0, true, 102, Fonts.main.getHeight() >> 1);
                    break screen;
                case 24:
                    drawBackground(graphics);
                    drawTextById(graphics, 64, 20, 151, 0, true, 102, Fonts.main.getHeight() >> 1);
                    break screen;
                case 25:
                    break;
                default:
                    break screen;
            }

            // Reached through state 25's plain break, and through state 14 if drawing it throws.
            // It shows the background and a text chosen by hard mode.
            drawBackground(graphics);
            drawTextById(graphics, 64, 20, Game.hardMode ? 236 : 235, 0, true, 102, Fonts.main.getHeight() >> 1);
        }

        // Buttons for the state follow its own content. Any exception, such as a state with no
        // layout row, ends the loop silently.
        int length = this.layout[this.state].length;
        try {
            for (int n = 0; n < length; n++) {
                // Type 0 is a plain button labelled by textKeys[state][n][value]; for buttons the
                // value stays 0.
                if (this.layout[this.state][n][0] == 0) {
                    drawButton(graphics, this.layout[this.state][n][3], this.layout[this.state][n][4], this.layout[this.state][n][5], this.cursor == n,
                            Strings.get(this.textKeys[this.state][n][this.layout[this.state][n][1]], Game.texts));
                } else {
                    short x = this.layout[this.state][n][3];
                    short y = this.layout[this.state][n][4];
                    short width = this.layout[this.state][n][5];
                    boolean selected = this.cursor == n;
                    String label = Strings.get(this.textKeys[this.state][n][this.layout[this.state][n][1]], Game.texts);
                    short type = this.layout[this.state][n][0];
                    // Types 1 and 2 get a button 3 px narrower on each side. Types 3 and 4 get
                    // only the arrows; their content is drawn by the state's own case.
                    if (type != 3 && type != 4) {
                        drawButton(graphics, x + 3, y, width - 6, selected, label);
                    }

                    // Arrows at both ends, centred vertically on the button; transform 2 mirrors
                    // the right one.
                    graphics.drawRegion(Game.arrowImage, 0, 0, Game.arrowImage.getWidth(), Game.arrowImage.getHeight(), 0, x, y + (Game.buttonHeight >> 1), 10);
                    graphics.drawRegion(Game.arrowImage, 0, 0, Game.arrowImage.getWidth(), Game.arrowImage.getHeight(), 2, x + width, y + (Game.buttonHeight >> 1), 6);
                }
            }
        } catch (Exception e) {
        }

        // a soft key press is confirmed after a short delay
        if (this.repaintPending && this.keyHeld && this.elapsedMs > 500) {
            // FIRE activates the option the soft key placed under the cursor.
            this.handleKey(0, Canvas.FIRE);
        }
    }

    /**
     * Draws text at (x, y), split into lines by Fonts.main.wrap within width when wrap is set.
     * Lines are spacing pixels apart beyond the font height. If wrapping throws, nothing is drawn.
     */
    static void drawText(Graphics graphics, int x, int y, String text, int anchor, boolean wrap, int width, int spacing) {
        Vector lines = new Vector();

        try {
            if (wrap) {
                lines = Fonts.main.wrap(0, text, width);
            } else {
                lines.addElement(text);
            }
        } catch (Exception e) {
        }

        int offset = 0;

        for (int n = 0; n < lines.size(); n++) {
            Fonts.main.drawString(graphics, 0, (String) lines.elementAt(n), x, y + offset, anchor);
            offset += Fonts.main.getHeight() + spacing;
        }
    }

    /**
     * Works like drawText but looks the text up by id in Game.texts; a failed lookup draws
     * nothing.
     */
    static void drawTextById(Graphics graphics, int x, int y, int textId, int anchor, boolean wrap, int width, int spacing) {
        Vector lines = new Vector();

        try {
            if (wrap) {
                lines = Fonts.main.wrap(0, Strings.get(textId, Game.texts), width);
            } else {
                lines.addElement(Strings.get(textId, Game.texts));
            }
        } catch (Exception e) {
        }

        int offset = 0;

        for (int n = 0; n < lines.size(); n++) {
            Fonts.main.drawString(graphics, 0, (String) lines.elementAt(n), x, y + offset, anchor);
            offset += Fonts.main.getHeight() + spacing;
        }
    }

    /**
     * Draws wrapped text shifted by the shared scrollOffset. When the text is taller than
     * visibleHeight, it moves that offset by 8000 units (about 0.12 px) per call: upward until the
     * overflow is shown, then back down past 0, and so on.
     */
    private static void drawScrollingText(Graphics graphics, int x, int y, int textId, int anchor, boolean wrap, int width, int spacing, short visibleHeight) {
        Vector lines = new Vector();

        try {
            lines = Fonts.main.wrap(0, Strings.get(textId, Game.texts), width);
        } catch (Exception e) {
        }

        int offset = 0;

        for (int n = 0; n < lines.size(); n++) {
            Fonts.main.drawString(graphics, 0, (String) lines.elementAt(n), 64, y + offset + (scrollOffset >> 16), 0);
            offset += Fonts.main.getHeight() + spacing;
        }

        // scroll up and back down when the text is taller than the visible area
        short textHeight = (short) (lines.size() * (Fonts.main.getHeight() + (Fonts.main.getHeight() >> 1)));
        if (visibleHeight < textHeight) {
            if (!scrollingBack) {
                // Example: for 100 px of text and a 70 px view, the offset falls until its pixel
                // value passes -30, then climbs back until it is above 0.
                if (Math.abs((scrollOffset -= 8000) >> 16) > textHeight - visibleHeight) {
                    scrollingBack = true;
                }
            } else if ((scrollOffset += 8000) >> 16 > 0) {
                scrollingBack = false;
            }
        }
    }

    /**
     * Repeats the button slice from x, then draws one last slice right-aligned (anchor 24 = TOP |
     * RIGHT) at x + width, so the end lines up whatever the width. Selected buttons use the top
     * band of Game.buttonImage and others the band below it.
     */
    private static void drawButton(Graphics graphics, int x, int y, int width, boolean selected, String label) {
        for (int left = x; left < x + width - Game.buttonWidth; left += Game.buttonWidth) {
            graphics.drawRegion(Game.buttonImage, 0, selected ? 0 : (int) Game.buttonHeight, Game.buttonWidth, Game.buttonHeight, 0, left, y, 0);
        }

        graphics.drawRegion(Game.buttonImage, 0, selected ? 0 : (int) Game.buttonHeight, Game.buttonWidth, Game.buttonHeight, 0, x + width, y, 24);
        // The label is centred on x + width / 2.
        Fonts.main.drawString(graphics, 0, label, x + width / 2, y + Game.buttonHeight / 2 + (Fonts.main.getHeight() >> 1), 0);
        graphics.setColor(0);
    }

    /**
     * Moves the cursor down the row, wrapping from the last entry to 0.
     */
    private void selectNext() {
        int length = this.layout[this.state].length;
        this.cursor = this.cursor + 1 < length ? (byte) (this.cursor + 1) : (byte) 0;
    }

    /**
     * Moves the cursor up the row, wrapping from 0 to the last entry.
     */
    private void selectPrevious() {
        int length = this.layout[this.state].length;
        this.cursor = this.cursor - 1 >= 0 ? (byte) (this.cursor - 1) : (byte) (length - 1);
    }

    /**
     * Steps the selector under the cursor, wrapping within 0 to count - 1: with count 7, value 0
     * decreases to 6 and value 6 increases to 0. It then previews settings row 4 whatever state is
     * shown: a new sound mode restarts music, and the effects flag follows entry 1. Hard mode
     * (entry 2) is applied only by the settings accept button.
     */
    private void adjustValue(boolean decrease) {
        if (decrease) {
            this.layout[this.state][this.cursor][1] = this.layout[this.state][this.cursor][1] - 1 >= 0 ? (short) (this.layout[this.state][this.cursor][1] - 1) : (short) (this.layout[this.state][this.cursor][2] - 1);
        } else {
            this.layout[this.state][this.cursor][1] = this.layout[this.state][this.cursor][1] + 1 < this.layout[this.state][this.cursor][2] ? (short) (this.layout[this.state][this.cursor][1] + 1) : (short) 0;
        }

        if (Game.soundMode != this.layout[4][0][1]) {
            Game.stopMusic();
            Game.soundMode = (byte) this.layout[4][0][1];
            Game.soundEnabled = true;
            if (!Game.inGameMenu && Game.soundMode == 1) {
                Game.playMusic(5);
            }
        }

        Game.effectsOn = this.layout[4][1][1] != 1;
    }

    /**
     * Runs the choice under the cursor for the current state, usually by switching state and
     * setting the cursor the new screen opens on.
     */
    private void activate() {
        switch (this.state) {
            case 1:
                // Cursor 1 is the confirm button. The selector value becomes Game.language, the
                // texts reload and settings are saved.
                if (this.cursor == 1) {
                    Game.language = (byte) this.layout[this.state][0][1];

                    try {
                        Game.texts = null;
                        System.gc();
                        Game.texts = Strings.loadTexts("CoA_MTF_" + Game.languages[Game.language], "UTF-8");
                        Game.saveSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.state = 2;
                    this.cursor = 1;
                    return;
                }
                break;
            case 2:
                // Yes keeps a nonzero mode or picks 1; no turns sound off. Either way the settings
                // selector follows and the main menu opens.
                if (this.cursor == 0) {
                    Game.soundEnabled = true;
                    Game.soundMode = Game.soundMode > 0 ? Game.soundMode : (byte) 1;
                }

                if (this.cursor == 1) {
                    Game.soundEnabled = false;
                    Game.soundMode = 0;
                }

                this.layout[4][0][1] = (short) Game.soundMode;
                this.state = 3;
                this.cursor = 0;
                return;
            case 3:
                // The main menu is one type-1 selector, so its value, not the cursor, picks the
                // item.
                switch (this.layout[this.state][this.cursor][1]) {
                    case 0:
                        // If Game.levelStarted is false, state 7 opens; otherwise state 15
                        // (difficulty) opens.
                        if (!Game.levelStarted) {
                            this.state = 7;
                            this.layout[this.state][0][1] = 0;
                            this.cursor = 0;
                            return;
                        }

                        this.state = 15;
                        this.layout[this.state][0][1] = 0;
                        this.cursor = 0;
                        return;
                    case 1:
                        this.state = 21;
                        this.cursor = 0;
                        return;
                    case 2:
                        // Opens the upgrade screen from the main menu with a fresh snapshot; its
                        // second button gets text 14 on this path.
                        this.saveSnapshot();
                        fromLevelFlag = true;
                        this.state = 18;
                        this.textKeys[18][1][0] = 14;
                        System.out.println(Game.freeStars);
                        return;
                    case 3:
                        // Settings: the sound values are remembered for cancel and the cursor
                        // starts on the cancel button (entry 4).
                        this.state = 4;
                        this.savedMode = Game.soundMode;
                        this.savedSound = Game.effectsOn;
                        this.cursor = 4;
                        return;
                    case 4:
                        this.state = 5;
                        this.cursor = 1;
                        this.layout[this.state][0][1] = 0;
                        return;
                    case 5:
                        this.state = 11;
                        this.cursor = 0;
                        // Restarts the scrolling text 64 px down.
                        this.scrollY = 4194304;
                        return;
                    case 6:
                        this.state = 6;
                        this.cursor = 1;
                        return;
                    default:
                        return;
                }
            case 4:
                // Cursor 3 accepts: the three selectors are applied and saved, and the menu
                // returns to the in-game menu (bonus or normal) or to the main menu.
                if (this.cursor == 3) {
                    if (Game.inGameMenu) {
                        this.state = GameField.bonusMode ? (byte) 22 : (byte) 9;
                        this.cursor = 3;
                    } else {
                        this.state = 3;
                        this.cursor = 0;
                    }

                    if (Game.soundMode != this.layout[4][0][1]) {
                        Game.stopMusic();
                        Game.soundMode = (byte) this.layout[4][0][1];
                        Game.soundEnabled = true;
                        if (!Game.inGameMenu && Game.soundMode == 1) {
                            Game.playMusic(5);
                        }
                    }

                    Game.soundMode = (byte) this.layout[4][0][1];
                    Game.effectsOn = this.layout[4][1][1] == 0;
                    Game.hardMode = (byte) this.layout[4][2][1] == 1;
                    Game.midlet.updateDisplay();
                    Game.saveSettings();
                }

                // Cursor 4 cancels: the saved effects flag and sound mode come back, music stops
                // if the mode differs, and all three selectors are reset to the live values.
                if (this.cursor == 4) {
                    Game.effectsOn = this.savedSound;
                    if (Game.soundMode != this.savedMode) {
                        Game.stopMusic();
                        this.actionSent = false;
                        Game.soundMode = this.savedMode;
                    }

                    this.layout[4][0][1] = (short) Game.soundMode;
                    this.layout[4][1][1] = Game.effectsOn ? (short) 0 : (short) 1;
                    this.layout[4][2][1] = Game.hardMode ? (short) 1 : (short) 0;
                    if (Game.inGameMenu) {
                        this.state = GameField.bonusMode ? (byte) 22 : (byte) 9;
                        this.cursor = 3;
                        return;
                    }

                    this.state = 3;
                    this.cursor = 0;
                    return;
                }
                break;
            case 5:
                if (this.cursor == 1) {
                    if (Game.inGameMenu) {
                        this.state = 9;
                        this.cursor = 2;
                        return;
                    }

                    this.state = 3;
                    this.cursor = 0;
                    return;
                }
                break;
            case 6:
                // In a level with a reset pending, cursor 0 resets the level (only when
                // Game.prevScreen is 1) and returns to it through state 27, while cursor 1 goes
                // back to the in-game menu.
                if (Game.inGameMenu) {
                    if (returnPending) {
                        if (this.cursor == 0) {
                            if (Game.prevScreen == 1) {
                                Game.instance.gameField.resetLevel();
                            }

                            Game.screen = Game.prevScreen;
                            this.state = 27;
                            this.visible = false;
                            Game.inGameMenu = false;
                            this.cursor = 0;
                            returnDone = false;
                        } else {
                            this.state = GameField.bonusMode ? (byte) 22 : (byte) 9;
                            this.cursor = 1;
                        }

                        returnPending = false;
                    } else {
                        // In a level with no reset pending, cursor 1 returns to the in-game menu
                        // on its last entry; the other choice releases the game field and reloads
                        // the menu.
                        this.state = this.cursor == 1 ? GameField.bonusMode ? (byte) 22 : (byte) 9 : (byte) 27;
                        if (27 == this.state) {
                            Game.instance.gameField.release();
                            this.cursor = 0;
                        } else {
                            this.cursor = 4;
                        }
                    }
                } else {
                    // From the main menu, cursor 1 returns there and any other choice gives state
                    // -1, which hides the menu and destroys the app.
                    this.state = this.cursor == 1 ? (byte) 3 : (byte) -1;
                    this.cursor = 0;
                }

                if (this.state == -1) {
                    this.visible = false;

                    try {
                        Game.midlet.destroyApp(false);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                break;
            case 7:
                if (this.cursor == 1) {
                    this.state = 8;
                    this.cursor = 1;
                    return;
                }

                // Cursor 0 continues at the progress row. chestOpened copies Game.allMedalsOpen,
                // so update in state 17 can advance a level whose rewards were all opened earlier.
                // A pending bonus level starts at once instead.
                if (this.cursor == 0) {
                    this.chestOpened = Game.allMedalsOpen;
                    curRow = Game.progressRow;
                    this.state = 17;
                    this.layout[this.state][0][1] = 0;
                    this.cursor = 0;
                    if (Game.bonusLevelPending) {
                        GameField.bonusMode = true;
                        Game.prevScreen = Game.screen;
                        Game.screen = 1;
                        this.releaseResources();
                        return;
                    }
                    break;
                }

                if (this.cursor == 2) {
                    this.state = 3;
                    this.cursor = 0;
                    return;
                }
                break;
            case 8:
                // Cursor 0 wipes progress with Game.resetProgress, rebuilds whichever tables are
                // null the same way loadMenu does, points browsing at the new progress, saves and
                // opens difficulty.
                if (this.cursor == 0) {
                    Game.resetProgress();
                    this.chestOpened = false;
                    if (Game.chestStates == null) {
                        Game.chestStates = new byte[levelCost.length];

                        for (int n = 0; n < levelCost.length; n++) {
                            if (levelCost[n] == 0) {
                                Game.chestStates[n] = -1;
                            } else {
                                Game.chestStates[n] = 0;
                            }
                        }
                    }

                    if (Game.openedMedals == null) {
                        Game.openedMedals = new boolean[Game.medalCount = (byte) levelRewards[0].size()];

                        for (int n = 0; n < Game.medalCount; n++) {
                            Game.openedMedals[n] = false;
                        }
                    }

                    curWorld = Game.progressLevel;
                    curRow = Game.progressRow;
                    curCount = Game.medalCount;
                    curChestState = Game.chestStates[(curRow << 3) + curWorld];
                    if (Game.achievements == null) {
                        Game.achievements = new boolean[21];

                        for (int n = 0; n < 21; n++) {
                            Game.achievements[n] = false;
                        }
                    }

                    Game.saveProgress(true);
                    this.state = 15;
                    this.layout[this.state][0][1] = 0;
                    this.cursor = 0;
                }

                if (this.cursor == 1) {
                    this.state = 7;
                    this.cursor = 0;
                    return;
                }
                break;
            case 9:
                // In-game menu: 0 back to the game, 1 level reset prompt (only when
                // Game.prevScreen is 1), 2 text pages, 3 settings, 4 quit prompt.
                if (this.cursor == 1) {
                    if (Game.prevScreen == 1) {
                        returnPending = true;
                        returnDone = false;
                        this.state = 6;
                        return;
                    }
                    break;
                }

                if (this.cursor == 3) {
                    this.state = 4;
                    this.savedMode = Game.soundMode;
                    this.savedSound = Game.effectsOn;
                    this.cursor = 4;
                    return;
                }

                if (this.cursor == 2) {
                    this.state = 5;
                    this.cursor = 1;
                    this.layout[this.state][0][1] = 0;
                    return;
                }

                if (this.cursor == 0) {
                    Game.screen = Game.prevScreen;
                    this.state = 27;
                    this.visible = false;
                    Game.inGameMenu = false;
                    this.cursor = 0;
                    return;
                }

                if (this.cursor == 4) {
                    this.state = 6;
                    this.cursor = 1;
                    return;
                }
                break;
            case 10:
                // Closing the result screen. For the progress level of an unfinished game,
                // chestOpened ends true only when every reward flag is set, because the loop stops
                // at the first unopened one.
                this.cursor = 0;
                this.state = 27;
                if (curWorld == Game.progressLevel && curRow == Game.progressRow && !Game.gameFinished) {
                    for (int n = 0; n < Game.openedMedals.length; n++) {
                        this.chestOpened = Game.openedMedals[n];
                        if (!this.chestOpened) {
                            break;
                        }
                    }

                    Game.allMedalsOpen = this.chestOpened;
                    // With every reward open, a star is earned. If this level ends the next row
                    // group in openableLevels, a bonus level is queued, gameField.initialized is
                    // cleared and the previous screen returns; otherwise the game field is
                    // released. With rewards still open, the game screen simply comes back.
                    if (this.chestOpened) {
                        Game.starCount++;
                        Game.freeStars++;
                        applyItemFlags(Game.starCount);
                        if (Game.bonusLevelsPlayed < this.openableLevels.length && (curRow << 3) + curWorld == this.openableLevels[Game.bonusLevelsPlayed]) {
                            GameField.bonusMode = true;
                            Game.bonusLevelPending = true;
                            Game.screen = Game.prevScreen;
                            this.visible = false;
                            Game.instance.gameField.initialized = false;
                        } else {
                            Game.instance.gameField.release();
                        }
                    } else {
                        Game.screen = Game.prevScreen;
                        this.visible = false;
                    }
                } else {
                    Game.instance.gameField.release();
                }

                // needsRefresh sends the next reload to the upgrade screen, and the per-result
                // fields are cleared for the next result.
                needsRefresh = this.chestOpened;
                this.lastOpenMedal = -1;
                this.starOnChest = false;
                this.rewardGiven = false;
                return;
            case 11:
                if (this.cursor == 0) {
                    this.state = 3;
                    this.cursor = 0;
                    return;
                }
                break;
            case 13:
                if (this.cursor == 0) {
                    // Swaps Game.screen and Game.prevScreen, hides the menu and waits in state 27.
                    byte previous = Game.prevScreen;
                    Game.prevScreen = Game.screen;
                    Game.screen = previous;
                    this.state = 27;
                    this.visible = false;
                    return;
                }

                this.state = 6;
                this.cursor = 1;
                return;
            case 14:
                this.state = 25;
                this.cursor = 0;
                this.visible = true;
                return;
            case 15:
                // Cursor 0 selects normal mode and cursor 1 hard mode; either opens row choice
                // with noMissedMedals re-armed. Cursor 2 returns to the main menu.
                if (this.cursor < 2) {
                    if (this.cursor == 0) {
                        Game.hardMode = false;
                    } else {
                        Game.hardMode = true;
                    }

                    this.layout[4][2][1] = Game.hardMode ? (short) 1 : (short) 0;
                    this.levelPressCount = 0;
                    this.state = 16;
                    this.cursor = 0;
                    Game.noMissedMedals = true;
                    return;
                }

                this.cursor = 0;
                this.state = 3;
                return;
            case 16:
                if (this.cursor == 0) {
                    // A row beyond progress cannot be entered: the press is counted and hint 156
                    // is shown.
                    if (curRow > Game.progressRow) {
                        this.levelPressCount++;
                        if (this.levelPressCount == 40) {
                            Game.achievements[11] = true;
                        }

                        Game.showHint((short) 156, 10000, (byte) 0);
                        return;
                    }

                    // Entering a row always starts browsing at its level 0.
                    this.state = 17;
                    curWorld = 0;
                    curCount = (byte) levelRewards[(curRow << 3) + curWorld].size();
                    curChestState = Game.chestStates[(curRow << 3) + curWorld];
                    if (curRow == 4) {
                        return;
                    }
                    break;
                }

                this.state = 3;
                this.cursor = 0;
                return;
            case 17:
                if (this.cursor == 0) {
                    // The browsed level starts directly if it is at or after the progress point
                    // (other than the finished final level) or if its chest is still unearned. A
                    // level beyond progress in the current row only shows hint 156. Any other,
                    // already cleared level goes to the prompt in state 24.
                    byte levelId = (byte) ((curRow << 3) + curWorld);
                    if (curRow >= Game.progressRow && (curRow != Game.progressRow || curWorld >= Game.progressLevel) && (curRow != Game.progressRow || curWorld != Game.progressLevel || !Game.gameFinished) || Game.chestStates[levelId] == 0) {
                        if (curRow == Game.progressRow && curWorld > Game.progressLevel) {
                            Game.showHint((short) 156, 10000, (byte) 0);
                            return;
                        }

                        Game.levelStarted = true;
                        Game.score = 0;
                        Game.screen = 1;
                        if ((short) (levelCost[levelId] * (Game.hardMode ? 2 : 1)) == 0) {
                            for (int n = 0; n < 2; n++) {
                                ((Short) levelRewards[levelId].elementAt(n)).shortValue();
                            }
                        }

                        if (Game.openedMedals == null) {
                            System.out.println("first update g_last_open_chest_medals");
                            Game.openedMedals = new boolean[levelRewards[levelId].size()];

                            for (int n = 0; n < Game.openedMedals.length; n++) {
                                Game.openedMedals[n] = false;
                            }
                        }

                        this.releaseResources();
                        break;
                    }

                    this.state = 24;
                    break;
                }

                if (this.cursor == 1) {
                    // Opens the upgrade screen from level choice, with text 232 on its second
                    // button.
                    this.saveSnapshot();
                    this.state = 18;
                    this.textKeys[18][1][0] = 232;
                    this.cursor = 0;
                    return;
                }

                if (this.cursor == 2) {
                    // Back to row choice, with the locked-row press count reset.
                    this.state = 16;
                    this.levelPressCount = 0;
                    this.cursor = 0;
                    return;
                }
                break;
            case 18:
                if (this.cursor == 0) {
                    // Leaving with free stars while some item differs from its cap asks first
                    // (state 23). Otherwise the next level or the queued bonus level starts,
                    // unless needsRefresh is set, in which case level choice opens.
                    if (Game.freeStars > 0 && this.hasChanges()) {
                        this.state = 23;
                    } else if (!needsRefresh) {
                        if (Game.bonusLevelPending) {
                            GameField.bonusMode = true;
                            Game.prevScreen = Game.screen;
                            Game.screen = 1;
                        } else {
                            this.prepareLevel();
                            fromLevelFlag = false;
                            Game.screen = 1;
                        }

                        this.releaseResources();
                    } else {
                        needsRefresh = false;
                        this.cursor = 0;
                        this.state = 17;
                    }
                } else if (fromLevelFlag) {
                    this.state = 3;
                    fromLevelFlag = false;
                } else {
                    this.state = 17;
                }

                // Every exit commits the working levels to Game and saves them.
                this.restoreSnapshot();
                this.cursor = 0;
                this.repaintPending = true;
                return;
            case 19:
            case 20:
                this.state = 21;
                this.cursor = 0;
                return;
            case 21:
                if (this.cursor == 0) {
                    this.state = 19;
                    // Achievement 17 is checked only when the achievement list is opened.
                    if (!Game.achievements[17]) {
                        // Requires every achievement marked 2 in achievementGroups. The assignment
                        // in the loop condition records whether the last checked one is earned.
                        boolean allEarned = true;
                        // stops at the first required achievement not yet earned
                        for (int n = 0; n < 21 && (this.achievementGroups[n] != 2 || (allEarned = Game.achievements[n])); n++) {
                        }

                        if (allEarned) {
                            Game.achievements[17] = true;
                        }
                    }
                }

                if (this.cursor == 1) {
                    this.state = 20;
                }

                if (this.cursor == 2) {
                    this.state = 3;
                }

                this.cursor = 0;
                return;
            case 22:
                // Bonus in-game menu: 0 back to the game, 1 reset and back, 2 end the bonus level,
                // 3 settings, 4 quit prompt.
                if (this.cursor == 0) {
                    Game.screen = Game.prevScreen;
                    this.state = 27;
                    this.visible = false;
                    Game.inGameMenu = false;
                    this.cursor = 0;
                    return;
                }

                if (this.cursor == 1) {
                    returnDone = false;
                    Game.instance.gameField.resetLevel();
                    Game.screen = Game.prevScreen;
                    this.state = 27;
                    this.visible = false;
                    Game.inGameMenu = false;
                    this.cursor = 0;
                    return;
                }

                if (this.cursor == 2) {
                    this.state = 27;
                    // Ends the bonus level: gameField.bonusStage becomes 3, stageCleared false and
                    // gameState 5. The pending bonus is cleared, and needsRefresh makes the next
                    // reload open the upgrade screen.
                    Game.instance.gameField.bonusStage = 3;
                    Game.instance.gameField.stageCleared = false;
                    this.visible = false;
                    Game.inGameMenu = false;
                    this.cursor = 0;
                    Game.screen = Game.prevScreen;
                    Game.instance.gameField.gameState = 5;
                    Game.bonusLevelPending = false;
                    Game.bonusStep = 0;
                    needsRefresh = true;
                    return;
                }

                if (this.cursor == 3) {
                    this.state = 4;
                    this.savedMode = Game.soundMode;
                    this.savedSound = Game.effectsOn;
                    this.cursor = 4;
                    return;
                }

                if (this.cursor == 4) {
                    needsRefresh = false;
                    this.state = 6;
                    this.cursor = 1;
                    return;
                }
                break;
            case 23:
                // Cursor 1 goes back to spending stars. The other choice leaves the upgrade screen
                // the same way its confirm does; the levels were already committed on the way
                // here.
                if (this.cursor == 1) {
                    this.state = 18;
                    this.cursor = 0;
                    return;
                }

                if (needsRefresh) {
                    needsRefresh = false;
                    this.cursor = 0;
                    this.state = 17;
                    return;
                }

                if (Game.bonusLevelPending) {
                    GameField.bonusMode = true;
                    Game.prevScreen = Game.screen;
                    Game.screen = 1;
                } else {
                    this.prepareLevel();
                    fromLevelFlag = false;
                    Game.screen = 1;
                }

                this.releaseResources();
                return;
            case 24:
                // Replays an already cleared level, set up the same way level choice does.
                if (this.cursor == 0) {
                    Game.levelStarted = true;
                    Game.score = 0;
                    Game.screen = 1;
                    byte levelId = (byte) ((curRow << 3) + curWorld);
                    if ((short) (levelCost[levelId] * (Game.hardMode ? 2 : 1)) == 0) {
                        for (int n = 0; n < 2; n++) {
                            ((Short) levelRewards[levelId].elementAt(n)).shortValue();
                        }
                    }

                    if (Game.openedMedals == null) {
                        System.out.println("first update g_last_open_chest_medals");
                        Game.openedMedals = new boolean[levelRewards[levelId].size()];

                        for (int n = 0; n < Game.openedMedals.length; n++) {
                            Game.openedMedals[n] = false;
                        }
                    }

                    this.releaseResources();
                } else {
                    this.cursor = 0;
                    this.state = 17;
                }

                if (!this.actionSent && !Game.inGameMenu && Game.soundMode == 1) {
                    Game.playMusic(5);
                    this.actionSent = true;
                    return;
                }
                break;
            case 25:
                // Cursor 0 resets progress as the reset prompt does, but turns hard mode on and
                // goes straight to row choice. Progress is saved on either choice.
                if (this.cursor == 0) {
                    Game.resetProgress();
                    if (Game.chestStates == null) {
                        Game.chestStates = new byte[levelCost.length];

                        for (int n = 0; n < levelCost.length; n++) {
                            if (levelCost[n] == 0) {
                                Game.chestStates[n] = -1;
                            } else {
                                Game.chestStates[n] = 0;
                            }
                        }
                    }

                    if (Game.openedMedals == null) {
                        Game.openedMedals = new boolean[Game.medalCount = (byte) levelRewards[0].size()];

                        for (int n = 0; n < Game.medalCount; n++) {
                            Game.openedMedals[n] = false;
                        }
                    }

                    curWorld = Game.progressLevel;
                    curRow = Game.progressRow;
                    curCount = Game.medalCount;
                    curChestState = Game.chestStates[(curRow << 3) + curWorld];
                    if (Game.achievements == null) {
                        Game.achievements = new boolean[21];

                        for (int n = 0; n < 21; n++) {
                            Game.achievements[n] = false;
                        }
                    }

                    Game.hardMode = true;
                    this.layout[4][2][1] = Game.hardMode ? (short) 1 : (short) 0;
                    this.state = 16;
                } else {
                    this.cursor = 0;
                    this.state = 3;
                }

                Game.saveProgress(true);
                break;
            default:
                break;
        }
    }

    /**
     * Maps MIDP game actions and number keys to menu moves: UP or '2', LEFT or '4', RIGHT or '6',
     * DOWN or '8', FIRE or '5'. Soft keys only place the cursor on an option and arm a delayed
     * confirm, which paint fires after 500 ms. Every call clears keyHeld and repaintPending first,
     * so the delayed handleKey(0, Canvas.FIRE) from paint runs only once.
     */
    final void handleKey(int key, int action) {
        this.keyHeld = false;
        this.repaintPending = false;
        // Every key is ignored while a star is flying.
        if (this.dragging) {
            return;
        }

        // Soft keys clear action, so no move below reacts to this call; they only place the cursor
        // for the delayed confirm.
        if (key == Game.leftSoftKey) {
            action = 0;
            this.elapsedMs = 0;
            this.keyHeld = true;
            switch (this.state) {
                case 1:
                    this.cursor = 1;
                    this.repaintPending = true;
                    break;
                case 2:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 4:
                    this.cursor = 3;
                    this.repaintPending = true;
                    break;
                case 6:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 8:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 10:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 16:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 18:
                    // On the upgrade screen the left soft key commits the levels at once, before
                    // the delayed confirm.
                    this.restoreSnapshot();
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 23:
                case 24:
                case 25:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                default:
                    break;
            }
        }

        if (key == Game.rightSoftKey) {
            action = 0;
            this.elapsedMs = 0;
            this.keyHeld = true;
            switch (this.state) {
                case 2:
                    this.cursor = 1;
                    this.repaintPending = true;
                    break;
                case 4:
                    this.cursor = 4;
                    this.repaintPending = true;
                    break;
                case 5:
                    this.cursor = 1;
                    this.repaintPending = true;
                    break;
                case 6:
                    this.cursor = 1;
                    this.repaintPending = true;
                    break;
                case 7:
                    this.cursor = 2;
                    this.repaintPending = true;
                    break;
                case 8:
                    this.cursor = 1;
                    this.repaintPending = true;
                    break;
                case 9:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 11:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 14:
                case 19:
                    this.cursor = 0;
                    this.repaintPending = true;
                    break;
                case 15:
                case 17:
                case 21:
                    this.cursor = 2;
                    this.repaintPending = true;
                    break;
                case 16:
                    this.cursor = 1;
                    this.repaintPending = true;
                    break;
                case 18:
                    this.cursor = 1;
                    this.repaintPending = true;
                    break;
                case 20:
                case 23:
                case 24:
                case 25:
                    this.cursor = 1;
                    this.repaintPending = true;
                    break;
                default:
                    break;
            }
        }

        // Cheat key 9 on the upgrade screen adds a star and retakes the snapshot, which drops
        // level changes not yet committed.
        if (this.state == 18 && Game.cheatsEnabled && Canvas.KEY_NUM9 == key) {
            Game.freeStars++;
            applyItemFlags(++Game.starCount);
            this.saveSnapshot();
            return;
        }

        if (Canvas.DOWN == action || Canvas.KEY_NUM8 == key) {
            if (this.state == 18) {
                // sell one upgrade level: the star flies back to the pile
                if (this.snapshot[0][this.selectedTotem] >= 0) {
                    // The flight starts at the slot of the current level and heads for the pile.
                    this.dragPos[0] = this.starPositions[toSlot(this.snapshot[0][this.selectedTotem])][0];
                    this.dragPos[1] = this.starPositions[toSlot(this.snapshot[0][this.selectedTotem])][1];
                    this.dragSpeed[0] = (short) (this.dragTarget[0] - this.dragPos[0]);
                    this.dragSpeed[1] = (short) (this.dragTarget[1] - this.dragPos[1]);
                    // Shifted into 16.16 only after the speed has been taken in whole pixels.
                    this.dragPos[0] = this.dragPos[0] << 16;
                    this.dragPos[1] = this.dragPos[1] << 16;
                    this.dragBackwards = false;
                    this.dragging = true;
                    // The refund mirrors the price: selling from a level above 1 returns two
                    // stars, and selling from level 1 or 0 returns one. Selling level 2 gives 2
                    // stars and leaves level 1.
                    if (this.snapshot[0][this.selectedTotem] > 1) {
                        Game.freeStars += 2;
                    } else {
                        Game.freeStars++;
                    }

                    // The level can fall as low as -1.
                    this.snapshot[0][this.selectedTotem]--;
                }

                return;
            }

            this.selectNext();
        }

        if (Canvas.LEFT == action || Canvas.KEY_NUM4 == key) {
            if (this.state == 18) {
                // Wraps from the first item to the last.
                if (this.selectedTotem == 0) {
                    this.selectedTotem = (byte) this.totemImages.length;
                }

                this.selectedTotem--;
                return;
            }

            if (this.state == 17) {
                // Browsing wraps inside the row: level 0 goes to 7.
                if (curWorld == 0) {
                    curWorld = 8;
                }

                curWorld--;
                curChestState = Game.chestStates[(curRow << 3) + curWorld];
                curCount = (byte) levelRewards[(curRow << 3) + curWorld].size();
                return;
            }

            if (this.state == 16) {
                // Rows wrap between 0 and 4.
                if (curRow == 0) {
                    curRow = 4;
                    return;
                }

                curRow--;
                return;
            }

            if (this.state == 19) {
                // Wraps from 0 to 20 and skips 19: from 20, LEFT gives 18.
                if (this.achievementIndex == 0) {
                    this.achievementIndex = 21;
                }

                this.achievementIndex--;
                if (this.achievementIndex == 19) {
                    this.achievementIndex--;
                }

                return;
            }

            // Selectors (type above 0) change their value; buttons move the cursor.
            if (this.layout[this.state][this.cursor][0] > 0) {
                this.adjustValue(true);
            } else {
                this.selectPrevious();
            }
        }

        if (Canvas.RIGHT == action || Canvas.KEY_NUM6 == key) {
            if (this.state == 18) {
                this.selectedTotem++;
                if (this.selectedTotem == this.totemImages.length) {
                    this.selectedTotem = 0;
                }

                return;
            }

            if (this.state == 17) {
                // Browsing wraps inside the row: level 7 goes to 0.
                if (++curWorld == 8) {
                    curWorld = 0;
                }

                curChestState = Game.chestStates[(curRow << 3) + curWorld];
                curCount = (byte) levelRewards[(curRow << 3) + curWorld].size();
                return;
            }

            if (this.state == 16) {
                if (curRow == 4) {
                    curRow = 0;
                    return;
                }

                curRow++;
                return;
            }

            if (this.state == 19) {
                // Wraps from 20 to 0 and skips 19: from 18, RIGHT gives 20.
                this.achievementIndex++;
                if (this.achievementIndex == 21) {
                    this.achievementIndex = 0;
                }

                if (this.achievementIndex == 19) {
                    this.achievementIndex++;
                }

                return;
            }

            if (this.layout[this.state][this.cursor][0] > 0) {
                this.adjustValue(false);
            } else {
                this.selectNext();
            }
        }

        if (Canvas.UP == action || Canvas.KEY_NUM2 == key) {
            if (this.state == 18) {
                // buy one upgrade level: a star flies from the pile to its slot
                if (this.snapshot[0][this.selectedTotem] < this.snapshot[1][this.selectedTotem]) {
                    // Buying up to level 0 or 1 (from -1 or 0) costs one star, and higher levels
                    // cost two.
                    // Example: with 1 free star, an item at level 1 cannot rise, but an item at
                    // level 0 can.
                    if (this.snapshot[0][this.selectedTotem] <= 0 && Game.freeStars == 0 || this.snapshot[0][this.selectedTotem] > 0 && Game.freeStars < 2) {
                        return;
                    }

                    // The level rises at once, and paint shows one level less until the star
                    // lands.
                    this.dragBackwards = true;
                    this.dragging = true;
                    if (this.snapshot[0][this.selectedTotem] > 0) {
                        Game.freeStars -= 2;
                    } else {
                        Game.freeStars--;
                    }

                    this.snapshot[0][this.selectedTotem]++;
                    this.dragPos[0] = this.dragTarget[0];
                    this.dragPos[1] = this.dragTarget[1];
                    // The flight goes from the pile to the slot of the new level.
                    this.dragSpeed[0] = (short) (this.starPositions[toSlot(this.snapshot[0][this.selectedTotem])][0] - this.dragPos[0]);
                    this.dragSpeed[1] = (short) (this.starPositions[toSlot(this.snapshot[0][this.selectedTotem])][1] - this.dragPos[1]);
                    this.dragPos[0] = this.dragPos[0] << 16;
                    this.dragPos[1] = this.dragPos[1] << 16;
                }

                return;
            }

            this.selectPrevious();
        }

        // FIRE acts only on types 0 and 1. State 27 is tested first because it has no layout row
        // to index.
        if ((Canvas.FIRE == action || Canvas.KEY_NUM5 == key) && this.state != 27 && (this.layout[this.state][this.cursor][0] == 0 || this.layout[this.state][this.cursor][0] == 1)) {
            this.activate();
        }
    }

    /**
     * Touch input: finds the first entry of the state whose rectangle (x, y, w, h, edges included)
     * holds the point and moves the cursor there.
     */
    final void handlePointer(int x, int y) {
        if (this.dragging) {
            return;
        }

        int length = this.layout[this.state].length;

        for (int n = 0; n < length; n++) {
            if (x >= this.layout[this.state][n][3] && y >= this.layout[this.state][n][4] && x <= this.layout[this.state][n][3] + this.layout[this.state][n][5]
                    && y <= this.layout[this.state][n][4] + this.layout[this.state][n][6]) {
                this.cursor = (byte) n;
                // Buttons act as soon as they are touched.
                if (this.layout[this.state][this.cursor][0] == 0) {
                    this.activate();
                    return;
                }

                // left quarter decreases, right quarter increases the value
                if (this.layout[this.state][this.cursor][0] == 1) {
                    int offset;
                    // The middle half activates. Row 3's selector at x 25, width 77, has quarters
                    // of 19 px: a touch at x 40 decreases, x 60 activates and x 90 increases.
                    if ((offset = x - this.layout[this.state][n][3]) < this.layout[this.state][n][5] >> 2) {
                        this.adjustValue(true);
                    } else {
                        if (offset <= 3 * (this.layout[this.state][n][5] >> 2)) {
                            this.activate();
                            return;
                        }

                        this.adjustValue(false);
                    }
                } else {
                    // Types 2 and 3: a touch in the middle half does nothing.
                    int offset;
                    if ((offset = x - this.layout[this.state][n][3]) < this.layout[this.state][n][5] >> 2) {
                        this.adjustValue(true);
                        return;
                    }

                    if (offset > 3 * (this.layout[this.state][n][5] >> 2)) {
                        this.adjustValue(false);
                    }
                }

                return;
            }
        }
    }
}
