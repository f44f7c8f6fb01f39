package app.favorites;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import t.h_2;
import util.function.o_2;

public final class ShowDateArgsFactory implements o_2 {
    public final h_2 table;

    public ShowDateArgsFactory(h_2 table) {
        super();
        this.table = table;
    }

    @Override
    public String[] a(int index) {
        // Keys and values are interleaved in the map's backing array.
        final Object[] array = table.c;
        // Entry n's key sits at slot 2n and its value at 2n+1.
        final int keyIndex = index << 1;
        final ScheduleLoader.Show key = (ScheduleLoader.Show) array[keyIndex];
        final ArchiveEpisodeLoader.Episode value = (ArchiveEpisodeLoader.Episode) array[keyIndex + 1];
        // Argument order matches the where clause: the show ID first, then the publish time as a
        // decimal string.
        return new String[] {
            key.showId,
            String.valueOf(value.pubDate.time)
        };
    }
}
