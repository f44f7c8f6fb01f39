/*
 * Decides whether a header field is shown, based on the field's ordinal: the first three ordinals
 * use booleans fixed at construction, and the fourth depends on the fragment's arguments.
 */
package app.spotify.search;

import androidx.fragment.app.Fragment;

import app.detail.ItemDetailFragment;
import app.util.AppHelpers;
import com.annimon.stream.function.Predicate;

public final class ModeVisibilityPredicate implements Predicate {
    public final SpotifySearchFragment fragment;
    public final boolean defaultValue;
    public final boolean thirdValue;
    public final boolean secondValue;

    /**
     * The constructor takes thirdValue before secondValue, the reverse of the order the switch
     * reads them, so callers must pass them in that order.
     */
    public ModeVisibilityPredicate(SpotifySearchFragment fragment, boolean defaultValue, boolean thirdValue, boolean secondValue) {
        super();
        this.fragment = fragment;
        this.defaultValue = defaultValue;
        this.thirdValue = thirdValue;
        this.secondValue = secondValue;
    }

    @Override
    public boolean test(Object o) {
        final Fragment fragment = this.fragment;
        final boolean defaultValue = this.defaultValue;
        final boolean thirdValue = this.thirdValue;
        final boolean secondValue = this.secondValue;
        final ItemDetailFragment.HeaderField headerField = (ItemDetailFragment.HeaderField) o;

        // The switch is bound to HeaderField's declaration order; any ordinal past 3 throws
        // IllegalStateException, so a new constant needs a case here.
        switch (headerField.ordinal()) {
            case 0:
                return defaultValue;
            case 1:
                return secondValue;
            case 2:
                return thirdValue;
            case 3:
                // Hidden when a year argument was passed in.
                return AppHelpers.getBundleIntegerOr(fragment.getArguments(), "YEAR", null) == null;
            default:
                throw new IllegalStateException();
        }
    }
}
