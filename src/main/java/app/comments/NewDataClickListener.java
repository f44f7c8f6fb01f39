/*
 * Click handler of the new-comments button.
 */
package app.comments;

import android.view.View;

/**
 * The "new comments" button scrolls the list to its top, where the new comments are, and hides.
 */
public final class NewDataClickListener implements View.OnClickListener {
    public final CommentsBaseFragment owner;

    public NewDataClickListener(CommentsBaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        CommentsBaseFragment owner = this.owner;
        // The list may be gone; the button still animates out.
        if (owner.commentsList != null) {
            owner.commentsList.smoothScrollToPosition(0);
        }
        // Called whether or not a list exists, so the button always leaves.
        owner.animateNewDataButton(false);
    }
}
