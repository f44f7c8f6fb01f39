/*
 * Opens the segment information tab of the current segment fragment when clicked, doing nothing
 * when there is no current segment fragment.
 */
package app.playerui;

import android.view.View;
import android.widget.ImageButton;

import app.detail.SegmentPagerAdapter;
import app.nowplaying.player.BasePlayerSegmentFragment;

public final class LastFmClickListener implements View.OnClickListener {

    public final TransportFragment fragment;

    public LastFmClickListener(TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        final TransportFragment fragment = this.fragment;
        final ImageButton infoButton = fragment.infoButton;
        final BasePlayerSegmentFragment segmentFragment = fragment.getCurrentFragment();
        // The detail requested is always the LASTFM segment page.
        if (segmentFragment != null)
            segmentFragment.showSegmentInformation(SegmentPagerAdapter.Segment.LASTFM);
    }
}
