package app.detail;

import util.function.d0_2;

// Maps a header field to its label string resource
public final class HeaderLabelMapper
        implements d0_2 {

    public static final HeaderLabelMapper INSTANCE = new HeaderLabelMapper();

    @Override
    public final int a(final Object o_) {
        final ItemDetailFragment.HeaderField header = (ItemDetailFragment.HeaderField) o_;
        final int flags = ItemDetailFragment.NO_FLAGS;
        return header.labelRes;
    }
}
