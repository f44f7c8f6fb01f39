/*
 * Passes only views whose visibility is VISIBLE; INVISIBLE and GONE views both fail, and the
 * parent's visibility is not checked.
 */
package app.carousel;

import android.view.View;

import com.annimon.stream.function.Predicate;

/**
 * Passes the views that are visible.
 */
public final class VisibilityPredicate implements Predicate<View> {
    public static final VisibilityPredicate INSTANCE = new VisibilityPredicate();

    @Override
    public boolean test(final View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
