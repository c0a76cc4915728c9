import static org.junit.Assert.*;

import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/** The bonus world's pause menu skips it, without a star. */
public class BonusSkipTest {
    @Test
    public void skippingTheWorldGivesNoStarAndItIsNotOfferedAgain() throws Exception {
        BonusTest.toBonusWorld();
        short stars = Game.starCount;
        Phone.key(Game.rightSoftKey);
        assertEquals(22, Game.menu.state);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        Phone.run(200);
        assertEquals(0, Game.screen);
        assertEquals(stars, Game.starCount);
        assertEquals(1, Game.bonusLevelsPlayed);
        assertEquals(18, Game.menu.state);

        // the shop, then the next level, with no bonus world pending
        Phone.dismiss();
        Phone.soft(Game.rightSoftKey);
        Phone.run(100);
        assertEquals(17, Game.menu.state);
        assertEquals(5, Game.progressLevel);
        assertFalse(Game.bonusLevelPending);
        assertFalse(GameField.bonusMode);
    }
}
