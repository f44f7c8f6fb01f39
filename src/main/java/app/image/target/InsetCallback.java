/*
 * Wraps a Glide size callback so the size requested for a LegacyDrawableTarget shrinks by the
 * target's inset on both sides before it is passed on.
 */
package app.image.target;

import com.bumptech.glide.request.target.SizeReadyCallback;

/**
 * Reduces the reported size by the target's {@link LegacyDrawableTarget#inset} on each side.
 */
public final class InsetCallback implements SizeReadyCallback {
    public final LegacyDrawableTarget<?> target;
    public final SizeReadyCallback callback;

    public InsetCallback(LegacyDrawableTarget<?> target, SizeReadyCallback callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void onSizeReady(int outWidth, int outHeight) {
        // Read when the size arrives, not at construction, so a later change to inset still
        // applies.
        final int inset = target.inset;
        if (inset > 0) {
            // Doubling by shift covers both edges, clamped at zero: width 100 with inset 8 reports
            // 84, with inset 60 reports 0.
            outWidth = Math.max(0, outWidth - (inset << 1));
            outHeight = Math.max(0, outHeight - (inset << 1));
        }
        callback.onSizeReady(outWidth, outHeight);
    }
}
