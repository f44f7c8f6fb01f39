package app.carousel;

import android.text.TextUtils;
import android.widget.TextView;

import util.function.a0_2;

public final class MarqueeFilter implements a0_2 {

    public static final MarqueeFilter instance = new MarqueeFilter();

    public MarqueeFilter() {}

    @Override
    public final boolean test(final Object param) {
        return ((TextView) param).getEllipsize() == TextUtils.TruncateAt.MARQUEE;
    }
}
