package app.image.target;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.image.target.DrawableTarget.DrawableState;
import y2.h_2;
import y2.j_2;

@Deprecated
public abstract class LegacyDrawableTarget<V extends View> extends j_2 {
    /**
     * Subtracted from each side of every size reported through h.
     */
    public int inset = 0;

    public LegacyDrawableTarget(View view) {super(view);}

    @Override
    public void c(@NonNull Object resource, @Nullable z2.d_2 transition) {
        setDrawable((Drawable) resource, DrawableState.RESOURCE);
    }

    @CallSuper
    @Override
    public void d(@Nullable Drawable error) {
        setDrawable(error, DrawableState.ERROR);
    }

    @CallSuper
    @Override
    public void e(@Nullable Drawable placeholder) {
        setDrawable(placeholder, DrawableState.PLACEHOLDER);
    }

    @CallSuper
    @Override
    public void g(@Nullable Drawable placeholder) {
        c.a();
        setDrawable(placeholder, DrawableState.PLACEHOLDER);
    }

    @Override
    public void h(h_2 cb) {
        // Wraps the callback so the reported size is reduced by the inset.
        super.h(new InsetCallback(this, cb));
    }

    public abstract void setDrawable(@Nullable Drawable drawable, @NonNull DrawableState state);
}
