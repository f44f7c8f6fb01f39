/*
 * On a click, gets the fragment for the content pager's current page and hands it the expanded
 * player's floating action button through attachFab. Pages that do not implement
 * PlayerPageCallbacks leave the button untouched.
 */
package app.player.expanded;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabClickListener implements View.OnClickListener {

    public final ExpandedPlayerFragment fragment;

    public FabClickListener(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ExpandedPlayerFragment fragment = this.fragment;
        FloatingActionButton fab = fragment.fab;
        int index = fragment.contentPager.getCurrentItem();
        Fragment page;
        // A current item outside 0..getCount()-1 gives no page. For example, -1 or any index on an empty
        // adapter attaches nothing.
        if (index < 0 || index >= fragment.pagerAdapter.getCount()) {
            page = null;
        } else {
            page = fragment.pagerAdapter.getFragment(index);
        }

        // instanceof is false for null, so a missing page is skipped here as well.
        if (page instanceof PlayerPageCallbacks) {
            ((PlayerPageCallbacks) page).attachFab(fragment.fab);
        }
    }
}
