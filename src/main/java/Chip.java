/**
 * One cell of the board. GameField decides what happens; a chip only moves and animates: it falls
 * after its delay, slides to a swap target, or plays its explosion. swapPending tells GameField
 * that the chip has arrived at a new cell.
 */
final class Chip {
    static int originX, originY, cellWidth, cellHeight;
    /**
     * Explosion frames, 13 px wide each in chips_die.png and the other effect strips.
     */
    static final int FRAMES = 4;
    private static final int FRAME_MS = 60;
    /**
     * Pixels per 100 ms of a fall and of a swap slide.
     */
    private static final int FALL_SPEED = 30;
    private static final int SLIDE_SPEED = 10;

    byte type;
    int x, y;
    int col, row;
    byte special = -1;
    byte freeze;
    byte counter;
    boolean hasCrystal;
    short delay;
    int frame;
    boolean exploding, dying, survived, swapping, swapPending;
    private int targetX, targetY;
    private int frameTime;

    /**
     * Puts the chip on cell (col, row), which may lie above the board, with nothing pending.
     */
    void setChip(byte type, int col, int row, byte freeze) {
        this.type = type;
        this.col = col;
        this.row = row;
        this.x = this.targetX = originX + (col - 1) * cellWidth;
        this.y = this.targetY = originY + (row - 1) * cellHeight;
        this.freeze = freeze;
        this.counter = 0;
        this.hasCrystal = false;
        this.delay = 0;
        this.frame = 0;
        this.frameTime = 0;
        this.exploding = this.dying = this.survived = this.swapping = this.swapPending = false;
    }

    /**
     * The chip falls n rows once its delay has run out.
     */
    void fall(int n) {
        this.row += n;
        this.targetY += n * cellHeight;
    }

    /**
     * The chip slides to cell (col, row), which becomes its own.
     */
    void setTarget(int col, int row) {
        this.targetX = originX + (col - 1) * cellWidth;
        this.targetY = originY + (row - 1) * cellHeight;
        this.col = col;
        this.row = row;
        this.swapping = true;
    }

    /**
     * Advances the chip by delta ms; true while it waits, moves or explodes.
     */
    boolean update(long delta) {
        if (this.exploding) {
            this.frameTime += delta;
            if (this.frameTime >= FRAME_MS) {
                this.frameTime = 0;
                this.frame++;
            }

            if (this.frame >= FRAMES) {
                this.frame = 0;
                this.exploding = false;
                if (this.freeze > 0) {
                    this.freeze--;
                    this.survived = true;
                } else {
                    this.dying = true;
                }
            }

            return true;
        }

        if (this.x == this.targetX && this.y == this.targetY) {
            return this.dying;
        }

        if (this.delay > 0) {
            this.delay -= delta;
            return true;
        }

        int step = (int) Math.max(1, delta * (this.swapping ? SLIDE_SPEED : FALL_SPEED) / 100);
        this.x += Math.max(-step, Math.min(step, this.targetX - this.x));
        this.y += Math.max(-step, Math.min(step, this.targetY - this.y));
        // arrived: GameField copies the type into chipTypes for the chip's new cell
        this.swapPending = this.x == this.targetX && this.y == this.targetY;

        return true;
    }
}
