/*
 * A shared, stateless listener that sets the top padding from the top system inset and replaces
 * all other padding.
 */
package app.ui.listeners;

import android.view.View;
import android.view.WindowInsets;

public final class TopPaddingInsetsListener implements View.OnApplyWindowInsetsListener {

    public static final TopPaddingInsetsListener INSTANCE = new TopPaddingInsetsListener();

    /** Add top-padding based upon system decoration insets. */
    public @Override WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Consumed insets leave the padding as it was.
        if (!insets.isConsumed()) {
            // Left, right and bottom padding are set to zero, and the insets are passed on
            // unchanged, so views after this one still see the top inset.
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
        }
        return insets;
    }
}
