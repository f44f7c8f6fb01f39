/*
 * Tests whether a TextView scrolls its text as a marquee. A view with any other ellipsize mode
 * fails the test, and so does a view with none, for which getEllipsize() returns null.
 */
package app.player.expanded;

import android.text.TextUtils;
import android.widget.TextView;
import com.annimon.stream.function.Predicate;

public final class MarqueeTextPredicate implements Predicate {

    public static final MarqueeTextPredicate INSTANCE = new MarqueeTextPredicate();

    @Override
    public boolean test(Object o) {
        TextView item = (TextView) o;
        final int DEFAULT_FLAGS = PlayerTitleFragment.defaultFlag;

        return item.getEllipsize() == TextUtils.TruncateAt.MARQUEE;
    }
}
