/*
 * Routes link taps in the comments empty view to the owning fragment.
 */
package app.comments;

import android.view.View;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

/**
 * Handles link taps in the empty view.
 */
public final class EmptyInteractionListener implements EmptyFrameLayout.OnInteractionListener {
    public final CommentsBaseFragment owner;

    public EmptyInteractionListener(CommentsBaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onLinkClicked(View view, String url) {
        switch (url) {
            // The only link the empty view is expected to carry; it asks the fragment to reload.
            case "refresh":
                owner.reloadComments(true, false);
                break;
            default:
                // Any other link is treated as a programming error and throws.
                throw new IllegalStateException();
        }
    }
}
