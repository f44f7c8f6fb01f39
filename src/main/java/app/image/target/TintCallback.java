package app.image.target;

import java.util.Objects;

import y2.h_2;

/**
 * Size callback of an {@link ImageViewTintTarget}, forwarding the size to the wrapped callback.
 */
public final class TintCallback implements h_2 {
    public final ImageViewTintTarget target;
    public final h_2 callback;

    public TintCallback(ImageViewTintTarget target, h_2 callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void b(int w, int h) {
        // Throws if the target is null; otherwise the size is passed on unchanged.
        Objects.requireNonNull(this.target);
        this.callback.b(w, h);
    }
}
