import static org.junit.Assert.*;

import org.junit.Test;

/** The result screen, its medals and chest. */
public class ResultTest {
    @Test
    public void eachResultOpensOneMedalAndAllMedalsGiveAStarAndTheShop() throws Exception {
        Phone.toBoard();
        // level 1 of row 1 has medals at 1 000 and 2 000 and no chest
        Phone.finishLevel(2500);
        assertEquals(10, Game.menu.state);
        assertEquals(2500, Game.score);
        assertFalse(Game.openedMedals[0]);
        assertTrue(Game.openedMedals[1]);

        // Continue replays the level while a medal is missing
        Phone.soft(Game.leftSoftKey);
        assertEquals(1, Game.screen);
        Phone.settle();
        Phone.finishLevel(1500);
        assertTrue(Game.openedMedals[0]);
        assertEquals(0, Game.starCount);

        Phone.soft(Game.leftSoftKey);
        assertEquals(1, Game.starCount);
        assertEquals(1, Game.freeStars);
        Phone.run(100);
        assertEquals(18, Game.menu.state);

        // leaving the shop moves on to the next level
        Phone.dismiss();
        Phone.soft(Game.rightSoftKey);
        Phone.run(100);
        assertEquals(17, Game.menu.state);
        assertEquals(1, Game.progressLevel);
        assertEquals(1, LevelMenu.curWorld);
    }
}
