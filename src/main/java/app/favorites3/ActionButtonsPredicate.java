package app.favorites3;

import com.google.android.material.button.MaterialButton;

import v1.u_2;

import util.function.a0_2;

/**
 * Tests an item's two action buttons against a window with inclusive minTop and exclusive
 * maxBottom.
 */
public final class ActionButtonsPredicate implements a0_2<FavoriteShowItem.ViewHolder> {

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
        // Subscribe and auto-enqueue buttons are checked against the same window.
        return u_2.l0(new MaterialButton[]{item.subscribeButton, item.autoEnqueueButton})
                .h0(new ButtonVisibilityPredicate(fragment, minTop, maxBottom), 1);
    }
}
