/*
 * On a click, removes the segments named by the stored content URIs, unless the optional
 * cancellation signal has already fired. The trailing numeric id of each URI is read with
 * ContentUris.parseId, ids of -1 are dropped, and the rest go as boxed Longs to one
 * ProviderBatchOps.RemoveSegmentsTask. That task shares the listener's context, signal and
 * observer.
 */
package app.archive.segments;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.CancellationSignal;
import android.view.View;
import com.annimon.stream.operator.LongFilter;
import com.annimon.stream.function.LongPredicate;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;

public final class CancelableQueryClickListener implements View.OnClickListener {

    public final CancellationSignal cancellationSignal;
    public final Context context;
    public final ContentObserver observer;
    public final Uri[] uris;

    public CancelableQueryClickListener(CancellationSignal cancellationSignal, Context context, ContentObserver observer, Uri[] uris) {
        this.cancellationSignal = cancellationSignal;
        this.context = context;
        this.observer = observer;
        this.uris = uris;
    }

    @Override
    public void onClick(View v) {
        final CancellationSignal cancellationSignal = this.cancellationSignal;
        final Context context = this.context;
        final ContentObserver contentObserver = this.observer;
        final Uri[] unselectedUris = uris;

        // A null signal means the click can never be cancelled; a cancelled one makes the click do
        // nothing.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            return;
        }
        final ProviderBatchOps.RemoveSegmentsTask removeSegmentsTask = new ProviderBatchOps.RemoveSegmentsTask(context, cancellationSignal, contentObserver);
        // The task's notifyOnChange flag is switched off before the task is executed.
        removeSegmentsTask.notifyOnChange = false;
        final Stream uriStream = Stream.of(unselectedUris);
        final ToLongFunction parseId = (ToLongFunction<Uri>) ContentUris::parseId;
        final ObjMapToLong idIterator = new ObjMapToLong<>(uriStream.iterator(), parseId);
        // Skip ids equal to -1
        final LongPredicate validIdPredicate = LongPredicate.Util.negate(NegativeIdPredicate.INSTANCE);
        final long[] ids = Operators.toLongArray(new LongFilter(idIterator, validIdPredicate));
        // If the URI array is empty or every URI yields -1, no task is executed at all.
        if (ids.length > 0) {
            removeSegmentsTask.execute(LongStream.of(ids).boxed().toArray(ContentValuesArrayFactory.INSTANCE));
        }
    }
}
