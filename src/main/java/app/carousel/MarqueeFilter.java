/*
 * Shared predicate that passes text views whose ellipsize mode is currently MARQUEE, picking
 * scrolling labels out of a stream of views.
 */
package app.carousel;

import android.text.TextUtils;
import android.widget.TextView;

import com.annimon.stream.function.Predicate;

public final class MarqueeFilter implements Predicate {

    public static final MarqueeFilter instance = new MarqueeFilter();

    public MarqueeFilter() {}

    @Override
    public final boolean test(final Object param) {
        return ((TextView) param).getEllipsize() == TextUtils.TruncateAt.MARQUEE;
    }
}
