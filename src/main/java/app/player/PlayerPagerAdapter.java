/*
 * Pager adapter that builds a CollapsedPlayerFragment2 for each page, passing the page's item id
 * and the adapter-wide minId, maxId and uri through putSegmentArguments.
 */
package app.player;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.nowplaying.player.BasePlayerSegmentFragment;
import app.nowplaying.player.BundlePagerAdapter;

import java.util.List;

import androidx.fragment.app.FragmentManager;

public final class PlayerPagerAdapter extends BundlePagerAdapter {
    public PlayerPagerAdapter(final FragmentManager manager, final List<Bundle> items) {
        super(manager, null);
    }

    @Override
    public Fragment getItem(final int position) {
        final long id = getItemId(position);
        final Integer minId = this.minId;
        final Integer maxId = this.maxId;
        final Uri uri = this.uri;
        // Sized for the four segment arguments; every call builds a new fragment with fresh
        // arguments.
        final Bundle arguments = new Bundle(4);
        BasePlayerSegmentFragment.putSegmentArguments(arguments, id, minId, maxId, uri);
        final Fragment fragment = new CollapsedPlayerFragment2();
        fragment.setArguments(arguments);
        return fragment;
    }
}
