/*
 * Runs once the new-comments button has faded and removes it from layout.
 */
package app.comments;

import android.view.View;

/**
 * Hides the "new comments" button once it has faded out.
 */
public final class HideButtonAction implements Runnable {
    public final CommentsBaseFragment owner;

    public HideButtonAction(CommentsBaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The button field may already be null; the action then does nothing.
        if (owner.newDataButton != null) {
            owner.newDataButton.setVisibility(View.GONE);
        }
    }
}
