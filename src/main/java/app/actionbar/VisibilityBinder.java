package app.actionbar;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Objects;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;

public final class VisibilityBinder implements FlexibleAdapter.OnUpdateListener, FlexibleAdapter.OnFilterListener {

    public final WeakReference<View> nonPlayingView;

    public final WeakReference<View> playingView;

    public final FlexibleAdapter player;

    public EmptyViewHelper.OnEmptyViewListener listener;

    public VisibilityBinder(FlexibleAdapter player,
            View nonPlayingView, View playingView, EmptyViewHelper.OnEmptyViewListener listener) {
        // The finally block assigns player and registers this binder even if an earlier line
        // throws; the exception still propagates.
        try {
            this.nonPlayingView = new WeakReference<>(nonPlayingView);
            this.playingView = new WeakReference<>(playingView);
            this.listener = listener;
        } finally {
            this.player = player;
            player.addListener(this);
        }
    }

    @Override
    public void onUpdateFilterView(int state) {
        // The playing view shows only in state 0 when hasFilter() is true. Any other state hides it.
        boolean shouldShow = (state == 0 && player.hasFilter());
        View pv = playingView.get();
        if (pv != null) pv.setVisibility(shouldShow
                ? View.VISIBLE : View.GONE);
        onUpdateEmptyView(state);
        if (listener != null)
            listener.onUpdateEmptyFilterView(player.getItemCount());
    }

    @Override
    public void onUpdateEmptyView(int state) {
        // This is the opposite test from onUpdateFilterView(), so in state 0 exactly one of the two views is
        // visible, and in any other state both are gone.
        boolean shouldShow = (state == 0 && !player.hasFilter());
        player.getFastScroller();
        View nv = nonPlayingView.get();
        if (nv != null) nv.setVisibility(shouldShow
                ? View.VISIBLE : View.GONE);
        if (listener != null)
            listener.onUpdateEmptyDataView(state);
    }

}
