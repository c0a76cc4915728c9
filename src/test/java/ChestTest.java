import static org.junit.Assert.*;

import org.junit.Test;

/** The result screen's booking: a result without a medal, and the chest, earned once. */
public class ChestTest {
    @Test
    public void aScoreAtTheChestCostEarnsItsStarOnce() throws Exception {
        Phone.toBoard();
        Game.progressLevel = LevelMenu.curWorld = 1;
        Game.openedMedals = new boolean[Game.medalCount = LevelMenu.curCount = 3];
        LevelMenu.curChestState = Game.chestStates[1] = 0;
        short stars = Game.starCount;
        // the chips matched in a level are booked once, at its end
        Phone.set(GameField.class, "matchedTotal", 9);
        int chains = Game.totalChains;
        // below every medal: no medal, one more result without one
        Phone.finishLevel(500);
        assertEquals(chains + 9, Game.totalChains);
        assertArrayEquals(new boolean[3], Game.openedMedals);
        assertEquals(1, GameField.bonusIndex);
        assertFalse(Game.noMissedMedals);
        Phone.soft(Game.leftSoftKey);
        // level 2 has a chest at 5 000
        Phone.finishLevel(4999);
        assertEquals(chains + 9, Game.totalChains);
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
