/*
 * Glide request listener that tints a set of views from a loaded image. When a bitmap arrives, a
 * copy goes to Palette with any extra targets, and generation runs asynchronously.
 * PaletteAsyncListener receives this listener, the copy, the cancellation signal, the targets and
 * the fallback tint list. When loading fails, applyTint gives the fallback tint list straight to
 * every view unless the signal was cancelled.
 */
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

import androidx.palette.graphics.Palette;

import com.annimon.stream.Stream;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;

public final class TintBackgroundRequestListener implements RequestListener {
    /**
     * May be null, which onLoadFailed treats as not cancelled.
     */
    public final CancellationSignal cancellationSignal;
    public final View[] views;
    public final ColorStateList tintList;
    public final androidx.palette.graphics.Target[] targets;
    public final boolean animate;

    public TintBackgroundRequestListener(final CancellationSignal cancellationSignal, final ColorStateList tintList, final androidx.palette.graphics.Target[] targets, final View[] views, final boolean animate) {
        this.cancellationSignal = cancellationSignal;
        this.tintList = tintList;
        this.targets = targets;
        this.views = views;
        this.animate = animate;
    }

    /**
     * Only a BitmapDrawable with a bitmap starts palette generation; other drawables leave the
     * views untouched here. Returning false lets Glide still deliver the resource to its target.
     */
    @Override
    public boolean onResourceReady(final Object $resource, final Object model, final Target target, final DataSource dataSource, final boolean isFirstResource) {
        final Drawable resource = (Drawable) $resource;
        final Bitmap bitmap;
        if (resource instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) resource).getBitmap();
        } else bitmap = null;
        if (bitmap != null) {
            Bitmap.Config config = bitmap.getConfig();
            // A null config gets RGB_565 so the copy has a format; Palette then works on this
            // private copy rather than on the bitmap Glide hands to the target.
            if (config == null) config = Bitmap.Config.RGB_565;
            final Bitmap copy = bitmap.copy(config, false);
            if (copy != null) {
                final Palette.Builder builder = new Palette.Builder(copy);
                final Stream additionalSwatches = Stream.ofNullable(targets);
                // Null entries in targets are skipped, and a null array adds none.
                for(final Iterator<?> it = additionalSwatches.withoutNulls().iterator(); it.hasNext();) {
                    final androidx.palette.graphics.Target swatch = (androidx.palette.graphics.Target) it.next();
                    builder.addTarget(swatch);
                }
                final CancellationSignal cancellationSignal = this.cancellationSignal;
                final androidx.palette.graphics.Target[] swatches = targets;
                final ColorStateList tintList = this.tintList;
                final PaletteAsyncListener listener = new PaletteAsyncListener(this, copy, cancellationSignal, swatches, tintList);
                builder.generate(listener);
            }
        }
        return false;
    }

    public final void applyTint(final ColorStateList tintList) {
        final Stream stream = Stream.of(views);
        // With animate set, each view goes to ViewTintConsumer; otherwise the tint is set at once.
        if (animate) stream.forEach(new ViewTintConsumer(tintList));
        else {
            for(final Iterator<?> it = stream.iterator(); it.hasNext();) {
                final View view = (View) it.next();
                view.setBackgroundTintList(tintList);
            }
        }
    }

    @Override
    public boolean onLoadFailed(final GlideException exception, final Object model, final Target imageTarget, final boolean isFirstResource) {
        final CancellationSignal cancellationSignal = this.cancellationSignal;
        // A cancelled request applies no tint. Returning false in both cases leaves Glide's own
        // failure handling in place.
        if (cancellationSignal == null) ;
        else if (cancellationSignal.isCanceled()) return false;
        applyTint(tintList);
        return false;
    }
}
