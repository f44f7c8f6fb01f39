/*
 * Opens a MainActivity navigation section when a link in the empty-state layout of the
 * favorite-shows fragment is clicked. The link id selects the menu item, and that item id is sent
 * in an intent for the activity to act on.
 */
package app.favorites3;

import android.content.Intent;
import android.view.View;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;

public final class NavigationLinkListener implements EmptyFrameLayout.OnInteractionListener {
    public final FavoriteShowsFragment fragment;

    public NavigationLinkListener(FavoriteShowsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLinkClicked(final View view, final String linkId) {
        final int menuId;
        // Only the link ids "schedule" and "archive" are mapped, and any other id throws
        // IllegalStateException.
        switch (linkId) {
            case "schedule":
                menuId = R.id.nav_schedules;
                break;
            case "archive":
                menuId = R.id.nav_archive;
                break;
            default:
                throw new IllegalStateException();
        }
        // requireContext throws IllegalStateException when the fragment is not attached.
        final Intent intent = new Intent(
                MainActivity.ACTION_SHOW_NAVIGATION_ITEM,
                null,
                fragment.requireContext(),
                MainActivity.class
        );
        // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to a MainActivity already on top through
        // onNewIntent instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, menuId);
        fragment.startActivity(intent);
    }
}
