/*
 * Handles link taps reported through EmptyFrameLayout.OnInteractionListener by asking MainActivity
 * to show a navigation destination. onLinkClicked maps the link text to a navigation item id. It
 * then starts MainActivity with an action and extra that name that item.
 */
package app.episodes2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;

public final  class NavigationClickListener implements EmptyFrameLayout.OnInteractionListener {

    public final FavoriteEpisodesFragment fragment;

    public NavigationClickListener(FavoriteEpisodesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final  void onLinkClicked(View view, String text) {
        FavoriteEpisodesFragment fragment = this.fragment;
        int i;
        // Only "playlists" and "archive" are accepted; any other link text throws
        // IllegalStateException.
        switch (text) {
            case "playlists":
                i = R.id.nav_playlists;
                break;

            case "archive":
                i = R.id.nav_archive;
                break;

            default:
                throw new IllegalStateException();
        }
        // requireContext throws if the fragment is not attached.
        Context context = fragment.requireContext();
        Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already at the top of the task receives the intent
        // instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, i);
        fragment.startActivity(intent);
    }
}
