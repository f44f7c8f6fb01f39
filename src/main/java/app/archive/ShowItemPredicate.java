package app.archive;

import androidx.annotation.NonNull;

 public final
class ShowItemPredicate implements w1.a0_2<v1.k_2> {

    @NonNull
    public final EpisodeAdapter archive;

    public ShowItemPredicate(@NonNull EpisodeAdapter archive) {
        this.archive = archive;
    }

    @Override
    public boolean test( v1.k_2 indexedItem) {
        me.f_2 item = (me.f_2) indexedItem.b;
        if (item instanceof ArchiveShowItem) {
            // True only for show items with pending values. Subheaders and other items are
            // rejected.
            return archive.getPendingValues(((ArchiveShowItem) item).show.showId) != null;
        }
        return false;
    }
}
