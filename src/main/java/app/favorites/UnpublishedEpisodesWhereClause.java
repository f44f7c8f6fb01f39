/*
 * Builds a selection matching one show's bookmark row whose last published date is unset or
 * earlier than a bound value; the first placeholder takes the show ID and the second takes the
 * date.
 */
package app.favorites;

import data.provider.ShowBookmarkColumns;
import com.annimon.stream.function.Supplier;

public final class UnpublishedEpisodesWhereClause implements Supplier {
    public static final UnpublishedEpisodesWhereClause INSTANCE = new UnpublishedEpisodesWhereClause();

    public UnpublishedEpisodesWhereClause() {
        super();
    }

    @Override
    public String get() {
        // SHOW_ID = ? AND (LAST_EPISODE_DATE_PUBLISHED IS NULL OR LAST_EPISODE_DATE_PUBLISHED < ?)
        return String.format(
            "%1$s = ? AND (%2$s IS NULL OR %2$s < ?)",
            ShowBookmarkColumns.SHOW_ID.qualifiedName(),
            ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.qualifiedName()
        );
    }
}
