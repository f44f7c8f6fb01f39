/*
 * Resolves a pinned item to its show through the lookup map keyed by show id. It gives null when
 * the key has no entry, since ArrayMap.get returns null for absent keys.
 */
package app.archive;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Function;

 public final
class ShowLookupMapper implements Function<EpisodeAdapter.PinnedItem, ScheduleLoader.Show> {

    @NonNull
    public final ArrayMap<String, ScheduleLoader.Show> lookup;

    public ShowLookupMapper(@NonNull ArrayMap<String, ScheduleLoader.Show> lookup) {
        this.lookup = lookup;
    }

    @Override
    public ScheduleLoader.Show apply(EpisodeAdapter.PinnedItem pinnedItem) {
        return lookup.get(pinnedItem.key);
    }
}
