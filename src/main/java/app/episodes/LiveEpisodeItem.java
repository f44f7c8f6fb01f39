/*
 * A list row for an episode that is on air: it reports view type 1, turns off long-click on its
 * view and shows the status-token strip with the live-active token.
 */
package app.episodes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ui.statustoken.StatusToken;
import org.threeten.bp.Instant;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class LiveEpisodeItem extends EpisodeItem {
    public LiveEpisodeItem(DateHeaderItem header, Instant time) {
        super(header, time);
    }

    @Override
    public int getItemViewType() {
        // Type 1 gets the margin registered for it in the episode list's item decoration.
        return 1;
    }

    @Override
    public EpisodeItem.EpisodeViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        final var holder = super.createViewHolder(view, adapter);
        view.setLongClickable(false);
        holder.statusTokensView.setVisibility(View.VISIBLE);
        StatusToken.populateTokens(holder.statusTokensView, StatusToken.LIVE_ACTIVE);
        return holder;
    }

    @Override
    public boolean shouldNotifyChange(IFlexible filter) {
        return false;
    }
}
