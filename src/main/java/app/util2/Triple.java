/*
 * Immutable holder of three values with value equality: two triples are equal when they are the
 * same class and each component matches by Objects.equals, nulls included.
 */
package app.util2;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class Triple<First, Second, Third> {
    public final First first;
    public final Second second;
    public final Third third;

    public Triple(First first, Second second, Third third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @NonNull @Override
    public String toString() {
        return "Triple{" +
                "first=" + first +
                ", second=" + second +
                ", third=" + third +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Triple<?, ?, ?> triple = (Triple<?, ?, ?>) o;
        return Objects.equals(first, triple.first) &&
                Objects.equals(second, triple.second) &&
                Objects.equals(third, triple.third);
    }

    @Override
    public int hashCode() {
        // Combines component hashes with XOR, null counting as 0, so equal triples hash alike;
        // hashes 3, 5 and 6 give 3^5=6, then 6^6=0.
        int result = (first == null ? 0 : first.hashCode());
        result ^= (second == null ? 0 : second.hashCode());
        result ^= (third == null ? 0 : third.hashCode());
        return result;
    }
}
