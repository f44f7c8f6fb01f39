/*
 * Click handler that reinserts a saved array of episode bookmark values through
 * ArchiveEpisodeValuesTask, passing the observer and cancellation signal along. A null signal
 * always lets the task run, and a canceled signal makes the click do nothing.
 */
package app.archive.segments;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.os.CancellationSignal;
import android.view.View;

/**
 * Undoes removed episode bookmarks: inserts the removed rows' values again.
 */
public final class BookmarkEpisodeRemoveUndoAction implements View.OnClickListener {
   public final CancellationSignal cancellationSignal;
   public final Context context;
   public final ContentObserver observer;
   public final ContentValues[] values;

   public BookmarkEpisodeRemoveUndoAction(CancellationSignal cancellationSignal, Context context, ContentObserver observer, ContentValues[] values) {
      this.cancellationSignal = cancellationSignal;
      this.context = context;
      this.observer = observer;
      this.values = values;
   }

   @Override
   public final void onClick(View view) {
      // Each click starts a new task with the same array, so two clicks submit the values twice.
      if (this.cancellationSignal == null || !this.cancellationSignal.isCanceled()) {
         ProviderBatchOps.ArchiveEpisodeValuesTask task = new ProviderBatchOps.ArchiveEpisodeValuesTask(this.context, this.observer, this.cancellationSignal);
         task.execute(this.values);
      }

   }
}
