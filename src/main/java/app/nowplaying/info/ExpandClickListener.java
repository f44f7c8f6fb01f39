/*
 * Toggles the fragment's cover-art expanded flag on each click. It animates the resulting layout
 * change with an expand or collapse transition, which it picks from the new flag value.
 */
package app.nowplaying.info;

import android.content.Context;
import android.view.View;

import com.einzelcode.woofmoo.R;

import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;

public final class ExpandClickListener implements View.OnClickListener {

    public final SegmentLastfmFragment owner;

    public ExpandClickListener(SegmentLastfmFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {

        final View holderView = owner.imageHolder.getView();

        // Flipped first because both the choice of transition and setExpanded below read the new
        // value.
        owner.imageExpanded = !owner.imageExpanded;
        final Context context = owner.requireContext();
        final TransitionInflater inflater = TransitionInflater.from(context);
        final Transition transition = inflater.inflateTransition(
                owner.imageExpanded ? R.transition.cover_art_expand : R.transition.cover_art_collapse
        );
        // Reloads the image once the transition has ended.
        transition.addListener(new ReconnectCallback(owner));
        // Must run before setExpanded so that the layout change it makes is captured and animated
        // rather than applied at once.
        TransitionManager.beginDelayedTransition(owner.containerLayout, transition);

        owner.setExpanded(owner.imageExpanded);
    }
}
