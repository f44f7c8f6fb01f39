package app.util2;

import java.util.Set;

import util.function.q_2;

/** Predicate returning {@code true} for values in {@link #values} */
public final class SetMembershipPredicate implements q_2 {
    public final Set values;

    public SetMembershipPredicate(Set values) {this.values = values;}

    @Override
    public final boolean a(int value) {return values.contains(value);}
}
