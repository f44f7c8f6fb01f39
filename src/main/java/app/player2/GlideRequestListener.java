/*
 * The return value follows Glide's contract: true tells Glide the event was handled. So once the
 * owner's cancellation signal fires, Glide leaves the target untouched and the callback is
 * skipped.
 */
package app.player2;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/** Runs the callback when an image load ends, unless the owner's loading was cancelled. */
public class GlideRequestListener implements RequestListener {
    public final ShowDialogFragment owner;
    public final Runnable onLoaded;

    public GlideRequestListener(final ShowDialogFragment owner, final Runnable onLoaded) {
        this.owner = owner;
        this.onLoaded = onLoaded;
    }

    @Override
    public boolean onResourceReady(final Object resource, final Object model, final Target target,
                                   final DataSource dataSource, boolean isFirstResource) {
        // Loads that use this listener must produce a Drawable, or this cast throws.
        final Drawable resource1 = (Drawable) resource;
        final boolean isCanceled;
        // The signal is checked per event, so a cancel that happens between request start and
        // completion still suppresses the callback.
        if (owner.cancellationSignal.isCanceled()) {
            isCanceled = true;
        } else {
            onLoaded.run();
            isCanceled = false;
        }
        return isCanceled;
    }

    @Override
    public boolean onLoadFailed(final GlideException e, final Object model, final Target target,
                                boolean isFirstResource) {
        final boolean isCanceled;
        // Failure is treated like success: unless cancelled, the callback still runs, and
        // returning false lets Glide apply its error handling to the target.
        if (owner.cancellationSignal.isCanceled()) {
            isCanceled = true;
        } else {
            onLoaded.run();
            isCanceled = false;
        }
        return isCanceled;
    }
}
