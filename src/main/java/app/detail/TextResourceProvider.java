/*
 * Maps a string resource id to its styled text through the owner fragment's Resources, which
 * requires the fragment to be attached.
 */
package app.detail;

import com.annimon.stream.function.IntFunction;

public final class TextResourceProvider
        implements IntFunction {

    public final ItemDetailFragment owner;

    public TextResourceProvider(final ItemDetailFragment owner_) {
        owner = owner_;
    }

    @Override
    public final Object apply(final int resId_) {
        return owner.getResources().getText(resId_);
    }
}
