/*
 * Maps long progress values onto the int-based ProgressBar and tints layers of its progress
 * drawable. updateProgress converts the primary and buffered positions through
 * computeProgressPair, which scales totals beyond Integer.MAX_VALUE into int range, then sets max,
 * progress and secondary progress. tintLayer finds a layer by id through findLayerDrawable and
 * applies a tint list to it.
 */
package app.util2;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Pair;
import android.widget.ProgressBar;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ProgressBarUtils {
    /**
     * Returned for a zero total: progress 0 against max 0.
     */
    public static final Pair<Integer,Integer> ZERO_PROGRESS = Pair.create(0, 0);

    public static float getProgressFraction(@NonNull final ProgressBar progressBar) {
        final int max = progressBar.getMax();
        // A zero max yields 0 instead of dividing by zero.
        return max == 0 ? 0f
                        : (float) progressBar.getProgress() / max;
    }

    @NonNull public static Pair<Integer, Integer> computeProgressPair(long progress, final long total) {
        if (total == 0L) return ZERO_PROGRESS;
        // Progress beyond total is clamped to total.
        if (progress > total) progress = total;
        int maxProgress = (int) Math.min(total, (long) Integer.MAX_VALUE);
        // Example: total 5,000,000,000 with progress 2,500,000,000 gives max 2,147,483,647 and
        // progress 0.5 of that, 1,073,741,824. Total 200 with progress 50 passes through as (50,
        // 200).
        int lastProgress = (total > maxProgress)
                              ? (int) (((float) progress / total) * maxProgress)
                              : (int) Math.min(progress, Integer.MAX_VALUE);
        return Pair.create(lastProgress, maxProgress);
    }

    @Nullable
    public static Drawable findLayerDrawable(@NonNull final ProgressBar progressBar, @IdRes final int layerId) {
        final Drawable progressDrawable = progressBar.getProgressDrawable();
        if (progressDrawable != null) {
            if (progressDrawable instanceof LayerDrawable) {
                return ((LayerDrawable) progressDrawable).findDrawableByLayerId(layerId);
            }
        }
        return null;
    }

    @Nullable
    public static Drawable tintLayer(@NonNull final ProgressBar progressBar, @IdRes final int layerId, @Nullable final ColorStateList tintStateList) {
        final Drawable layerDrawable = findLayerDrawable(progressBar, layerId);
        if (layerDrawable != null) {
            layerDrawable.setTintList(tintStateList);
        }
        return layerDrawable;
    }

    /**
     * A null progress or bufferedProgress leaves that bar value unchanged.
     */
    public static void updateProgress(@NonNull final ProgressBar progressBar, @Nullable final Long progress, @Nullable final Long bufferedProgress, final long total, final boolean animate) {
        if (total == 0L) {
            // A zero total shows an empty bar against a max of Integer.MAX_VALUE.
            progressBar.setMax(Integer.MAX_VALUE);
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        } else {
            if (progress != null) {
                final Pair<Integer, Integer> pair = computeProgressPair(progress, total);
                progressBar.setMax(pair.second);
                if (Build.VERSION.SDK_INT >= 24) progressBar.setProgress(pair.first, animate);
                else progressBar.setProgress(pair.first);
            }
            if (bufferedProgress != null) {
                final Pair<Integer, Integer> pair = computeProgressPair(bufferedProgress, total);
                // Both pairs share the same max because it depends only on total, so max is set
                // here only when the primary branch did not set it.
                if (progress == null) progressBar.setMax(pair.second);
                progressBar.setSecondaryProgress(pair.first);
            }
        }
    }
}
