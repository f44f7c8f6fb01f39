/*
 * Reacts to links clicked in the empty-state layout. The "refresh" link reloads segments with a
 * false argument.
 */
package app.segments;

import android.view.View;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

public final class RefreshListener implements EmptyFrameLayout.OnInteractionListener {
    public final SegmentsFragment fragment;

    public RefreshListener(SegmentsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onLinkClicked(View container, String id) {
        switch (id) {
            case "refresh":
                fragment.reloadSegments(false);
                break;
            default:
                // Any other link id is treated as a programming error.
                throw new IllegalStateException();
        }
    }
}
