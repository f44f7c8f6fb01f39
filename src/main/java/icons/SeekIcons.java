/*
 * Links the seek steps 5, 10 and 30 seconds to a pair of drawables each, one for seeking back and
 * one for seeking forward; forDuration finds the entry for a step.
 */
package icons;

import com.einzelcode.woofmoo.R;

import org.threeten.bp.Duration;

/**
 * Icons for the seek steps that have one of their own.
 */
public final class SeekIcons {

    public enum Replay {
        FIVE(5, R.drawable.ic_replay_5_black_24dp, R.drawable.ic_forward_5_black_24dp),
        TEN(10, R.drawable.ic_replay_10_black_24dp, R.drawable.ic_forward_10_black_24dp),
        THIRTY(30, R.drawable.ic_replay_30_black_24dp, R.drawable.ic_forward_30_black_24dp);

        /**
         * The step length in whole seconds, which forDuration compares against.
         */
        public final long seconds;
        /**
         * The step backwards.
         */
        public final int iconRes;
        /**
         * The drawable for seeking forward by the same step.
         */
        public final int fastForwardIcon;

        Replay(long seconds, int iconRes, int fastForwardIcon) {
            this.seconds = seconds;
            this.iconRes = iconRes;
            this.fastForwardIcon = fastForwardIcon;
        }

        /**
         * Returns null for a step without its own icon.
         */
        public static Replay forDuration(Duration duration) {
            // A linear scan over three entries. The nano check keeps fractional steps from
            // matching: 10.5 s has 10 seconds and 500000000 nanos, so it returns null, as a
            // negative duration always does.
            for (Replay replay : values()) {
                if (replay.seconds == duration.getSeconds() && duration.getNano() == 0) {
                    return replay;
                }
            }
            return null;
        }
    }
}
