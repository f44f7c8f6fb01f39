/*
 * Click listener that, only when the dialog has a listener set, stores the clicked view's window
 * center as the reveal location before reporting cancellation to that listener.
 */
package app.comment2;

import android.view.View;

import app.util2.ViewUtils;

public final class PostClickListener implements View.OnClickListener {
    public final NewCommentDialog fragment;

    public PostClickListener(final NewCommentDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        NewCommentDialog parent = fragment;
        if (parent.listener != null) {
            parent.setRevealLocation(ViewUtils.getCenterInWindow(v));
            parent.listener.onCancel(parent);
        }
    }
}
