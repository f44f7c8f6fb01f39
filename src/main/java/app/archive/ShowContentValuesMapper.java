/*
 * Converts a schedule show into a ContentValues row holding its show id and sort title, keyed by
 * the bookmark column names.
 */
package app.archive;

import android.content.ContentValues;

import data.provider.ShowBookmarkColumns;
import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Function;

public final class ShowContentValuesMapper implements Function<ScheduleLoader.Show,ContentValues> {
    public static final Function<ScheduleLoader.Show, ContentValues> instance = new ShowContentValuesMapper();

    @Override
    public ContentValues apply(ScheduleLoader.Show show) {
        // A capacity of 2 matches the two columns put below; a null sortTitle is stored as a null
        // column value.
        ContentValues values = new ContentValues(2);
        values.put(ShowBookmarkColumns.SHOW_ID.columnName(), show.showId);
        values.put(ShowBookmarkColumns.SORT_TITLE.columnName(), show.sortTitle);
        return values;
    }
}
