/*
 * Shared mapper that lets buildHeaderText turn each HeaderField into its label string resource id;
 * an argument that is not a HeaderField fails the cast.
 */
package app.detail;

import com.annimon.stream.function.ToIntFunction;

// Maps a header field to its label string resource
public final class HeaderLabelMapper
        implements ToIntFunction {

    public static final HeaderLabelMapper INSTANCE = new HeaderLabelMapper();

    @Override
    public final int applyAsInt(final Object o_) {
        final ItemDetailFragment.HeaderField header = (ItemDetailFragment.HeaderField) o_;
        final int flags = ItemDetailFragment.NO_FLAGS;
        return header.labelRes;
    }
}
