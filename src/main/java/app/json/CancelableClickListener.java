/*
 * Defers a call to DiscogsRequests.deleteCollectionInstance until a view is clicked. The
 * constructor captures every argument in final fields, and onClick forwards them unchanged each
 * time, unless the cancellation signal has already fired.
 */
package app.json;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import discogs.DiscogsRequests;

public final class CancelableClickListener implements View.OnClickListener {
    public final CancellationSignal signal;
    public final String name;
    public final Context context;
    public final long startTime;
    public final long endTime;
    public final long timeout;
    public final Handler handler;
    public final int flags;
    public final Parcelable extra;

    /**
     * The parameter order (signal before context) differs from the forwarded call's order (context
     * before signal), so keep both in step when editing either.
     */
    public CancelableClickListener(CancellationSignal signal, Context context, String name,
                            long startTime, long endTime, long timeout,
                            Handler handler, int flags, Parcelable extra) {
        this.signal = signal;
        this.context = context;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeout = timeout;
        this.handler = handler;
        this.flags = flags;
        this.extra = extra;
    }

    @Override
    public void onClick(View v) {
        CancellationSignal signal = this.signal;
        // A null signal never blocks the call. The check runs on every click, so cancelling after
        // construction still stops later clicks.
        if (signal == null || !signal.isCanceled()) {
            DiscogsRequests.deleteCollectionInstance(context, signal, name, startTime, endTime,
                    timeout, handler, flags, extra);
        }
    }
}
