/*
 * Click handler that converts each held URI to its row id and starts a ProviderBatchOps.CountTask
 * with those ids. The handler is skipped once the optional CancellationSignal is canceled.
 */
package app.archive.segments;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.view.View;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;

public final class IdQueryClickListener implements View.OnClickListener {
   public final CancellationSignal cancellationSignal;
   public final Context context;
   public final ContentObserver observer;
   public final Uri[] uris;

   public IdQueryClickListener(CancellationSignal cancellationSignal, Context context, ContentObserver observer, Uri[] uris) {
      this.cancellationSignal = cancellationSignal;
      this.context = context;
      this.observer = observer;
      this.uris = uris;
   }

   @Override
   public final void onClick(View view) {
      if (this.cancellationSignal == null || !this.cancellationSignal.isCanceled()) {
         // A new task is created on each click because an AsyncTask instance can be executed only
         // once.
         AsyncTask task = new ProviderBatchOps.CountTask(this.context, this.cancellationSignal, this.observer);
         Stream uriStream = Stream.of(this.uris);
         ToLongFunction toId = (ToLongFunction<Uri>) ContentUris::parseId;
         // Every URI contributes one id, in URI order, with no filtering. The primitive longs are
         // boxed and collected into a Long[] through LongArrayFactory for execute.
         task.execute(LongStream.of(Operators.toLongArray(new ObjMapToLong<>(uriStream.iterator(), toId))).boxed().toArray(LongArrayFactory.INSTANCE));
      }

   }
}
