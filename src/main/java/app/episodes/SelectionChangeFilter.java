package app.episodes;

import android.util.Pair;

import app.feed2.ArchiveEpisodeLoader;

import java.util.Set;
import com.annimon.stream.function.IntPredicate;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * Position filter that is true only for completed-episode rows whose completed state differs
 * between the previous set and the adapter's current set.
 */
public final class SelectionChangeFilter implements IntPredicate {

	public final EpisodeListModel adapter;
	public final Set<Pair<Integer, Integer>> previousSelection;

	public SelectionChangeFilter(final EpisodeListModel adapter, final Set<Pair<Integer, Integer>> previousSelection) {
		this.adapter = adapter;
		this.previousSelection = previousSelection;
	}

	@Override
	public boolean test(final int position) {
		final IFlexible item = this.adapter.getItem(position);
		boolean changed = false;
		// Rows of any other kind never count as changed.
		if (item instanceof CompletedEpisodeItem) {
			final ArchiveEpisodeLoader.Episode model = ((CompletedEpisodeItem) item).episode;
			// The key (archiveId, episodeId) must match the pair CompletedEpisodeItem looks up
			// when binding.
			final Pair<Integer, Integer> idPair = Pair.create(model.archiveId, model.episodeId);
			// if the episode id is in the new selection but it wasn't in the old selection (or vice versa),
			// we consider it dirty and it should be rebound
			changed = this.adapter.completedEpisodes.contains(idPair) != this.previousSelection.contains(idPair);
		}
		return changed;
	}
}
