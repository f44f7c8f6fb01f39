/*
 * Receives androidx Palette's asynchronous result for one bitmap and turns it into a single
 * ColorStateList handed to owner.applyTint. All inputs are fixed at construction, and the listener
 * keeps no other state.
 */
package app.util2;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.CancellationSignal;

import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import com.annimon.stream.Stream;

/**
 * Tints the owner's views with the first swatch the palette holds for targets, in their order, or
 * with the dominant swatch when there are no targets or for a null target. Without a swatch fallbackTint is used. A
 * cancelled signal leaves the views untouched. The bitmap copy is recycled either way.
 */
public final class PaletteAsyncListener implements Palette.PaletteAsyncListener {
    public final TintBackgroundRequestListener owner;
    public final Bitmap bitmap;
    public final CancellationSignal cancellationSignal;
    public final Target[] targets;
    public final ColorStateList fallbackTint;

    public PaletteAsyncListener(final TintBackgroundRequestListener owner, final Bitmap bitmap, final CancellationSignal cancellationSignal, final Target[] targets, final ColorStateList fallbackTint) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.cancellationSignal = cancellationSignal;
        this.targets = targets;
        this.fallbackTint = fallbackTint;
    }

    @Override
    public void onGenerated(final Palette palette) {
        // The bitmap is recycled before the cancellation check so the early return still frees it;
        // Palette has finished reading the bitmap by the time onGenerated runs.
        bitmap.recycle();
        // A null signal counts as never cancelled.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            return;
        }
        // A null target stands for the dominant swatch.
        final Palette.Swatch swatch = palette == null ? null
                : (Palette.Swatch) Stream.of(targets == null ? new Target[] { null } : targets)
                        .map(new MapLookupFunction(palette))
                        .withoutNulls()
                        .findFirst()
                        .orElse(null);
        // fallbackTint is passed on as given, null included.
        owner.applyTint(swatch != null ? ColorStateList.valueOf(swatch.getRgb()) : fallbackTint);
    }
}
