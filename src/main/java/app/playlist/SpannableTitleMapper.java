/*
 * Function that turns an id and resource pair into a title text whose whole length carries an
 * IdSpan, built from the pair's id and the owning fragment.
 */
package app.playlist;

import android.text.Spanned;
import android.util.Pair;

import com.annimon.stream.function.Function;

public final class SpannableTitleMapper
        implements Function {

    public final app.playlist.PlaylistEntryFragment owner;

    @Override
    public Object apply(final Object item) {
        // The pair holds the span's id first and the title's string resource second.
        final android.text.SpannableString spannable;
        spannable = new android.text.SpannableString(
                this.owner.getText(((Integer)((Pair)(item)).second).intValue()));
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end of the title outside the
        // span.
        spannable.setSpan(new app.spans.IdSpan((Integer)((Pair)(item)).first, this.owner),
                0,
                spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public SpannableTitleMapper(final PlaylistEntryFragment owner) {
        this.owner = owner;
    }
}
