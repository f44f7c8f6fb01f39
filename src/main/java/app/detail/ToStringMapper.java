/*
 * Shared mapper for stream pipelines; a null input throws NullPointerException at toString, and a
 * non-CharSequence input fails the cast.
 */
package app.detail;

import com.annimon.stream.function.Function;

/**
 * Converts a CharSequence to a String.
 */
public final class ToStringMapper
        implements Function {

    public static final ToStringMapper INSTANCE = new ToStringMapper();

    @Override
    public final Object apply(final Object o_) {
        final CharSequence charSequence = (CharSequence) o_;
        final int flags = SegmentInfoDialog.defaultFlags;
        return charSequence.toString();
    }
}
