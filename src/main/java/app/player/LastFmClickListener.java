/*
 * Click handler that onViewCreated sets on the collapsed player's progress bar; each click opens
 * the fragment's LASTFM segment information.
 */
package app.player;

import android.view.View;

import app.detail.SegmentPagerAdapter;

import app.nowplaying.player.BasePlayerSegmentFragment;

import java.util.Objects;

public final class LastFmClickListener implements View.OnClickListener {
    public final CollapsedPlayerFragment2 fragment;

    public LastFmClickListener(final CollapsedPlayerFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        final BasePlayerSegmentFragment fragment = this.fragment;
        // The listener holds the fragment for as long as the progress bar keeps it; onDestroyView
        // clears it from the bar.
        Objects.requireNonNull(fragment);
        fragment.showSegmentInformation(SegmentPagerAdapter.Segment.LASTFM);
    }
}
