/*
 * Wraps an int subscription identifier in an immutable value type whose equality, hash and text
 * form all come from that int.
 */
package ids;

import java.util.Locale;

public class SubscriptionId {

    /**
     * -1 marks the absence of a subscription; any SubscriptionId built with -1 equals it too.
     */
    public static final SubscriptionId NONE = new SubscriptionId(-1);

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A RequestId with the same number is not equal, because the type check comes first.
        if (!(o instanceof SubscriptionId)) return false;

        final SubscriptionId that = (SubscriptionId) o;
        return value == that.value;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "SubscriptionId{%d}", value);
    }

    public final int value;

    public SubscriptionId(int value) {
        this.value = value;
    }
}
