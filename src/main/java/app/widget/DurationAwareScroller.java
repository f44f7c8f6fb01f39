package app.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import org.threeten.bp.Duration;

/**
 * Scroller whose startScroll duration can be replaced through durationSource. Scroller's
 * four-argument startScroll passes its default duration into the five-argument one, so this
 * override covers both.
 */
public final class DurationAwareScroller extends Scroller {

    /** Duration for {@link #startScroll(int, int, int, int, int)}. */
    public Duration durationSource;

    /**
     * @param context The context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public DurationAwareScroller(Context context) {
        super(context);
    }

    /**
     * @param context The context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param interpolator The scroller uses an interpolator to reflect the rate
     *        of the scrolling.
     */
    public DurationAwareScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        Duration d = durationSource;
        // With durationSource null the caller's duration is passed through unchanged.
        super.startScroll(startX, startY,
                dx, dy,
                (d != null) ? (int) d.toMillis() : duration);
    }
}
