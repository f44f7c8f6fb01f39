package app.archive.segments;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.CancellationSignal;
import android.view.View;

public final class IdBatchClickListener implements View.OnClickListener {
   public final CancellationSignal cancellationSignal;
   public final Context context;
   public final ContentObserver observer;
   public final Uri[] uris;

   public IdBatchClickListener(CancellationSignal cancellationSignal, Context context, ContentObserver observer, Uri[] uris) {
      this.cancellationSignal = cancellationSignal;
      this.context = context;
      this.observer = observer;
      this.uris = uris;
   }

   @Override
   public final void onClick(View view) {
      if (this.cancellationSignal == null || !this.cancellationSignal.isCanceled()) {
         DownloadHelper.LoadSegmentsTask task = new DownloadHelper.LoadSegmentsTask(this.context, this.cancellationSignal, this.observer);
         // This is set before execute so the background work sees it from the start.
         task.notifyOnChange = false;
         v1.u_2 uriStream = v1.u_2.l0(this.uris);
         // A non-numeric last path segment makes parseId throw and stops the click.
         w1.e0_2 toId = (w1.e0_2<Uri>) ContentUris::parseId;
         z1.d0_2 ids = new z1.d0_2<>(uriStream.b, toId);
         // skip ids that could not be parsed (-1)
         w1.v_2 hasId = new w1.v_2(NoIdPredicate.INSTANCE);
         long[] idArray = x1.b_2.b(new z1.j_2(ids, hasId));
         // No task starts when no ids remain, for example when every URI lacked an id.
         if(idArray.length > 0) {
            task.execute(v1.o_2.B(idArray).g().x0(ObjectArrayFactory.INSTANCE));
         }
      }

   }
}
