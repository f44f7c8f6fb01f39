/*
 * Undo action for removed segment bookmarks. A click hands the saved rows to
 * ProviderBatchOps.InsertSegmentsTask, together with the observer and the same signal, unless the
 * shared cancellation signal was canceled first.
 */
package app.archive.segments;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.os.CancellationSignal;
import android.view.View;

/**
 * On click, inserts the removed segment bookmark rows again unless the signal was already
 * canceled.
 */
public final class UndoRemoveClickListener implements View.OnClickListener {
    public final CancellationSignal cancellationSignal;
    public final Context context;
    public final ContentObserver observer;
    public final ContentValues[] values;

    public UndoRemoveClickListener(CancellationSignal cancellationSignal, Context context, ContentObserver observer, ContentValues[] values) {
        this.cancellationSignal = cancellationSignal;
        this.context = context;
        this.observer = observer;
        this.values = values;
    }

    @Override
    public void onClick(View v) {
        // A null signal never blocks the undo; once the signal is canceled, every later click does
        // nothing.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            return;
        }
        new ProviderBatchOps.InsertSegmentsTask(context, observer, cancellationSignal).execute(values);
    }
}
