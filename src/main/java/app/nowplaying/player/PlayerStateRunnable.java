/*
 * Deferred task that drops the fragment's expanded-player reference and records the page type to
 * show next. It then re-applies the host's current sheet state to the sheet view.
 */
package app.nowplaying.player;

import android.view.View;

import app.player.expanded.PlayerPagerAdapter;

import com.dalrato.wfmu.fragment.player.PlayerFragment;

public final class PlayerStateRunnable implements java.lang.Runnable {

    public final PlayerFragment fragment;
    public final PlayerPagerAdapter.PageType state;

    public PlayerStateRunnable(PlayerFragment fragment, PlayerPagerAdapter.PageType state) {
        this.fragment = fragment;
        this.state = state;
    }

    @Override
    public final void run() {

        final PlayerFragment fragment = this.fragment;
        final PlayerPagerAdapter.PageType state = this.state;

        // Both fields are set before applySheetState, so any read of them during that call sees
        // the new values.
        fragment.expandedPlayer = null;
        fragment.pendingContentPage = state;

        final PlayerFragment.PlayerHost host = fragment.host;

        // With no host or no sheet view, only the two fields change.
        if (host != null) {

            final View sheetView = host.getSheetView(fragment);
            if (sheetView != null) {
                fragment.applySheetState(sheetView, host.getSheetState(fragment));
            }
        }
    }
}
