package app.episodes;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ui.statustoken.StatusToken;

public final class LiveEpisodeItem extends EpisodeItem {
    public LiveEpisodeItem(DateHeaderItem header, jf.c_2 time) {
        super(header, time);
    }

    @Override
    public int j() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder l(View view, je.c_2 adapter) {
        return createViewHolder(view, adapter);
    }

    @Override
    public EpisodeItem.EpisodeViewHolder createViewHolder(View view, je.c_2<me.f_2> adapter) {
        final var holder = super.createViewHolder(view, adapter);
        // Long presses do not reach the live item. Plain clicks still go to onLiveEpisodeClick.
        view.setLongClickable(false);
        holder.statusTokensView.setVisibility(View.VISIBLE);
        // The live token is always shown on this item.
        StatusToken.populateTokens(holder.statusTokensView, StatusToken.LIVE_ACTIVE);
        return holder;
    }

    @Override
    public boolean i(me.f_2 filter) {
        return false;
    }
}
