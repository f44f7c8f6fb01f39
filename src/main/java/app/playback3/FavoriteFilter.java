/*
 * Keeps stream elements whose IntPair second value is a HistoryEpisodeItem having both an archive
 * id and an episode id, with that id pair present in the model's selection.
 */
package app.playback3;

import android.util.Pair;

import java.util.Objects;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Predicate;

public final class FavoriteFilter implements Predicate {
    public final PlayHistoryModel model;

    public FavoriteFilter(PlayHistoryModel model) {
        this.model = model;
    }

    @Override
    public final boolean test(Object obj) {
        PlayHistoryModel currentModel = model;
        IntPair pair = (IntPair) obj;

        // A null model throws before any element is examined.
        Objects.requireNonNull(currentModel);
        final HistoryEpisodeItem item = (HistoryEpisodeItem) pair.getSecond();
        // A null item, or either id missing below, rejects the element.
        if (item == null) {
            return false;
        }

        final Integer episodeId = item.getEpisodeId();
        if (episodeId == null) {
            return false;
        }

        final Integer archiveId = item.getArchiveId();
        if (archiveId == null) {
            return false;
        }

        // Key order is (archiveId, episodeId), the same order bindViewHolder uses for the favorite
        // token; Pair compares both parts with equals.
        final boolean selected = currentModel.selection.contains(Pair.create(archiveId, episodeId));
        return selected;
    }
}
