package app.feed2;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

public final class TitleComparator implements Comparator<ScheduleLoader.Show> {
    public final Collator collator;

    public TitleComparator(Collator collator) {
        this.collator = collator;
    }

    /**
     * Sorts by sortTitle, falling back to title when sortTitle is null or empty. An empty result
     * is passed to the collator as an empty string.
     */
    @Override
    public int compare(final ScheduleLoader.Show lhs, final ScheduleLoader.Show rhs) {
        final String lhsTitle;
        if (TextUtils.isEmpty(lhs.sortTitle)) {
            lhsTitle = lhs.title;
        } else {
            lhsTitle = lhs.sortTitle;
        }
        final String rhsTitle;
        if (TextUtils.isEmpty(rhs.sortTitle)) {
            rhsTitle = rhs.title;
        } else {
            rhsTitle = rhs.sortTitle;
        }
        return collator.compare(
                TextUtils.isEmpty(lhsTitle) ? "" : lhsTitle,
                TextUtils.isEmpty(rhsTitle) ? "" : rhsTitle);
    }
}
