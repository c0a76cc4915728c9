import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The debug keys work only behind Game.cheatsEnabled. */
public class CheatTest {
    @Test
    public void debugKeysNeedTheSwitch() throws Exception {
        Phone.toBoard();
        GameField field = Game.instance.gameField;
        assertFalse(Game.cheatsEnabled);
        Board.press(Canvas.KEY_NUM7);
        Board.press(Canvas.KEY_NUM1);
        assertFalse((Boolean) Phone.get(field, "levelEnding"));

        // 3 opens all medals but the last and ends the level with a bonus big enough for it
        Game.cheatsEnabled = true;
        Board.press(Canvas.KEY_NUM3);
        assertTrue((Boolean) Phone.get(field, "levelEnding"));
        assertArrayEquals(new boolean[] {true, false}, Game.openedMedals);
        for (int n = 0; n < 1000 && Game.menu.state != 10; n++) {
            Phone.dismiss();
        }
        Phone.dismiss();
        assertTrue(Game.score >= 1200000);
        assertTrue(Game.openedMedals[1]);

        // 9 in the shop adds a star
        Phone.soft(Game.leftSoftKey);
        Phone.run(100);
        Phone.dismiss();
        assertEquals(18, Game.menu.state);
        short stars = Game.starCount;
        Phone.key(Canvas.KEY_NUM9);
        assertEquals(stars + 1, Game.starCount);
    }
}
