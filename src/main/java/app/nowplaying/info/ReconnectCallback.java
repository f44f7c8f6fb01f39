package app.nowplaying.info;

import android.content.Context;

import app.util.AppHelpers;

import q1.a0_2;
import q1.e0_2;

public class ReconnectCallback extends e0_2 {

    public final SegmentLastfmFragment owner;

    public ReconnectCallback(SegmentLastfmFragment owner) {
        this.owner = owner;
    }

    @Override
    public void e(a0_2 transition) {
        final Context context = owner.f4();

        // Loads only when f4 gives a context whose activity is not destroyed.
        if (context != null && !AppHelpers.isActivityDestroyed(context)) {
            owner.loadImage();
        }
    }
}
