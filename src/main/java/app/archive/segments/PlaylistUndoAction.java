/*
 * Handles a click on an undo action. It turns the stored item uris back into numeric ids and hands
 * them, boxed as Long arguments, to a new ArchiveSegmentMergeTask, which routes Long ids to
 * queryAndApplyBatchByIds. Nothing runs when the shared cancellation signal has already fired, or
 * when no uri yields an id.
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

/**
 * Undoes added show bookmarks: removes the rows behind the inserted uris by their ids.
 */
public final class PlaylistUndoAction implements View.OnClickListener {
   public final CancellationSignal cancellationSignal;
   public final Context context;
   public final ContentObserver observer;
   public final Uri[] uris;

   public PlaylistUndoAction(CancellationSignal cancellationSignal, Context context, ContentObserver observer, Uri[] uris) {
      this.cancellationSignal = cancellationSignal;
      this.context = context;
      this.observer = observer;
      this.uris = uris;
   }

   @Override
   public final void onClick(View view) {
      // A null signal never counts as cancelled, so in that case the undo always runs.
      if (this.cancellationSignal == null || !this.cancellationSignal.isCanceled()) {
         ProviderBatchOps.ArchiveSegmentMergeTask task = new ProviderBatchOps.ArchiveSegmentMergeTask(this.context, this.observer, this.cancellationSignal);
         // notifyEnabled is passed on as the returnRows flag, so false means the rows are not read
         // back before they are deleted.
         task.notifyEnabled = false;
         Stream uriStream = Stream.of(this.uris);
         // parseId reads the trailing number of each uri; for example, a uri ending in /7 gives 7.
         ToLongFunction toId = (ToLongFunction<Uri>) ContentUris::parseId;
         ObjMapToLong ids = new ObjMapToLong<>(uriStream.iterator(), toId);
         // skip ids that could not be parsed (-1)
         LongPredicate hasId = LongPredicate.Util.negate(NoIdPredicate.INSTANCE);
         long[] idArray = Operators.toLongArray(new LongFilter(ids, hasId));
         // Long arguments are removed by row id.
         if(idArray.length > 0) {
            // The ids are boxed into an Object array, so the task's varargs receive Long elements,
            // which its doInBackground picks out by class.
            task.execute(LongStream.of(idArray).boxed().toArray(ObjectArrayFactory.INSTANCE));
         }
      }

   }
}
