import javax.microedition.lcdui.Canvas;

/**
 * Lays out the board of the running level: rows of letters R, G, B, Y and P for chips 10..14,
 * '.' for an empty cell.
 */
final class Board {
    /** No row or column holds three alike, and no swap makes a match. */
    static final String[] NO_MOVE = {"RGBYPRG", "BYPRGBY", "PRGBYPR", "GBYPRGB", "YPRGBYP", "RGBYPRG", "BYPRGBY"};
    /** NO_MOVE with one move: swapping (3, 7) and (4, 7) lines up R R R in row 7. */
    static final String[] ONE_MOVE = {"RGBYPRG", "BYPRGBY", "PRGBYPR", "GBYPRGB", "YPRGBYP", "RGBYPRG", "RRPRGBY"};

    static void set(String... rows) throws Exception {
        GameField field = Game.instance.gameField;
        byte[][] types = (byte[][]) Phone.get(field, "chipTypes");
        for (int row = 1; row < 8; row++) {
            for (int col = 1; col < 8; col++) {
                char c = rows[row - 1].charAt(col - 1);
                types[row][col] = (byte) (c == '.' ? 1 : 10 + "RGBYP".indexOf(c));
                field.cells[row][col].setChip(types[row][col], col, row, (byte) 0);
            }
        }
        field.selectCount = 0;
        Phone.set(field, "selectedCells", new byte[] {-1, -1, -1, -1});
        Phone.set(field, "needsMatchCheck", Boolean.TRUE);
        Phone.set(field, "swapBack", Boolean.FALSE);
    }

    static byte type(int col, int row) throws Exception {
        return ((byte[][]) Phone.get(Game.instance.gameField, "chipTypes"))[row][col];
    }

    /** The types of a row of the board, or of a layout. */
    static byte[] row(int row) throws Exception {
        byte[] types = new byte[7];
        for (int col = 1; col < 8; col++) {
            types[col - 1] = type(col, row);
        }
        return types;
    }

    static byte[] row(int row, String[] rows) {
        byte[] types = new byte[7];
        for (int col = 1; col < 8; col++) {
            types[col - 1] = (byte) (10 + "RGBYP".indexOf(rows[row - 1].charAt(col - 1)));
        }
        return types;
    }

    /** Presses a key and waits for the cursor, which takes no key while it glides. */
    static void press(int key) {
        Phone.key(key);
        Phone.run(200);
    }

    static void tap(int col, int row) {
        Phone.tap(29 + 13 * (col - 1) + 6, 32 + 13 * (row - 1) + 6);
        Phone.run(200);
    }

    /** Swaps two chips with two taps and waits for the board. */
    static void swap(int col, int row, int col2, int row2) throws Exception {
        tap(col, row);
        tap(col2, row2);
        Phone.settle();
    }

    /** Moves the cursor to (col, row) with the number keys. */
    static void cursorTo(int col, int row) throws Exception {
        GameField field = Game.instance.gameField;
        while ((Byte) Phone.get(field, "cursorCol") > col) press(Canvas.KEY_NUM4);
        while ((Byte) Phone.get(field, "cursorCol") < col) press(Canvas.KEY_NUM6);
        while ((Byte) Phone.get(field, "cursorRow") > row) press(Canvas.KEY_NUM2);
        while ((Byte) Phone.get(field, "cursorRow") < row) press(Canvas.KEY_NUM8);
    }
}
