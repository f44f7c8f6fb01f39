package app.player.expanded;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * True only for text views whose ellipsize mode is MARQUEE. A null ellipsize does not match.
 */
public final class MarqueeTextPredicate implements w1.a0_2 {

    public static final MarqueeTextPredicate INSTANCE = new MarqueeTextPredicate();

    @Override
    public boolean test(Object o) {
        TextView item = (TextView) o;
        final int DEFAULT_FLAGS = PlayerTitleFragment.defaultFlag;

        return item.getEllipsize() == TextUtils.TruncateAt.MARQUEE;
    }
}
