/*
 * Wraps each favorite show in an ArchiveShowItem under a single FAVORITES header. The header is
 * created on first use and stored in the caller's shared cache under key -2, so every mapped item
 * shares that one header instance.
 */
package app.archive;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import app.feed2.ScheduleLoader;
import app.ui.headers.SubheaderItem;
import com.annimon.stream.function.Function;

 public final
class FavoriteShowMapper implements Function<ScheduleLoader.Show, ArchiveShowItem> {

    @NonNull
    public final EpisodeAdapter archive;
    @NonNull
    public final ArrayMap<Integer, SubheaderItem> cache;

    public FavoriteShowMapper(@NonNull EpisodeAdapter archive, @NonNull ArrayMap<Integer, SubheaderItem> cache) {
        this.archive = archive;
        this.cache = cache;
    }

    @NonNull
    @Override
    public ArchiveShowItem apply( ScheduleLoader.Show show) {
        // header cache key of the favorites section
        Integer key = -2;
        ArchiveSubheaderItem header = (ArchiveSubheaderItem) cache.get(key);
        if (header == null) {
            // The adapter's showEmpty flag becomes the header's autoExpand argument.
            header = new ArchiveSubheaderItem(archive.showEmpty, EpisodeAdapter.Section.FAVORITES);
            cache.put(key, header);
        }
        return new ArchiveShowItem(
                header,
                show);
    }
}
