package app.util2;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.view.View;

import com.bumptech.glide.load.engine.GlideException;

import java.util.Iterator;

import j1.b_2;
import j1.c_2;
import j1.d_2;

import v1.u_2;

import image.request.f_2;

import y2.i_2;

/**
 * Builds a palette from a loaded bitmap in the background. If the request fails and is not
 * cancelled, the fixed tintList is applied directly.
 */
public final class TintBackgroundRequestListener implements f_2 {
    public final CancellationSignal cancellationSignal;
    public final View[] views;
    public final ColorStateList tintList;
    public final d_2[] targets;
    public final boolean animate;

    public TintBackgroundRequestListener(final CancellationSignal cancellationSignal, final ColorStateList tintList, final d_2[] targets, final View[] views, final boolean animate) {
        this.cancellationSignal = cancellationSignal;
        this.tintList = tintList;
        this.targets = targets;
        this.views = views;
        this.animate = animate;
    }

    @Override
    public boolean b(final Object $resource, final Object model, final i_2 target, final e2.a dataSource, final boolean isFirstResource) {
        final Drawable resource = (Drawable) $resource;
        final Bitmap bitmap;
        if (resource instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) resource).getBitmap();
        } else bitmap = null;
        // Drawables that are not bitmap-backed leave the views untouched.
        if (bitmap != null) {
            Bitmap.Config config = bitmap.getConfig();
            // getConfig can return null for some bitmaps, so RGB_565 gives copy a config.
            if (config == null) config = Bitmap.Config.RGB_565;
            // The background task reads this immutable copy, not the drawable's own bitmap. A
            // failed copy skips tinting.
            final Bitmap copy = bitmap.copy(config, false);
            if (copy != null) {
                final b_2.b_3 builder = new b_2.b_3(copy);
                final u_2 additionalSwatches = u_2.o0(targets);
                // Each target is added only once; entries already in the builder are skipped.
                for(final Iterator<?> it = additionalSwatches.z0().b; it.hasNext();) {
                    final d_2 swatch = (d_2) it.next();
                    if (!builder.b.contains(swatch)) builder.b.add(swatch);
                }
                final CancellationSignal cancellationSignal = this.cancellationSignal;
                final d_2[] swatches = targets;
                final ColorStateList tintList = this.tintList;
                final PaletteAsyncListener listener = new PaletteAsyncListener(this, copy, cancellationSignal, swatches, tintList);
                final c_2 task = new c_2(builder, listener);
                // The thread-pool executor lets this run alongside other tasks instead of waiting
                // on the serial default.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder.a);
            }
        }
        return false;
    }

    /**
     * With animate set, each view goes through ViewTintConsumer; otherwise the tint is set at
     * once.
     */
    public final void applyTint(final ColorStateList tintList) {
        final u_2 stream = u_2.l0(views);
        if (animate) stream.P(new ViewTintConsumer(tintList));
        else {
            for(final Iterator<?> it = stream.b; it.hasNext();) {
                final View view = (View) it.next();
                view.setBackgroundTintList(tintList);
            }
        }
    }

    @Override
    public boolean j(final GlideException exception, final Object model, final i_2 imageTarget, final boolean isFirstResource) {
        final CancellationSignal cancellationSignal = this.cancellationSignal;
        // A null signal means the request cannot be cancelled. A cancelled one leaves the views
        // untouched.
        if (cancellationSignal == null) ;
        else if (cancellationSignal.isCanceled()) return false;
        applyTint(tintList);
        return false;
    }
}
