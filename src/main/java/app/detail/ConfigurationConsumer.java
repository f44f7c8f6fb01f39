package app.detail;

import android.content.res.Configuration;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.json.TrackInfo;

import app.nowplaying.info.SegmentLastfmFragment;

import java.util.Objects;

import q1.f0_2;

import util.function.f_2;

public final class ConfigurationConsumer
        implements f_2 {

    public final SegmentInfoDialog fragment;

    public ConfigurationConsumer(final SegmentInfoDialog fragment_) {
        fragment = fragment_;
    }

    @Override
    public final void a(final Object o_) {
        final SegmentInfoDialog fragment_ = fragment;
        final SegmentLastfmFragment lastfmFragment = (SegmentLastfmFragment) o_;
        Objects.requireNonNull(fragment_);
        if (lastfmFragment.G != null) {
            if (!lastfmFragment.imageExpanded) {
                if (!lastfmFragment.savedStateRestored) {
                    if (lastfmFragment.p4().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // Only expand if there is an image to show
                        final TrackInfo segment_ = fragment_.segment;
                        if (segment_ != null && !segment_.images.isEmpty()) {
                            final ConstraintLayout containerLayout = lastfmFragment.containerLayout;
                            if (containerLayout != null)
                                f0_2.a(containerLayout, null);
                            // The flag is set first, so later calls skip the expansion.
                            lastfmFragment.imageExpanded = true;
                            lastfmFragment.setExpanded(true);
                        }
                    }
                }
            }
            if (lastfmFragment.I)
                lastfmFragment.populateDetails();
        }
    }
}
