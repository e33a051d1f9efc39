/*
 * Holds pure reward and charge arithmetic, with coins counted in thousandths.
 */
package fr.velsaria.rpg;

public final class GameRules {
    private GameRules() {}

    public static final long MILLI_COINS_PER_COIN = 1_000L;

    /** Rewards 100 thousandth-coins for each of the first 10k steps. */
    public static long progressiveWalkRewardMilliCoins(long steps) {
        // The next 5,000 steps earn 50 each and the rest 25 each: 12,000 steps give 1,100,000,
        // that is 1,100 coins.
        return Math.min(steps, 10_000L) * 100L
                + Math.min(Math.max(steps - 10_000L, 0L), 5_000L) * 50L
                + Math.max(steps - 15_000L, 0L) * 25L;
    }

    /**
     * Negative inputs count as zero: 80 plus 30 with a max of 100 gives 100.
     */
    public static long cappedCharge(long current, long max, long delta) {
        long safeCurrent = Math.max(0L, current);
        long safeDelta = Math.max(0L, delta);
        return Math.min(max, safeCurrent + safeDelta);
    }
}
