package app.favorites;

import android.content.ContentValues;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import data.provider.ShowBookmarkColumns;
import androidx.collection.ArrayMap;
import com.annimon.stream.function.IntFunction;

public final class ShowValuesFactory implements IntFunction {
    public final ArrayMap table;

    public ShowValuesFactory(ArrayMap table) {
        super();
        this.table = table;
    }

    @Override
    public ContentValues apply(int index) {
        // Keys and values are interleaved in the map's backing array.
        // Entry n's key is at slot 2n and its value at 2n+1, so entry 2 reads slots 4 and 5.
        final ScheduleLoader.Show key = (ScheduleLoader.Show) table.keyAt(index);
        final ArchiveEpisodeLoader.Episode value = (ArchiveEpisodeLoader.Episode) table.valueAt(index);

        // Capacity 2 matches the two columns put below.
        ContentValues values = new ContentValues(2);
        values.put(ShowBookmarkColumns.SHOW_ID.columnName(), key.showId);
        // The publish time is stored as a long.
        values.put(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName(), Long.valueOf(value.pubDate.getEpochSecond()));
        return values;
    }
}
