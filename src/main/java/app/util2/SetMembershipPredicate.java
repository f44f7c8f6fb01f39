package app.util2;

import java.util.Set;

import com.annimon.stream.function.IntPredicate;

/** Predicate returning {@code true} for values in {@link #values} */
public final class SetMembershipPredicate implements IntPredicate {
    public final Set values;

    public SetMembershipPredicate(Set values) {this.values = values;}

    @Override
    public final boolean test(int value) {return values.contains(value);}
}
