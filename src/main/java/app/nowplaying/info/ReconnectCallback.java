/*
 * Transition listener that reloads the fragment's image when a transition finishes, but only if
 * the fragment is still attached to a live activity.
 */
package app.nowplaying.info;

import android.content.Context;

import app.util.AppHelpers;

import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

public class ReconnectCallback extends TransitionListenerAdapter {

    public final SegmentLastfmFragment owner;

    public ReconnectCallback(SegmentLastfmFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        // getContext is used instead of requireContext because it returns null after detach rather
        // than throwing.
        final Context context = owner.getContext();

        // Loads only when getContext gives a context whose activity is not destroyed.
        if (context != null && !AppHelpers.isActivityDestroyed(context)) {
            owner.loadImage();
        }
    }
}
