/*
 * Passes elements equal to one stored Parcelable. Objects.equals lets a null stored value match
 * null elements, and the position is ignored.
 */
package app.carousel;

import android.os.Parcelable;

import java.util.Objects;

import com.annimon.stream.function.IndexedPredicate;

public final class EqualsFilter implements IndexedPredicate {
    public final Parcelable value;

    public EqualsFilter(final Parcelable value) {this.value = value;}

    @Override
    public final boolean test(final int position, final Object param) {
        return Objects.equals(value, param);
    }
}
