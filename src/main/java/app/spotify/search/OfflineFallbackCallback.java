/*
 * Runs a stored fallback action when an observed transition ends, but only while the activity
 * behind the stored context is not destroyed, so a torn-down screen is left alone.
 */
package app.spotify.search;

import android.content.Context;

import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import app.util.AppHelpers;

public class OfflineFallbackCallback extends TransitionListenerAdapter {

    public final Context context;
    public final Runnable fallback;

    public OfflineFallbackCallback(SpotifyTrackItem visitor, Context context, Runnable onFailure) {
        this.context = context;
        fallback = onFailure;
    }

    @Override
    public void onTransitionEnd(Transition err) {
        if (!AppHelpers.isActivityDestroyed(context))
            fallback.run();
    }

}
