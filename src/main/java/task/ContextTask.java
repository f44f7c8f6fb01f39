/*
 * Base for background tasks that may outlive their caller. The context is held weakly, subclasses
 * poll an optional cancellation signal, and results go to a handler as messages with a fixed code.
 * onPostExecute finishes a receiver's pending result when one is set.
 */
package task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its context weakly, stops on a cancellation signal and hands its
 * results to a handler as messages.
 */
public abstract class ContextTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Weak so that a running task does not keep an activity or service from being collected.
     * Subclasses must expect getContext to return null partway through.
     */
    public final WeakReference<Context> contextRef;
    /**
     * May be null, and both cancel checks then treat the task as never cancelled.
     */
    public final CancellationSignal cancellationSignal;
    public final ContentObserver observer;
    /**
     * Not final, so the callback can be changed with setCallback while the task runs.
     */
    public Handler handler;
    public int what;
    /**
     * A receiver's pending result, finished once the task has run.
     */
    public BroadcastReceiver.PendingResult pendingResult;

    public ContextTask(Context context, CancellationSignal cancellationSignal) {
        this(context, cancellationSignal, null);
    }

    public ContextTask(Context context, CancellationSignal cancellationSignal, ContentObserver observer) {
        this.contextRef = new WeakReference<>(context);
        this.cancellationSignal = cancellationSignal;
        this.observer = observer;
    }

    /**
     * Returns the context, or null once it is gone.
     */
    public Context getContext() {
        return contextRef.get();
    }

    public boolean isCanceled() {
        return cancellationSignal != null && cancellationSignal.isCanceled();
    }

    public void throwIfCanceled() {
        if (cancellationSignal != null) {
            // Throws OperationCanceledException, which ends doInBackground unless the subclass
            // catches it.
            cancellationSignal.throwIfCanceled();
        }
    }

    /**
     * Results are sent to handler with what as the message code.
     */
    public void setCallback(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public Pair<Handler, Integer> getCallback() {
        return Pair.create(handler, what);
    }

    public Message deliverResult(Object result) {
        // A shorthand that sends result with both arguments set to zero.
        return deliverResult(result, 0, 0);
    }

    /**
     * Sends result to the handler, or nothing without a handler. Returns the message sent.
     */
    public Message deliverResult(Object result, int arg1, int arg2) {
        // The field is read once into a local, so a change made through setCallback between the
        // check and the send cannot null it out.
        final Handler handler = this.handler;
        if (handler == null) {
            return null;
        }
        // The message comes from the handler's pool and is delivered on the handler's thread, not
        // on the task's thread.
        final Message message = handler.obtainMessage(what, arg1, arg2, result);
        handler.sendMessage(message);
        return message;
    }

    @Override
    protected void onPostExecute(Result result) {
        // AsyncTask calls this only for a task that was not cancelled with cancel(); a cancelled
        // task goes to onCancelled instead. Subclasses that override it must call super for the
        // pending result to be finished.
        final BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        if (pendingResult != null) {
            // The field is cleared before finish, so the pending result is finished at most once.
            this.pendingResult = null;
            pendingResult.finish();
        }
    }
}
