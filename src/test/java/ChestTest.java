import static org.junit.Assert.*;

import org.junit.Test;

/** The chest of a level: booked once on the result screen. */
public class ChestTest {
    @Test
    public void aScoreAtTheChestCostEarnsItsStarOnce() throws Exception {
        Phone.toBoard();
        Game.progressLevel = LevelMenu.curWorld = 1;
        Game.openedMedals = new boolean[Game.medalCount = LevelMenu.curCount = 3];
        LevelMenu.curChestState = Game.chestStates[1] = 0;
        short stars = Game.starCount;
        // level 2 has a chest at 5 000
        Phone.finishLevel(4999);
        assertEquals(0, Game.chestStates[1]);
        assertEquals(stars, Game.starCount);
        Phone.soft(Game.leftSoftKey);
        Phone.finishLevel(5000);
        assertEquals(1, Game.chestStates[1]);
        assertEquals(stars + 1, Game.starCount);
        Phone.run(100);
        assertEquals(stars + 1, Game.starCount);
    }
}
