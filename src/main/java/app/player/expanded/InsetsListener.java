/*
 * Moves the top system-window inset into the view's padding and passes the insets on with only the
 * top part zeroed, so views further down still get the left, right and bottom insets. Consumed
 * insets pass through unchanged.
 */
package app.player.expanded;

import android.view.View;
import android.view.WindowInsets;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public static final InsetsListener instance = new InsetsListener();

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (!insets.isConsumed()) {
            // Pad the top by the system window inset and pass on the remaining insets
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
            insets = WindowInsetsCompat.toWindowInsetsCompat(insets).replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()).toWindowInsets();
        }

        return insets;
    }
}
