package app.archive.segments;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.view.View;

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
         AsyncTask task = new DownloadHelper.CountTask(this.context, this.cancellationSignal, this.observer);
         v1.u_2 uriStream = v1.u_2.l0(this.uris);
         w1.e0_2 toId = (w1.e0_2<Uri>) ContentUris::parseId;
         // Each URI's trailing number becomes a Long for CountTask. A non-numeric last segment
         // makes parseId throw.
         task.execute(v1.o_2.B(x1.b_2.b(new z1.d0_2<>(uriStream.b, toId))).g().x0(LongArrayFactory.INSTANCE));
      }

   }
}
