package app.image.target;

import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumSet;

import app.image.target.DrawableTarget.DrawableState;
import y2.e_2;
import y2.h_2;

public class ImageViewTintTarget extends e_2 {
    /** Tint mode applied while the drawable state is one of {@link #tintStates}. */
    public PorterDuff.Mode tintMode;

    public EnumSet<DrawableState> tintStates = EnumSet.allOf(DrawableState.class);

    public ImageViewTintTarget(ImageView view) {
        super(view);
        // Uses the view's own tint mode when it has one, and SRC_IN otherwise.
        if ((tintMode = view.getImageTintMode()) == null) {
            tintMode = PorterDuff.Mode.SRC_IN;
        }
    }

    @Override
    public void c(@NonNull Object resource, @Nullable z2.d_2 transition) {
        super.c((Drawable) resource, transition);
        // The tint mode is set after the resource is in place.
        applyTint(DrawableState.RESOURCE);
    }

    @Override
    public void d(@Nullable Drawable error) {
        o(null);
        b(error);
        applyTint(DrawableState.ERROR);
    }

    @Override
    public void e(@Nullable Drawable placeholder) {
        o(null);
        b(placeholder);
        applyTint(DrawableState.PLACEHOLDER);
    }

    @Override
    public void g(@Nullable Drawable placeholder) {
        c.a();
        final Animatable animatable = this.d;
        if (animatable != null) {
            // Stops any running animation before the placeholder replaces its drawable.
            animatable.stop();
        }
        o(null);
        b(placeholder);
        applyTint(DrawableState.PLACEHOLDER);
    }

    @Override
    public void h(h_2 cb) {
        // The wrapper passes sizes through unchanged.
        super.h(new TintCallback(this, cb));
    }

    public final ImageViewTintTarget applyTint(DrawableState state) {
        ((ImageView) this.b).setImageTintMode(tintStates.contains(state) ? tintMode : PorterDuff.Mode.DST);
        return this;
    }
}
