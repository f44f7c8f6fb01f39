/*
 * Handles the link in the downloads empty state. The "queues" id leads to the playlists navigation
 * item in MainActivity; any other id throws IllegalStateException. SINGLE_TOP makes an existing
 * MainActivity at the top of the task receive the intent instead of a new instance starting.
 */
package ui.downloads;

import android.content.Intent;
import android.view.View;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;

public final class PlaylistsNavigationListener implements EmptyFrameLayout.OnInteractionListener {
    public final DownloadsFragment fragment;

    public PlaylistsNavigationListener(DownloadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLinkClicked(View view, String id) {
        if (!id.equals("queues")) {
            throw new IllegalStateException();
        }
        // The context is taken from the fragment at click time, so requireContext throws if the
        // fragment has been detached by then.
        Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, fragment.requireContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_playlists);
        fragment.startActivity(intent);
    }
}
