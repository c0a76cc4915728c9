/*
 * Checks the star shop's prices and the caps that star totals unlock. The first test opens the
 * shop from the main menu, then buys with key 2 and sells with key 8, tracking free stars against
 * the level held in the menu's snapshot array. The second test feeds star totals straight into
 * applyItemFlags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The shop's prices and caps, and the caps that star totals unlock. */
public class ShopRulesTest {
    static void press(int key) {
        Phone.key(key);
        Phone.run(700);
    }

    @Test
    public void levelsCostOneStarUpToLevelOneThenTwoAndStopAtTheCap() throws Exception {
        Phone.toMainMenu();
        Game.totemCaps[0] = 2;
        Game.bonusCaps[4] = 2;
        Game.bonusLevels[4] = 1;
        Game.freeStars = 5;
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        Phone.dismiss();
        assertEquals(18, Game.menu.state);
        byte[][] snapshot = (byte[][]) Phone.get(Game.menu, "snapshot");

        // From 5 stars at level -1 with cap 2, the buys cost 1, 1, 2, then nothing at the cap: 4,
        // 3, 1, 1.
        int[] stars = {4, 3, 1, 1};
        for (int n = 0; n < 4; n++) {
            press(Canvas.KEY_NUM2);
            assertEquals(stars[n], Game.freeStars);
            assertEquals(Math.min(n, 2), snapshot[0][0]);
        }
        // with one star left, level 1 to 2 is refused
        press(Canvas.KEY_NUM8);
        // Selling level 2 back to 1 returns its two stars, so 1 becomes 3.
        assertEquals(3, Game.freeStars);
        Game.freeStars = 1;
        press(Canvas.KEY_NUM2);
        assertEquals(1, snapshot[0][0]);
        assertEquals(1, Game.freeStars);
        // selling refunds one star per level up to 1
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        // The third sell finds the item at -1 and changes nothing, so stars stop at 1+1+1 = 3.
        press(Canvas.KEY_NUM8);
        assertEquals(3, Game.freeStars);
        assertEquals(-1, snapshot[0][0]);
        // item 9 too: level 1 to 2 takes two stars
        Game.freeStars = 1;
        // Nine right presses select item 9, which starts at level 1, so one star cannot pay for
        // level 2.
        for (int n = 0; n < 9; n++) Phone.key(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM2);
        assertEquals(1, snapshot[0][9]);
        assertEquals(1, Game.freeStars);
    }

    @Test
    public void onlyExactStarTotalsUnlockCaps() throws Exception {
        Phone.start();
        Game.resetProgress();
        // A total of 7 unlocks nothing and 8 does, while 83 raises the first totem cap to 3.
        LevelMenu.applyItemFlags((short) 7);
        assertEquals(-1, Game.totemCaps[0]);
        LevelMenu.applyItemFlags((short) 8);
        assertEquals(0, Game.totemCaps[0]);
        assertEquals(1, Game.bonusCaps[3]);
        assertEquals(0, Game.bonusCaps[1]);
        LevelMenu.applyItemFlags((short) 83);
        assertEquals(3, Game.totemCaps[0]);
    }
}
