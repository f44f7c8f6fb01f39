/*
 * Click handler that sends a stored love request through LastFmUtil, passing the captured context,
 * handler, mode, both string arguments and the state. It does nothing if its cancellation signal
 * has already fired. Security and I/O failures from the send are swallowed, so a failed click
 * reports nothing from here.
 */
package app.json;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class DownloadClickListener implements View.OnClickListener {

    public final CancellationSignal cancellationSignal;
    public final Context context;
    public final Handler handler;
    public final int mode;
    public final String firstArg;
    public final String secondArg;
    public final Parcelable state;

    public DownloadClickListener(CancellationSignal cancellationSignal, Context context,
            Handler handler, int mode, String firstArg, String secondArg, Parcelable state) {
        super();
        this.cancellationSignal = cancellationSignal;
        this.context = context;
        this.handler = handler;
        this.mode = mode;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.state = state;
    }

    @Override
    public void onClick(View v) {
	CancellationSignal cancellationSignal = this.cancellationSignal;
	Context context = this.context;
	Handler handler = this.handler;
	int mode = this.mode;
	String firstArg = this.firstArg;
	String secondArg = this.secondArg;
	Parcelable state = this.state;
	// A null signal is treated as never canceled, so the request is always sent in that case.
	if ((cancellationSignal == null) || !cancellationSignal.isCanceled()) {
	    try {
		LastFmUtil.sendLoveStored(context, cancellationSignal,
			handler, mode, firstArg, secondArg, state);
	    } catch (GeneralSecurityException | IOException ignored) {
	    }
	}
    }
}
