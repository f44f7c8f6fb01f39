/*
 * Base for context tasks that take Long parameters and hand their result to deliverResult after
 * post-execution, unless the task was canceled. Subclasses provide the background work and may use
 * the done and projection fields.
 */
package app.browser.support;

import android.content.Context;
import android.os.CancellationSignal;

import task.ContextTask;

public abstract class QueryTask<R> extends ContextTask<Long, Void, R> {
    public boolean done;
    public String[] projection;

    public QueryTask(Context context, CancellationSignal cancellationSignal) {
        super(context, cancellationSignal, null);
    }

    @Override
    public void onPostExecute(R result) {
        super.onPostExecute(result);

        // A canceled task still runs the superclass post-execute step but delivers nothing.
        if (!isCanceled()) {
            deliverResult(result, 0, 0);
        }
    }
}
