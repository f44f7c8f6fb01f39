/*
 * Predicate over TextViews that is true only when the view's ellipsize mode is MARQUEE;
 * TransportSegmentFragment uses it to pick the labels whose scrolling follows visibility.
 */
package app.playerui;

import android.text.TextUtils;
import android.widget.TextView;

import com.annimon.stream.function.Predicate;

public final class MarqueeTest implements Predicate {
    public static final MarqueeTest INSTANCE;

    static {
        INSTANCE = new MarqueeTest();
    }

    @Override
    public final boolean test(final Object o) {
        final TextView view = (TextView) o;
        final int mode = TransportSegmentFragment.MIN_SEGMENT_MODE;
        return view.getEllipsize() == TextUtils.TruncateAt.MARQUEE;
    }
}
