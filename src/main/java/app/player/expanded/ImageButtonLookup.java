/*
 * Maps a PageType to the view with that type's id inside the fragment's pageButtons view.
 * requireViewById throws when no such view exists, and the cast fails if the view is not an
 * ImageButton.
 */
package app.player.expanded;

import android.widget.ImageButton;

import androidx.core.view.ViewCompat;

import com.annimon.stream.function.Function;
import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

/**
 * Finds the page button of a page type among the fragment's page buttons.
 */
public final class ImageButtonLookup implements Function {

    public final ExpandedPlayerFragment fragment;

    public ImageButtonLookup(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object apply(Object o) {
        PlayerPagerAdapter.PageType type = (PlayerPagerAdapter.PageType) o;
        return (ImageButton) ViewCompat.requireViewById(fragment.pageButtons, type.idRes);
    }
}
