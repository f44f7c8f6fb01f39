/*
 * Funnels each Glide view-target callback (loading, ready, failed, cleared) into one abstract
 * setDrawable call, tagging the drawable with a DrawableState so subclasses can treat placeholder,
 * loaded and error images differently.
 */
package app.image.target;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class DrawableTarget<T extends View> extends CustomViewTarget {

    public DrawableTarget(View view) {super(view);}

    @Override
    public void onResourceCleared(Drawable placeholder) {
        setDrawable(placeholder, DrawableState.PLACEHOLDER);
    }

    @CallSuper
    @Override
    public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
        // Casts the resource to Drawable, so a request loading any other resource type throws
        // ClassCastException here.
        setDrawable((Drawable) resource, DrawableState.RESOURCE);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable error) {
        setDrawable(error, DrawableState.ERROR);
    }

    @CallSuper
    @Override
    public void onResourceLoading(@Nullable Drawable placeholder) {
        setDrawable(placeholder, DrawableState.PLACEHOLDER);
    }

    /**
     * Receives null when Glide supplies no placeholder or error drawable; clearing and loading
     * both report PLACEHOLDER.
     */
    public abstract void setDrawable(@Nullable Drawable drawable, @NonNull DrawableState state);

    public enum DrawableState { RESOURCE, PLACEHOLDER, ERROR }
}
