import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Playing a level. */
public class BoardTest {
    @Test
    public void aSwapThatMatchesScoresAndRefillsOneThatDoesNotGoesBack() throws Exception {
        Phone.toBoard();
        Board.set(Board.ONE_MOVE);
        Phone.settle();
        int before = GameField.gamePoints;

        // no match: (1, 1) and (2, 1) swap and swap back
        Board.cursorTo(1, 1);
        Board.press(Canvas.KEY_NUM5);
        Board.press(Canvas.KEY_NUM6);
        Phone.settle();
        assertEquals(10, Board.type(1, 1));
        assertEquals(11, Board.type(2, 1));
        assertEquals(before, GameField.gamePoints);

        // a match: the cursor goes by arrows to (3, 7), fire selects, right swaps
        for (int n = 0; n < 6; n++) Board.press(Game.instance.getKeyCode(Canvas.DOWN));
        Board.press(Game.instance.getKeyCode(Canvas.RIGHT));
        Board.press(Game.instance.getKeyCode(Canvas.RIGHT));
        Board.press(Game.instance.getKeyCode(Canvas.FIRE));
        Board.press(Game.instance.getKeyCode(Canvas.RIGHT));
        Phone.settle();
        assertTrue(GameField.gamePoints >= before + 200);
        for (int col = 1; col < 8; col++) {
            assertTrue(Board.type(col, 7) >= 10);
        }
    }

    @Test(timeout = 60000)
    public void hintsShufflesTapsAndADealWhenNoMoveIsLeft() throws Exception {
        Phone.toBoard();
        GameField field = Game.instance.gameField;
        Board.set(Board.ONE_MOVE);
        Phone.settle();
        Board.press(Canvas.KEY_POUND);
        assertTrue((Boolean) Phone.get(field, "hintActive"));

        // a tap on a cell selects it
        Board.tap(3, 7);
        assertEquals(2, field.selectCount);
        Board.tap(3, 7);
        assertEquals(0, field.selectCount);

        // two shuffles a level
        for (int n = 0; n < 3; n++) {
            Board.set(Board.ONE_MOVE);
            Phone.settle();
            Phone.key(Canvas.KEY_STAR);
            // every chip shows the type that the board holds
            for (int row = 1; row < 8; row++) {
                for (int col = 1; col < 8; col++) {
                    assertEquals(Board.type(col, row), field.cells[row][col].type);
                }
            }
            Phone.settle();
            assertEquals(n < 2, !java.util.Arrays.equals(Board.row(7), Board.row(7, Board.ONE_MOVE)) || !java.util.Arrays.equals(Board.row(1), Board.row(1, Board.ONE_MOVE)));
        }
        // the first chip has no place away from its colour: the shuffle still ends
        Phone.set(field, "bombCharges", (byte) 1);
        Board.set("PPGBPBG", "BBYBBPP", "RPPGYBY", "BGPRPPG", "BBRPRYB", "PRPYPBG", "PGGBGGP");
        Phone.key(Canvas.KEY_STAR);
        assertEquals((byte) 0, Phone.get(field, "bombCharges"));

        Board.set(Board.NO_MOVE);
        Phone.run(100);
        Phone.settle();
        assertFalse(java.util.Arrays.equals(Board.row(4), Board.row(4, Board.NO_MOVE)));
    }

    @Test
    public void crystalsRaiseTheMultiplierAndCascadesStartSuperMode() throws Exception {
        Phone.toBoard();
        GameField field = Game.instance.gameField;
        Board.set(Board.ONE_MOVE);
        Phone.settle();
        field.cells[7][1].hasCrystal = true;
        Phone.set(GameField.class, "crystalCount", (short) 4);
        Phone.set(field, "bonusProgress", 119); // the bar decays by 1 a second until the match
        Board.cursorTo(3, 7);
        Board.press(Canvas.KEY_NUM5);
        Board.press(Canvas.KEY_NUM6);
        Phone.settle();
        assertTrue((Short) Phone.get(GameField.class, "crystalCount") >= 5);
        assertTrue((Byte) Phone.get(GameField.class, "scoreMultiplier") >= 2);
        assertTrue((Boolean) Phone.get(field, "superMode"));
    }

    @Test
    public void aMatchScoresItsRunLengthsTimesTheCascade() throws Exception {
        Phone.toBoard();
        GameField field = Game.instance.gameField;
        java.lang.reflect.Method scan = GameField.class.getDeclaredMethod("scanMatches", boolean.class);
        scan.setAccessible(true);
        int before = GameField.gamePoints;
        // a run of four in row 7 and a run of three in column 7
        Board.set("RGBYPRP", "BYPRGBP", "PRGBYPP", "GBYPRGB", "YPRGBYP", "RGBYPRG", "RRRRGBY");
        assertTrue((Boolean) scan.invoke(field, true));
        assertEquals(before + (4 + 3 - 2) * 100 * 2, GameField.gamePoints);
        // the next cascade counts three times, a lone triple at least 100
        Board.set("RGBYPRG", "BYPRGBY", "PRGBYPR", "GBYPRGB", "YPRGBYP", "RGBYPRG", "RRRYGBY");
        assertTrue((Boolean) scan.invoke(field, true));
        assertEquals(before + 1000 + 100 * 3, GameField.gamePoints);
        // a scan without a match starts the cascade over
        Board.set(Board.NO_MOVE);
        assertFalse((Boolean) scan.invoke(field, true));
        Board.set("RGBYPRG", "BYPRGBY", "PRGBYPR", "GBYPRGB", "YPRGBYP", "RGBYPRG", "RRRYGBY");
        scan.invoke(field, true);
        assertEquals(before + 1300 + 200, GameField.gamePoints);
        // a full row of seven is one run of seven
        Board.set("RGBYPRG", "BYPRGBY", "PRGBYPR", "GBYPRGB", "YPRGBYP", "RGBYPRG", "RRRRRRR");
        assertTrue((Boolean) scan.invoke(field, true));
        assertEquals(before + 1500 + (7 - 2) * 100 * 3, GameField.gamePoints);
    }
}
