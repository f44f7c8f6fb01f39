/*
 * Sizes a spacer view from window insets: its height follows the bottom system inset, or is zero
 * once the insets are consumed, and with consume set the bottom inset is zeroed in what it
 * returns.
 */
package app.insets;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

/**
 * Makes a spacer as tall as the bottom system window inset, and consumes that inset if asked.
 */
public final class SpaceInsetsListener implements View.OnApplyWindowInsetsListener {

    public final boolean consume;

    public SpaceInsetsListener(boolean consume) {
        this.consume = consume;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int bottom = insets.isConsumed() ? 0 : insets.getSystemWindowInsetBottom();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Reassigns only when the height changes, avoiding a relayout on every dispatch; e.g. a
        // 48px inset makes the spacer 48px tall.
        if (params != null && params.height != bottom) {
            params.height = bottom;
            view.setLayoutParams(params);
        }
        if (consume && !insets.isConsumed()) {
            insets = WindowInsetsCompat.toWindowInsetsCompat(insets).replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0).toWindowInsets();
        }
        return insets;
    }
}
