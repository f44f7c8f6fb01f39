/*
 * One shared, stateless INSTANCE can be attached to any number of views.
 */
package app.ui.listeners;

import android.view.View;
import android.view.WindowInsets;
import androidx.core.view.WindowInsetsCompat;

/** Adds top padding from the system window insets and consumes the top inset. */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public static final InsetsPaddingListener INSTANCE = new InsetsPaddingListener();

    public @Override WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Consumed insets, or padding that already equals the top inset, leave the view and the
        // insets untouched, so repeated dispatches do no extra work.
        if (!insets.isConsumed() && (insets.getSystemWindowInsetTop() != view.getPaddingTop())) {
            view.setPadding(view.getPaddingLeft(), insets.getSystemWindowInsetTop(), view.getPaddingRight(), view.getPaddingBottom());
            // Zeroes only the top system inset and keeps left, right and bottom, so later views do
            // not pad the top again; for example, (0, 24, 0, 48) becomes (0, 0, 0, 48).
            insets = WindowInsetsCompat.toWindowInsetsCompat(insets).replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()).toWindowInsets();
        }
        return insets;
    }
}
