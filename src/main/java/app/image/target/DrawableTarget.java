package app.image.target;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import y2.d_2;

/**
 * Routes every load callback into setDrawable, tagged with the state it came from.
 */
public abstract class DrawableTarget<T extends View> extends d_2 {

    public DrawableTarget(View view) {super(view);}

    @Override
    public void b(Drawable placeholder) {
        setDrawable(placeholder, DrawableState.PLACEHOLDER);
    }

    @CallSuper
    @Override
    public void c(@NonNull Object resource, @Nullable z2.d_2 transition) {
        // The resource must be a Drawable, or this cast throws ClassCastException.
        setDrawable((Drawable) resource, DrawableState.RESOURCE);
    }

    @Override
    public void d(@Nullable Drawable error) {
        setDrawable(error, DrawableState.ERROR);
    }

    @CallSuper
    @Override
    public void j(@Nullable Drawable placeholder) {
        // Shows the same placeholder state as the callback that passes a placeholder drawable.
        setDrawable(placeholder, DrawableState.PLACEHOLDER);
    }

    public abstract void setDrawable(@Nullable Drawable drawable, @NonNull DrawableState state);

    public enum DrawableState { RESOURCE, PLACEHOLDER, ERROR }
}
