/*
 * Loads one random archive entry on a background thread and hands it, together with the
 * caller-supplied extras, to deliverResult as a LoadResult. Nothing is loaded when the context is
 * gone or the task is already cancelled, and the task's own return value is null.
 */
package app.archive;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Parcelable;

import task.ContextTask;
import app.feed2.RandomArchiveLoader;
import okhttp3.CacheControl;

 public final
class ArchiveLoadTask extends ContextTask<Void, Void, Object> {

    public static final
    class LoadResult {
        public final RandomArchiveLoader.ArchiveEntry show;
        public final Parcelable extras;

        LoadResult( RandomArchiveLoader.ArchiveEntry show,  Parcelable extras) {
            this.show = show;
            this.extras = extras;
        }
    }

    public ArchiveLoadTask( Context context,  CancellationSignal cancellationSignal) {
        super(context, cancellationSignal);
    }

     /**
      * Read in doInBackground, so it must be set before the task runs.
      */
     public Parcelable extras;

    @Override
    protected Object doInBackground(Void... meaningless) {
         Context context = getContext();
        if (context != null && !isCancelled()) {
             RandomArchiveLoader loader = new RandomArchiveLoader(context);
            loader.freshCacheControl = CacheControl.FORCE_NETWORK;
             RandomArchiveLoader.ArchiveEntry result = loader.loadInBackground();
            deliverResult(new LoadResult(result, extras), 0, 0);
        }
        return null;
    }
}
