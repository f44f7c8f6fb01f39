/*
 * On a click, reports the expanded player to its host through onPlayerPrepared. The clicked view
 * itself is not read.
 */
package app.player.expanded;

import android.view.View;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

public final class PlayerButtonListener implements View.OnClickListener {

    public final ExpandedPlayerFragment fragment;

    public PlayerButtonListener(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ExpandedPlayerFragment fragment = this.fragment;
        ExpandedPlayerFragment.ExpandedPlayerHost host = fragment.host3;
        // A fragment with no host3 attached ignores the click.
        if (host != null) {
            host.onPlayerPrepared(fragment);
        }
    }
}
