/*
 * Tests whether a favorite-show row has both its subscribe and auto-enqueue buttons inside the
 * vertical band [minTop, maxBottom) of the fragment's RecyclerView. Each button is handed to a
 * ButtonVisibilityPredicate built with the same fragment and bounds.
 */
package app.favorites3;

import com.google.android.material.button.MaterialButton;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Predicate;

public final class ActionButtonsPredicate implements Predicate<FavoriteShowItem.ViewHolder> {

    public final FavoriteShowsFragment fragment;
    public final int minTop;
    public final int maxBottom;

    public ActionButtonsPredicate(FavoriteShowsFragment fragment, int minTop, int maxBottom) {
        this.fragment = fragment;
        this.minTop = minTop;
        this.maxBottom = maxBottom;
    }

    @Override
    public final boolean test(FavoriteShowItem.ViewHolder item) {
        // allMatch stops at the first button that fails, so the row passes only when both buttons
        // fit the band.
        return Stream.of(new MaterialButton[]{item.subscribeButton, item.autoEnqueueButton})
                .allMatch(new ButtonVisibilityPredicate(fragment, minTop, maxBottom));
    }
}
