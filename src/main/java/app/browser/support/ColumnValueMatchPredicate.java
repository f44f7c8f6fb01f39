/*
 * A predicate that keeps ContentValues rows whose value in the given column equals the given id.
 */
package app.browser.support;

import android.content.ContentValues;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.annimon.stream.function.Predicate;

public final class ColumnValueMatchPredicate implements Predicate
{
    public final long id;
    public final String column;

    public ColumnValueMatchPredicate(long id, String column)
    {
        this.id = id;
        this.column = column;
    }

    @Override
    public boolean test(Object o)
    {
        final ContentValues item = (ContentValues) o;
        final String tag = PlayerMediaBrowserService.TAG;
        // Each row must hold the column: getAsLong gives a Long that is unboxed for the
        // comparison, so a missing value raises NullPointerException.
        return id == item.getAsLong(column);
    }
}
