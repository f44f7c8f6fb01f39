package app.detail;

import util.function.i_2;

/**
 * Converts a CharSequence to a String.
 */
public final class ToStringMapper
        implements i_2 {

    public static final ToStringMapper INSTANCE = new ToStringMapper();

    @Override
    public final Object apply(final Object o_) {
        final CharSequence charSequence = (CharSequence) o_;
        final int flags = SegmentInfoDialog.defaultFlags;
        return charSequence.toString();
    }
}
