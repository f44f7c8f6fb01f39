/*
 * Callback run with a SegmentLastfmFragment to set up that page of its SegmentInfoDialog. While
 * the page has a view, it expands the artwork area only if it is not yet expanded, was not
 * restored from saved state, is in portrait and the dialog's segment has images. It then fills in
 * the details if the page is visible to the user. Nothing happens while the fragment has no view.
 */
package app.detail;

import android.content.res.Configuration;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.json.TrackInfo;

import app.nowplaying.info.SegmentLastfmFragment;

import java.util.Objects;

import androidx.transition.TransitionManager;

import com.annimon.stream.function.Consumer;

public final class ConfigurationConsumer
        implements Consumer {

    public final SegmentInfoDialog fragment;

    public ConfigurationConsumer(final SegmentInfoDialog fragment_) {
        fragment = fragment_;
    }

    @Override
    public final void accept(final Object o_) {
        final SegmentInfoDialog fragment_ = fragment;
        final SegmentLastfmFragment lastfmFragment = (SegmentLastfmFragment) o_;
        Objects.requireNonNull(fragment_);
        if (lastfmFragment.getView() != null) {
            if (!lastfmFragment.imageExpanded) {
                if (!lastfmFragment.savedStateRestored) {
                    if (lastfmFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // Only expand if there is an image to show
                        final TrackInfo segment_ = fragment_.segment;
                        if (segment_ != null && !segment_.images.isEmpty()) {
                            final ConstraintLayout containerLayout = lastfmFragment.containerLayout;
                            // The delayed transition must start before setExpanded so the layout
                            // change it triggers is animated; a null transition selects the
                            // platform's default one.
                            if (containerLayout != null)
                                TransitionManager.beginDelayedTransition(containerLayout, null);
                            lastfmFragment.imageExpanded = true;
                            lastfmFragment.setExpanded(true);
                        }
                    }
                }
            }
            if (lastfmFragment.getUserVisibleHint())
                lastfmFragment.populateDetails();
        }
    }
}
