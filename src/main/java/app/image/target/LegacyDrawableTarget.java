/*
 * Follows the same pattern as DrawableTarget but on ViewTarget: each load callback calls
 * setDrawable with the matching DrawableState. getSize wraps Glide's callback in an InsetCallback
 * so the requested size leaves room for inset on every side.
 */
package app.image.target;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.image.target.DrawableTarget.DrawableState;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

@Deprecated
public abstract class LegacyDrawableTarget<V extends View> extends ViewTarget {
    /**
     * Pixels taken off each side of the measured size; zero or negative leaves the size unchanged.
     */
    public int inset = 0;

    public LegacyDrawableTarget(View view) {super(view);}

    @Override
    public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
        setDrawable((Drawable) resource, DrawableState.RESOURCE);
    }

    @CallSuper
    @Override
    public void onLoadFailed(@Nullable Drawable error) {
        setDrawable(error, DrawableState.ERROR);
    }

    @CallSuper
    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        setDrawable(placeholder, DrawableState.PLACEHOLDER);
    }

    @CallSuper
    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // Among these overrides only clearing calls up to ViewTarget first, then replaces the
        // drawable with the placeholder.
        super.onLoadCleared(placeholder);
        setDrawable(placeholder, DrawableState.PLACEHOLDER);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        super.getSize(new InsetCallback(this, cb));
    }

    public abstract void setDrawable(@Nullable Drawable drawable, @NonNull DrawableState state);
}
