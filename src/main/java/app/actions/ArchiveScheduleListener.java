/*
 * Turns a link click in an empty-state layout of PlaylistsFragment into a request that
 * MainActivity show a navigation item. The link ID "archive" selects the archive item and
 * "schedule" the schedules item. The item ID travels as an intent extra, and startActivity is
 * called from the fragment.
 */
package app.actions;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;

public final class ArchiveScheduleListener implements EmptyFrameLayout.OnInteractionListener {

    public final PlaylistsFragment fragment;

    public ArchiveScheduleListener(PlaylistsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLinkClicked(View v, String id) {
        Fragment fragment = this.fragment;
        int itemId;
        // Any other link ID throws IllegalStateException, so each link in that layout needs a case
        // here.
        switch (id) {
            case "archive":
                itemId = R.id.nav_archive;
                break;

            case "schedule":
                itemId = R.id.nav_schedules;
                break;

            default:
                throw new IllegalStateException();
        }

        // Open the chosen navigation item in the existing MainActivity.
        {
            Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null,
                    fragment.requireContext(), MainActivity.class);
            // With SINGLE_TOP, a MainActivity already at the top receives this intent instead of a
            // second instance being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, itemId);
            fragment.startActivity(intent);
        }
    }

}
