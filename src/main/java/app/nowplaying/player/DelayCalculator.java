/*
 * Level curve giving twice the distance from level 5000. For example, level 0 or 10000 yields
 * 10000, and level 5000 yields 0.
 */
package app.nowplaying.player;

import drawable.ScaleRotateDrawable;

public final class DelayCalculator implements ScaleRotateDrawable.LevelCurve {

    public static final DelayCalculator INSTANCE = new DelayCalculator();

    @Override
    public final int computeDelay(int level) {
        return Math.abs(level - 5000) * 2;
    }
}
