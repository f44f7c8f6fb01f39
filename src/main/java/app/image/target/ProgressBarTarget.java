/*
 * Shows Glide results as the foreground of a ProgressBarCompat. Foreground tint mode becomes
 * tintMode for states in tintStates and DST otherwise, which leaves the drawable untinted.
 */
package app.image.target;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalrato.wfmu.widget.ProgressBarCompat;

import java.util.EnumSet;

import app.image.target.DrawableTarget.DrawableState;

public final class ProgressBarTarget extends LegacyDrawableTarget<ProgressBarCompat> {
    /** Foreground tint mode applied while the drawable state is one of {@link #tintStates}. */
    public PorterDuff.Mode tintMode;

    /**
     * All states are tinted by default.
     */
    public EnumSet<DrawableState> tintStates = EnumSet.allOf(DrawableState.class);

    public ProgressBarTarget(ProgressBarCompat view) {
        super(view);
        // Keeps the view's existing foreground tint mode as the one restored for tinted states.
        tintMode = view.getForegroundTintModeCompat();
    }

    @Override
    public void setDrawable(@Nullable Drawable drawable, @NonNull DrawableState state) {
        ((ProgressBarCompat) view).setForegroundCompat(drawable);
        ((ProgressBarCompat) view).setForegroundTintModeCompat(tintStates.contains(state) ? tintMode : PorterDuff.Mode.DST);
    }
}
