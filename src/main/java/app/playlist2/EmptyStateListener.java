/*
 * Reacts to a link tapped in the empty-state view: the "refresh" part starts the owning fragment's
 * refresh, and any other part throws.
 */
package app.playlist2;

import android.view.View;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

public final class EmptyStateListener
        implements EmptyFrameLayout.OnInteractionListener {

    public final SegmentsPlaylistFragment owner;

    public EmptyStateListener(SegmentsPlaylistFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onLinkClicked(View widget, String part) {
        SegmentsPlaylistFragment owner = this.owner;
        switch (part) {
            case "refresh": {
                owner.onRefresh();
                break;
            }
            default: {
                // An unknown link part is treated as a programming error.
                throw new IllegalStateException();
            }
        }
    }
}
