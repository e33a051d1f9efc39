/*
 * Pins the walk reward at three step counts and the negative and capped cases of cappedCharge.
 */
package fr.velsaria.rpg;

import static fr.velsaria.rpg.GameRules.cappedCharge;
import static fr.velsaria.rpg.GameRules.progressiveWalkRewardMilliCoins;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameRulesTest {
    @Test public void walkRewardFallsAtEachTier() {
        assertEquals(500_000L, progressiveWalkRewardMilliCoins(5_000));
        assertEquals(1_100_000L, progressiveWalkRewardMilliCoins(12_000));
        assertEquals(1_275_000L, progressiveWalkRewardMilliCoins(16_000));
    }

    @Test public void chargeCountsNegativesAsZeroAndStopsAtTheCap() {
        // A negative first or third argument counts as zero, giving 5 and 4; 8 plus 5 stops at the
        // cap of 10.
        assertEquals(5L, cappedCharge(-3, 10, 5));
        assertEquals(4L, cappedCharge(4, 10, -2));
        assertEquals(10L, cappedCharge(8, 10, 5));
    }
}
