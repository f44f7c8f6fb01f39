package app.playback3;

import android.util.Pair;

import java.util.Objects;

import v1.k_2;

import util.function.a0_2;

public final class FavoriteFilter implements a0_2 {
    public final PlayHistoryModel model;

    public FavoriteFilter(PlayHistoryModel model) {
        this.model = model;
    }

    /**
     * Accepts a pair only when its item has both ids and (archiveId, episodeId), in that order, is
     * in the model selection. A null item or either id missing gives false.
     */
    @Override
    public final boolean test(Object obj) {
        PlayHistoryModel currentModel = model;
        k_2 pair = (k_2) obj;

        Objects.requireNonNull(currentModel);
        final HistoryEpisodeItem item = (HistoryEpisodeItem) pair.b;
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

        final boolean selected = currentModel.selection.contains(Pair.create(archiveId, episodeId));
        return selected;
    }
}
