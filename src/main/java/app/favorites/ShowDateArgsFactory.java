package app.favorites;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import androidx.collection.ArrayMap;
import com.annimon.stream.function.IntFunction;

public final class ShowDateArgsFactory implements IntFunction {
    public final ArrayMap table;

    public ShowDateArgsFactory(ArrayMap table) {
        super();
        this.table = table;
    }

    @Override
    public String[] apply(int index) {
        // Keys and values are interleaved in the map's backing array.
        // Entry n's key sits at slot 2n and its value at 2n+1.
        final ScheduleLoader.Show key = (ScheduleLoader.Show) table.keyAt(index);
        final ArchiveEpisodeLoader.Episode value = (ArchiveEpisodeLoader.Episode) table.valueAt(index);
        // Argument order matches the where clause: the show ID first, then the publish time as a
        // decimal string.
        return new String[] {
            key.showId,
            String.valueOf(value.pubDate.getEpochSecond())
        };
    }
}
