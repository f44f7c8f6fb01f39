package app.spotify.search;

import android.content.Context;

import app.util.AppHelpers;

public class OfflineFallbackCallback extends q1.e0_2 {

    public final Context context;
    public final Runnable fallback;

    public OfflineFallbackCallback(SpotifyTrackItem visitor, Context context, Runnable onFailure) {
        this.context = context;
        fallback = onFailure;
    }

    @Override
    public void e(q1.a0_2 err) {
        if (!AppHelpers.isActivityDestroyed(context))
            fallback.run();
    }

}
