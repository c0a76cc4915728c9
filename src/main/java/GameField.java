/*
 * Runs one match-three board on a 128x160 canvas. update advances it by the elapsed milliseconds
 * each frame, paint draws it, and pointerPressed and keyPressed turn input into chip selections,
 * shuffles, hints and undo steps. gameState steers each frame: 3 loads images and data through
 * loadField on the first pass and otherwise deals a new level through resetLevel, 4 is play, 5
 * posts results, and 0 to 2 may hand over to other screens through Game.setScreen. During play
 * chipTypes and the Chip objects in cells describe the same [row][col] grid with a -1 border.
 * scanMatches fills marked, update turns marked chips into explosions and then into empty type-1
 * cells, and collapseColumns drops chips and deals new ones, repeating until a scan finds nothing.
 * The images loadField creates must exist before resetLevel, paint or release use them, and the
 * state-3 load sees to that.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameField
{
    /**
     * Set for the whole of release. While it is true, update returns at once and keyPressed
     * ignores every key, so nothing touches the images and cells being dropped.
     */
    private boolean isReleasing = false;
    /**
     * Becomes true only when loadField reaches its end without an exception. release hands the
     * value to Game.playMusic and then clears it.
     */
    private boolean fieldLoaded = false;
    /**
     * Label of the last loading step reached. When loadField fails, the exception text is appended
     * to it, so it shows where the load stopped.
     */
    private static String loadStage = "";
    /**
     * True while loadField runs. resetLevel checks it together with Game.pendingRefresh to choose
     * between restoring cells from Game.savedCells and dealing fresh random chips.
     */
    private boolean loading = false;

    boolean warpPending;
    boolean dirty;
    boolean paused;
    boolean soundOn;
    boolean gameOver;
    boolean hintShown;
    boolean tutorialShown;
    boolean levelDone;
    boolean exitRequested;
    boolean touchLocked;
    boolean showScore;
    boolean comboPending;
    boolean bannerReady;
    boolean menuShown;
    boolean resultShown;
    boolean scoreSaved;

    private boolean movesLocked = false;
    /**
     * barWidth is the full width of barImage and barHeight half its height. The image holds two
     * strips stacked, the frame on top and the fill below, and paint picks one by source y 0 or
     * barHeight.
     */
    private short barWidth, barHeight;
    /**
     * Super-mode meter, 0 to 120 points. scanMatches adds 10 for each scoring scan outside bonus
     * mode, and reaching 120 starts super mode. update takes one point away per idle second and
     * zeroes the meter when super mode ends.
     */
    private int bonusProgress = 0;
    /**
     * Drawn meter value in 16.16 fixed point, chasing bonusProgress << 16 at 1000 units per
     * millisecond in update. paint turns it into a fill width of displayedPoints * barWidth / 120
     * >> 16, so a value of 60 fills half the bar.
     */
    private int displayedPoints = 0;
    /**
     * Milliseconds since the meter last changed by decay; scanMatches zeroes it on every scoring
     * scan, so the meter only drains while nothing scores.
     */
    private int idleTimer = 0;
    /**
     * While superMode is on, every scan score is doubled and paint draws a frame of border tiles
     * round the field. superTimer counts the milliseconds spent in it.
     */
    private boolean superMode = false;
    private short superTimer = 0;
    /**
     * Super-mode lengths in seconds, indexed by upgradeLevels[7]; a value of -1 there gives 10
     * seconds instead.
     */
    private byte[] timeLimits = new byte[] { 12, 15, 17, 20 };
    private boolean scoreBarAnimating = false;

    boolean initialized = false;
    /**
     * State of the frame machine in update. The starting value 3 makes the first update load the
     * field.
     */
    byte gameState = 3;
    /**
     * paint draws nothing while this is false. release clears it before dropping images, and
     * resetLevel sets it once a board has been dealt.
     */
    private boolean drawEnabled = false;

    /**
     * Type of each cell as [row][col]: -1 on border rows and columns 0 and 8, 1 for an empty cell,
     * 10..17 for chips. It must track cells[row][col].type; update copies types back after swaps
     * and deaths, and scans read only this grid.
     */
    private byte[][] chipTypes = new byte[9][9];
    /**
     * For each column, the row just above a 0 or -1 cell that directly follows a dealt cell, as
     * recorded by the normal-mode deal; that is row 7 for interior columns and -1 for the border
     * ones. update marks the cell in that row whenever it holds type 2..7 or 9, so such cells are
     * cleared at the bottom.
     */
    private byte[] lastEmptyRow = new byte[9];
    
    /**
     * Chip objects as [row][col], one per cell including the border. Swaps and falls move these
     * references, so a Chip's place in the array is the cell it now occupies.
     */
    Chip[][] cells = new Chip[9][9];
    /**
     * Cells to clear, [row][col]. scanMatches rebuilds the interior part; specials, totems and the
     * end-of-level sweep add more. update turns each marked chip into an explosion and, when it
     * reports dying, into an empty cell.
     */
    private boolean[][] marked = new boolean[9][9];

    private byte minMatch = 3;
    private byte maxMatch = 2;
    private byte pickupChance = 12;
    
    /**
     * New chips in collapseColumns become type 9 with a 1 in 50 chance while specialSpawned is
     * below specialQuota. resetLevel sets both to zero.
     */
    private byte specialQuota;
    private byte specialSpawned;
    
    /**
     * Asks update to run scanMatches on the next frame the board is still. It is set after deals,
     * swaps, shuffles, the white-totem chain and every collapse that moved something.
     */
    private boolean needsMatchCheck = false;
    
    private byte[] selectedCells = new byte[4];
    /**
     * Swap progress: 0 is no swap, 1 asks update to give the two chips their targets, 2 means they
     * are moving, and 3 means the Chip objects have been exchanged and update waits for the scan
     * result.
     */
    private byte swapStage = 0;
    /**
     * True while a pair goes back after a swap that made no match, so its second arrival at stage
     * 3 ends the swap instead of reversing it again.
     */
    private boolean swapBack = false;
    int selectCount = 0;
    private Chip swapTemp;
    /**
     * True while any Chip's update reports work or the last scan found matches. Selection, hints,
     * collapse, refill, totems and the level end all wait for it to clear.
     */
    private boolean busy = false;
    static boolean firstRun = false;
    private boolean shaking = false;
    /**
     * Per-column offsets in 16.16 fixed point for columns 1..7: -(col * 13) pixels plus random
     * jitter, -6..6 pixels at load and -20..19 pixels every ten seconds in update.
     */
    private int[] shakeOffsets = new int[9];
    
    private int seedTimer = 7951;
    private int idleAnimTimer = 0;
    private int frameTimer = 0;
    private byte frameIndex = 0;
    /**
     * Selection glow phase in fixed point. update adds 10000 per millisecond while one or two
     * chips are selected and wraps it from above +1703936 back to -1703936.
     */
    private int glowPhase = -1703936;
    /**
     * Banner height in pixels, which paint uses as a clip centred on y = 80. bannerDelay counts
     * from -10 up to 64 before the banner may hold; bannerTimer counts the banner's total time in
     * milliseconds.
     */
    private short bannerOffset = 0;
    private boolean bannerLeaving = false;
    private boolean bannerShowing = false;
    private int bannerTimer = 0;
    private short bannerDelay = -10;
    private boolean bannerHolding = false;
    private Image tailImage = null;
    /**
     * Countdown steps on the level-start banner, shown as 3 - warpCount. Each step lasts about 500
     * ms and the banner starts leaving after the third.
     */
    private byte warpCount = 0;
    private short warpTimer = 0;
    private boolean bonusBannerShown = false;
    private boolean warpSoundPlayed = false;
    /**
     * Set when time runs out, when a bonus board has no moves, when a bonus stage ends, or by a
     * cheat key. update then plays the closing banner before results or the next stage.
     */
    private boolean levelEnding = false;
    /**
     * Refill progress: 1 is set when the board has no possible swap, 2 means every chip is falling
     * out after dropAll and refillField waits for the board to settle.
     */
    private byte refillStage = 0;
    /**
     * pulseCounter runs 0..11, one step per 50 ms that pulseTimer gathers while exactly one chip
     * is selected; paint reads it for the selected chip.
     */
    private byte pulseCounter = 0;
    private short pulseTimer = 0;
    /**
     * Hint display: a hint starts on request or after 4000 ms of idle play, lasts 4000 ms, and
     * draws an arrow over the pair with a 20-point trail in hintPath that runs round hintRect.
     */
    private boolean hintRequested = false;
    private boolean hintActive = false;
    private boolean hintFinished = false;
    private short hintTimer = 0;
    private short idleTime = 0;
    /**
     * Trail points as x, y pairs. Entry 0 is the head; each step shifts the others one place back,
     * so the tail follows the head's earlier positions.
     */
    private short[] hintPath = new short[40];
    /**
     * Pixel rectangle around the hinted pair: left and top of the first cell, then right and
     * bottom of the second.
     */
    private short[] hintRect = new short[4];
    private short hintStep = 0;
    private Image hintImage = null;
    /**
     * Digit strip of 14 glyphs of equal width. Glyphs 0..9 are digits; drawScore ends shortened
     * numbers with glyph 13, and paint puts glyph 12 before a combo digit.
     */
    private Image scoreFont;
    private short digitWidth, digitHeight;
    /**
     * Images by index: 0 chips, 4 cell backs, 5 light cell, 6 side plate, 7 bottom bar, 8 cursor,
     * 11 chip deaths, 16 stack mark, 17 crystal bar. loadField loads no other slot.
     */
    private Image[] sprites = new Image[18];
    private Image plateImage = null;
    private Image barImage = null;
    private Image barLight = null;
    
    /**
     * Crystal images indexed by chip colour, type minus 10. paint draws them over chips, in flight
     * and in the stack.
     */
    private Image[] crystalImages = null;
    /**
     * Colours of collected crystals in pick-up order, sized maxCrystals by resetLevel. Crystals
     * beyond that capacity still count but are not stored.
     */
    private byte[] crystalStack;
    /**
     * Stack drawing in 16.16 fixed point: stackStep is the bar height shared among maxCrystals
     * slots, stackTarget the y the stack slides to, lowered one step per stored crystal after the
     * first, stackY the current y, moved stackSpeed per millisecond.
     */
    private int stackStep = 0;
    private int stackTarget = 0;
    private int stackY = 0;
    private short stackSpeed = 1000;
    private boolean stackFlash = false;
    private boolean stackAnimating = false;
    /**
     * Start crystals per level of upgradeLevels[6]; resetLevel scatters that many, or 4 when the
     * level is -1.
     */
    private byte[] startCrystals = new byte[] { 5, 6, 7, 8 };
    /**
     * Chip types 10..17 in strip order; indexOfByte turns a type into its row in the chips image.
     */
    private byte[] crystalIndexes = new byte[] { 10, 11, 12, 13, 14, 15, 16, 17 };
    private boolean levelStarted = false;
    /**
     * Score of the current level. It is static, so it outlives a GameField instance until
     * resetLevel clears it.
     */
    static int gamePoints = 0;
    /**
     * Crystals collected this level. Each fifth one raises scoreMultiplier, which is crystalCount
     * / 5 + 1: 4 crystals give x1, 5 give x2, 12 give x3.
     */
    private static short crystalCount = 0;
    private static byte scoreMultiplier = 1;
    /**
     * Chips counted in matches across levels, three per line middle found by a scoring scan; added
     * to Game.totalChains and zeroed when results are posted.
     */
    private static int matchedTotal = 0;
    private static byte superCount = 0;
    /**
     * Crystal bar size in five-crystal steps; resetLevel sets it from upgradeLevels[8] and derives
     * maxCrystals from it.
     */
    private static byte stackHeight = 5;
    /**
     * Crystals in flight, five Integers each: x << 16, y << 16, x and y speed, and colour. update
     * moves and culls them; paint draws them.
     */
    private Vector popups = new Vector();
    /**
     * Shuffles left this level. resetLevel sets 2, and each shuffle from the * key or the left bar
     * zone uses one.
     */
    private byte bombCharges = 2;
    /**
     * Cascade factor. scanMatches adds 1 before scoring each scan that finds matches and resets it
     * to 1 when a scan finds none, so even the first scoring scan counts double.
     */
    private byte multiplier = 1;
    /**
     * Crystals waiting to be put back on the board: each collected crystal adds one, and each new
     * chip dealt by collapseColumns in normal mode takes one and carries a crystal.
     */
    private byte freezeCharges = 0;
    private Vector removedEvents = new Vector();
    /**
     * Level clock in milliseconds. In normal mode it starts at 60000 and counts down; in bonus
     * mode it starts at 0 and counts up.
     */
    int timeLeft = 0;
    int timeMax = 0;
    /**
     * Index of the next hintPairs entry to show; it wraps to 0 after the last, so repeated hints
     * cycle through all pairs.
     */
    private byte queueIndex = 0;
    /**
     * Possible swaps found by the last scan, one packed Integer each. An empty list on a still
     * board means no move is left and starts a refill.
     */
    private Vector hintPairs = new Vector();
    private boolean hintVertical = false;
    /**
     * Score popups live in four parallel vectors: value, position packed as (x << 16) + y,
     * milliseconds left from 2000, and combo level. Every add and removal must touch the same
     * index in all four.
     */
    private Vector scorePopups = new Vector();
    private Vector popupPositions = new Vector();
    private Vector popupLifetimes = new Vector();
    private int popupOffset;
    private Vector popupBonus = new Vector();
    /**
     * One more than the scoring scans in the current cascade; reset to 1 by a scan that finds
     * nothing. At 6, after the fifth scoring scan in a row, it grants achievement 15, and the
     * clock stops once it reaches 3.
     */
    private byte comboLevel = 1;
    /**
     * Sum of scan scores in the current cascade; reaching 100000 grants achievement 7. A scan with
     * no matches zeroes it.
     */
    private int levelScoreSum = 0;
    /**
     * Bonus boards from /bonus_levels_new.bin, 49 codes each for the 7x7 interior in row-major
     * order, with the move target of each board. The board in play is 3 * Game.bonusLevelsPlayed +
     * bonusStage.
     */
    private byte[][] bonusLevels;
    private byte[] bonusTargets;
    /**
     * Static mode switch read throughout: bonus boards, a clock counting up, no totems or score
     * popups, and undo snapshots instead of hints.
     */
    static boolean bonusMode = false;
    boolean stageCleared = false;
    private byte bonusTarget = 0;
    /**
     * Stage within the current set of three bonus boards; 3 means the set is finished.
     */
    byte bonusStage = 0;
    /**
     * Undo history for bonus mode: up to 20 entries, each a 9x9 copy of chipTypes and of every
     * chip's special. snapshotIndex points at the newest, -1 when empty.
     */
    private byte snapshotIndex = -1;
    private byte[][][][] snapshots = new byte[20][2][][];
    private boolean snapshotPending = false;
    /**
     * Moves made on the current bonus board, counted by scanMatches for each player swap that
     * matches and reduced by undo.
     */
    private byte bonusMoves = 0;
    /**
     * 1 moves the cursor on the field; 2 is the bottom-bar mode handled at the end of keyPressed.
     */
    private byte inputMode = 1;
    private byte cursorCol = 4;
    private byte cursorRow = 4;
    /**
     * Cursor target and drawn position in 16.16 fixed point, with cell (col, row) at pixel (23 +
     * 13 * col, 26 + 13 * row); the default cell (4, 4) gives x 75 and y 78. update glides the
     * drawn position to the target while cursorBusy is set.
     */
    private int cursorX = 23 + 13 * cursorCol << 16;
    private int cursorY = 26 + 13 * cursorRow << 16;
    private int drawCursorX = cursorX;
    private int drawCursorY = cursorY;
    private int cursorDX;
    private int cursorDY;
    private boolean cursorMoving = false;
    private boolean cursorBusy = false;
    /**
     * Type of the last chip picked. When one swap matches two unlocked totem colours, the totem of
     * this colour is the one charged.
     */
    private byte lastSelectedType = 0;
    /**
     * quickTimer gathers 5000 ms windows; 10 or more crystals collected in one window grant
     * achievement 1.
     */
    private short quickTimer = 0;
    private byte quickMatches = 0;
    private boolean quickFlag = false;
    /**
     * Milliseconds since the last crystal. Past 30000 with quickFlag clear, achievement 10 is
     * granted; the first frame past 30000 clears quickFlag without resetting the timer, so the
     * award follows a frame later unless a crystal comes first.
     */
    private short slowTimer = 0;
    static byte bonusState = 0;
    /**
     * Results in a row without a new medal; the seventh earns achievement 3.
     */
    static byte bonusIndex = 0;
    /**
     * Set when the closing banner finishes in normal mode. update then marks every special chip
     * each frame so leftover specials fire, and moves to state 5 once everything has settled.
     */
    private boolean endingPending = false;
    /**
     * True when the last scan found a vertical line; paint then draws chip deaths with transform
     * 5, a quarter turn.
     */
    private static boolean lastMatchWasTriple = false;
    /**
     * Set when a matched line includes a chip with special 1; that scan's score is multiplied by
     * rewardMultipliers[upgradeLevels[1]]. update clears it once the board settles with no scan
     * pending.
     */
    private boolean specialMatch = false;
    private boolean debugAdvance = false;
    private boolean bonusTimerFlag = false;
    /**
     * Effect of special 4: while active, paint draws an arrow on every pair in hintPairs. It lasts
     * rewardMultipliers[upgradeLevels[4]] seconds, counted in chargeTimer.
     */
    private boolean chargeActive = false;
    private short chargeTimer = 0;
    /**
     * Frame strips for specials 0..5, frameCounts[kind] frames wide. workImages holds explosion
     * strips only at indexes 0 and 3, the two kinds whose chains paint draws with them.
     */
    private Image[] bonusImages = null;
    private Image[] workImages = null;
    /**
     * Frames per special kind and the current frame of each; update steps all kinds every 80 ms
     * while any special chip exists.
     */
    private byte[] frameCounts = new byte[] { 1, 4, 1, 6, 4, 4 };
    private byte[] frameIndexes = new byte[] { 0, 0, 0, 0, 0, 0 };
    private short animTimer = 0;
    private boolean hasSpecialCells = false;
    /**
     * Set by a scoring player swap with a line of four or more, rare with five or more; update
     * then places one special on a random chip.
     */
    private boolean spawnBonusPending = false;
    private boolean spawnRareBonus = false;
    /**
     * chainPending is set when a special fires and cleared when the board settles. activeBonus
     * keeps kind 0 or 3 until the chain ends so their explosion art stays. bonusChain counts fired
     * specials and adds 700 per count to every later scan score this level.
     */
    private boolean chainPending = false;
    private byte activeBonus = -1;
    private byte bonusChain = 0;
    /**
     * Scroll offset in 16.16 fixed point of the shine over special-2 chips; it wraps after three
     * widths of its image.
     */
    private int shineOffset = 0;
    /**
     * Tells paint which time bonus is shown: true for special 5, false for the orange totem.
     */
    private boolean superActive = false;
    /**
     * Masks for special 0, flattened row by row: a 3x3 plus shape for upgrade level 0 and two 5x5
     * shapes for levels 2 and 3. Level 1 clears the full 3x3 without a mask.
     */
    private boolean[][] patternMasks = new boolean[][] {
            { false, true, false, true, true, true, false, true, false },
            { false, false, true, false, false, false, true, true, true, false, true, true, true, true, true, false,
                    true, true, true, false, false, false, true, false, false },
            { false, true, true, true, false, true, true, true, true, true, true, true, true, true, true, true, true,
                    true, true, true, false, true, true, true, false } };
    /**
     * Indexed by bonus kind and effect; -1 means locked. Index 6 sets start crystals, 7 the super
     * mode length and 8 the crystal stack. Copied from Game.bonusLevels on load.
     */
    private byte[] upgradeLevels = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Level of each totem, copied from Game.totemLevels on load. -1 hides the totem and keeps it
     * from being charged.
     */
    private byte[] bonusRewardLevels = new byte[] { 0, 0, 0, 0, 0 };
    /**
     * Values by upgrade level: score factors for special 1, and seconds for the time bonuses and
     * the arrow effect of special 4.
     */
    private byte[] rewardMultipliers = new byte[] { 3, 5, 7, 10 };
    private Image brokenChip = null;
    private Image[] totemImages = null;
    private Image totemSelector = null;
    /**
     * Totem index for each chip colour, found as the position of the colour (type minus 10) in
     * this array: type 12 is colour 2 at position 1, the orange totem.
     */
    private byte[] totemOrder = new byte[] { 4, 2, 0, 1, 3 };
    /**
     * Charged totem, -1 for none. A swap matching other colours charges a totem; a swap matching
     * the charged totem's colour again sets totemMatched, and update fires the totem.
     */
    private byte activeTotem = -1;
    private boolean totemMatched = false;
    /**
     * totemShaking runs for 1000 ms after a totem fires and then clears activeTotem. totemBusy
     * lasts until the effect's explosions settle and changes how paint draws them.
     */
    private boolean totemShaking = false;
    private short totemTimer = 0;
    private boolean totemBusy = false;
    private Image totemEffect = null;
    private Image fieldCellImage = null;
    /**
     * Rising time-bonus figure. The offset is in 16.16 fixed point and grows 3000 per millisecond
     * until it passes its limit.
     */
    private boolean timeBonusActive = false;
    private int timeBonusOffset = 0;
    /**
     * Cells recoloured by the white totem, packed as row | (col << 8), unlike the (row << 8) | col
     * packing of the freeze lists. They are drawn until chainFrame passes 4, then the board is
     * scanned.
     */
    private short[] chainCells = null;
    private short chainTimer = 0;
    private byte chainFrame = 0;
    private boolean chainActive = false;
    private Image whiteTotemImage = null;
    /**
     * Green-totem freeze: pendingShorts holds the crystal cells it marked, packed (row << 8) |
     * col. When one of them dies, pendingFreeze picks new cells into freezeCells, which gain
     * crystals after five animation steps of 40 ms.
     */
    private boolean pendingFreeze = false;
    private Vector pendingShorts = new Vector();
    private Vector freezeCells = new Vector();
    private byte freezeStep = 0;
    private boolean freezeActive = false;
    private short freezeTimer = 0;
    /**
     * Static images loaded by loadField and dropped by release.
     */
    static Image[] okImages = null;
    static Image starImage = null;
    static Image extraImage = null;
    /**
     * Broken-chip fall: six column offsets as [x, y] in 16.16 fixed point, with y moving only in
     * phase 1. scrollElapsed counts milliseconds, and resetScroll restarts everything and clears
     * fallingPieces.
     */
    private int[][] columnOffsets = new int[6][2];
    private int scrollSpeed = 141994;
    private int scrollRange = 141994;
    private int scrollFrames = 1;
    private int scrollTicks = 1;
    private long scrollElapsed = 0L;
    private byte lastTileType = 0;
    /**
     * Broken-chip pieces, three entries each: x, y and colour of the chip that died.
     */
    private Vector fallingPieces = new Vector();
    private byte scrollPhase = 0;
    /**
     * Crystal capacity of the stack, 5 * (stackHeight - 1).
     */
    private short maxCrystals = 0;
    
    /**
     * Returns the first index of value in array by linear search, or array.length when the value
     * is absent.
     */
    private static final int indexOfByte(byte[] array, byte value)
    {
        int index = 0;
        int length = array.length;
        boolean found = false;
        
        while (index < length && !found)
        {
            if (array[index] == value)
            {
                found = true;
            }else
            {
                index++;
            }
        }
        
        return index;
    }
    
    /**
     * Drops every image and board reference so the field can be loaded again: afterwards
     * initialized is false and gameState is 3, so the next update runs loadField. It dereferences
     * the arrays loadField creates, so it must only run after a load has finished.
     */
    final void release()
    {
        System.out.println("release game field");
        
        // free memory
        this.isReleasing = true;
        // paint returns at once while drawEnabled is false, so it stops touching images before
        // they are dropped.
        this.drawEnabled = false;
        this.initialized = false;
        this.shaking = false;
        scoreFont = null;
        sprites[0] = null; // chips.png
        sprites[1] = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null; // chips_back.png
        sprites[5] = null; // field_cell_for_light.png
        sprites[6] = null; // plate_top.png
        sprites[7] = null; // hud_down.png
        sprites[8] = null; // cursor.png
        sprites[9] = null;
        sprites[10] = null;
        sprites[11] = null; // chips_die.png
        sprites[12] = null;
        sprites[13] = null;
        sprites[14] = null;
        sprites[15] = null;
        sprites[16] = null; // crystal_mult_mark.png
        sprites[17] = null; // crystal bar
        brokenChip = null;
        for (int index = 0; index < totemImages.length; index++) totemImages[index] = null;
        totemImages = null;
        totemSelector = null;
        totemEffect = null;
        fieldCellImage = null;
        whiteTotemImage = null;
        for (int index = 0; index < bonusImages.length; index++) bonusImages[index] = null;
        bonusImages = null;
        for (int index = 0; index < workImages.length; index++) workImages[index] = null;
        workImages = null;
        for (int index = 0; index < crystalImages.length; index++) crystalImages[index] = null;
        crystalImages = null;
        okImages[0] = null;
        okImages[1] = null;
        okImages = null;
        starImage = null;
        plateImage = null;
        barImage = null;
        hintImage = null;
        tailImage = null;
        // These vectors are emptied rather than dropped; resetLevel clears the popup and piece
        // vectors.
        removedEvents.removeAllElements();
        hintPairs.removeAllElements();
        Game.pendingRefresh = false;
        if (false != false)
        {
            Game.levelIndex = Game.levelOrder[0];
        }
        
        System.out.println("update data");
        // restore music
        Game.playMusic(this.fieldLoaded);
        this.fieldLoaded = false;
        
        // free chips data
        for (int row = 0; row < 9; row++)
        {
            for (int col = 0; col < 9; col++)
            {
                this.cells[col][row] = null;
            }
        }

        // The pause gives the collector time before the next load allocates images again; any
        // exception here is ignored.
        try 
        {
            System.gc();
            Thread.sleep(500L);
        }
        catch (Exception e) { }
        
        // With initialized false, state 3 reloads everything from scratch.
        this.gameState = 3;
        this.isReleasing = false;
    }
    
    /**
     * Loads every image and, in bonus mode, the bonus boards, then deals the first board through
     * resetLevel, which needs sprites[17] and crystalImages already loaded. Game.stepLoading
     * advances the loading display between steps. On any exception the stack trace is printed,
     * loadStage gets the error text and fieldLoaded stays false.
     */
    private void loadField()
    {
        try
        {
            System.out.println("load game field");
            loadStage = "1";
            this.loading = true;
            Game.inputLocked = false;
            loadStage = "2"; 
            // The same 13-pixel cells and (29, 32) origin that paint uses are set on Chip before
            // any chip is created.
            int cellW = 13, cellH = 13;
            int originY = 32, originX = 29;
            Chip.originX = originX;
            Chip.originY = originY;
            Chip.cellWidth = cellW;
            Chip.cellHeight = cellH;
            Game.stepLoading();
            loadStage = "3";
            sprites[0] = Image.createImage("/chips.png");
            Game.stepLoading();
            loadStage = "4";
            Game.stepLoading();
            loadStage = "5";
            Game.stepLoading();
            loadStage = "6";
            Game.stepLoading();
            loadStage = "7";
            sprites[11] = Image.createImage("/chips_die.png");
            Game.stepLoading();
            loadStage = "8";
            sprites[4] = Image.createImage("/chips_back.png");
            Game.stepLoading();
            sprites[5] = Image.createImage("/field_cell_for_light.png");
            Game.stepLoading();
            sprites[6] = Image.createImage("/plate_top.png");
            Game.stepLoading();
            sprites[7] = Image.createImage(bonusMode ? "/hud_down_bonus.png" : "/hud_down.png");
            Game.stepLoading();
            sprites[8] = Image.createImage("/cursor.png");
            Game.stepLoading();
            Game.stepLoading();
            scoreFont = Image.createImage("/score_font.png");
            // The font strip holds 14 glyphs of equal width.
            digitWidth = (short)(scoreFont.getWidth() / 14);
            digitHeight = (short)(scoreFont.getHeight());
            Game.stepLoading();
            sprites[16] = Image.createImage("/crystal_mult_mark.png");
            sprites[17] = Image.createImage("/crystall_bar.png");
            brokenChip = Image.createImage("/broken_chips/broken_chip.png");
            totemImages = new Image[5];
            totemImages[0] = Image.createImage("/totems/totem_head_blue_small.png");
            totemImages[1] = Image.createImage("/totems/totem_head_orange_small.png");
            totemImages[2] = Image.createImage("/totems/totem_head_white_small.png");
            totemImages[3] = Image.createImage("/totems/totem_head_red_small.png");
            totemImages[4] = Image.createImage("/totems/totem_head_green_small.png");            
            totemSelector = Image.createImage("/totems/effect_totems.png");
            totemEffect = Image.createImage("/totems/work_totem_effect.png");
            fieldCellImage = Image.createImage("/totems/field_cell.png");
            whiteTotemImage = Image.createImage("/totems/white_totem_vol_1.png");
            plateImage = Image.createImage("/plate_decoration.png");
            barImage = Image.createImage("/sand_bar.png");
            barLight = Image.createImage("/sand_light.png");
            barWidth = (short)barImage.getWidth();
            // barImage stacks two strips, so each is half the image height.
            barHeight = (short)(barImage.getHeight() >> 1);
            hintImage = Image.createImage("/arrow_help.png");
            LevelMenu.levelRewards[(LevelMenu.curRow << 3) + LevelMenu.curWorld].size();
            okImages = new Image[2];
            okImages[0] = Image.createImage("/ok.png");
            okImages[1] = Image.createImage("/ne_ok.png");
            starImage = Image.createImage("/chest_star.png");
            crystalImages = new Image[5];
            for(int i = 0; i < 5; i++)
            {
                crystalImages[i] = Image.createImage("/crystals/" + i + ".png");
            }
            bonusImages = new Image[6];
            for (int i = 0; i < bonusImages.length; i++)
            {
                bonusImages[i] = Image.createImage("/bonuses/" + i + ".png");
            }
            workImages = new Image[6];
            workImages[0] = Image.createImage("/bonuses/work_0.png");
            workImages[3] = Image.createImage("/bonuses/work_3.png");
            // Upgrade and totem levels are copied into this field's own arrays, so changes made
            // here, as resetLevel does in bonus mode, leave Game's arrays alone.
            for (int i = 0; i < upgradeLevels.length; i++)
            {
                upgradeLevels[i] = Game.bonusLevels[i];
            }
            for (int i = 0; i < bonusRewardLevels.length; i++)
            {
                bonusRewardLevels[i] = Game.totemLevels[i];
            }
            tailImage = Image.createImage("/splash_tail.png");
            Game.stepLoading();
            Game.stepLoading();
            Game.stepLoading();
            Game.stepLoading();
            Game.stepLoading();
            sprites[2] = null;
            Game.stepLoading();
            // The bonus file holds a board count, then for each board 49 type codes followed by
            // one target byte.
            if (bonusMode)
            {
                bonusStage = Game.bonusStep;
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bonus_levels_new.bin"));
                byte levelCount = stream.readByte();
                bonusLevels = new byte[levelCount][49];
                bonusTargets = new byte[levelCount];
                for (int i = 0; i < levelCount; i++)
                {
                    stream.read(bonusLevels[i]);
                    bonusTargets[i] = stream.readByte();
                }
                // Board index 3 * bonusLevelsPlayed + bonusStage: each played set spans three
                // boards.
                bonusTarget = bonusTargets[3 * Game.bonusLevelsPlayed + bonusStage];
                stream.close();
            }
            resetLevel();
            Game.stepLoading();
            // Column 0 keeps a zero offset; columns 1..7 start at -(col * 13) pixels plus -6..6
            // pixels of jitter, in 16.16 fixed point.
            for (int x = 1; x < 8; x++)    
            {
                shakeOffsets[x] = -(x * 13 << 16) + ((-6 + Game.random(13)) << 16);
            }
            Game.pendingRefresh = false;
            this.loading = false;
            this.fieldLoaded = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            loadStage = loadStage + e.toString();
        }
    }
    
    /**
     * Breaks up lines of three in a freshly dealt board without scoring. For each interior cell
     * that is the middle of a marked vertical or horizontal line, it picks the first type from 10
     * up that differs from the cell and from its two neighbours across the line, then unmarks the
     * cell. At most three values are excluded, so the new type is 10..13. Only middle cells change
     * and no second scan follows.
     */
    private void removeStartMatches()
    {
        if (this.scanMatches(false))
        {
            byte ownType = 0;
            byte typeBefore = 0;
            byte typeAfter = 0;
            byte newType = 14;
            for (int row = 1; row < 8; row++)
            {
                for (int col = 1; col < 8; col++)
                {
                    if (this.marked[row][col])
                    {
                        if (this.marked[row - 1][col] 
                            && this.marked[row + 1][col])
                        { // vertical match
                            ownType = cells[row][col].type;
                            typeBefore = cells[row][col - 1].type;
                            typeAfter = cells[row][col + 1].type;
                            newType = 10;
                        }
                        else if (marked[row][col - 1] 
                            && marked[row][col + 1])
                        { // horizontal match
                            ownType = cells[row][col].type;
                            typeBefore = cells[row - 1][col].type;
                            typeAfter = cells[row + 1][col].type;
                            newType = 10;
                        }
                        
                        // Example: a cell of type 10 between neighbours of 11 and 12 tries 10, 11
                        // and 12 and ends at 13. newType returns to 14 afterwards, so the next
                        // cell is only changed when it is itself a middle.
                        if (newType == 10)
                        {
                            while ((ownType == newType) || (typeBefore == newType) || (typeAfter == newType))
                                newType++; // first colour not used by the neighbours
                            this.cells[row][col].type = newType;
                            this.chipTypes[row][col] = newType;
                            this.marked[row][col] = false;
                            newType = 14;
                        }
                    }
                }
            }
            
            // All interior marks are cleared so the first real scan starts clean.
            for (int row = 1; row < 8; row++)
            {
                for (int col = 1; col < 8; col++)
                {
                    this.marked[row][col] = false;
                }
            }
        }
    }
    
    /**
     * Starts every chip of the board, border included, falling seven rows, with one random start
     * delay of 200..249 ms per column. update waits for them to settle before refillField deals
     * new chips.
     */
    private void dropAll()
    {
        for (int col = 0; col < 9; col++)
        {
            int fall = 200 + Game.random(50);
            for (int row = 0; row < 9; row++)
            {
                this.cells[row][col].fall(7);
                this.cells[row][col].delay = (short)fall;
            }
        }
    }
    
    /**
     * Deals a new board after a drop-out. Chip types 10..14 get new random colours and other types
     * stay. Columns fall in 250 ms apart, and counter and freeze carry over.
     */
    private void refillField()
    {
        byte special;
        for (int col = 0; col < 9; col++)
        {
            for (int row = 0; row < 9; row++)
            {
                special = this.cells[row][col].counter;
                byte freeze = this.cells[row][col].freeze;
                
                // regular chips get a new random colour
                if (this.chipTypes[row][col] >= 10
                    && this.chipTypes[row][col] <= 14)
                {
                    this.chipTypes[row][col] = (byte)(10 + Game.random(5));
                }
                // Each chip is set seven rows up (row - 7) and given fall(7), the pairing every
                // deal here uses to drop a chip into its own row.
                this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, freeze);
                this.cells[row][col].fall(7);
                this.cells[row][col].delay = (short)(col * 250);
                this.cells[row][col].counter = special;
            }
        }
        
        // Lines formed by the new colours are broken up before play resumes.
        this.removeStartMatches();
    }
    
    /**
     * Swaps each interior chip of type 10..14 with a random interior cell. The draw repeats until
     * neither chip would sit next to its own type at the other place, or 1000 draws have found no
     * such place and the last one is taken. Crystal flags travel with the chips, and the result
     * is rescanned.
     */
    private void shuffle()
    {
        int partnerCol, partnerRow;
        
        for (int col = 1; col < 8; col++)
        {
            for (int row = 1; row < 8; row++)
            {
                byte freeze = this.cells[row][col].freeze;
                if (this.chipTypes[row][col] >= 10 
                    && this.chipTypes[row][col] <= 14)
                {
                    int tries = 0;
                    do
                    {
                        partnerCol = Game.random(7) + 1;
                        partnerRow = Game.random(7) + 1;
                    }
                    // The first four tests keep this chip's type away from the partner cell's
                    // neighbours; the last four keep the partner's type away from this cell's
                    // neighbours.
                    while (++tries < 1000 && (this.chipTypes[row][col] == this.chipTypes[partnerRow - 1][partnerCol]
                        || this.chipTypes[row][col] == this.chipTypes[partnerRow + 1][partnerCol]
                        || this.chipTypes[row][col] == this.chipTypes[partnerRow][partnerCol - 1]
                        || this.chipTypes[row][col] == this.chipTypes[partnerRow][partnerCol + 1]
                        || this.chipTypes[partnerRow][partnerCol] == this.chipTypes[row - 1][col]
                        || this.chipTypes[partnerRow][partnerCol] == this.chipTypes[row + 1][col]
                        || this.chipTypes[partnerRow][partnerCol] == this.chipTypes[row][col - 1]
                        || this.chipTypes[partnerRow][partnerCol] == this.chipTypes[row][col + 1]));
                    
                    byte swapType = this.chipTypes[row][col];
                    this.chipTypes[row][col] = this.chipTypes[partnerRow][partnerCol];
                    this.chipTypes[partnerRow][partnerCol] = swapType;
                    // Only this cell's Chip is rebuilt and dropped again; the partner Chip just
                    // takes its new type.
                    this.cells[partnerRow][partnerCol].type = swapType;
                    boolean crystal = this.cells[row][col].hasCrystal;
                    this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, freeze);
                    this.cells[row][col].hasCrystal = this.cells[partnerRow][partnerCol].hasCrystal;
                    this.cells[partnerRow][partnerCol].hasCrystal = crystal;
                    this.cells[row][col].fall(7);
                    this.cells[row][col].delay = (short)(col * 250);
                }
            }
        }
        
        // update rescans the board once the shuffled chips have landed.
        this.needsMatchCheck = true;
        Game.playSound(7);
    }
    
    /**
     * Rebuilds the current bonus board in new Chip objects, each falling in with a 250 ms delay
     * per column. Codes 0..6 give types 10..16, 15 an empty cell, 20 type 17, 24..30 and 31..37 a
     * colour with special 0 or 2. Any other code, and every interior cell when bonusStage is 3,
     * keeps the type already in chipTypes.
     */
    private void loadBonusLevel()
    {
        int special = -1;
        for (int col = 0; col < 9; col++)
        {
            for (int row = 0; row < 9; row++)
            {
                special = -1;
                if (this.cells[row][col] != null)
                    this.cells[row][col] = null;
                if (row == 0 || col == 0 || row == 8 || col == 8)
                {
                    this.chipTypes[row][col] = -1;
                }else
                {
                    if (bonusStage != 3)
                    {
                        // Row-major 7x7 index: interior row 2, column 3 reads code 2 + 7 = 9.
                        byte type = this.bonusLevels[3 * Game.bonusLevelsPlayed + bonusStage][col - 1 + (row - 1) * 7];
                    
                        switch (type)
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                this.chipTypes[row][col] = (byte)(10 + type);
                                break;
                            case 15:
                                this.chipTypes[row][col] = 1;
                                break;
                            case 20:
                                this.chipTypes[row][col] = 17;
                                break;
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                                this.chipTypes[row][col] = (byte)(10 + (type - 24));
                                special = 0;
                                break;
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                                special = 2;
                                this.chipTypes[row][col] = (byte)(10 + (type - 31));
                                break;
                            default:
                                break;
                        }
                    }
                }

                this.cells[row][col] = new Chip();
                this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, (byte)0);
                if (special >= 0)
                {
                    this.cells[row][col].special = (byte)special;
                    this.hasSpecialCells = true;
                }
                this.cells[row][col].fall(7);
                this.cells[row][col].delay = (short)(col * 250);
            }
        }
        this.needsMatchCheck = true;
    }
    
    /**
     * Puts back the board stored at snapshotIndex: every cell gets its saved type and special in
     * place, with no fall and no freeze. Callers lower snapshotIndex first, so this shows the
     * board before the last counted move.
     */
    private void restoreSnapshot()
    {
        for (int col = 0; col < 9; col++)
        {
            for (int row = 0; row < 9; row++)
            {
                this.chipTypes[row][col] = this.snapshots[this.snapshotIndex][0][row][col];
                this.cells[row][col].setChip(this.chipTypes[row][col], col, row, (byte)0);
                this.cells[row][col].special = this.snapshots[this.snapshotIndex][1][row][col];
            }
        }
    }
    
    /**
     * Deals a fresh level and clears score, super mode, crystal stack, specials, popups, cursor
     * and banners. Bonus mode builds the board from the current bonus entry and restarts the undo
     * history; normal mode deals random colours, breaks up lines and scatters start crystals. It
     * sets busy and needsMatchCheck so update scans once the chips land, and it starts the
     * level-start banner.
     */
    final void resetLevel()
    {
        this.levelStarted = false;
        // new game
        gamePoints = 0;
        System.out.println("gamePoints == 0");
        crystalCount = 0;
        superCount = 0;
        movesLocked = false;
        selectCount = 0;
        selectedCells[0] = -1;
        selectedCells[1] = -1;
        swapStage = 0;
        this.chargeActive = false;
        // deactivate super mode
        bonusProgress = 0;
        displayedPoints = 0;
        idleTimer = 0;
        superMode = false;
        superTimer = 0;
        scoreBarAnimating = false;
        // reset stack
        crystalCount = 0;
        // With upgradeLevels[8] at 0 this gives stackHeight 6 and room for 25 crystals; at -1 it
        // gives 5 and 20.
        stackHeight = (byte)(5 + upgradeLevels[8] + 1);
        maxCrystals = (short)(5 * (stackHeight - 1));
        bombCharges = 2;
        crystalStack = new byte[maxCrystals];
        // Each crystal takes 1/maxCrystals of the bar image height, in 16.16 fixed point. stackY
        // starts one crystal height below y = 132 and stackTarget at 132.
        stackStep = Math.abs((sprites[17].getHeight() << 16) / maxCrystals);
        stackTarget = 132 << 16;
        stackY = 132 + crystalImages[0].getHeight() << 16;
        this.activeTotem = -1;
        this.stackAnimating = false;
        for (int index = 0; index < frameIndexes.length; index++)
        {
            frameIndexes[index] = 0;
        }
        
        this.hasSpecialCells = false;
        this.spawnBonusPending = false;
        this.animTimer = 0;
        this.bonusChain = 0;
        this.activeBonus = -1;
        scoreMultiplier = 1;
        
        this.scorePopups.removeAllElements();
        this.popupPositions.removeAllElements();
        this.popupLifetimes.removeAllElements();
        this.popupBonus.removeAllElements();
        this.fallingPieces.removeAllElements();
        this.popups.removeAllElements();
        
        this.levelScoreSum = 0;
        
        specialSpawned = 0;
        specialQuota = 0;
        // Bonus boards use the same code table as loadBonusLevel, and the border becomes -1.
        if (bonusMode)
        {
            for (int col = 0; col < 9; col++)
            {
                for (int row = 0; row < 9; row++)
                {
                    int special = -1;
                    if (this.cells[row][col] != null)
                        this.cells[row][col] = null;
                    if (row == 0 || col == 0 || row == 8 || col == 8)
                    {
                        this.chipTypes[row][col] = -1;
                    }else
                    {
                        byte type = this.bonusLevels[3 * Game.bonusLevelsPlayed + bonusStage][col - 1 + (row - 1) * 7];
                        
                        switch (type)
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                this.chipTypes[row][col] = (byte)(10 + type);
                                break;
                            case 15:
                                this.chipTypes[row][col] = 1;
                                break;
                            case 20:
                                this.chipTypes[row][col] = 17;
                                break;
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                            case 29:
                            case 30:
                                this.chipTypes[row][col] = (byte)(10 + (type - 24));
                                special = 0;
                                break;
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                                special = 2;
                                this.chipTypes[row][col] = (byte)(10 + (type - 31));
                                break;
                            default:
                                break;
                        }
                    }
                    
                    this.cells[row][col] = new Chip();
                    this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, (byte)0);
                    if (special >= 0)
                    {
                        this.cells[row][col].special = (byte)special;
                        this.hasSpecialCells = true;
                    }
                    this.cells[row][col].fall(7);
                    this.cells[row][col].delay = (short)(col * 250);
                }
            } 
            
            this.stageCleared = false;
            this.snapshotIndex = -1;
            // Bonus play fixes two upgrade levels: colour bombs clear every cell of their type,
            // and special 0 uses the plus shape, or the larger level-3 mask on two particular
            // boards. These writes stay until loadField copies Game.bonusLevels again.
            upgradeLevels[2] = 1;
            // The first still frame stores this board as undo snapshot 0.
            this.snapshotPending = true;
            upgradeLevels[0] = 0;
            upgradeLevels[2] = 1;
            if ((Game.bonusLevelsPlayed == 4 && bonusStage == 0)
                || (Game.bonusLevelsPlayed == 6 && bonusStage == 1))
                upgradeLevels[0] = 3;
            bonusMoves = 0;
        }else
        {
            // Interior cells start as type 1 and border cells as -1. During loadField with
            // Game.pendingRefresh false, interior cells stay empty and cells of other types take
            // their counter (type 2) or freeze from Game.savedCells at row * 9 + col; otherwise
            // each interior cell gets a random colour 10..14.
            for (int col = 0; col < 9; col++)
            {
                // rowFree is 1 right after a dealt cell; the next 0 or -1 cell then records the
                // row above it in lastEmptyRow.
                int rowFree = 1;
                for (int row = 0; row < 9; row++)
                {
                    if (this.cells[row][col] != null)
                        this.cells[row][col] = null;
                    if (row != 0 && col != 0 && row != 8 && col != 8)
                    {
                        this.chipTypes[row][col] = 1;
                    }else
                    {
                        this.chipTypes[row][col] = -1;
                    }
                    
                    this.cells[row][col] = new Chip();
                    if (this.chipTypes[row][col] == 1)
                    {
                        rowFree = 1;
                        if (!Game.pendingRefresh && this.loading)
                        {
                            this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, (byte)0);
                        }else
                        {
                            this.chipTypes[row][col] = (byte)(10 + Game.random(5));
                            this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, (byte)0);
                        }
                    }else if (this.chipTypes[row][col] >= 18)
                    {
                        rowFree = 1;
                        byte baseType = this.chipTypes[row][col];
                        this.chipTypes[row][col] = (byte)(10 + Game.random(5));
                        this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, baseType);
                    }else
                    {
                        if (this.chipTypes[row][col] == 0 && rowFree != 0)
                        {
                            rowFree = 0;
                            lastEmptyRow[col] = (byte)(row - 1); 
                        }

                        if (this.chipTypes[row][col] == -1 && rowFree != 0)
                        {
                            rowFree = 0;
                            lastEmptyRow[col] = (byte)(row - 1);
                        }
                        if (!Game.pendingRefresh && this.loading)
                        {
                            this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, (byte)0);
                            if (this.chipTypes[row][col] == 2)
                            {
                                this.cells[row][col].counter = Game.savedCells[(row * 9) + col];
                            }else
                            {
                                this.cells[row][col].freeze = Game.savedCells[(row * 9) + col];
                            }
                        }else
                        {
                            this.cells[row][col].setChip(this.chipTypes[row][col], col, row - 7, (byte)0);
                        }
                    }
                    this.cells[row][col].fall(7);
                    this.cells[row][col].delay = (short)(col * 250);
                }
            }
            
            this.removeStartMatches();
            byte[] random = new byte[2];
            
            // Start crystals: 4 when upgradeLevels[6] is -1, otherwise 5..8 from startCrystals. The
            // draw repeats until an unflagged cell comes up, so the count must stay below the 49
            // interior cells.
            if(upgradeLevels[6] == -1)
            {
                for (int index2 = 0; index2 < 4; index2++)
                {
                    do
                    {
                        random[0] = (byte)(Game.random(7) + 1);
                        random[1] = (byte)(Game.random(7) + 1);
                    }
                    while (this.cells[random[0]][random[1]].hasCrystal);
            
                    this.cells[random[0]][random[1]].hasCrystal = true;
                }
            }else
            {
                for (int index2 = 0; index2 < startCrystals[upgradeLevels[6]]; index2++)
                {
                    do
                    {
                        random[0] = (byte)(Game.random(7) + 1);
                        random[1] = (byte)(Game.random(7) + 1);
                    }
                    while (this.cells[random[0]][random[1]].hasCrystal);
            
                    this.cells[random[0]][random[1]].hasCrystal = true;
                }
            }
        }
        // The cursor returns to the centre cell (4, 4).
        cursorCol = 4;
        cursorRow = 4;
        cursorX = 23 + 13 * cursorCol << 16;
        cursorY = 26 + 13 * cursorRow << 16;
        drawCursorX = cursorX;
        drawCursorY = cursorY;
        this.inputMode = 1;
        // Normal levels get 60 s counting down; bonus boards count up from 0.
        this.timeLeft = bonusMode ? 0 : 60000;
        this.timeMax = bonusMode ? 0 : 60000;
        // busy and needsMatchCheck hold input until the first scan after the chips land.
        this.needsMatchCheck = true;
        this.busy = true;
        System.out.println(this.timeMax);
        this.hintTimer = 0;
        this.hintActive = false;
        this.hintFinished = false;
        // Level-start banner state: the banner grows from zero height after a short delay, as
        // driven in update.
        this.bannerShowing = true;
        this.levelEnding = false;
        this.bannerTimer = 0;
        this.bannerDelay = -10;
        this.bannerHolding = false;
        this.warpCount = 0;
        this.warpTimer = 0;
        byte cacheIndex = Game.levelIndex;
        this.bannerOffset = 0;
        this.bannerLeaving = false;
        drawEnabled = true;
        Game.pendingRefresh = false;
        Game.playMusic(true);
    }
    
    /**
     * Finds every line of three or more among interior chips of type 10 and up, type 17 excepted,
     * and marks its cells; in the same pass it rebuilds hintPairs with swaps that would make a
     * line. With apply true and matches found it scores the scan, charges or fires totems, asks
     * for specials and feeds the super meter; with no matches it ends the cascade. It returns
     * whether a line was found and clears needsMatchCheck.
     */
    private boolean scanMatches(boolean apply)
    {
        GameField.lastMatchWasTriple = false;
        byte maxVertical = 0;
        byte maxHorizontal = 0;
        byte[] totems = {-2, -2};
        this.queueIndex = 0;
        hintPairs.removeAllElements();
        boolean found = false;
        // clear match grid
        for (int row = 1; row < 8; row++)
        {
            for (int col = 1; col < 8; col++)
            {
                this.marked[row][col] = false;
            }
        }
        
        // matchCounts holds, per column, the middles of the vertical run in progress; runLen does
        // the same along a row. A run of L chips has L - 2 middles, so closing a run adds one to
        // multiCounts[middles + 2], its length; index 2 counts cells that close no run.
        byte[] multiCounts = new byte[8];
        byte[] matchCounts = new byte[7];
        byte typeId;
        int posY = 0;
        int posX = 0;
        // hint pairs are packed as (col1 << 24) | (row1 << 16) | (col2 << 8) | row2
        for (int row = 1; row < 8; row++)
        {
            int runLen = 0;
            for (int col = 1; col < 8; col++)
            {
                if ((typeId = this.chipTypes[row][col]) >= 10)
                {
                    // check vertical
                    if (this.chipTypes[row - 1][col] == typeId
                            && this.chipTypes[row + 1][col] == typeId
                            && typeId != 17)
                    {
                        this.marked[row][col] = true;
                        this.marked[row - 1][col] = true;
                        this.marked[row + 1][col] = true;

                        found = true;
                        // Each middle found extends this column's run by one, and maxVertical
                        // keeps the largest middle count.
                        matchCounts[col - 1]++;
                        GameField.lastMatchWasTriple = true;
                        if (maxVertical < matchCounts[col - 1])
                            maxVertical = matchCounts[col - 1];
                        if (apply) matchedTotal += 3; // for achievements
                        
                        // Totems are tracked only for matches made by a player swap in normal
                        // mode: swapStage is still 3 during that scan and 0 during cascades. Up to
                        // two different totem indexes are kept.
                        if(!bonusMode && this.swapStage > 0 && (totems[0] != this.activeTotem || totems[1] != this.activeTotem))
                        {
                            byte totemIndex = (byte)GameField.indexOfByte(this.totemOrder, (byte)(typeId - 10));
                            if(totems[0] == -2
                                && totems[0] != totemIndex)
                            {
                                totems[0] = totemIndex;
                            }else if(totems[1] == -2 && totems[0] != totemIndex && totems[1] != totemIndex)
                            {
                                totems[1] = totemIndex;
                            }   
                        }
                        if (this.cells[row][col].special == 1
                            || this.cells[row - 1][col].special == 1
                            || this.cells[row + 1][col].special == 1)
                        {
                            specialMatch = true;
                        }
                    }else
                    { // check possible
                        // Not a middle, so look for moves instead. Two equal chips in a column
                        // point at the cell past the pair, and addHintPairs offers swaps that
                        // bring a third chip into it.
                        if ((row < 7) 
                            && this.chipTypes[row - 1][col] == typeId)
                        { // check up
                            this.addHintPairs(typeId, (byte)col, (byte)row, (byte)col, (byte)(row + 1));
                        }

                        if (row > 0 
                            && this.chipTypes[row + 1][col] == typeId)
                        { // check down
                            this.addHintPairs(typeId, (byte)col, (byte)row, (byte)col, (byte)(row - 1));
                        }

                        // Equal chips above and below an unfrozen cell: a matching chip beside it
                        // could swap in and fill the gap.
                        if (row > 0 
                            && row < 7 
                            && (this.chipTypes[row - 1][col] == this.chipTypes[row + 1][col])
                            && this.chipTypes[row + 1][col] >= 10)
                        {
                            if (this.cells[row][col].freeze == 0
                                    && this.chipTypes[row + 1][col] != 17)
                            {
                                byte check = this.chipTypes[row + 1][col];
                                if ((col > 0) 
                                   && this.chipTypes[row][col - 1] == check
                                   && this.cells[row][col - 1].freeze == 0
                                   && !hintPairs.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row)))
                                {
                                   hintPairs.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
                                }
                                if ((col < 7) 
                                   && this.chipTypes[row][col + 1] == check
                                   && this.cells[row][col + 1].freeze == 0
                                   && !this.hintPairs.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row)))
                                {
                                   this.hintPairs.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
                                }
                            }
                        }

                        // A vertical run ends at this cell. Its popup position is taken from the
                        // run, and one combo entry is queued per pending score popup.
                        if (matchCounts[col - 1] > 0)
                        {
                            posY = 32 + row * 13 - 13 * (matchCounts[col - 1] + 2) / 2;
                            posX = 29 + col * 13 - 26;
                            if(!bonusMode && this.popupBonus.size() == this.scorePopups.size())
                                this.popupBonus.addElement(new Byte(comboLevel));
                        }
                        
                        multiCounts[matchCounts[col - 1] + 2]++;
                        matchCounts[col - 1] = 0;
                    }

                    // check horizontal
                    if (this.chipTypes[row][col - 1] == typeId
                        && this.chipTypes[row][col + 1] == typeId
                        && typeId != 17)
                    {
                        this.marked[row][col] = true;
                        this.marked[row][col - 1] = true;
                        this.marked[row][col + 1] = true;
                        found = true;
                        // runLen counts middles along the row the same way matchCounts does down a
                        // column.
                        runLen++;
                        if (apply) matchedTotal += 3; // for achievements
                        
                        if (maxHorizontal < runLen)
                            maxHorizontal = (byte)runLen;

                        if(!bonusMode && this.swapStage > 0 
                            && (totems[0] != this.activeTotem || totems[1] != this.activeTotem))
                        {
                            byte totemIndex = (byte)GameField.indexOfByte(this.totemOrder, (byte)(typeId - 10));
                            if (totems[0] == -2
                                && totems[0] != totemIndex)
                            {
                                totems[0] = totemIndex;
                            }
                            else if (totems[1] == -2
                                    && totems[0] != totemIndex && totems[1] != totemIndex)
                            {
                                totems[1] = totemIndex;
                            }
                        }
                        
                        if (this.cells[row][col].special == 1 
                            || this.cells[row][col - 1].special == 1
                            || this.cells[row][col + 1].special == 1)
                        {
                            this.specialMatch = true;
                        }
                    }else
                    { // check possible
                        if (col < 7 
                            && this.chipTypes[row][col - 1] == typeId)
                        { // check left
                            this.addHintPairs(typeId, (byte)col, (byte)row, (byte)(col + 1), (byte)row);
                        }
                        
                        if ((col > 0) && (this.chipTypes[row][col + 1] == typeId))
                        { // check right
                            this.addHintPairs(typeId, (byte)col, (byte)row, (byte)(col - 1), (byte)row);
                        }
                        
                        if ((col > 0) 
                            && (col < 7) 
                            && (this.chipTypes[row][col - 1] == this.chipTypes[row][col + 1])
                            && (this.chipTypes[row][col + 1] >= 10))
                        {
                            if ((this.cells[row][col].freeze == 0)
                                && (this.chipTypes[row][col + 1] != 17))
                            {
                                byte check = this.chipTypes[row][col + 1]; 
                                if ((row > 0) 
                                    && (this.chipTypes[row - 1][col] == check)
                                    && (this.cells[row - 1][col].freeze == 0)
                                    && (!this.hintPairs.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row))))
                                {
                                    this.hintPairs.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
                                }
                                
                                if (row < 7 
                                    && this.chipTypes[row + 1][col] == check
                                    && this.cells[row + 1][col].freeze == 0
                                    && !this.hintPairs.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1))))
                                {
                                    this.hintPairs.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
                                }
                            }
                        }
                        
                        // A horizontal run ends here; its popup x is set back along the row by the
                        // run's length.
                        if (runLen > 0)
                        {
                            posY = 32 + row * 13 - 6;
                            posX = 29 + col * 13 - 26 * (runLen + 2) / 2;
                            if(!bonusMode && this.popupBonus.size() == this.scorePopups.size())
                                this.popupBonus.addElement(new Byte(comboLevel));
                        }
                        multiCounts[runLen + 2]++;
                        
                        runLen = 0;
                    }
                }
            }
        }
        
        // From here the scan counts: sound, bonus-mode move count, totems, score and the super
        // meter.
        if (found && apply)
        {
            Game.stopSound();
            Game.playSound(0);
            // A matching player swap on a bonus board counts as one move and asks for an undo
            // snapshot.
            if (bonusMode
                    && this.selectCount == 4)
            {
                this.snapshotPending = true;
                ++this.bonusMoves;
            }
            
            // A line of four (two middles) asks for a special and a line of five for a rare one.
            // Both need a totem to have been recorded, so only player swaps in normal mode earn
            // them.
            if (totems[0] != -2 && !bonusMode)
            {
                if (maxVertical > 1 || maxHorizontal > 1)
                {
                    this.spawnBonusPending = true;
                }
                if (maxVertical > 2 || maxHorizontal > 2)
                {
                    this.spawnRareBonus = true;
                }
                // Matching colours other than the charged totem's charges a totem. With two
                // unlocked totems the one of the player's picked colour wins; a locked one, level
                // -1, is passed over, and -1 results if both are locked. A match that includes the
                // charged totem's colour sets totemMatched so update fires it.
                if(totems[0] != this.activeTotem && totems[1] != this.activeTotem)
                {
                    byte receiver;
                    if(totems[1] != -2)
                    {
                        if((bonusRewardLevels[totems[0]] == -1) || (bonusRewardLevels[totems[1]] == -1))
                        {
                            if(bonusRewardLevels[totems[0]] == -1)
                            {
                                if(bonusRewardLevels[totems[1]] != -1)
                                {
                                    receiver = totems[1];
                                }else
                                {
                                    receiver = -1;
                                }
                            }else
                            {
                                receiver = totems[0];
                            }
                        }else
                        {
                            receiver = (byte)GameField.indexOfByte(this.totemOrder, (byte)(lastSelectedType - 10));
                        }
                    }else
                    {
                        if(bonusRewardLevels[totems[0]] != -1)
                        {
                            receiver = totems[0];
                        }else
                        {
                            receiver = -1;
                        }
                    }
                    
                    this.activeTotem = receiver;
                    this.totemMatched = false;
                }else
                {
                    this.totemMatched = true;
                    Game.totemsBroken++;
                }
            }
            
            // Score is (chips in runs - 2) * 100, at least 100, plus 700 per fired special, times
            // multiplier, then the special-1 factor and doubling in super mode. A first scan with
            // one line of three gives 100 * 2 = 200; a line of four plus a line of three count 7
            // chips, 500 * 2 = 1000.
            int totalRun = 0;
            for (int index = 3; index < 8; index++)
            {
                totalRun += index * multiCounts[index];
            }
            ++this.multiplier;
            int score = Math.max(totalRun - 2, 1) * 100 + this.bonusChain * 700;
            score *= this.multiplier;
            if (this.specialMatch)
            {
                score *= this.rewardMultipliers[this.upgradeLevels[1]];
            }
            if (this.superMode)
            {
                score = score << 1;
                System.out.println("Super game!");
            }
            gamePoints += score;
            
            ++this.comboLevel;
            
            // Normal mode only: a score popup, the cascade total for achievement 7, and 10 of the
            // meter's 120 points.
            if(!bonusMode)
            {
                this.scorePopups.addElement(new Integer(score));
                this.popupPositions.addElement(new Integer((posX << 16) + posY));
                this.popupLifetimes.addElement(new Integer(2000));
                this.levelScoreSum += score;
                
                if(this.levelScoreSum >= 100000 )
                    Game.achievements[7] = true;
                
                this.bonusProgress += 10;
                // Entering super mode counts toward achievement 2 at 100 in total and achievement
                // 6 for a second one within this level.
                if (this.bonusProgress >= 120 && !this.superMode)
                {
                    this.superMode = true;
                    Game.stopSound();
                    Game.playSound(8);
                    Game.bonusCount++;
                    superCount++;
                    if( Game.bonusCount >= 100 && !Game.achievements[2] )
                        Game.achievements[2] = true;
                    if ( superCount > 1 && !Game.achievements[6] )
                        Game.achievements[6] = true;
                }
                
                this.idleTimer = 0;
                this.scoreBarAnimating = true;
            }
            // comboLevel was raised above, so 6 means the fifth scoring scan in a row.
            if( comboLevel == 6 )
                    Game.achievements[15] = true;
            if(!bonusMode)
                Game.maxSingleScore = score > Game.maxSingleScore ? score : Game.maxSingleScore;
        }else
        {
            // A scan with no matches ends the cascade. Without apply, as while dealing, it also
            // drops pending score popups.
            if (!apply)
            {
                this.scorePopups.removeAllElements();
                this.popupPositions.removeAllElements();
                this.popupLifetimes.removeAllElements();
                this.popupBonus.removeAllElements();
            }
            this.levelScoreSum = 0;
            this.multiplier = 1;
        }
        this.needsMatchCheck = false;
        return found;
    }
    
    /**
     * Draws a non-negative number from scoreFont starting at x, vertically centred on y. Numbers
     * of 10000 and more print only their thousands and higher digits followed by glyph 13: 123456
     * gives 1, 2, 3 and the glyph, 45600 gives 4, 5 and the glyph. Once a digit is drawn, every
     * lower place is drawn, so 105 prints as 1, 0, 5.
     */
    private void drawScore(Graphics g, int x, int y, int score, boolean bonus, boolean plus)
    {
        boolean shortened = false;
        int drawnX = x;  
        
        if (score >= 100000)
        {
            g.drawRegion(scoreFont, digitWidth * (score / 100000), 0, this.digitWidth, this.digitHeight, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
            drawnX = x + this.digitWidth;
            score %= 100000;
            shortened = true;
        }
        
        if (score >= 10000 || drawnX > x)
        {
            g.drawRegion(scoreFont, digitWidth * (score / 10000), 0, this.digitWidth, this.digitHeight, 0, drawnX, y, Graphics.VCENTER | Graphics.LEFT);
            drawnX = drawnX + this.digitWidth;
            score %= 10000;
            shortened = true;
        }
        
        if ((score >= 1000) || (score == 0) || drawnX > x)
        {
            g.drawRegion(scoreFont, digitWidth * (score / 1000), 0, this.digitWidth, this.digitHeight, 0, drawnX, y, Graphics.VCENTER | Graphics.LEFT);
            drawnX = drawnX + this.digitWidth;
            score %= 1000;
        }
        
        if (((score >= 100) || (score == 0) || drawnX > x) && !shortened)
        {
            g.drawRegion(scoreFont, digitWidth * (score / 100), 0, this.digitWidth, this.digitHeight, 0, drawnX, y, Graphics.VCENTER | Graphics.LEFT);
            drawnX = drawnX + this.digitWidth;
            score %= 100;
        }
        
        if (((score >= 10) || (score == 0) || drawnX > x) && !shortened)
        {
            g.drawRegion(scoreFont, digitWidth * (score / 10), 0, this.digitWidth, this.digitHeight, 0, drawnX, y, Graphics.VCENTER | Graphics.LEFT);
            drawnX = drawnX + this.digitWidth;
        }

        if (!shortened)
        {
            g.drawRegion(scoreFont, digitWidth * (score % 10), 0, this.digitWidth, this.digitHeight, 0, drawnX, y, Graphics.VCENTER | Graphics.LEFT);
        }else
        {
            g.drawRegion(scoreFont, digitWidth * 13, 0, this.digitWidth, this.digitHeight, 0, drawnX, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }
    
    /**
     * Offers swaps into the cell (targetCol, targetRow) that would complete a line of targetType.
     * Nothing is added when that cell is below type 2, frozen, or of type 8 or 9. Each orthogonal
     * neighbour holding targetType that is unfrozen, not of type 8, 9 or 17, and whose column
     * (side neighbours) or row (vertical ones) differs from the skip cell's is added once, packed
     * with the left or upper cell first.
     */
    private void addHintPairs(byte targetType, byte skipCol, byte skipRow, byte targetCol, byte targetRow)
    {
        byte currentType = this.chipTypes[targetRow][targetCol];
        
        if((currentType < 2)
            || (this.cells[targetRow][targetCol].freeze > 0)
            || (this.chipTypes[targetRow][targetCol] == 9)
            || (this.chipTypes[targetRow][targetCol] == 8))
        {
            return;
        }

        if ((targetCol > 0)
                && (targetCol - 1 != skipCol)
                && (this.chipTypes[targetRow][targetCol - 1] == targetType)
                && (this.cells[targetRow][targetCol - 1].freeze == 0)
                && (this.chipTypes[targetRow][targetCol - 1] != 9)
                && (this.chipTypes[targetRow][targetCol - 1] != 8)
                && (this.chipTypes[targetRow][targetCol - 1] != 17)
                && !this.hintPairs.contains(new Integer((targetCol - 1 << 24) + (targetRow << 16) + (targetCol << 8) + targetRow)))
        {
            this.hintPairs.addElement(new Integer((targetCol - 1 << 24) + (targetRow << 16) + (targetCol << 8) + targetRow));
        }

        if ((targetCol < 7)
                && (targetCol + 1 != skipCol)
                && (this.chipTypes[targetRow][targetCol + 1] == targetType)
                && (this.cells[targetRow][targetCol + 1].freeze == 0)
                && (this.chipTypes[targetRow][targetCol + 1] != 9)
                && (this.chipTypes[targetRow][targetCol + 1] != 8)
                && (this.chipTypes[targetRow][targetCol + 1] != 17)
                && !this.hintPairs.contains(new Integer((targetCol << 24) + (targetRow << 16) + (targetCol + 1 << 8) + targetRow)))
        {
            this.hintPairs.addElement(new Integer((targetCol << 24) + (targetRow << 16) + (targetCol + 1 << 8) + targetRow));
        }

        if ((targetRow > 0)
                && (targetRow - 1 != skipRow)
                && (this.chipTypes[targetRow - 1][targetCol] == targetType)
                && (this.cells[targetRow - 1][targetCol].freeze == 0)
                && (this.chipTypes[targetRow - 1][targetCol] != 9)
                && (this.chipTypes[targetRow - 1][targetCol] != 8)
                && (this.chipTypes[targetRow - 1][targetCol] != 17)
                && !this.hintPairs.contains(new Integer((targetCol << 24) + (targetRow - 1 << 16) + (targetCol << 8) + targetRow)))
        {
            this.hintPairs.addElement(new Integer((targetCol << 24) + (targetRow - 1 << 16) + (targetCol << 8) + targetRow));
        }

        if ((targetRow < 7)
                && (targetRow + 1 != skipRow)
                && (this.chipTypes[targetRow + 1][targetCol] == targetType)
                && (this.cells[targetRow + 1][targetCol].freeze == 0)
                && (this.chipTypes[targetRow + 1][targetCol] != 9)
                && (this.chipTypes[targetRow + 1][targetCol] != 8)
                && (this.chipTypes[targetRow + 1][targetCol] != 17)
                && !this.hintPairs.contains(new Integer((targetCol << 24) + (targetRow << 16) + (targetCol << 8) + (targetRow + 1))))
        {
            this.hintPairs.addElement(new Integer((targetCol << 24) + (targetRow << 16) + (targetCol << 8) + (targetRow + 1)));
        }
    }
    
    /**
     * Lets chips fall into empty cells, column by column from the bottom, and deals new chips for
     * the cells left at the top. Returns whether anything moved or was dealt, which update stores
     * in needsMatchCheck.
     */
    private boolean collapseColumns()
    {
        boolean changed = false;
        for (int col = 1; col < 8; col++)
        {
            short delay   = 0;
            // freeCells is a queue of empty rows met so far, lowest first: row2 is its head and
            // slot its tail.
            byte[] freeCells = new byte[7];
            byte row2      = 0;
            byte slot      = 0;
            
            for (int row = 8; row > 0; row--)
            {
                if (this.chipTypes[row][col] == 1)
                {
                    freeCells[slot++] = (byte)row;
                }

                if ((this.chipTypes[row][col] > 1) && ((slot - row2) > 0))
                {
                    // A chip with freeze of 45 or more does not fall: the empty cells queued below
                    // it are rebuilt as fresh empty chips and the queue is emptied, so nothing
                    // passes it.
                    if (this.cells[row][col].freeze >= 45)
                    {
                        System.out.println("element state freeze");
                        for (int empty = row2; empty < slot; empty++)
                        {
                            byte targetRow   = freeCells[empty];
                            this.cells[targetRow][col] = null;
                            this.cells[targetRow][col] = new Chip();
                            this.chipTypes[targetRow][col] = 1;
                            this.cells[targetRow][col].setChip(this.chipTypes[targetRow][col], col, targetRow, (byte)0);
                        }
                        
                        slot = 0;
                        row2 = 0;
                    }else
                    {
                        // The chip moves into the lowest queued empty row, falls the distance
                        // between the rows, and starts 45 ms after the previous chip in this
                        // column. Its old row joins the queue, so a chip from higher up or a new
                        // chip fills it.
                        byte targetRow = freeCells[row2]; // eldest empty slot
                        int targetCol = this.cells[row][col].col;
                        this.cells[targetRow][targetCol] = null;
                        this.cells[targetRow][targetCol] = this.cells[row][col];
                        this.cells[targetRow][targetCol].fall(freeCells[row2++] - this.cells[row][col].row);

                        this.cells[targetRow][targetCol].delay = delay;
                        delay += 45;
                        changed = true;
                        
                        freeCells[slot++] = (byte)row;
                    }
                }
            }
            // Cells still queued get new chips that start freeCount rows up and fall freeCount
            // rows. The lowest slot gets the longest delay: after two moved chips (delay 90) and
            // three new ones, the delays run 225, 180 and 135 from the bottom up.
            if ((slot - row2) > 0)
            {
                int freeCount = slot - row2;
                short fallOffset = (short)(delay + freeCount * 45);

                for (int empty = row2; empty < slot; empty++)
                {
                    byte freeRow = freeCells[empty];
                    this.cells[freeRow][col] = null;
                    this.cells[freeRow][col] = new Chip();
                    if ((this.specialQuota > this.specialSpawned) && (Game.random(50) == 0))
                    {
                        this.cells[freeRow][col].setChip((byte)9, col, freeRow - freeCount, (byte)0);
                        ++this.specialSpawned;
                    }else
                    {
                        // Bonus boards never refill with colours: new cells there are type 0.
                        if (bonusMode)
                        {
                            this.cells[freeRow][col].setChip((byte)0, col, freeRow - freeCount, (byte)0);
                        }else
                        {
                            this.cells[freeRow][col].setChip((byte)(10 + Game.random(5)), col, freeRow - freeCount, (byte)0);
                            if (this.freezeCharges > 0)
                            {
                                this.cells[freeRow][col].hasCrystal = true;
                                --this.freezeCharges;
                            }
                        }
                    }
                    this.cells[freeRow][col].fall(freeCount);
                    this.cells[freeRow][col].delay = fallOffset;
                    fallOffset -= 45;
                }
                changed = true;
            }
        }
        
        return changed;
    }
    
    /**
     * Adds the chip at (col, row) to the selection. selectedCells holds col, row of the first
     * chip, then col, row of the second. selectCount counts the bytes used, so 2 means one chip
     * and 4 means two. Selection is refused while anything animates or an effect runs, for frozen
     * or empty cells, for types 0, 8 and 9, and for types 2..7 unless Game.cheatsEnabled.
     */
    private void selectCell(byte col, byte row, boolean activate)
    {
        if (this.busy || (this.cells[row][col].type == 9)
            || (this.cells[row][col].type == 8) 
            || (this.cells[row][col].type == 0))
        {
            System.out.println("element warp");
            return;
        }
        
        if (this.endingPending || this.totemBusy || this.chainActive
                || this.freezeActive || this.timeBonusActive
                || (this.chainPending && (this.activeBonus == 0 || this.activeBonus == 3)))
        {
            return;
        }
        
        if (this.cells[row][col].freeze > 0 || this.cells[row][col].type == 1)
        {
            return;
        }
        
        if (!Game.cheatsEnabled && this.cells[row][col].type >= 2 && this.cells[row][col].type <= 7)
        {
            return;
        }
        
        if (this.selectCount > 3)
        {
            return;
        }
        
        // Picking the first selected chip again cancels the whole selection.
        if (this.selectedCells[0] == col && this.selectedCells[1] == row)
        {
            this.swapStage = 0;
            this.selectCount = 0;
            this.pulseCounter = 0;
            this.pulseTimer = 0;
            this.selectedCells[0] = -1;
            this.selectedCells[1] = -1;
        }
        else
        {
            this.selectedCells[this.selectCount++] = col;
            this.selectedCells[this.selectCount++] = row;
            
            this.cursorCol = col;
            this.cursorRow = row;
            
            // This cursor target is replaced by pointerPressed and keyPressed straight after the
            // call.
            this.cursorX = 13 * this.cursorCol << 16;
            this.cursorY = 13 * this.cursorRow << 16;
            
            if (this.selectCount == 4)
            {
                this.idleTime = 0;
                
                // Only orthogonal neighbours swap: |dc| + |dr| must be 1, as for (3, 4) and (4,
                // 4). Otherwise the first chip stays selected and the next pick overwrites the
                // second slot.
                if ((Math.abs(this.selectedCells[0] - this.selectedCells[2]) + Math.abs(this.selectedCells[1] - this.selectedCells[3])) == 1)
                {
                    this.swapStage = 1;
                    this.pulseCounter = 0;
                    this.pulseTimer = 0;
                }
                else
                {
                    this.selectCount = 2;
                }
            }
        }
    }
    
    /**
     * Advances the game by delta milliseconds. It routes gameState; in state 4 it runs cursor,
     * popups, hints, banners, chip animation, clearing, swaps, scans, collapse, specials, timers
     * and achievements in a fixed order; state 5 then posts results. Many steps wait on busy,
     * which is rebuilt during this call from every Chip's update.
     */
    final void update(long delta)
    {
        if(isReleasing)
        {
            return;
        }

        // States 0 to 2 pass control to other screens through Game.setScreen, dropping drawEnabled
        // first, unless a transition is running.
        if (this.gameState == 0)
        {
            if (!Game.transitionActive && Game.pendingRefresh)
            {
                drawEnabled = false;
                Game.setScreen((byte)1, (byte)0, (byte)0);
                this.gameState = 2;
            } 
            else
            {
                this.gameState = 3;
            } 
        } else if (this.gameState == 1)
        {
            if (Game.transitionActive)
            {
                this.gameState = 3;
            } 
            else
            {
                drawEnabled = false;
                Game.setScreen((byte)2, (byte)1, (byte)0);
                this.gameState = 2;
            } 
        } else if (this.gameState == 2)
        {
            if (Game.transitionActive)
            {
                this.gameState = 3;
            } 
            else
            {
                drawEnabled = false;
                Game.setScreen((byte)5, (byte)5, (byte)0);
                this.gameState = 3;
            } 
        } else if (this.gameState == 3)
        {
            // The first entry loads everything, and loadField deals the board itself; later
            // entries only deal a new level.
            if (!this.initialized)
            {
                Game.showLoading((byte)20);
                this.loadField();
                Game.stepLoading();
                this.initialized = true;
                this.gameState = 4;
            } 
            else
            {
                this.gameState = 4;
                this.resetLevel();
            } 
        } else if (this.gameState == 4)
        {
            // Cursor glide: on the first frame the remaining distance is split into
            // per-millisecond steps of one hundredth, so the move takes about 100 ms. Each frame
            // clamps at the target, and arrival clears cursorBusy so keys are accepted again.
            if (cursorBusy)
            {
                if (!cursorMoving)
                {
                    int dx = cursorX - drawCursorX;
                    cursorDY = (cursorY - drawCursorY) / 100;
                    cursorDX = dx / 100;
                    cursorMoving = true;
                } else {
                    drawCursorY = (int) (drawCursorY + ((long) cursorDY * delta));
                    drawCursorX = (int) (drawCursorX + ((long) cursorDX * delta));
                    if (cursorDX < 0) {
                        drawCursorX = drawCursorX < cursorX ? cursorX : drawCursorX;
                    } else if (cursorDX > 0) {
                        drawCursorX = drawCursorX > cursorX ? cursorX : drawCursorX;
                    }
                    if (cursorDY < 0) {
                        drawCursorY = drawCursorY < cursorY ? cursorY : drawCursorY;
                    } else if (cursorDY > 0) {
                        drawCursorY = drawCursorY > cursorY ? cursorY : drawCursorY;
                    }

                    if (cursorX == drawCursorX && cursorY == drawCursorY) {
                        cursorMoving = false;
                        cursorBusy = false;
                    }
                }
            }
            // Score popups age by delta and are removed from all four parallel vectors at the same
            // index once their time runs out.
            if (this.scorePopups.size() > 0)
            {
                for (int index = 0; index < this.scorePopups.size(); index++)
                {
                    int popupLife = (Integer)this.popupLifetimes.elementAt(index);
                    int update = (int)((long)popupLife - delta);
                    if (update < 0)
                    {
                        this.scorePopups.removeElementAt(index);
                        this.popupPositions.removeElementAt(index);
                        this.popupLifetimes.removeElementAt(index);
                        this.popupBonus.removeElementAt(index);
                    }else
                    {
                        this.popupLifetimes.setElementAt(new Integer(update), index);
                    }
                }
            }
            
            // A hint starts after 4000 ms without activity or on request, never in bonus mode or
            // while the board moves, and queueIndex then steps on. For the pair (2, 3)-(3, 3) the
            // rectangle is (42, 58) to (68, 71), and every trail point starts at its top-left
            // corner.
            if(hintPairs.size() > 0
                && !this.hintActive && !this.busy && (this.hintRequested 
                || this.idleTime >= 4000) && !bonusMode)
            {
                int hintPair = (Integer)this.hintPairs.elementAt(queueIndex);
                this.queueIndex = this.queueIndex + 1 < this.hintPairs.size() ? (byte)(this.queueIndex + 1) : 0;
                
                this.hintRect[0] = (short)(29 + 13 * ((hintPair >> 24) - 1));
                this.hintRect[1] = (short)(32 + 13 * (((hintPair >> 16) & 0xFF) - 1));
                this.hintRect[2] = (short)(42 + 13 * (((hintPair >> 8) & 0xFF) - 1));
                this.hintRect[3] = (short)(45 + 13 * ((hintPair & 0xFF) - 1));
                
                // Equal columns mean the pair is stacked; paint draws the arrow turned for that
                // case.
                if (hintPair >> 24 == ((hintPair >> 8) & 0xFF))
                {
                    this.hintVertical = false;
                }else
                {
                    this.hintVertical = true;
                }
                
                for (int index = 0; index < 20; index++)
                {
                    this.hintPath[2 * index] = this.hintRect[0];
                    this.hintPath[2 * index + 1] = this.hintRect[1];
                }
                
                this.hintTimer = 0;
                this.hintActive = true;
                this.hintFinished = false;
            }else if(this.hintActive)
            {
                // An active hint ends after 4000 ms; if the board starts moving, its flags are
                // cleared at once.
                if (busy)
                {
                    hintActive = false;
                    hintRequested = false;
                }
                if (hintTimer > 4000)
                {
                    idleTime = 0;
                    hintRequested = false;
                    hintActive = false;
                }else
                {
                    hintTimer += delta;
                }
            }
            
            // The level counts as started on the first still frame; from then on idleTime grows
            // only while nothing moves.
            if(!this.levelStarted
                && !this.busy)
            {
                this.levelStarted = true;
            }

            if(this.levelStarted
                && !this.busy)
            {
                this.idleTime += delta;
            }else
            {
                this.idleTime = 0;
            }
            
            if(this.hintActive)
            {
                // move the hint trail around the hinted pair
                int i = (int)(delta * 78L) / 1000;
                this.hintStep += i;
                i = 4;
                while(this.hintStep > 4)
                {
                    this.hintStep -= 4;
                    
                    for (int index = 19; index > 0; index--)
                    {
                        this.hintPath[2 * index] = this.hintPath[2 * (index - 1)];
                        this.hintPath[2 * index + 1] = this.hintPath[2 * (index - 1) + 1];
                    }
                    
                    if (this.hintPath[1] == this.hintRect[1])
                    {
                        if ((this.hintPath[0] + i) < this.hintRect[2])
                        {
                            this.hintPath[0] += i;
                        }else
                        {
                            i -= (this.hintRect[2] - this.hintPath[0]);
                            this.hintPath[0] = this.hintRect[2];
                        }
                    }
                    
                    if (this.hintPath[0] == this.hintRect[2])
                    {
                        if ((this.hintPath[1] + i) < this.hintRect[3])
                        {
                            this.hintPath[1] += i;
                        }else
                        {
                            i -= (this.hintRect[3] - this.hintPath[1]);
                            this.hintPath[1] = this.hintRect[3];
                        }
                    }
                    
                    if (this.hintPath[1] == this.hintRect[3])
                    {
                        if ((this.hintPath[0] - i) > this.hintRect[0])
                        {
                            this.hintPath[0] -= i;
                        }else
                        {
                            i -= (this.hintPath[0] - this.hintRect[0]);
                            this.hintPath[0] = this.hintRect[0];
                        }
                    }
                    
                    if (this.hintPath[0] == this.hintRect[0])
                    {
                        if ((this.hintPath[1] - i) > this.hintRect[1])
                        {
                            this.hintPath[1] -= i;
                        }else
                        {
                            i -= (this.hintPath[1] - this.hintRect[1]);
                            this.hintPath[1] = this.hintRect[1];
                        }
                    }
                }
            }
            
            // No possible swap is left. Bonus boards restart the same stage under the closing
            // banner with a new undo history; normal boards clear the selection and drop every
            // chip, and refillField deals once they have settled.
            if (this.refillStage == 1)
            {
                if (bonusMode)
                {
                    this.levelEnding = true;
                    this.loadBonusLevel();
                    this.snapshotIndex = -1;
                    this.snapshotPending = true;
                    this.refillStage = 0;
                    System.out.println("refill");
                }else
                {
                    selectCount = 0;
                    this.selectedCells[0] = -1;
                    this.selectedCells[1] = -1;
                    this.pulseTimer = 0;
                    shaking = false;
                    this.refillStage = 2;
                    this.dropAll();
                }
            }

            // Every 10 s the column offsets get new jitter of -20..19 pixels.
            if(idleAnimTimer < 10000)
            {
                this.idleAnimTimer += delta;
            }else
            {
                for (int col = 1; col < 8; col++)
                {
                    shakeOffsets[col] = -(col * 13 << 16) + ((-20 + Game.random(40)) << 16);
                }
                this.shaking = false;
                this.idleAnimTimer = 0;
            }
            
            // While exactly one chip is selected, each full 50 ms moves pulseCounter on by one,
            // wrapping below 12.
            if (this.pulseTimer > 50)
            {
                this.pulseCounter += this.pulseTimer / 50;
                this.pulseTimer = (short)(this.pulseTimer % 50);
                this.pulseCounter = (byte)(this.pulseCounter < 12 ? this.pulseCounter : this.pulseCounter % 12);
            }else
            {
                if (this.selectCount == 2)
                {
                    this.pulseTimer = (short)(this.pulseTimer + delta);
                }
            }

            // frameIndex cycles 0..5, one step each time more than 150 ms have gathered.
            if (frameTimer > 150)
            {
                if(frameIndex == 5)
                {
                    frameIndex = 0;
                }else
                {
                    ++frameIndex;
                }
                frameTimer = 0;
            }else
            {
                frameTimer += delta;
            }
            if (this.selectCount == 2
                || this.selectCount == 4)
            {
                this.glowPhase += delta * 10000;
                
                if (this.glowPhase > 1703936)
                {
                    this.glowPhase = -1703936;
                }
            }
            
            // Level-start banner: it grows 10 pixels per frame to at least 53 and holds once
            // bannerDelay reaches 64 within the first second. Normal mode holds for a 3, 2, 1
            // count of 500 ms steps; bonus mode shows the stage after 1000 ms and leaves after
            // 2000. It ends after 2000 ms (3000 in bonus mode), and the return keeps the board
            // frozen meanwhile.
            if (this.bannerShowing)
            {
                if ((this.bannerOffset < 53) && !this.bannerLeaving)
                {
                    this.bannerOffset += 10;
                }else if ((this.bannerDelay > 0) && this.bannerLeaving)
                {
                    this.bannerOffset -= delta;                    
                }
                if (!this.bannerHolding)
                {
                    this.bannerDelay += delta;
                }
                if ((this.bannerDelay >= 64)
                    && (this.bannerTimer < 1000))
                {
                    this.bannerHolding = true;
                    this.bannerDelay = 64;
                }
                if (this.bannerHolding)
                {
                    if (bonusMode)
                    {
                        if (warpTimer > 1000)
                        {
                            this.bonusBannerShown = true;
                        }
                        if (warpTimer > 2000)
                        {
                            warpTimer = 0;
                            this.bannerHolding = false;
                            this.bannerLeaving = true;
                        }
                        this.warpTimer += delta;
                    }else
                    {
                        if (!this.warpSoundPlayed)
                        {
                            Game.playSound(14);
                            this.warpSoundPlayed = true;
                        }
                        if (this.warpTimer > 500)
                        {
                            this.warpCount = (byte)(this.warpCount + 1);
                            this.warpTimer = 0;
                        }else
                        {
                            this.warpTimer += delta;
                        }
                    
                        if (this.warpCount == 3)
                        {
                            this.warpCount = 0;
                            this.warpTimer = 0;
                            this.bannerHolding = false;
                            this.bannerLeaving = true;
                        }
                    }
                }
                this.bannerTimer = (int)(this.bannerTimer + delta);
                if (this.bannerTimer > (bonusMode ? 3000 : 2000))
                {
                    this.bannerShowing = false;
                    this.bannerLeaving = false;
                    this.bannerOffset = 0;
                    this.bonusBannerShown = false;
                    this.bannerTimer = 0;
                    this.warpSoundPlayed = false;
                }
                
                return;
            }
            
            // Closing banner, shown once the board is still: it grows by delta, holds, starts
            // leaving at 1500 ms and ends at 2000 ms. Normal mode then sets endingPending and
            // shows message 22; bonus mode re-arms the start banner and goes to state 5.
            if (this.busy == false && this.levelEnding)
            {
                if ((bannerOffset < 53) && !this.bannerLeaving)
                {
                    bannerOffset += delta;
                }else if ((bannerDelay > 0) && this.bannerLeaving)
                {
                    bannerOffset -= delta;                    
                }
                if (!this.bannerHolding)
                {
                    this.bannerDelay += delta;
                }
                if ((this.bannerDelay >= 64)
                    && (this.bannerTimer < 1000))
                {
                    this.bannerHolding = true;
                    this.bannerDelay = 64;
                }
                if (this.bannerTimer >= 1500)
                {
                    this.bannerHolding = false;
                    this.bannerLeaving = true;
                }
                if (this.bannerTimer > 2000)
                {
                    this.levelEnding = false;
                    this.bannerLeaving = false;
                    this.bannerTimer = 0;
                    this.bannerDelay = -10;
                    if (bonusMode == false)
                    {
                        this.endingPending = true;
                        this.bannerOffset = 0;
                        Game.showHint((short)22, 10000, (byte)0);
                        Game.overlayImage = null;
                        Game.messageShowing = false;
                    }else
                    {
                        this.bannerShowing = true;
                        this.gameState = 5;
                    }
                }
                this.bannerTimer = (int)(this.bannerTimer + delta);
                return;
            }
            
            // Leftover specials are marked on every frame of the ending, so they fire before
            // results are posted.
            if (this.endingPending && !bonusMode)
            {
                for (int row = 8; row > 0; row--)
                {
                    for (int col = 0; col < 9; col++)
                    {
                        if ((this.cells[row][col].special != -1)
                            && (this.chipTypes[row][col] != 1))
                        {
                            this.marked[row][col] = true;
                        }
                    }
                }
            }
            
            // update cells data
            this.busy = false;
            // Stage 1: each chip of the pair is sent toward the other's cell; the Chip objects
            // keep their array slots until the move ends.
            if (this.swapStage == 1)
            {
                this.cells[this.selectedCells[1]][this.selectedCells[0]].setTarget(this.selectedCells[2], this.selectedCells[3]);
                this.cells[this.selectedCells[3]][this.selectedCells[2]].setTarget(this.selectedCells[0], this.selectedCells[1]);
                this.swapStage = 2;
            }
            // Rows run from bottom to top. A marked chip first becomes exploding; when it reports
            // dying it is collected and its cell turns into an empty type 1. A chip that reports
            // survived is unmarked instead.
            for (int row = 8; row > 0; row--)
            {
                for (int col = 0; col < 9; col++)
                {
                    if (this.marked[row][col])
                    {
                        if (this.cells[row][col].survived)
                        {
                            System.out.println("survive");
                            this.marked[row][col] = false;
                            this.cells[row][col].survived = false;
                        }else if (this.cells[row][col].dying)
                        {
                            // Types 0 and 1 give -10 and -9 and leave no broken piece or flying
                            // crystal.
                            lastTileType = (byte)(this.cells[row][col].type - 10);
                            if ((lastTileType != -9) && (lastTileType != -10))
                            {
                                fallingPieces.addElement(new Integer(this.cells[row][col].x));
                                fallingPieces.addElement(new Integer(this.cells[row][col].y));
                                fallingPieces.addElement(new Byte(lastTileType));
                            }
                            // A crystal adds one to crystalCount and one freeze charge. Within
                            // capacity its colour is stacked, a flying crystal starts from the
                            // chip's centre, and crystals 5, 10 and so on raise scoreMultiplier
                            // with a sound.
                            if (this.cells[row][col].hasCrystal)
                            { 
                                ++crystalCount;
                                slowTimer = 0;
                                if ((crystalCount <=  maxCrystals))
                                {
                                    crystalStack[crystalCount - 1] = lastTileType;
                                    byte newMultiplier = (byte)(crystalCount / 5 + 1);
                                    if ((newMultiplier > scoreMultiplier))
                                    {
                                        scoreMultiplier = newMultiplier;
                                        Game.playSound(6);
                                    }
                                    if((lastTileType != -9) 
                                        && (lastTileType != -10))
                                    {
                                        // The flight speed is the pixel distance to (224, 262);
                                        // update scales it by delta * 70 on 16.16 positions.
                                        int pickupX = this.cells[row][col].x + 6;
                                        int pickupY = this.cells[row][col].y + 6;
                                        popups.addElement(new Integer(pickupX << 16));
                                        popups.addElement(new Integer(pickupY << 16));
                                        popups.addElement(new Integer(224 - pickupX));
                                        popups.addElement(new Integer(262 - pickupY));
                                        popups.addElement(new Integer(lastTileType));
                                        if(crystalCount > 1)
                                            this.stackTarget -= stackStep;
                                    }
                                    this.quickMatches++;
                                    this.quickFlag = true;
                                    this.stackFlash = true;
                                }
                                this.cells[row][col].hasCrystal = false;
                            
                                ++this.freezeCharges;
                            }
                            // A dying special fires its effect by kind, then starts a chain; the
                            // kind goes into activeBonus unless a kind 0 or 3 chain is already
                            // showing.
                            if (this.cells[row][col].special != -1
                                    && this.chipTypes[row][col] != 1)
                            {
                                switch (this.cells[row][col].special)
                                {
                                    // Kind 0 by upgradeLevels[0]: plus shape, full 3x3, or one of
                                    // two 5x5 masks. The mask index also advances for cells
                                    // outside the interior, so the mask stays aligned near the
                                    // edges.
                                    case 0: {
                                        int indexIncrementer = 0;
                                        switch (this.upgradeLevels[0]) {
                                            case 0:
                                                for (int row2 = row - 1; row2 < row + 2; row2++) {
                                                    for (int col2 = col - 1; col2 < col + 2; col2++) {
                                                        if (col2 > 0 && col2 < 8
                                                                && row2 > 0 && row2 < 8) {
                                                            this.marked[row2][col2] |= this.patternMasks[0][indexIncrementer];
                                                        }
                                                        indexIncrementer += 1;
                                                    }
                                                }
                                                
                                             break;   
                                            case 1:
                                             for (int row2 = row - 1; row2 < row + 2; row2++) {
                                                 for (int col2 = col - 1; col2 < col + 2; col2++) {
                                                     if (col2 > 0 && col2 < 8
                                                             && row2 > 0 && row2 < 8) {
                                                         this.marked[row2][col2] = true;
                                                     }
                                                 }
                                             }
                                             
                                             break;   
                                            case 2:
                                                for (int row2 = row - 2; row2 < row + 3; row2++) {
                                                    for (int col2 = col - 2; col2 < col + 3; col2++) {
                                                        if (col2 > 0 && col2 < 8
                                                                && row2 > 0 && row2 < 8) {
                                                            this.marked[row2][col2] |= this.patternMasks[1][indexIncrementer];
                                                        }
                                                        
                                                        indexIncrementer += 1;
                                                    }
                                                }
                                                
                                            break;   
                                            case 3:
                                                for (int row2 = row - 2; row2 < row + 3; row2++) {
                                                    for (int col2 = col - 2; col2 < col + 3; col2++) {
                                                        if (col2 > 0 && col2 < 8
                                                                && row2 > 0 && row2 < 8) {
                                                            this.marked[row2][col2] |= this.patternMasks[2][indexIncrementer];
                                                        }
                                                        indexIncrementer += 1;
                                                    }
                                                }
                                             
                                                break;   
                                            default:
                                                break;
                                            }   
                                    }
                                        break;
                                 // Kind 2 collects every chip of its own type, plus type 17 from
                                 // level 2 up, bottom row first. Level 0 clears the first two
                                 // thirds (9 found, 6 cleared), higher levels all of them, and
                                 // level 3 also turns the last one into a kind 0 special.
                                 case 2: {
                                        Vector crystals = new Vector();
                                        byte crystalType = this.cells[row][col].type;
                                        for (int row2 = 8; row2 > 0; row2--) {
                                            for (int col2 = 0; col2 < 9; col2++) {
                                                if (this.cells[row2][col2].type == crystalType
                                                        || this.upgradeLevels[2] > 1 && this.cells[row2][col2].type == 17) {
                                                    crystals.addElement(new Integer(row2 << 8 | col2 & 0xFF));
                                                }
                                            }
                                        }
                                        byte markCount = (byte)(this.upgradeLevels[2] > 0 ? crystals.size() : 2 * crystals.size() / 3);
                                        for (int index = 0; index < markCount; index++) {
                                            int data = (Integer)crystals.elementAt(index);
                                            this.marked[data >> 8][data & 0xFF] = true;
                                            if (this.upgradeLevels[2] == 3 && index == markCount - 1) {
                                                this.cells[data >> 8][data & 0xFF].special = 0;
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    // Kind 3: level 0 clears the column above the chip, 1 its row,
                                    // 2 both, 3 the whole column and the row.
                                    switch (this.upgradeLevels[3]) {
                                        case 0:
                                            for (int row2 = row - 1; row2 > 0; row2--) {
                                                this.marked[row2][col] = true;
                                            }
                                            
                                        break;  
                                        
                                         case 1:
                                            for (int col2 = 1; col2 < 8; col2++) {
                                                this.marked[row][col2] = true;
                                            }
                                             
                                        break;  
                                        
                                        case 2:
                                            for (int row2 = row - 1; row2 > 0; row2--) {
                                                this.marked[row2][col] = true;
                                            }
                                            for (int col2 = 1; col2 < 8; col2++) {
                                                this.marked[row][col2] = true;
                                            }
                                            
                                            break;
                                        
                                        case 3:
                                            for (int row2 = 7; row2 > 0; row2--) {
                                                this.marked[row2][col] = true;
                                            }
                                            for (int col2 = 1; col2 < 8; col2++) {
                                                this.marked[row][col2] = true;
                                            }
                                            break;
                                            
                                        default:
                                            break;
                                    }   
                                    break;
                                // Kinds 4 and 5 do nothing during the ending; kind 5 adds
                                // rewardMultipliers[upgradeLevels[5]] seconds to the clock.
                                case 4:
                                    if (!this.endingPending) {
                                        this.chargeActive = true;
                                    }
                                    break;
                                case 5:
                                    if (!this.endingPending) {
                                        this.timeBonusActive = true;
                                        this.superActive = true;
                                        this.timeLeft += this.rewardMultipliers[this.upgradeLevels[5]] * 1000;
                                    }
                                    break;
                                default:
                                    break;
                                }
                                if(this.activeBonus != 0 && this.activeBonus != 3)
                                    this.activeBonus = this.cells[row][col].special;
                                this.chainPending = true;
                                this.bonusChain++;
                                Game.bonusesUsed++;
                                this.totemBusy = false;
                            }
                            // Green totem: if this dying chip is one of its crystal cells, a
                            // freeze is scheduled. The list is emptied after the first dying chip
                            // has checked it.
                            if (!this.pendingShorts.isEmpty())
                            {
                                for (int index = 0; index < this.pendingShorts.size(); index++)
                                {
                                    short data;
                            
                                    if ((data = ((Short)this.pendingShorts.elementAt(index)).shortValue()) >> 8 == row && (data & 0xFF) == col)
                                    {
                                        this.pendingFreeze = true;
                                        break;
                                    }
                                }
                        
                                this.pendingShorts.removeAllElements();
                            }
                            // The cell is now empty in both grids; collapseColumns fills it later.
                            this.chipTypes[row][col] = 1;
                            this.cells[row][col].type = 1;
                            this.cells[row][col].dying = false;
                            this.marked[row][col] = false;
                            this.cells[row][col].special = -1;
                        }else
                        {
                            this.cells[row][col].exploding = true;
                        }
                    }
                    // A chip flagged swapPending has a new type, which chipTypes takes over.
                    if (this.cells[row][col].swapPending)
                    {
                        this.cells[row][col].swapPending = false;
                        this.chipTypes[row][col] = this.cells[row][col].type;
                    }
                    this.busy = this.cells[row][col].update(delta) || this.busy;
                }
            }
            
            // The refill waits until all chips have fallen out and no message is shown.
            if(!Game.messageShowing && !this.busy && (this.refillStage == 2))
            {
                this.refillField();
                this.busy = true;
                this.refillStage = 0;
            }
            // Freeze animation: after five steps of more than 40 ms each, every queued cell gains
            // a crystal.
            if(this.freezeActive)
            {
                this.freezeTimer += delta;
                if(freezeTimer > 40)
                {
                    this.freezeStep++;
                    this.freezeTimer = 0;
                }
                if(this.freezeStep == 5)
                {
                    this.freezeStep = 0;
                    this.freezeTimer = 0;
                    for (int index = 0; index < this.freezeCells.size(); index++)
                    {
                        short cell = ((Short)this.freezeCells.elementAt(index)).shortValue();
                        this.cells[cell >> 8][cell & 0xFF].hasCrystal = true;
                    }
                    this.freezeCells.removeAllElements();
                    this.freezeActive = false;
                }
            }
            
            // Picks bonusRewardLevels[4] cells with row and column 1..6 that are neither dying nor
            // exploding, queues them, and starts the freeze animation.
            if (this.pendingFreeze)
            {
                byte[] freeze    = new byte[2];
                boolean unique  = false;
                short[] frozenCells = new short[this.bonusRewardLevels[4]];
               
                int index = 1;
                while (index <= this.bonusRewardLevels[4])
                {
                    while (true)
                    {
                        freeze[0] = (byte)(Game.random(6) + 1);
                        freeze[1] = (byte)(Game.random(6) + 1);
                
                        for (int index2 = 0; index2 < frozenCells.length; index2++)
                        {
                            if ((freeze[0] == (frozenCells[index2] >> 8))
                                    && (freeze[1] == (frozenCells[index2] & 0xFF)))
                            {
                                unique = true;
                                break;
                            }
                        }
                
                        if (!this.cells[freeze[0]][freeze[1]].dying && !this.cells[freeze[0]][freeze[1]].exploding
                                && (!this.cells[freeze[0]][freeze[1]].hasCrystal || unique))
                        {
                            this.freezeCells.addElement(new Short((short)((freeze[0] << 8) | freeze[1])));
                            frozenCells[this.freezeCells.size() - 1] = (short)((freeze[0] << 8) | freeze[1]);
                            unique = false;
                            index++;
                            break;
                        }
                    }
                }
                this.pendingFreeze = false;
                this.freezeActive = true;
            }
            
            // When the swap animation ends, the two Chip objects change places in cells, chipTypes
            // follows, and the new layout is scanned.
            if (this.busy == false && this.swapStage == 2)
            {
                this.swapTemp = this.cells[this.selectedCells[1]][this.selectedCells[0]];
                this.cells[this.selectedCells[1]][this.selectedCells[0]] = this.cells[this.selectedCells[3]][this.selectedCells[2]];
                this.cells[this.selectedCells[3]][this.selectedCells[2]] = this.swapTemp;
                this.cells[this.selectedCells[1]][this.selectedCells[0]].swapping = false;
                this.cells[this.selectedCells[3]][this.selectedCells[2]].swapping = false;
                this.chipTypes[this.selectedCells[1]][this.selectedCells[0]] = this.cells[this.selectedCells[1]][this.selectedCells[0]].type;
                this.chipTypes[this.selectedCells[3]][this.selectedCells[2]] = this.cells[this.selectedCells[3]][this.selectedCells[2]].type;
                this.needsMatchCheck = true;
                this.swapStage = 3;
            }
            
            // busy takes the scan result. No match ends the cascade; a match restarts the
            // broken-piece fall.
            if (this.busy == false && this.needsMatchCheck)
            {
                this.busy = this.scanMatches(true);
                if(!this.busy)
                {
                    this.comboLevel = 1;
                }else
                {
                    this.resetScroll();
                }
            }
            
            // Stage 3 after the scan: a match, or the end of a swap-back, clears the selection.
            if (this.swapStage == 3)
            {
                if (this.busy || this.swapBack)
                {
                    this.swapStage = 0;
                    this.selectCount = 0;
                    selectedCells[3] = selectedCells[2] = selectedCells[1] = selectedCells[0] = -1;
                    this.swapBack = false;
                }else
                {
                    // no match: swap the pair back
                    this.cursorCol = this.selectedCells[0];
                    this.cursorRow = this.selectedCells[1];
                    cursorMoving = false;
                    cursorBusy = false;
                    this.cursorX = 23 + 13 * this.cursorCol << 16;
                    this.cursorY = 26 + 13 * this.cursorRow << 16;
                    cursorBusy = true;
                    this.swapStage = 1;
                    byte cell = this.selectedCells[0];
                    this.selectedCells[0] = this.selectedCells[2];
                    this.selectedCells[2] = cell;
                    cell =  this.selectedCells[1];
                    this.selectedCells[1] = selectedCells[3];
                    this.selectedCells[3] = cell;
                    this.swapBack = true;
                }
            }
            
            // Types 2..7 and 9 in the row recorded in lastEmptyRow are cleared whenever the board
            // is still.
            if(!this.busy && !this.swapBack)
            {
                for (int col = 1; col < 8; ++col)
                {
                    if(lastEmptyRow[col] != -1)
                    {
                        byte type = this.chipTypes[lastEmptyRow[col]][col];
                        if (((type >= 2) && (type <= 7))
                                || (type == 9))
                        {
                            this.marked[lastEmptyRow[col]][col] = true;
                        }
                    }
                }
            }
            
            if(!this.fallingPieces.isEmpty())
            {
                this.updateScroll(delta);
            }

            // Flying crystals move vel * delta * 70 in 16.16 units per frame: from x = 50 the x
            // speed is 174, so a 40 ms frame moves 487200, about 7.4 pixels. Leaving past x 224 or
            // y 262 starts the stack slide.
            if(!this.popups.isEmpty())
            {
                Integer[] data = new Integer[this.popups.size()];
                this.popups.copyInto(data);
                this.popups.removeAllElements();
                for (int index = 0; index < data.length; index += 5)
                {
                    int x = data[index];
                    int y = data[index + 1];
                    int velX = data[index + 2];
                    int velY = data[index + 3];
                    
                    x = (int)((long)x + velX * delta * 70L);
                    y = (int)((long)y + velY * delta * 70L);
                    
                    if ((x < (224 << 16)) && (y < (262 << 16)))
                    {
                        this.popups.addElement(new Integer(x));
                        this.popups.addElement(new Integer(y));
                        this.popups.addElement(new Integer(velX));
                        this.popups.addElement(new Integer(velY));
                        this.popups.addElement(data[index + 4]);
                    }else
                    {
                        this.stackAnimating = true;
                    }
                }
            }
            
            // The stack slides at stackSpeed per millisecond and stops exactly on stackTarget,
            // with a sound if a crystal landed.
            if(this.stackAnimating)
            {
                if((this.stackY - this.stackSpeed * delta) > this.stackTarget)
                {
                    this.stackY -= this.stackSpeed * delta;
                }else
                {
                    this.stackY = this.stackTarget;
                    this.stackAnimating = false;
                    if(this.stackFlash)
                    {
                        this.stackFlash = false;
                        Game.playSound(2);
                    }
                }
            }

            // Totem effects and special chains end when the board settles.
            if(!this.busy && this.totemBusy)
            {
                this.totemBusy = false;
            }
            
            if(totemShaking)
            {
                if(totemTimer < 1000)
                {
                    totemTimer += delta;
                }else
                {
                    totemTimer = 0;
                    totemShaking = false;
                    this.activeTotem = -1;
                }
            }
            
            if(!this.busy && chainPending)
            {
                this.chainPending = false;
                this.activeBonus = -1;
            }
            
            // Chips fall only while nothing moves and no freeze animation runs; anything moved
            // asks for a new scan.
            if (!this.busy && !this.freezeActive)
            {
                this.needsMatchCheck = this.collapseColumns();
            }
            
            if (!this.busy && !this.needsMatchCheck && this.specialMatch)
            {
                this.specialMatch = false;
            }
            // A charged totem that was matched again fires once the board is fully settled.
            if (totemMatched && !busy && !needsMatchCheck && !chainPending)
            {
                totemMatched = false;
                totemBusy  = true;
                totemShaking = true;
                int randomRow = 0;
                int randomCol = 0;
                // matchedCells keeps positions already used and has five rows, so a blue or red
                // effect can place at most five shapes.
                short[][] matchedCells = new short[5][2];
                switch (this.activeTotem)
                {
                    // Blue: bonusRewardLevels[0] + 1 distinct plus shapes centred in rows and
                    // columns 2..6, so every arm stays inside the interior.
                    case 0: // blue
                        for (int index2 = 0; index2 < bonusRewardLevels[0] + 1; index2++)
                        {
                            boolean duplicate;
                            do
                            {
                                duplicate = false;
                                randomRow = 2 + Game.random(5);
                                randomCol = 2 + Game.random(5);

                                for (int index3 = 0; index3 < index2; index3++)
                                {
                                    if (matchedCells[index3][0] == randomRow && matchedCells[index3][1] == randomCol)
                                    {
                                        duplicate = true;
                                    }
                                }
                            } while (duplicate);

                            matchedCells[index2][0] = (short) randomRow;
                            matchedCells[index2][1] = (short) randomCol;
                            this.marked[randomRow][randomCol] = true;
                            this.marked[randomRow][randomCol - 1] = true;
                            this.marked[randomRow][randomCol + 1] = true;
                            this.marked[randomRow - 1][randomCol] = true;
                            this.marked[randomRow + 1][randomCol] = true;
                        }
                        Game.playSound(9);
                        break;
                    case 1: // orange
                        this.timeBonusActive = true;
                        this.timeLeft += this.rewardMultipliers[this.bonusRewardLevels[1]] * 1000;
                        Game.playSound(11);
                        break;
                    case 2: // white
                    {
                        // White: 2 * level + 4 cells take one random colour. A cell already of
                        // that colour is drawn again, so no cell is picked twice.
                        byte color = (byte) (10 + Game.random(5));
                        chainCells = new short[2 * this.bonusRewardLevels[2] + 4];
                        this.chainActive = true;
                        for (int index2 = 0; index2 < (2 * this.bonusRewardLevels[2] + 4); index2++)
                        {
                            do
                            {
                                randomRow = 1 + Game.random(7);
                                randomCol = 1 + Game.random(7);
                            } while (chipTypes[randomRow][randomCol] == color);
                            chainCells[index2] = (short) (randomRow | (randomCol << 8));
                            this.chipTypes[randomRow][randomCol] = color;
                            this.cells[randomRow][randomCol].type = color;
                        }
                        Game.playSound(13);
                        break;
                    }
                    // Red: level + 2 distinct 2x2 blocks whose top-left cell lies in rows and
                    // columns 1..6.
                    case 3: // red
                        for (int index2 = 0; index2 < this.bonusRewardLevels[3] + 2; index2++)
                        {
                            boolean duplicate;
                            do
                            {
                                duplicate = false;
                                randomRow = 1 + Game.random(6);
                                randomCol = 1 + Game.random(6);

                                for (int check = 0; check < index2; check++)
                                {
                                    if (matchedCells[check][0] == randomRow && matchedCells[check][1] == randomCol)
                                    {
                                        duplicate = true;
                                    }
                                }
                            } while (duplicate);
                            matchedCells[index2][0] = (short) randomRow;
                            matchedCells[index2][1] = (short) randomCol;

                            this.marked[randomRow][randomCol] = true;
                            this.marked[randomRow + 1][randomCol] = true;
                            this.marked[randomRow][randomCol + 1] = true;
                            this.marked[randomRow + 1][randomCol + 1] = true;
                        }
                        Game.playSound(12);
                        break;
                    // Green: every crystal chip is cleared and its cell remembered for the freeze.
                    case 4: // green
                        for (int row = 7; row > 0; row--)
                        {
                            for (int col = 1; col < 8; col++)
                            {
                                if (this.cells[row][col].hasCrystal)
                                {
                                    this.pendingShorts.addElement(new Short((short) ((row << 8) | col)));
                                    this.marked[row][col] = true;
                                }
                            }
                        }
                        Game.playSound(10);
                        break;
                    default:
                        break;
                }
            }
            
            // The figure rises until the offset passes its limit, then both time-bonus flags
            // clear.
            if(this.timeBonusActive)
            {
                this.timeBonusOffset += (int)(delta * 3000);
                if(this.timeBonusOffset > 1703936)
                {
                    this.timeBonusActive = false;
                    this.superActive = false;
                    this.timeBonusOffset = 0;
                }
            }

            // The white-totem frame advances by 1 + delta / 40 after each 40 ms; past frame 4 the
            // recoloured board is scanned.
            if (this.chainActive)
            {
                if (this.chainTimer > 40)
                {
                    this.chainFrame = (byte)(this.chainFrame + (1 + delta / 40));
                    this.chainTimer = 0;
                }else
                {
                    this.chainTimer += delta;
                }
                if (this.chainFrame > 4)
                {
                    this.chainActive = false;
                    this.chainFrame = 0;
                    this.chainCells = null;
                    this.chainTimer = 0;
                    this.needsMatchCheck = true;
                }
            }
            
            // A pending special goes on a random interior chip that has none. Unlocked kinds 0 and
            // 3 form the common pool; a rare request draws instead from unlocked kinds 1, 2, 4 and
            // 5 when any exist. Nothing is placed if no kind is unlocked.
            if (this.spawnBonusPending && !this.busy
                    && !this.needsMatchCheck && !bonusMode)
            {
                byte[] cell = new byte[2];
                       
                do
                {
                    cell[0] = (byte)Game.random(7);
                    cell[1] = (byte)Game.random(7);
                }
                while (this.cells[cell[0] + 1][cell[1] + 1].special != -1);
    
                byte targetSpecial = -1;
                boolean foundSpecial = false;
                Vector bonuses = new Vector();
                
                if(this.upgradeLevels[0] != -1)
                    bonuses.addElement(new Byte((byte)0));
                
                if(this.upgradeLevels[3] != -1)
                    bonuses.addElement(new Byte((byte)3));
                
                if(bonuses.size() != 0)
                {
                    targetSpecial = ((Byte)bonuses.elementAt(Game.random(bonuses.size()))).byteValue();
                    foundSpecial = true;
                    bonuses.removeAllElements();
                }
                
                if(this.spawnRareBonus)
                {
                    if(this.upgradeLevels[1] != -1)
                        bonuses.addElement(new Byte((byte)1));
                    
                    if(this.upgradeLevels[2] != -1)
                        bonuses.addElement(new Byte((byte)2));
                    
                    if(this.upgradeLevels[4] != -1)
                        bonuses.addElement(new Byte((byte)4));
                    
                    if(this.upgradeLevels[5] != -1)
                        bonuses.addElement(new Byte((byte)5));
                        
                    if(bonuses.size() != 0)
                    {
                        targetSpecial = ((Byte)bonuses.elementAt(Game.random(bonuses.size()))).byteValue();
                        foundSpecial = true;
                    }
                }
                
                if (foundSpecial)
                {
                    this.cells[cell[0] + 1][cell[1] + 1].special = targetSpecial;
                    this.hasSpecialCells = true;
                }
                
                this.spawnBonusPending = false;
                this.spawnRareBonus = false;
            }
            
            // Special animations step every 80 ms, each kind wrapping at its own frame count.
            if (this.hasSpecialCells)
            {
                if (this.animTimer < 80)
                {
                    this.animTimer += delta;
                }else
                {
                   for(int index2 = 0; index2 < this.frameIndexes.length; index2++)
                   {
                       this.frameIndexes[index2]++;
                       if(this.frameIndexes[index2] >= this.frameCounts[index2])
                           this.frameIndexes[index2] = 0;
                   }
                    
                   this.animTimer = 0;
                }
            }
            
            if(this.chargeActive)
            {
                if(this.chargeTimer > this.rewardMultipliers[this.upgradeLevels[4]] * 1000)
                {
                    this.chargeActive = false;
                    this.chargeTimer = 0;
                }else
                {
                    this.chargeTimer += delta;
                }
            }
            
            // The shine wraps once it has moved three widths of its image.
            this.shineOffset += delta * 7000;
            if((shineOffset >> 16) > 3 * this.bonusImages[2].getWidth())
            {
              this.shineOffset = 0;
            }
            
            if (!this.busy)
            {
                boolean pending = this.needsMatchCheck;
            }

            // The drawn meter rises 1000 units per millisecond to the new value, or falls the same
            // way after decay.
            if (this.scoreBarAnimating)
            {
               this.displayedPoints += (int)(delta * 1000);
                if(this.displayedPoints > this.bonusProgress << 16)
                {
                    this.displayedPoints = this.bonusProgress << 16;
                    this.scoreBarAnimating = false;
                }
            }else if(this.displayedPoints > this.bonusProgress << 16)
            {
                this.displayedPoints -= (int)(delta * 1000);
                if(this.displayedPoints < this.bonusProgress << 16)
                {
                    this.displayedPoints = this.bonusProgress << 16;
                }
            }
            
            // Each second without scoring, and not while the bar animates, the meter loses one
            // point.
            if(this.idleTimer > 1000
                && !this.scoreBarAnimating)
            {
                this.idleTimer = 0;
                if(this.bonusProgress > 0)
                    this.bonusProgress--;
            }else
            {
                this.idleTimer += delta;
            }
            
            // Super mode ends after its time limit and empties the meter.
            if(this.superMode)
            {
                byte timeLimit = this.upgradeLevels[7] == -1 ? 10 : this.timeLimits[this.upgradeLevels[7]];
                            
                if(this.superTimer > timeLimit * 1000)
                {
                    this.superTimer = 0;
                    this.bonusProgress = 0;
                    this.displayedPoints = 0;
                    this.superMode = false;
                }else
                {
                    this.superTimer += delta;
                }
            }
            
            // A bonus board is cleared when no chip of type 10..16 remains, or when the cheat key
            // asked for it. After stage 3, bonusStep goes back to 0.
            if(bonusMode && this.needsMatchCheck == false && !busy)
            {
                this.fallingPieces.removeAllElements();
                boolean bonusEnd = true;
                for (int row = 8; row > 0; row--)
                {
                    for (int col = 0; col < 9; col++)
                    {
                        if (this.cells[row][col].type >= 10 && this.cells[row][col].type <= 16)
                        {
                            bonusEnd = false;
                        }
                    }
                }
                if ((bonusEnd == true) || this.debugAdvance)
                {
                    ++this.bonusStage;
                    Game.bonusStep = this.bonusStage;
                    if (this.bonusStage == 3)
                    {
                        Game.bonusStep = 0;
                    }
                    this.snapshotIndex = -1;
                    this.levelEnding = true;
                    this.stageCleared = true;
                    this.debugAdvance = false;
                }
                // A requested snapshot is taken on the first still frame after a move; snapshots
                // has 20 slots.
                if(snapshotPending)
                {
                    this.snapshotIndex++;
                    this.snapshots[snapshotIndex][0] = new byte[9][9];
                    this.snapshots[snapshotIndex][1] = new byte[9][9];
                    for (int row = 0; row < 9; row++)
                    {
                        for (int col = 0; col < 9; col++)
                        {
                            this.snapshots[snapshotIndex][0][row][col] = this.chipTypes[row][col];
                            this.snapshots[snapshotIndex][1][row][col] = this.cells[row][col].special;
                        }
                    }
                    this.snapshotPending = false;
                    System.out.println("add back move");
                }
            }
            
            // No possible swap on a still board starts a refill; hintPairs comes from the last
            // scan.
            if ((this.needsMatchCheck == false) && !this.busy)
            {
                if ((this.hintPairs.size() == 0) && !this.swapBack)
                {
                    this.refillStage = 1;
                }
            }
            
            // The clock runs only after the level started and stops once the second scoring scan
            // of a cascade has raised comboLevel to 3. Normal mode counts down and stops at 0;
            // bonus mode counts up.
            if (this.levelStarted && comboLevel < 3)
            {
                timeLeft = (int)(bonusMode ? timeLeft + delta : ((timeLeft - delta) < 0L ? 0L : (int)(timeLeft - delta))); 
            }
            
            // State 5 waits for totems, chains, flights and broken pieces to finish.
            if(this.endingPending && !this.totemMatched && !this.totemShaking && !this.busy
                    && !this.needsMatchCheck && !this.chainPending && this.popups.isEmpty()
                    && this.fallingPieces.isEmpty())
            {
                this.endingPending = false;
                this.gameState = 5;
            }
            
            // Time is up: the closing banner starts once everything is still.
            if(timeLeft == 0 && !bonusMode && !totemMatched && !totemShaking 
                && !busy && !this.needsMatchCheck && !chainPending && this.popups.isEmpty() 
                && this.fallingPieces.isEmpty())
            {
                levelEnding = true;
            }
            
            // Each 5000 ms window with 10 or more crystals grants achievement 1.
            if(this.quickTimer > 5000)
            {
                this.quickTimer = 0;
                if(this.quickMatches >= 10)
                    Game.achievements[1] = true;
                this.quickMatches = 0;
            }else
            {
                this.quickTimer += delta;
            }
            
            if(this.slowTimer > 30000 && !Game.achievements[10])
            {
                if( !this.quickFlag )
                    Game.achievements[10] = true;
                this.quickFlag = false;
            }else
            {
                this.slowTimer += delta;
            }
            
            // Each tutorial message is shown once, gated by its Game.hintsShown flag, and only when
            // no other message is up and the board is still.
            if (!this.bannerShowing)
            {
                if (!Game.messageShowing && !this.busy && !Game.hintsShown[11] && this.activeTotem == 3)
                {
                    Game.showHint((short)52, 10000, (byte)0);
                    Game.hintsShown[11] = true;
                }
                
                if (!Game.messageShowing && !this.busy && !Game.hintsShown[12] && this.activeTotem == 3)
                {
                    Game.showHint((short)53, 10000, (byte)0);
                    Game.hintsShown[12] = true;
                }
                
                if (this.hasSpecialCells && !Game.messageShowing && !this.busy && !Game.hintsShown[7] && Game.levelIndex == 0 && gamePoints > 0)
                {
                    Game.showHint((short)48, 10000, (byte)0);
                    Game.hintsShown[7] = true;
                }
    
                if (!Game.messageShowing && !this.busy && !Game.hintsShown[3] && Game.levelIndex == 0 && gamePoints > 0)
                {
                    Game.showHint((short)44, 10000, (byte)0);
                    Game.hintsShown[3] = true;
                }
    
                if (!Game.messageShowing && !this.busy && !Game.hintsShown[4] && Game.levelIndex == 0)
                {
                    Game.showHint((short)45, 10000, (byte)0);
                    Game.hintsShown[4] = true;
                }
    
                if (!Game.messageShowing && !this.busy && !Game.hintsShown[5] && Game.levelIndex == 0)
                {
                    Game.showHint((short)46, 10000, (byte)0);
                    Game.hintsShown[5] = true;
                }
    
                if (!Game.messageShowing && !this.busy && !Game.hintsShown[13] && Game.levelIndex == 0 && bonusMode)
                {
                    Game.showHint((short)54, 10000, (byte)0);
                    Game.hintsShown[13] = true;
                }
    
                if (!Game.messageShowing && !this.busy && !Game.hintsShown[14] && Game.levelIndex == 0 && bonusMode)
                {
                    Game.showHint((short)146, 10000, (byte)0);
                    Game.hintsShown[14] = true;
                }
    
                if (!Game.messageShowing && !this.busy && !Game.hintsShown[15] && Game.levelIndex == 0 && bonusMode)
                {
                    Game.showHint((short)202, 10000, (byte)0);
                    Game.hintsShown[15] = true;
                }
            }

            Game.timeDisplay = this.timeLeft;
        }
        
        // State 5 posts results. Bonus mode either finishes the set of three (back to screen 0, a
        // star when the last stage was cleared, then release) or prepares the next stage, which
        // state 3 deals.
        if(gameState == 5)
        {
            if(bonusMode)
            {
                if(this.bonusStage == 3)
                {
                    Game.prevScore = Game.score;
                    Game.score = 0;
                    Game.menu.cursor = 0;
                    this.gameState = 3;
                    Game.bonusLevelsPlayed++;
                    Game.bonusLevelPending = false;
                    Game.bonusStep = 0;
                    LevelMenu.needsRefresh = true;
                    if (this.stageCleared)
                    {
                        Game.starCount++;
                        Game.freeStars++;
                        LevelMenu.applyItemFlags(Game.starCount);
                    }
                    
                    Game.setScreen((byte) 0, (byte) 1, (byte) 0);
                    this.release();
                    return;
                }
                this.bonusTarget = this.bonusTargets[3 * Game.bonusLevelsPlayed + bonusStage];
                bannerShowing = true;
                levelEnding = false;
                bannerTimer = 0;
                bannerDelay = -10;
                bannerHolding = false;
                byte cacheIndex = Game.levelIndex;
                bannerOffset = 0;
                bannerLeaving = false;
                bonusBannerShown = true;
                this.gameState = 3;
                return;
            }
            Game.messageShowing = false;
            Game.score = gamePoints;
            // A cheat-ended level adds 1200000 points, doubled in hard mode.
            if(Game.cheatsEnabled && this.bonusTimerFlag)
            {
                Game.score = gamePoints + 1200000 * (Game.hardMode ? 2 : 1);
                this.bonusTimerFlag = false;
            }
            // Crystal bonus is count * value for upgradeLevels[8] + 1 * scoreMultiplier: 12
            // crystals at level 0 give 12 * 500 * 3 = 18000.
            short[] crystalValues = new short[] { 300, 500, 600, 700, 800 };
            Game.bonusScore = crystalCount * crystalValues[upgradeLevels[8] + 1] * scoreMultiplier;
            int recordScore = Game.score + Game.bonusScore;
            Game.totalScore += (long)recordScore;
            Game.coinsCollected += crystalCount;
            Game.totalChains += matchedTotal;
            matchedTotal = 0;

            // Lifetime achievements: 5 for 10 million total score, 8 for 2500 crystals, 4 for
            // 100000 matched chips; 14 for one level of 500000 or more.
            if(Game.totalScore >= 10000000L)
                Game.achievements[5] = true;  
            if( Game.coinsCollected >= 2500 )
                Game.achievements[8] = true;
            if( recordScore >= 500000 )
                Game.achievements[14] = true;
            if( Game.totalChains >= 100000 )
                Game.achievements[4] = true;
            
            if (recordScore > Game.bestLevelScore)
            {
                Game.bestLevelScore = recordScore;
            }
            Game.menu.refresh();
            // Returning to state 3 deals a new level on the next update.
            this.gameState = 3;
        }
    } 

    /**
     * Advances the broken-piece fall by delta: pieces hold still for 200 ms, then fall each frame,
     * and resetScroll clears them after 700 ms.
     */
    private void updateScroll(long delta)
    {
        // The local scrollSpeed is this frame's step, the field of the same name scaled by delta /
        // 50, in 16.16 units.
        int scrollSpeed = this.scrollSpeed * (int)delta / 50;

        if(this.scrollPhase == 1)
        {
            for (int index = 0; index < this.columnOffsets.length; index++)
            {
                this.columnOffsets[index][1] += scrollSpeed;
            }
        }

        this.scrollFrames++;
        this.scrollTicks++;
        this.scrollElapsed += delta;

        if(this.scrollElapsed > 200L && this.scrollPhase == 0)
            this.scrollPhase++;
        if(this.scrollElapsed > 700L)
            resetScroll(); 
    }
    
    /**
     * Puts the six column offsets at (index - 3) * scrollRange across and 0 down, returns to phase
     * 0 and drops every broken piece; update calls it whenever a new scan scores.
     */
    private void resetScroll()
    {
        this.scrollFrames = 1;
        this.scrollTicks = 1;
        this.scrollElapsed = 0L;
        for (int index = 0; index < this.columnOffsets.length; index++)
        {
            this.columnOffsets[index][0] = (index - this.columnOffsets.length / 2) * this.scrollRange;
            this.columnOffsets[index][1] = 0;
        }
        this.scrollPhase = 0;
        this.fallingPieces.removeAllElements();
    }

    /**
     * Draws state 4 only, in layers: cell backs, super border, chips with crystals, specials and
     * explosions, flying crystals, totem column, crystal stack, broken pieces, hint arrows, HUD,
     * meter, banners, cursor and score popups. Field drawing is clipped to the 91x91 interior at
     * (29, 32). Exceptions are caught, so an exception ends the frame early instead of stopping
     * the game.
     */
    final void paint(Graphics g)
    {
        try
        {
            if (!this.drawEnabled)
            {
                return;
            }
            if (this.gameState != 4)
            {
                return;
            }

            byte row = 0;
            byte col = 0;
            byte type = 0;
            int x = 0;
            int y = 0;
            int offset, index;
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            g.setClip(29, 32, 91, 91);
            offset = 0;

            // Cell backs, columns left to right and rows bottom up. Types 2..7 get a plain back;
            // types from 1 up get one too, with an overlay while exploding or dying: the charged
            // totem's row of field_cell during a totem effect, otherwise the highlight frame
            // unless a chain is pending. Types 0 and -1 get a back only in bonus mode.
            for (col = 1; col < 8; col++)
            {
                for (row = 7; row > 0; row--)
                {
                    if (this.chipTypes[row][col] >= 2
                            && this.chipTypes[row][col] <= 7)
                    {
                        g.drawRegion(this.sprites[4], 0, 0, 13, 13, 0, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                    } else if (this.chipTypes[row][col] > 0)
                    {
                        if (this.cells[row][col].exploding || this.cells[row][col].dying)
                        {
                            g.drawRegion(this.sprites[4], 0, 0, 13, 13, 0, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                            if (this.totemBusy)
                            {
                                g.drawRegion(this.fieldCellImage, 0, this.activeTotem * 13, 13, 13, 0, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                            }else if (!this.chainPending)
                            {
                                g.drawRegion(this.sprites[4], 39, 0, 13, 13, 0, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                            }
                        }else
                        {
                            g.drawRegion(this.sprites[4], 0, 0, 13, 13, 0, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                        }
                    }else if (bonusMode)
                    {
                        g.drawRegion(this.sprites[4], 0, 0, 13, 13, 0, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                    }
                }
            }

            // Super-mode border: edge tiles on all four sides from one image turned by transforms,
            // then the four corners.
            if (this.superMode)
            {
                for (index = 0; index < 7; index++)
                {
                    g.drawRegion(this.sprites[4], 13, 0, 13, 13, 0, 29, 32 + index * 13, 20);
                    g.drawRegion(this.sprites[4], 13, 0, 13, 13, 2, 107, 32 + index * 13, 20);
                    g.drawRegion(this.sprites[4], 13, 0, 13, 13, 5, 29 + index * 13, 32, 20);
                    g.drawRegion(this.sprites[4], 13, 0, 13, 13, 7, 29 + index * 13, 110, 20);
                }

                g.drawRegion(this.sprites[4], 26, 0, 13, 13, 5, 29, 32, 20);
                g.drawRegion(this.sprites[4], 26, 0, 13, 13, 3, 107, 32, 20);
                g.drawRegion(this.sprites[4], 26, 0, 13, 13, 0, 29, 110, 20);
                g.drawRegion(this.sprites[4], 26, 0, 13, 13, 2, 107, 110, 20);
            }

            // Chips are drawn at their own animated x and y, so falling and swapping chips show
            // between cells; only types 10 and up are drawn here.
            for (col = 1; col < 8; col++)
            {
                for (row = 7; row > 0; row--)
                {
                    x = this.cells[row][col].x;
                    y = this.cells[row][col].y;
                    type = this.cells[row][col].type;
                    byte freeze = this.cells[row][col].freeze;
                    if (type >= 10)
                    {
                        // stripRow is the chip's row in the chips strip: type 10 is row 0, up to
                        // type 17 at row 7.
                        int stripRow = GameField.indexOfByte(this.crystalIndexes, type);
                        short scale   = 13;
                        if (this.selectCount == 2 && row == this.selectedCells[1] && this.selectedCells[0] == col)
                        {
                            scale   = this.pulseCounter;
                        }

                        if (this.cells[row][col].dying == false)
                        {
                            g.drawRegion(this.sprites[0], 0, stripRow * 13, 13, 13, 0, x, y, 20);
                            if (this.cells[row][col].hasCrystal == true)
                            {
                                g.drawImage(this.crystalImages[stripRow], x + 6, y + 6, 3);
                            }

                            // Kind 2 specials scroll a shine clipped to the chip; other kinds draw
                            // the current frame of their strip, image width / frameCounts[kind]
                            // wide.
                            if (this.cells[row][col].special != -1)
                            {
                                if (this.cells[row][col].special == 2)
                                {
                                    g.setClip(x, y, 13, 13);
                                    g.drawImage(this.bonusImages[2], x + (this.shineOffset >> 16), y, Graphics.TOP | Graphics.RIGHT);
                                    g.drawRegion(this.sprites[5], stripRow * 13, 0, 13, 13, 0, x, y, 20);
                                    g.setClip(0, 0, 128, 160);
                                }else
                                {
                                    short width   = (short)(this.bonusImages[this.cells[row][col].special].getWidth() / this.frameCounts[this.cells[row][col].special]);
                                    g.drawRegion(this.bonusImages[this.cells[row][col].special], frameIndexes[this.cells[row][col].special] * width, 0, width, this.bonusImages[this.cells[row][col].special].getHeight(), 0, x + 6, y + 6, 3);
                                }
                            }
                        }

                        // Explosion art: the charged totem's row of totemEffect for blue, red and
                        // green, the chain strip for kinds 0 and 3, otherwise the chip death
                        // strip.
                        if (this.cells[row][col].exploding && this.cells[row][col].frame != 1)
                        {
                            if(this.totemBusy)
                            {
                                int clipRow = -1;
                                        
                                switch(this.activeTotem)
                                {
                                    case 0:
                                        clipRow = 0;
                                        break;
                                    case 3:
                                        clipRow = 1;
                                        break;
                                    case 4:
                                        clipRow = 2;
                                        break;
                                    default:
                                        break;
                                }
                                
                                if (clipRow != -1)
                                {
                                    g.drawRegion(this.totemEffect, this.cells[row][col].frame * 13, clipRow * 13, 13, 13, 0, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                                }
                            }else if(this.chainPending && (this.activeBonus == 0 || this.activeBonus == 3))
                            {
                               g.drawRegion(this.workImages[this.activeBonus], this.cells[row][col].frame * 13, 0, 13, 13, 5, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                            }else
                            {
                                g.drawRegion(this.sprites[11], this.cells[row][col].frame * 13, 0, 13, 13, lastMatchWasTriple ? 5 : 0, 29 + (col - 1) * 13, 32 + (row - 1) * 13, 20);
                            }
                        }
                    }
                }
            }

            g.setClip(0, 0, 128, 160);
            type = 0;
            col = 0;
            row = 0;
            int xOffset = 0;
            int yOffset = 0;
            // Flying crystals, converted from 16.16 positions to pixels.
            if (!popups.isEmpty())
            {
                for (int index2 = 0; index2 < popups.size(); index2 += 5)
                {
                    xOffset = ((Integer)popups.elementAt(index2)).intValue();
                    yOffset = ((Integer)popups.elementAt(index2 + 1)).intValue();
                    xOffset = xOffset >> 16;
                    yOffset = yOffset >> 16;
                    g.drawImage(crystalImages[((Integer)popups.elementAt(index2 + 4)).intValue()],xOffset,yOffset,0);
                }
            }

            // Side column: five plate tiles, the selector behind the charged totem, and the
            // unlocked totems, shaking by up to 2 pixels while one fires. No totem shows in bonus
            // mode.
            for (index = 0; index < 5; index++)
            {
                g.drawImage(this.sprites[6], 0, 32 + index * this.sprites[6].getHeight(), 0);
            }
            if (this.activeTotem != -1)
            {
                int totemHeight = this.sprites[6].getHeight();
                g.drawImage(this.totemSelector,
                        0, totemHeight / 2 + totemHeight * this.activeTotem + 32,
                        Graphics.VCENTER | Graphics.LEFT);
            }

            for (index = 0; index < this.totemImages.length; index++)
            {
                int totemHeight = this.sprites[6].getHeight();
                byte shakeX = 0;
                byte shakeY = 0;
                if(this.totemShaking && this.activeTotem == index)
                {
                    byte sign = (byte)(Game.random(2) == 1 ? 1 : -1);
                    shakeX = (byte) (Game.random(3) * sign);
                    shakeY = (byte)(Game.random(3) * sign);
                }
                
                if(this.bonusRewardLevels[index] != -1 && !bonusMode)
                {
                    g.drawImage(this.totemImages[index], this.sprites[6].getWidth() / 2 + shakeX, totemHeight / 2 + totemHeight * index + shakeY + 32,
                    Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // chainCells holds the row in its low byte and the column above it.
            if(this.chainActive)
            {
                for (index = 0; index < this.chainCells.length; index++)
                {
                    byte chainRow = (byte)this.chainCells[index];
                    byte chainCol = (byte)(this.chainCells[index] >> 8);
                    
                    g.drawRegion(this.whiteTotemImage, this.chainFrame * 13, 0, 13, 13, 
                                0, this.cells[chainRow][chainCol].x, this.cells[chainRow][chainCol].y, 20);
                }
            }

            // Crystal bar at the right edge ending at y = 132 (anchor 40 is BOTTOM | RIGHT).
            // Stacked crystals are clipped to it, each stackStep below the last, with anchor 33
            // (BOTTOM | HCENTER) on barX.
            g.drawImage(this.sprites[17], 128, 132, 40);
            short barX = (short)(128 - (this.sprites[17].getWidth() >> 1));
            this.sprites[17].getHeight();
            g.setClip(128 - this.sprites[17].getWidth(), 32, this.sprites[17].getWidth(), this.sprites[17].getHeight());
            for (index = 0; index < (crystalCount < maxCrystals ? crystalCount : maxCrystals); index++)
            {
                g.drawImage(this.crystalImages[this.crystalStack[index]], barX, stackY + stackStep * index >> 16, 33);
            }
            g.setClip(0, 0, 128, 160);
            
            // stackHeight - 1 marks split the bar evenly, one for each five-crystal multiplier
            // step.
            byte interval  = (byte)((sprites[17].getHeight() - sprites[16].getHeight()) / (stackHeight - 1));
            
            for (index = 1; index < stackHeight; index++)
            {
                g.drawImage(this.sprites[16], 128, 132 - index * interval, 40);
            }
            
            // Broken pieces: a 32x27 frame chosen by scrollPhase, dropped by the first column's y
            // offset.
            if(!this.fallingPieces.isEmpty())
            {
                for (index = 0; index < this.fallingPieces.size(); index += 3)
                {
                    xOffset = ((Integer)this.fallingPieces.elementAt(index)).intValue();
                    yOffset = ((Integer)this.fallingPieces.elementAt(index + 1)).intValue();
                    ((Byte)this.fallingPieces.elementAt(index + 2)).byteValue();
                    
                    g.drawRegion(this.brokenChip, this.scrollPhase << 5, 
                            0, 32, 27, 0, xOffset + 6, yOffset + 6 + (this.columnOffsets[0][1] >> 16), 3);
                }
            }
            
            // Arrow at the hinted pair: the left half of the arrow image, turned with transform 5
            // for a stacked pair.
            if (this.hintActive)
            {
                if (this.hintVertical)
                {
                    g.drawRegion(this.hintImage, 0, 0, this.hintImage.getWidth() / 2, this.hintImage.getHeight(), 0, this.hintRect[0] + 13, this.hintRect[1] + 6, 3);
                }else
                {
                    g.drawRegion(this.hintImage, 0, 0, this.hintImage.getWidth() / 2, this.hintImage.getHeight(), 5, this.hintRect[0] + 6, this.hintRect[1] + 13, 3);
                }  
            }
            
            // While special 4 is active, every possible swap gets an arrow the same way.
            if (this.chargeActive)
            {
                int horizontal;
                short[] arrowPos = new short[2];
                for (index = 0; index < this.hintPairs.size(); index++)
                {
                    int hintPair = ((Integer)this.hintPairs.elementAt(index)).intValue();
                    if ((hintPair) >> 24 == ((hintPair >> 8) & 0xFF))
                    {
                        horizontal = 0;
                    }else
                    {
                        horizontal = 1;
                    }

                    arrowPos[0] = (short)(29 + 13 * ((hintPair >> 24) - 1));
                    arrowPos[1] = (short)(32 + 13 * (((hintPair >> 16) & 0xFF) - 1));

                    if(horizontal != 0)
                    {
                        g.drawRegion(this.hintImage, 0, 0, this.hintImage.getWidth() / 2, this.hintImage.getHeight(), 0, arrowPos[0] + 13, arrowPos[1] + 6, 3);
                    }else
                    {
                        g.drawRegion(this.hintImage, 0, 0, this.hintImage.getWidth() / 2, this.hintImage.getHeight(), 5, arrowPos[0] + 6, arrowPos[1] + 13, 3);
                    }
                }
            }
            
            g.drawImage(this.plateImage, 0, 0, 0);

            // HUD: two colour bands with divider lines, then the bottom bar image over them.
            g.setColor(0xFCD6A6);
            g.fillRect(0, 132, 128, 14);
            g.setColor(0xBCCD);
            g.fillRect(0, 146, 128, 13);
            g.setColor(0x331000);
            g.drawLine(0, 132, 128, 132);
            g.drawLine(0, 145, 128, 145);
            g.drawLine(25, 132, 25, 145);
            g.drawLine(102, 132, 102, 145);
            g.drawLine(41, 145, 41, 158);
            g.drawLine(88, 145, 88, 158);

            // Bottom bar
            g.drawImage(this.sprites[7], 0, 160 - this.sprites[7].getHeight(), 0);

            // Frozen cells show the third row of totemEffect; the low byte of each packed cell is
            // its column.
            if (this.freezeActive)
            {
                short cell;
                byte freezeRow;
                    
                for (index = 0; index < this.freezeCells.size(); index++)
                {
                    freezeRow = (byte) ((cell = ((Short)this.freezeCells.elementAt(index)).shortValue()) >> 8);
                   
                    g.drawRegion(this.totemEffect, 0, 26, 13, 13, 0, 29 + ((byte)cell - 1) * 13, 32 + (freezeRow - 1) * 13, 0);
                }
            }

            // The time-bonus figure rises over the clock. The clock reads minutes:seconds, so
            // 65000 ms shows 1:05.
            if(this.timeBonusActive)
            {
                byte bonus = this.superActive ? this.rewardMultipliers[this.upgradeLevels[5]] 
                    : this.rewardMultipliers[this.bonusRewardLevels[1]];

                this.drawScore(g, 10, 123 - (this.timeBonusOffset >> 16), (int)bonus, false, false);
                Fonts.main.drawString(g, 0, "" + (this.timeLeft / 60000) + ":" + (this.timeLeft / 1000 % 60 / 10) +
                        (this.timeLeft / 1000 % 60 % 10), 13, 144, 0);
            } else
            {
                Fonts.main.drawString(g, 0, "" + (this.timeLeft / 60000) + ":" + (this.timeLeft / 1000 % 60 / 10) +
                        (this.timeLeft / 1000 % 60 % 10), 13, 144, 0);
            }

            // Bonus mode shows moves against target; normal mode shows the score and the crystal
            // multiplier.
            if (bonusMode)
            {
                Fonts.main.drawString(g, 0, Strings.get(144, Game.texts) + " " + this.bonusMoves + "/" + this.bonusTarget, 64, 144, 0);
            }else
            {
                Fonts.main.drawString(g, 0, String.valueOf(gamePoints), 64, 144, 0);
                Fonts.main.drawString(g, 0, "X" + scoreMultiplier, 117, 144, 0);
            }
            
            // The meter fill is clipped to the drawn value, with a light at its end while it
            // animates, and the frame is drawn over it. In super mode and bonus mode only the
            // frame shows.
            if (!bonusMode)
            {
                if(!this.superMode)
                {
                    g.setClip(29, 123, this.displayedPoints * this.barWidth / 120 >> 16, this.barHeight);
                    g.drawRegion(this.barImage, 0, this.barHeight, this.barWidth, this.barHeight, 0, 29, 123, 0);
                    if(this.scoreBarAnimating)
                    {
                        g.drawImage(this.barLight, 29 + (this.displayedPoints * this.barWidth / 120 >> 16), 123 + (this.barHeight >> 1), 10);
                    }
                    g.setClip(0, 0, 128, 160);
                }
    
                g.drawRegion(this.barImage, 0, 0, this.barWidth, this.barHeight, 0, 29, 123, 0);
            }else
            {
                g.drawRegion(this.barImage, 0, 0, this.barWidth, this.barHeight, 0, 29, 123, 0);
            }
            
            // Banners clip a band bannerOffset high centred on y = 80 and tile the tail image
            // across it; text shows only while the banner holds.
            if(this.bannerShowing)
            {
                g.setClip(0, 80 - this.bannerOffset / 2, 128, this.bannerOffset);
                for (index = 0; index < 128; index += this.tailImage.getWidth())
                {
                    g.drawImage(this.tailImage, index, 80, 6);
                }
            
                if(this.bannerHolding)
                {
                    if(bonusMode)
                    {
                        if(this.bonusBannerShown)
                        {
                            Fonts.main.drawString(g, 0, Strings.get(78, Game.texts) + ": " + (this.bonusStage + 1) + "/3", 64, 80 + (Fonts.main.getHeight() >> 1), 0);
                        }else
                        {
                            LevelMenu.drawTextById(g, 64, 80 + (Fonts.main.getHeight() >> 1), 145, 0, false, 128, Fonts.main.getHeight() >> 1);
                        }
                    }else
                    {
                        LevelMenu.drawText(g, 64, 80 + (Fonts.main.getHeight() >> 1), String.valueOf(3 - this.warpCount), 0, false, 128, Fonts.main.getHeight() >> 1);
                    }
                }
            
                g.setClip(0, 0, 128, 160);
            }
            
            if (!this.busy && this.levelEnding)
            {
                g.setClip(0, 80 - this.bannerOffset / 2, 128, this.bannerOffset);
                for (index = 0; index < 128; index += this.tailImage.getWidth())
                {
                    g.drawImage(this.tailImage, index, 80, 6);
                }
            
                if(this.bannerHolding)
                {
                    if(bonusMode)
                    {
                        LevelMenu.drawTextById(g, 64, 80 + (Fonts.main.getHeight() >> 1), !this.stageCleared ? 147 : 76, 0, false, 128, Fonts.main.getHeight() >> 1);
                    }else
                    {
                        LevelMenu.drawTextById(g, 64, 80 + (Fonts.main.getHeight() >> 1), 12, 0, false, 128, 0);
                    }
                }
            
                g.setClip(0, 0, 128, 160);
            }
            
            // Cursor: the second frame while a chip is selected; hidden under banners.
            if(!this.bannerShowing && !this.levelEnding)
            {
                if (this.selectCount == 2 || this.selectCount == 4)
                {
                    g.drawRegion(this.sprites[8], 18, 0, 18, 18, 0, (this.drawCursorX >> 16) - 1, (this.drawCursorY >> 16) - 1, 3);
                }else
                {
                    g.drawRegion(this.sprites[8], 0, 0, 18, 18, 0, (this.drawCursorX >> 16) - 1, (this.drawCursorY >> 16) - 1, 3);
                }
            }

            // Score popups rise 26 pixels over their 2000 ms, so with 1000 ms left they sit 13
            // pixels up. A combo above 1 adds glyph 12 and the combo's last digit beside the
            // popup.
            try
            {
                for (index = 0; index < this.scorePopups.size(); index++)
                {
                    this.popupOffset = 26 * (2000 - ((Integer)this.popupLifetimes.elementAt(index)).intValue()) / 2000;
                    this.drawScore(g, ((Integer)this.popupPositions.elementAt(index)).intValue() >> 16, (((Integer)this.popupPositions.elementAt(index)).intValue() & 65535) - this.popupOffset, ((Integer)this.scorePopups.elementAt(index)).intValue(), false, false);
                    if(((Byte)this.popupBonus.elementAt(index)).byteValue() > 1)
                    {
                        int popupX = ((Integer)this.popupPositions.elementAt(index)).intValue() >> 16;
                        short popupY = (short)((((Integer)this.popupPositions.elementAt(index)).intValue() + 5 & 65535) - 13 * (2000 - ((Integer)this.popupLifetimes.elementAt(index)).intValue()) / 2000);
                        g.drawRegion(this.scoreFont, this.digitWidth * 12, 0, this.digitWidth, this.digitHeight, 0, popupX, popupY, Graphics.VCENTER | Graphics.RIGHT);
                        g.drawRegion(this.scoreFont, this.digitWidth * (((Byte)this.popupBonus.elementAt(index)).byteValue() % 10), 0, this.digitWidth, this.digitHeight, 0, popupX, popupY, 
                                Graphics.VCENTER | Graphics.LEFT);
                    }
                }
            }catch(Exception e) { }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
    
    /**
     * Handles a tap. In state 5 it advances Game.levelIndex and returns to state 3. During play a
     * tap on the field selects the cell under it and glides the cursor there; the bottom bar has
     * three zones: left shuffles (restarts the board in bonus mode), middle asks for a hint
     * (undoes a move in bonus mode), right opens the pause menu.
     */
    final void pointerPressed(int x, int y)
    {
        if (this.gameState == 5)
        {
            Game.menu.refresh();
            Game.levelIndex++;
            this.gameState = 3;
            return;
        } 

        if (this.gameState != 4)
        {
            return;
        }

        if (this.cursorBusy)
        {
            return;
        }
        // Banners block taps; on bonus boards taps also wait for the board to settle, so undo
        // snapshots stay in step with moves.
        if (this.bannerShowing || this.levelEnding || bonusMode && (this.busy || this.needsMatchCheck))
        {
            return;
        }
        if (Game.cheatsEnabled && x < 25 && y < 32)
        {
            this.levelEnding = true;
            return;
        }
        if (x > 29 && x < 120 && y > 32 && y < 123)
        {
            // Cell from pixel: x = 60 gives column 1 + 31 / 13 = 3.
            int col    = 1 + (x - 29) / 13;
            int row    = 1 + (y - 32) / 13;

            this.selectCell((byte)col, (byte)row, false);
            this.cursorX = 23 + 13 * this.cursorCol << 16;
            this.cursorY = 26 + 13 * this.cursorRow << 16;
            this.cursorBusy = true;
            
            if (this.selectCount != 4)
            {
                // The colour picked last decides which totem is charged when one swap matches two.
                this.lastSelectedType = this.cells[row][col].type;
            }
        }

        if (y > (160 - this.sprites[7].getHeight()))
        {
            if (x < 42)
            {
                if (bonusMode)
                {
                    this.resetLevel();
                    return;
                }
                if ((this.bombCharges > 0) && !this.busy)
                {
                    this.shuffle();
                    this.bombCharges--;
                }

                return;
            }
            if (x > 42 && x < 85)
            {
                if(!bonusMode)
                {
                    this.hintRequested = true;
                    return;
                }
                // Undo needs an earlier snapshot; index 0 is the board as dealt.
                if(this.snapshotIndex > 0)
                {
                    this.bonusMoves--;
                    this.snapshotIndex--;
                    this.restoreSnapshot();
                    return;
                }
            }
            else if (x > 84)
            {
                Game.menu.openMenu(); // pause
            }
        }
    }

    /**
     * Moves the cursor one cell in direction 0 left, 1 up, 2 right or 3 down, then keeps going
     * past cells of type 0 or -1, wrapping between 0 and 8, for at most eight more steps. From
     * column 1, left passes borders 0 and 8 and stops on column 7.
     */
    private void moveCursor(int direction)
    {
        short column      = (short)this.cursorCol;
        short row      = (short)this.cursorRow;
        
        short delayTicks   = 0;
        
        // left
        if (direction == 0)
        {
            for (column--; ; delayTicks++)
            {
                if (this.chipTypes[row][column] <= 0 
                    && delayTicks < 8)
                {
                    column = (column > 0 ? (short)(column - 1) : 8);
                }else
                {
                    break;
                }
            }
            
            this.cursorCol = (byte)column;
            this.cursorRow = (byte)row;
        }
        
        // up
        if (direction == 1)
        {
            for (row--; ; delayTicks++)
            {
                if (this.chipTypes[row][column] <= 0 && delayTicks < 8)
                {
                    row  = (row > 0 ? (short)(row - 1) : 8);
                }else
                {
                    break;
                }
            }

            this.cursorCol = (byte)column;
            this.cursorRow = (byte)row;
        }
        
        // right
        if (direction == 2)
        {
            for (column++; ; delayTicks++)
            {
                if (this.chipTypes[row][column] <= 0 && delayTicks < 8)
                {
                    column = (column < 8 ? (short)(column + 1) : 0);
                }else
                {
                    break;
                }
            }

            this.cursorCol = (byte)column;
            this.cursorRow = (byte)row;
        }
        
        // down
        if (direction == 3)
        {
            for (row++; ; delayTicks++)
            {
                if (this.chipTypes[row][column] <= 0 
                    && (delayTicks < 8))
                {
                    row    = (row < 8 ? (short)(row + 1) : 0);
                }else
                {
                    break;
                }
            }
            
            this.cursorCol = (byte)column;
            this.cursorRow = (byte)row;
        }
    }
    
    /**
     * Handles a key. In state 5 it returns to state 3. During play the select key opens the pause
     * menu, * shuffles (restarts in bonus mode), # asks for a hint or undoes a move, arrows move
     * the cursor or, with one chip selected, pick a neighbour to swap, and fire selects the chip
     * under the cursor. Each handled key sets a new cursor target and cursorBusy, and keys wait
     * until the glide ends.
     */
    final void keyPressed(int input, int gameAction) 
    {
        // popup
        if (this.bannerShowing || this.levelEnding) 
        {
            return;
        }

        if(this.gameState == 5) 
        {
            Game.menu.refresh();
            this.gameState = 3;
            return;
        }
 
        if (this.gameState != 4)
        {
            return;
        }
        int keyState = Game.keyState;
        if (input == Game.selectKey)
        {
            if (this.cursorBusy || (bonusMode && (this.needsMatchCheck || this.busy)))
            {
                return;
            }
            Game.menu.openMenu(); // pause
        }

        if (this.cursorBusy)
        {
            return;
        }
        // No input is taken once the clock has reached zero in normal mode.
        if (this.isReleasing || this.bannerShowing || this.levelEnding || (!bonusMode && this.timeLeft == 0)) 
        {
            return;
        }
        if (this.inputMode == 1) 
        {
            // Keys wait while a swap is in progress.
            if (this.swapStage > 0)
            {
                return;
            }
            // shuffle
            if (Canvas.KEY_STAR == input)
            {
                if (bonusMode && !this.chainPending && !this.needsMatchCheck && !this.busy)
                {
                    this.resetLevel();
                    return;
                }
                if ((this.bombCharges > 0) && !this.busy)
                {
                    this.levelStarted = true;
                    this.shuffle();
                    --this.bombCharges;
                }

                return;
            }

            // hint or step back
            if(Canvas.KEY_POUND == input)
            {
                if (bonusMode && !this.chainPending && !this.needsMatchCheck && !this.busy)
                {
                    if(this.snapshotIndex > 0)
                    {
                        this.bonusMoves--;
                        this.snapshotIndex--;
                        this.restoreSnapshot();
                    }
                } else
                {
                    this.hintRequested = true;
                }
            }

            // Cheat keys set levelEnding at once; bonusTimerFlag later adds fixed points to the
            // posted score.
            if (Game.cheatsEnabled && Canvas.KEY_NUM7 == input) // end level
            {
                this.levelEnding = true;
                this.bonusTimerFlag = true;
                return;
            }
            // Keys 1 and 3 also rebuild medal and star progress: all but the last medal of the
            // chosen level are opened, and one star is added per earlier level and per openable
            // level passed.
            if (Game.cheatsEnabled && Canvas.KEY_NUM1 == input) // medals up to chest 7
            {
                this.levelEnding = true;
                this.bonusTimerFlag = true;
                Game.freeStars = 0;
                Game.starCount = 0;

                Game.progressLevel = 7;
                LevelMenu.curWorld = 7;
                LevelMenu.curCount = Game.medalCount = (byte)LevelMenu.levelRewards[(LevelMenu.curRow << 3) + LevelMenu.curWorld].size();
                Game.openedMedals       = new boolean[Game.medalCount];
                for (int index = 0; index < Game.medalCount - 1; index++)
                    Game.openedMedals[index] = true;
                LevelMenu.curChestState = Game.chestStates[(LevelMenu.curRow << 3) + LevelMenu.curWorld];

                for (int index = 0; index < (LevelMenu.curRow << 3) + LevelMenu.curWorld; index++)
                {
                    Game.freeStars++;
                    LevelMenu.applyItemFlags(++Game.starCount);
                }
                short limit;
                for (limit = 0; limit < Game.menu.openableLevels.length
                        && (LevelMenu.curRow << 3) + LevelMenu.curWorld > Game.menu.openableLevels[limit]; limit++)
                {
                    Game.bonusLevelsPlayed++;
                }
                
                for (int index = 0; index < limit; index++)
                {
                    Game.freeStars++;
                    LevelMenu.applyItemFlags(++Game.starCount);
                }
                return;
            }
            if (Game.cheatsEnabled && Canvas.KEY_NUM3 == input) // medals up to current chest
            {
                this.levelEnding = true;
                this.bonusTimerFlag = true;
                Game.freeStars = 0;
                Game.starCount = 0;

                LevelMenu.curCount = Game.medalCount = (byte)LevelMenu.levelRewards[(LevelMenu.curRow << 3) + LevelMenu.curWorld].size();
                Game.openedMedals       = new boolean[Game.medalCount];
                for (int index = 0; index < Game.medalCount - 1; index++)
                    Game.openedMedals[index] = true;
                LevelMenu.curChestState = Game.chestStates[(LevelMenu.curRow << 3) + LevelMenu.curWorld];

                for (int index = 0; index < (LevelMenu.curRow << 3) + LevelMenu.curWorld; index++)
                {
                    Game.freeStars++;
                    LevelMenu.applyItemFlags(++Game.starCount);
                }
                short limit;
                for (limit = 0; limit < Game.menu.openableLevels.length
                        && (LevelMenu.curRow << 3) + LevelMenu.curWorld > Game.menu.openableLevels[limit]; limit++)
                {
                    Game.bonusLevelsPlayed++;
                }
                
                for (int index = 0; index < limit; index++)
                {
                    Game.freeStars++;
                    LevelMenu.applyItemFlags(++Game.starCount);
                }
                return;
            }

            if (Game.cheatsEnabled && bonusMode && Canvas.KEY_NUM9 == input) // next level
            {
                this.debugAdvance = true;
            }

            // With one chip selected and a neighbour inside the field, an arrow picks that
            // neighbour, which starts a swap; otherwise the cursor moves and the selection is
            // dropped.
            if  (Canvas.UP == gameAction || Canvas.KEY_NUM2 == input) 
            {
                if (this.selectCount == 2 && this.cursorRow > 1) 
                {
                    this.selectCell(this.cursorCol, (byte) (this.cursorRow - 1), false);
                } else
                {
                    this.moveCursor(1);
                    this.selectedCells[0] = -1;
                    this.selectedCells[1] = -1;
                    this.selectCount = 0;
                }
            }

            if (Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == input)
            {
                if (this.selectCount == 2 && this.cursorRow < 7) 
                {
                    this.selectCell(this.cursorCol, (byte) (this.cursorRow + 1), false);
                } else 
                {
                    this.moveCursor(3);
                    this.selectedCells[0] = -1;
                    this.selectedCells[1] = -1;
                    this.selectCount = 0;
                }
            }

            if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == input)
            {
                if (this.selectCount == 2 && this.cursorCol > 1) 
                {
                    this.selectCell((byte) (this.cursorCol - 1), this.cursorRow, false);
                } else 
                {
                    this.moveCursor(0);
                    this.selectedCells[0] = -1;
                    this.selectedCells[1] = -1;
                    this.selectCount = 0;
                }
            }

            if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == input)
            {
                if (this.selectCount == 2 && this.cursorCol < 7)
                {
                    this.selectCell((byte) (this.cursorCol + 1), this.cursorRow, false);
                } else 
                {
                    this.selectedCells[0] = -1;
                    this.selectedCells[1] = -1;
                    this.selectCount = 0;
                    this.moveCursor(2);
                }
            }

            if(gameAction == Canvas.FIRE || input == Canvas.KEY_NUM5)
            {
                if (this.cursorBusy)
                {
                    return;
                }
                this.selectCell(this.cursorCol, this.cursorRow, false);
                this.lastSelectedType = this.cells[this.cursorRow][this.cursorCol].type;
            }

            // New cursor target from the current cell; update glides to it and keys wait until it
            // arrives.
            this.cursorMoving = false;
            this.cursorBusy = false;
            this.cursorX = 23 + 13 * this.cursorCol << 16;
            this.cursorY = 26 + 13 * this.cursorRow << 16;
            this.cursorBusy = true;
            return;
        }
        // Bottom-bar mode: up returns to the field, fire opens the pause menu.
        if (this.inputMode == 2)
        {
            if(Canvas.UP == gameAction || Canvas.KEY_NUM2 == input) 
            {
                this.inputMode = 1;
                this.cursorMoving = false;
                this.cursorBusy = false;
                this.cursorX = 23 + 13 * this.cursorCol << 16;
                this.cursorY = 26 + 13 * this.cursorRow << 16;
                this.cursorBusy = true;
                return;
            }
                
            if(gameAction == Canvas.FIRE || input == Canvas.KEY_NUM5)
            {
                if (this.cursorBusy)
                {
                    return;
                }
                Game.menu.openMenu(); // pause
            }
            
            this.cursorMoving = false;
            this.cursorMoving = false;
            this.cursorBusy = false;
            this.cursorX = 98;
            this.cursorY = 130;
            this.cursorBusy = true;
        }
    }
}
