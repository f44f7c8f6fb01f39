package app.archive.segments;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.CancellationSignal;
import android.view.View;

/**
 * On click, removes the segments behind the given URIs unless the signal was already canceled.
 */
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

        // A null signal never blocks the click; only a canceled one does.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            return;
        }
        final SegmentTasks.RemoveSegmentsTask removeSegmentsTask = new SegmentTasks.RemoveSegmentsTask(context, cancellationSignal, contentObserver);
        removeSegmentsTask.notifyChange = false;
        final v1.u_2 uriStream = v1.u_2.l0(unselectedUris);
        // parseId gives -1 for a URI with no last path segment and throws on a non-numeric one.
        final w1.e0_2 parseId = (w1.e0_2<Uri>) ContentUris::parseId;
        final z1.d0_2 idIterator = new z1.d0_2<>(uriStream.b, parseId);
        // Skip ids equal to -1
        final w1.v_2 validIdPredicate = new w1.v_2(NegativeIdPredicate.INSTANCE);
        final long[] ids = x1.b_2.b(new z1.j_2(idIterator, validIdPredicate));
        // With every id filtered out, no task is started at all.
        if (ids.length > 0) {
            removeSegmentsTask.execute(v1.o_2.B(ids).g().x0(ContentValuesArrayFactory.INSTANCE));
        }
    }
}
