/*
 * Finds the channel row a context menu click belongs to and acts on the chosen entry. Three
 * entries open the fragment's navigation dialog on their matching segment page. The web entry
 * builds a search intent from the segment the adapter holds for the channel. A click that cannot
 * be tied to a row is reported as unhandled.
 */
package app.channels;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.einzelcode.woofmoo.R;

import app.detail.SegmentInfoDialog;
import app.detail.SegmentPagerAdapter;
import app.feed2.LiveShowLoader;

/**
 * Handles the items of a channel row's segment information menu. The menu info carries the row
 * position.
 */
public final class ContextMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final NavigationChannelsFragment fragment;
    public final ContextMenu.ContextMenuInfo menuInfo;

    public ContextMenuItemClickListener(final NavigationChannelsFragment fragment,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
        this.fragment = fragment;
        this.menuInfo = menuInfo;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        final NavigationChannelsFragment fragment = this.fragment;
        final ChannelListFragment adapter = fragment.adapter;
        // Without an adapter, or with menu info of another kind, no row can be found, and false
        // tells the menu the click was not consumed.
        if (adapter == null || !(menuInfo instanceof ChannelListFragment.ContextMenuPositionInfo)) {
            return false;
        }
        // A null item for the menu's position also ends the click unhandled.
        final ChannelItem channelItem = adapter.getItem(((ChannelListFragment.ContextMenuPositionInfo) menuInfo).getPosition());
        if (channelItem == null) {
            return false;
        }

        final int itemId = item.getItemId();
        if (itemId == R.id.segment_info_lastfm) {
            fragment.showNavigationDialog(channelItem, SegmentPagerAdapter.Segment.LASTFM);
        } else if (itemId == R.id.segment_info_discogs) {
            fragment.showNavigationDialog(channelItem, SegmentPagerAdapter.Segment.DISCOGS);
        } else if (itemId == R.id.segment_info_spotify) {
            fragment.showNavigationDialog(channelItem, SegmentPagerAdapter.Segment.SPOTIFY);
        } else if (itemId == R.id.segment_info_web) {
            // The search is started only when some activity resolves it.
            final LiveShowLoader.LiveSegment segment = adapter.getSegmentForChannel(channelItem.channel.channelId);
            // Without a current segment or a title this entry does nothing, yet it still counts as
            // handled.
            if (segment != null && segment.title != null) {
                final Intent intent = SegmentInfoDialog.buildWebSearchIntent(segment.title, segment.artist, segment.album);
                final PackageManager packageManager = fragment.requireContext().getPackageManager();
                if (intent != null && intent.resolveActivity(packageManager) != null) {
                    fragment.startActivity(intent);
                }
            }
        } else {
            // Entries with any other id fall through as unhandled.
            return false;
        }
        return true;
    }
}
