/*
 * Setting this listener on a view replaces the view's own onApplyWindowInsets, so the view's
 * default inset handling is skipped while the insets still reach later consumers.
 */
package app.ui.listeners;

import android.view.View;
import android.view.WindowInsets;

/** Passes the insets through unchanged. */
public final class NoOpInsetsListener implements View.OnApplyWindowInsetsListener {

    public static final NoOpInsetsListener INSTANCE = new NoOpInsetsListener();

    public @Override WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return insets;
    }
}
