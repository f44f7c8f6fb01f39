/*
 * Formats one (label resource, text) pair into a details line. The separator pair, matched by
 * identity, becomes a newline; empty text yields null; a zero resource gives the bare text;
 * otherwise label and text are joined, so label "Artist" with "Blue" gives "Artist: Blue".
 */
package app.detail;

import android.text.TextUtils;
import android.util.Pair;

import java.util.Objects;

import com.annimon.stream.function.Function;

public final class PairFormatter
        implements Function {

    public final SegmentInfoDialog fragment;
    public final Pair pair;

    public PairFormatter(final SegmentInfoDialog fragment_, final Pair pair_) {
        fragment = fragment_;
        pair = pair_;
    }

    @Override
    public final Object apply(final Object o_) {
        final SegmentInfoDialog fragment_ = fragment;
        final Pair separator = this.pair;
        final Pair<Integer, CharSequence> pair = (Pair) o_;
        Objects.requireNonNull(fragment_);
        final CharSequence c_;
        if (pair == separator)
            c_ = "\n";
        else if (TextUtils.isEmpty(pair.second))
            c_ = null;
        else if (pair.first == 0)
            c_ = pair.second;
        else
            c_ = fragment_.getText(pair.first) + ": " + pair.second;
        return c_;
    }
}
