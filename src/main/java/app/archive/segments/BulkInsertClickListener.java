/*
 * Click handler that hands a fixed array of ContentValues to a new
 * ProviderBatchOps.ShowValuesTask. The handler runs only while its optional CancellationSignal has
 * not been canceled. It holds the context, observer and values from construction and reuses them
 * on every click.
 */
package app.archive.segments;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.os.CancellationSignal;
import android.view.View;

public final class BulkInsertClickListener implements View.OnClickListener {
   public final CancellationSignal cancellationSignal;
   public final Context context;
   public final ContentObserver observer;
   public final ContentValues[] values;

   public BulkInsertClickListener(CancellationSignal cancellationSignal, Context context, ContentObserver observer, ContentValues[] values) {
      this.cancellationSignal = cancellationSignal;
      this.context = context;
      this.observer = observer;
      this.values = values;
   }

   @Override
   public final void onClick(View view) {
      // A null signal means the click is never blocked. A canceled signal turns every later click
      // into a no-op, so nothing is started after cancellation.
      if (this.cancellationSignal == null || !this.cancellationSignal.isCanceled()) {
         // A fresh task is built on each click because an AsyncTask instance can be executed only
         // once. Reusing one would throw on the second click.
         ProviderBatchOps.ShowValuesTask task = new ProviderBatchOps.ShowValuesTask(this.context, this.observer, this.cancellationSignal);
         task.archivedEnabled = false;
         task.execute(this.values);
      }

   }
}
