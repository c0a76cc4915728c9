import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The bonus world after a group of levels. */
public class BonusTest {
    /** From the fifth level, the last of the first group, with one medal left to open. */
    static void toBonusWorld() throws Exception {
        Game.progressLevel = 4;
        Game.openedMedals = new boolean[] {true, true, true, true, true, false};
        Game.medalCount = 6;
        Phone.toBoard();
        Phone.finishLevel(7000);
        Phone.soft(Game.leftSoftKey);
        assertTrue(GameField.bonusMode);
        assertTrue(Game.bonusLevelPending);
        Phone.settle();
    }

    @Test
    public void threeStagesInMovesThenAStarAndTheShop() throws Exception {
        toBonusWorld();
        GameField field = Game.instance.gameField;
        short stars = Game.starCount;
        // stage 1: R R G R G G in row 7
        assertEquals(0, field.bonusStage);
        Board.swap(3, 7, 4, 7);
        // stage 2: B B Y B Y Y down column 2
        assertEquals(1, field.bonusStage);
        Board.swap(2, 4, 2, 5);
        // stage 3: two rows; # takes the first move back, * restarts the stage
        assertEquals(2, field.bonusStage);
        Board.swap(3, 7, 4, 7);
        assertEquals(1, ((Byte) Phone.get(field, "bonusMoves")).intValue());
        Board.press(Canvas.KEY_POUND);
        assertEquals(0, ((Byte) Phone.get(field, "bonusMoves")).intValue());
        assertEquals(12, Board.type(3, 7));
        Board.swap(3, 7, 4, 7);
        Board.press(Canvas.KEY_STAR);
        Phone.settle();
        assertEquals(12, Board.type(3, 7));
        Board.swap(3, 7, 4, 7);
        Board.tap(4, 7);
        Board.tap(5, 7);
        for (int n = 0; n < 500 && Game.screen == 1; n++) {
            Phone.dismiss();
        }
        Phone.run(100);
        assertEquals(stars + 1, Game.starCount);
        assertEquals(1, Game.bonusLevelsPlayed);
        assertFalse(Game.bonusLevelPending);
        assertEquals(18, Game.menu.state);
    }
}
