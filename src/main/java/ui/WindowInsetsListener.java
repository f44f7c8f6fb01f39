/*
 * Spreads window insets across a view group's children. With respectFitsSystemWindows set, each
 * child gets its own copy of the full insets, and the group returns them unchanged. Otherwise, or
 * for a view that is not a group, the view's default handling applies.
 */
package ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Hands the same insets to every child of a pager, so each page gets them whole. Without
 * respectFitsSystemWindows the view applies them itself.
 */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

    public final boolean respectFitsSystemWindows;

    public WindowInsetsListener(boolean respectFitsSystemWindows) {
        this.respectFitsSystemWindows = respectFitsSystemWindows;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (!respectFitsSystemWindows || !(view instanceof ViewGroup)) {
            return view.onApplyWindowInsets(insets);
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Each child gets a fresh copy, so whatever one child does with its insets cannot
            // change what the next child receives.
            group.getChildAt(i).dispatchApplyWindowInsets(new WindowInsets(insets));
        }
        return insets;
    }
}
