/*
 * Helpers for placing Material snackbars. They anchor a snackbar to a view id, set its anchor
 * gravity inside a CoordinatorLayout, and pick the ViewGroup it should attach to by walking up the
 * view tree from a candidate view.
 */
package app.util2;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarUtils {
    public static Snackbar setAnchorView(final Snackbar snackbar, @IdRes final int anchorResId) {
        // An id that cannot be resolved makes Snackbar throw IllegalArgumentException; it is
        // ignored and the snackbar is returned as passed.
        try {
            snackbar.setAnchorView(anchorResId);
        } catch (IllegalArgumentException ignored) {
        }
        return snackbar;
    }

    public static Snackbar setAnchorGravity(final Snackbar snackbar, final int anchorGravity) {
        View v = snackbar.getView();
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Gravity only applies when the snackbar view sits in a CoordinatorLayout; other layout
        // params are left unchanged.
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
            if (params.anchorGravity != anchorGravity) {
                params.anchorGravity = anchorGravity;
            }
        }
        return snackbar;
    }

    /**
     * The first CoordinatorLayout found wins, otherwise the content FrameLayout, otherwise the
     * outermost other FrameLayout seen, since fallback is overwritten on each one. A null
     * candidate returns null.
     */
    @Nullable
    public static ViewGroup findSuitableParent(@Nullable final View candidate, final boolean reverseDirection) {
        ViewGroup fallback = null;
        View view = candidate;
        do {
            if (view instanceof CoordinatorLayout) {
                // With reverseDirection, the children of the coordinator's parent are scanned from
                // last to first, and the last child of the same class is returned, which may be
                // the coordinator itself.
                if (reverseDirection) {
                    final ViewParent parent = view.getParent();
                    if (parent instanceof ViewGroup) {
                        final ViewGroup group = (ViewGroup) parent;
                        final Class<? extends View> viewClass = view.getClass();
                        for(int i = group.getChildCount() - 1; i >= 0; --i) {
                            final View child = group.getChildAt(i);
                            if (viewClass.isInstance(child)) {
                                return (ViewGroup) child;
                            }
                        }
                    }
                }
                return (ViewGroup) view;
            } else {
                if (view instanceof FrameLayout) {
                    if (view.getId() == android.R.id.content) {
                        return (ViewGroup) view;
                    } else {
                        fallback = (ViewGroup) view;
                    }
                }
                if (view != null) {
                    final ViewParent parent = view.getParent();
                    view = parent instanceof View ? (View) parent : null;
                }
            }
        } while(view != null);
        return fallback;
    }
}
