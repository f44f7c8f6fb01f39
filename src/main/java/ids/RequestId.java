/*
 * Wraps an int request identifier in an immutable value type whose equality, hash and text form
 * all come from that int.
 */
package ids;

import java.util.Locale;

public class RequestId {

    /**
     * -1 marks the absence of a request; any RequestId built with -1 equals it.
     */
    public static final RequestId NONE = new RequestId(-1);

    @Override
    public int hashCode() {
        // The int itself is the hash, consistent with equals comparing only value.
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RequestId)) return false;

        final RequestId requestId = (RequestId) o;
        return value == requestId.value;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "RequestId{%d}", value);
    }

    public final int value;

    public RequestId(int value) {
        this.value = value;
    }
}
