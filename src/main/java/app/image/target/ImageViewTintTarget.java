/*
 * Lets the ImageView's image tint show only while the drawable is in chosen states. Each Glide
 * callback first lets DrawableImageViewTarget set the drawable, then applyTint switches the view's
 * tint mode to tintMode or to DST. DST keeps the destination pixels, so the tint has no visible
 * effect in that state. getSize wraps Glide's size callback in a TintCallback before handing it to
 * the parent.
 */
package app.image.target;

import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumSet;

import app.image.target.DrawableTarget.DrawableState;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

public class ImageViewTintTarget extends DrawableImageViewTarget {
    /** Tint mode applied while the drawable state is one of {@link #tintStates}. */
    public PorterDuff.Mode tintMode;

    /**
     * Defaults to all three states, so every drawable is tinted until entries are removed.
     */
    public EnumSet<DrawableState> tintStates = EnumSet.allOf(DrawableState.class);

    public ImageViewTintTarget(ImageView view) {
        super(view);
        // Captures the view's tint mode at construction, falling back to SRC_IN when none is set,
        // so applyTint can restore it after switching to DST.
        if ((tintMode = view.getImageTintMode()) == null) {
            tintMode = PorterDuff.Mode.SRC_IN;
        }
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition transition) {
        super.onResourceReady((Drawable) resource, transition);
        applyTint(DrawableState.RESOURCE);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable error) {
        super.onLoadFailed(error);
        applyTint(DrawableState.ERROR);
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        super.onLoadStarted(placeholder);
        applyTint(DrawableState.PLACEHOLDER);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        super.onLoadCleared(placeholder);
        applyTint(DrawableState.PLACEHOLDER);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        super.getSize(new TintCallback(this, cb));
    }

    /**
     * Returns this so the call can be chained after changing tintStates.
     */
    public final ImageViewTintTarget applyTint(DrawableState state) {
        ((ImageView) this.view).setImageTintMode(tintStates.contains(state) ? tintMode : PorterDuff.Mode.DST);
        return this;
    }
}
