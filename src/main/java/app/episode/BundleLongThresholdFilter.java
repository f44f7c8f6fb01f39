/*
 * Predicate over Bundles that reads the long stored under the segment start offset key and
 * compares it with a fixed threshold, with the operator's sign choosing the direction of the
 * comparison.
 */
package app.episode;

import android.os.Bundle;

import app.util.AppHelpers;
import com.annimon.stream.function.Predicate;

public final class BundleLongThresholdFilter implements Predicate {
    public final int operator;
    public final long value;

    /**
     * Constructor
     *
     * @param operator Operator
     * @param value    Value
     */
    public BundleLongThresholdFilter(final int operator, long value) {
        this.operator = operator;
        this.value = value;
    }

    @Override
    public final boolean test(final Object o) {
        final Long value = AppHelpers.getBundleLong((Bundle) o, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
        // The result is (operator > 0) == (offset > threshold). With threshold 5000 and operator
        // 1, an offset of 6000 passes and 5000 fails; with operator 0 or below, 5000 passes and
        // 6000 fails. A null from the helper always fails.
        return value != null && this.operator > 0 == value > this.value;
    }
}
