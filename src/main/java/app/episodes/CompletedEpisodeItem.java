/*
 * Row for one archive episode, dated by its slotDate and filed under a month header, that shows a
 * completed mark when the adapter's completedEpisodes set holds its (archiveId, episodeId) pair.
 * Binding expects the adapter to be an EpisodeListModel; when setCompletedEpisodes replaces that
 * set, the positions whose membership flipped are notified, so this bind runs again and updates
 * the mark.
 */
package app.episodes;

import android.util.Pair;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.feed2.ArchiveEpisodeLoader;

import java.util.List;
import java.util.Objects;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class CompletedEpisodeItem extends EpisodeItem {

	public final ArchiveEpisodeLoader.Episode episode;

	public CompletedEpisodeItem(final DateHeaderItem header, final ArchiveEpisodeLoader.Episode episode) {
		super(header, episode.slotDate);
		this.episode = episode;
	}

	@Override public boolean equals(final Object another) {
		// super.equals is true only for an object of the same runtime class with the same date, so
		// the cast holds; the episodes must then match as well.
		if (super.equals(another)) {
			final CompletedEpisodeItem otherItem = (CompletedEpisodeItem) another;
			return Objects.equals(this.episode, otherItem.episode);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), this.episode);
	}

	@Override
	public int getItemViewType() {
		return 2;
	}

	@Override
	public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter, final EpisodeViewHolder holder, final int position, final List<Object> payloads) {
		super.bindViewHolder(adapter, holder, position, payloads);
		final EpisodeListModel ei = (EpisodeListModel) adapter;
		holder.completedView.setVisibility(
			ei.completedEpisodes.contains(Pair.create(this.episode.archiveId, this.episode.episodeId))
			? View.VISIBLE : View.GONE
		);
	}

	@Override
	public EpisodeViewHolder createViewHolder(final View itemView, final FlexibleAdapter adapter) {
		final EpisodeViewHolder vh = super.createViewHolder(itemView, adapter);
		vh.statusTokensView.setVisibility(View.GONE);
		return vh;
	}

	@Override
	public boolean shouldNotifyChange(final IFlexible item) {
		return false;
	}
}
