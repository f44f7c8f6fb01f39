package app.archive;

import androidx.annotation.NonNull;

import app.feed2.ScheduleLoader;

 public final
class ShowLookupMapper implements w1.i_2<EpisodeAdapter.PinnedItem, ScheduleLoader.Show> {

    @NonNull
    public final t.h_2<String, ScheduleLoader.Show> lookup;

    public ShowLookupMapper(@NonNull t.h_2<String, ScheduleLoader.Show> lookup) {
        this.lookup = lookup;
    }

    @Override
    public ScheduleLoader.Show apply(EpisodeAdapter.PinnedItem pinnedItem) {
        // Resolves a pinned item to its show through lookup, keyed by PinnedItem.key.
        return lookup.get(pinnedItem.key);
    }
}
