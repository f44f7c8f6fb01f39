/*
 * Captures the arguments for DiscogsRequests.editWantlistItem, including a tag string and a boxed
 * count. It replays that call on every click unless the cancellation signal has been canceled.
 */
package app.json;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import discogs.DiscogsRequests;

public final class TaggedClickListener implements View.OnClickListener {
    public final CancellationSignal signal;
    public final String name;
    public final Context context;
    public final long startTime;
    public final String tag;
    /**
     * This is a boxed Integer, so it may be null; it is passed through as is, without unboxing
     * here.
     */
    public final Integer count;
    public final Handler handler;
    public final int flags;
    public final Parcelable extra;

    public TaggedClickListener(CancellationSignal signal, Context context, String name,
                        long startTime, String tag, Integer count,
                        Handler handler, int flags, Parcelable extra) {
        this.signal = signal;
        this.context = context;
        this.name = name;
        this.startTime = startTime;
        this.tag = tag;
        this.count = count;
        this.handler = handler;
        this.flags = flags;
        this.extra = extra;
    }

    @Override
    public void onClick(View v) {
        CancellationSignal signal = this.signal;
        // A null signal lets the call through. Cancellation is checked at click time, not at
        // construction.
        if (signal == null || !signal.isCanceled()) {
            DiscogsRequests.editWantlistItem(context, signal, name, startTime, tag, count, handler, flags, extra);
        }
    }
}
