package app.image.target;

import java.util.Objects;

import com.bumptech.glide.request.target.SizeReadyCallback;

/**
 * Size callback of an {@link ImageViewTintTarget}, forwarding the size to the wrapped callback.
 */
public final class TintCallback implements SizeReadyCallback {
    public final ImageViewTintTarget target;
    public final SizeReadyCallback callback;

    public TintCallback(ImageViewTintTarget target, SizeReadyCallback callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void onSizeReady(int w, int h) {
        // Throws if the target is null; otherwise the size is passed on unchanged.
        Objects.requireNonNull(this.target);
        this.callback.onSizeReady(w, h);
    }
}
