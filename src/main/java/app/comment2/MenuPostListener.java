/*
 * Toolbar menu listener that asks the owning NewCommentDialog to submit its comment when the post
 * action is tapped.
 */
package app.comment2;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.einzelcode.woofmoo.R;

public final class MenuPostListener implements Toolbar.OnMenuItemClickListener {
    public final NewCommentDialog fragment;

    /**
     * @param fragment
     *          The parent creating this listener
     */
    public MenuPostListener(final NewCommentDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        // Returning true marks the post click as consumed; every other item returns false so it
        // stays unhandled here.
        if (item.getItemId() == R.id.action_post) {
            fragment.submitComment();
            return true;
        }
        return false;
    }
}
