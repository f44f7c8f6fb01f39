/*
 * Holds the arguments for DiscogsRequests.deleteWantlistItem and forwards them on each click of a
 * view, skipping the call once the stored cancellation signal is canceled. Nothing changes after
 * construction, so repeated clicks repeat the identical call.
 */
package app.json;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import discogs.DiscogsRequests;

public final class HandlerClickListener implements View.OnClickListener {
    public final CancellationSignal signal;
    public final String name;
    public final Context context;
    public final long startTime;
    public final Handler handler;
    public final int flags;
    public final Parcelable extra;

    public HandlerClickListener(CancellationSignal signal, Context context, String name,
                            long startTime, Handler handler, int flags, Parcelable extra) {
        this.signal = signal;
        this.context = context;
        this.name = name;
        this.startTime = startTime;
        this.handler = handler;
        this.flags = flags;
        this.extra = extra;
    }

    @Override
    public void onClick(View v) {
        CancellationSignal signal = this.signal;
        // A null signal lets the call through. Cancellation is checked at click time, so
        // cancelling after construction still stops it.
        if (signal == null || !signal.isCanceled()) {
            DiscogsRequests.deleteWantlistItem(context, signal, name, startTime, handler, flags, extra);
        }
    }
}
