import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The star shop, and what it sells on the board. */
public class ShopTest {
    @Test
    public void boughtItemsReachTheBoardAndTheTotemFires() throws Exception {
        Phone.toMainMenu();
        for (short n = 1; n <= 3; n++) {
            LevelMenu.applyItemFlags(++Game.starCount);
        }
        Game.freeStars = 3;
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        Phone.dismiss();
        assertEquals(18, Game.menu.state);

        // item 0, the blue totem, is locked: up buys nothing
        Phone.key(Canvas.KEY_NUM2);
        assertEquals(3, Game.freeStars);
        // item 3, the red totem, opens with the second star
        for (int n = 0; n < 3; n++) Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM2);
        Phone.run(700);
        assertEquals(2, Game.freeStars);
        Phone.key(Canvas.KEY_NUM2);
        Phone.run(700);
        assertEquals(2, Game.freeStars);
        // item 11, the start crystals, opens with the first star
        for (int n = 0; n < 8; n++) Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM2);
        Phone.run(700);
        assertEquals(1, Game.freeStars);

        // OK with a star left asks first, Yes plays the level
        Phone.soft(Game.leftSoftKey);
        assertEquals(23, Game.menu.state);
        Phone.soft(Game.leftSoftKey);
        assertEquals(1, Game.screen);
        assertEquals(0, Game.totemLevels[3]);
        assertEquals(0, Game.bonusLevels[6]);
        Phone.settle();
        GameField field = Game.instance.gameField;
        assertEquals(0, ((byte[]) Phone.get(field, "bonusRewardLevels"))[3]);
        assertEquals(0, ((byte[]) Phone.get(field, "upgradeLevels"))[6]);

        // green chips arm the red totem; a second green match fires it
        String[] greens = {"RGBYPRG", "BYPRGBY", "PRGBYPR", "GBYPRGB", "YPRGBYP", "RGBYPRG", "GGPGRBY"};
        for (int n = 0; n < 2; n++) {
            Board.set(greens);
            Phone.settle();
            Board.cursorTo(3, 7);
            Board.press(Canvas.KEY_NUM5);
            Board.press(Canvas.KEY_NUM6);
            Phone.settle();
            if (n == 0) {
                assertEquals(3, ((Byte) Phone.get(field, "activeTotem")).intValue());
            }
        }
        assertEquals(1, Game.totemsBroken);
        Phone.run(1200);
        assertEquals(-1, ((Byte) Phone.get(field, "activeTotem")).intValue());
    }
}
