/*
 * Click handler that adds a release to the collection through DiscogsRequests. It passes the
 * captured key, row and track ids, handler, mode and state, and does nothing if its cancellation
 * signal has already fired.
 */
package app.json;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import discogs.DiscogsRequests;

public final class TaskClickListener implements View.OnClickListener {

    public final CancellationSignal cancellationSignal;
    public final Context context;
    public final String key;
    public final long rowId;
    public final long trackId;
    public final Handler handler;
    public final int mode;
    public final Parcelable state;

    public TaskClickListener(CancellationSignal cancellationSignal, Context context,
            String key, long rowId, long trackId, Handler handler, int mode, Parcelable state) {
        super();
        this.cancellationSignal = cancellationSignal;
        this.context = context;
        this.key = key;
        this.rowId = rowId;
        this.trackId = trackId;
        this.handler = handler;
        this.mode = mode;
        this.state = state;
    }

    @Override
    public void onClick(View view) {
	CancellationSignal cancellationSignal = this.cancellationSignal;
	Context context = this.context;
	String key = this.key;
	long rowId = this.rowId;
	long trackId = this.trackId;
	Handler handler = this.handler;
	int mode = this.mode;
	Parcelable state = this.state;
	// A null signal is treated as never canceled, so the request is always sent in that case.
	if ((cancellationSignal == null) || !cancellationSignal.isCanceled()) {
	    DiscogsRequests.addReleaseToCollection(context, cancellationSignal, key,
		    rowId, trackId, handler, mode, state);
	}
    }
}
