/*
 * Decides whether a button lies fully inside a vertical band of the fragment's RecyclerView by
 * measuring the button in the RecyclerView's own coordinates.
 */
package app.favorites3;

import android.graphics.Rect;

import com.google.android.material.button.MaterialButton;

import com.annimon.stream.function.Predicate;

public final class ButtonVisibilityPredicate implements Predicate<MaterialButton> {

    public final FavoriteShowsFragment fragment;
    public final int minTop;
    public final int maxBottom;

    public ButtonVisibilityPredicate(FavoriteShowsFragment fragment, int minTop, int maxBottom) {
        this.fragment = fragment;
        this.minTop = minTop;
        this.maxBottom = maxBottom;
    }

    @Override
    public final boolean test(MaterialButton button) {
        final Rect bounds = new Rect();
        // The drawing rect starts in the button's coordinates, and the offset call moves it into
        // the RecyclerView's coordinates, so the button must be a descendant of recyclerView.
        button.getDrawingRect(bounds);
        fragment.recyclerView.offsetDescendantRectToMyCoords(button, bounds);
        // Top is inclusive and bottom is exclusive: with minTop 0 and maxBottom 800, a button
        // spanning 0..799 passes and one spanning 0..800 fails.
        return bounds.top >= minTop && bounds.bottom < maxBottom;
    }
}
