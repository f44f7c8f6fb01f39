/*
 * Pager adapter that creates a new TransportSegmentFragment for each page requested, passing the
 * page's item id together with the adapter's minId, maxId and uri as the fragment's segment
 * arguments.
 */
package app.playerui;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.nowplaying.player.BasePlayerSegmentFragment;
import app.nowplaying.player.BundlePagerAdapter;

import java.util.List;

import androidx.fragment.app.FragmentManager;

public final class SegmentPagerAdapter extends BundlePagerAdapter {

  public SegmentPagerAdapter(final FragmentManager manager, final List<Bundle> bundles) {
    super(manager, null);
  }

  @Override
  @NonNull
  public Fragment getItem(final int i) {
    final long itemId = this.getItemId(i);
    final Integer minId = this.minId;
    final Integer maxId = this.maxId;
    final Uri uri = this.uri;
    final int mode = TransportSegmentFragment.MIN_SEGMENT_MODE;

    // Pack the segment arguments
    final Bundle arguments = new Bundle(4);
    BasePlayerSegmentFragment.putSegmentArguments(arguments, itemId, minId, maxId, uri);

    final Fragment result = new TransportSegmentFragment();
    // Values set as arguments, not through a constructor, are kept when the FragmentManager
    // recreates the fragment.
    result.setArguments(arguments);
    return result;
  }
}
