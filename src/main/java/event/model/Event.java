/*
 * Immutable event holding an optional integer code, a required payload and an ItemUri priority,
 * returned through the getters it overrides from Instant.
 */
package event.model;

import java.util.Objects;

public final class Event<T> extends Instant<T> {
    public final Integer code;
    public final T payload;
    public final ItemUri priority;

    public Event(Integer code, T payload, ItemUri priority) {
        this.code = code;
        // Only the payload is checked; code may be null and is handled as such in equals and
        // hashCode.
        Objects.requireNonNull(payload, "Null payload");
        this.payload = payload;
        this.priority = priority;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public T getPayload() {
        return payload;
    }

    @Override
    public ItemUri getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any Instant matches, compared through its getters, so an Event can equal another Instant
        // subclass that returns the same code, payload and priority.
        if (o instanceof Instant) {
            Instant<?> other = (Instant<?>) o;
            return (code == null ? other.getCode() == null : code.equals(other.getCode()))
                    && payload.equals(other.getPayload())
                    && priority.equals(other.getPriority());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds code, payload and priority in that order, XOR then multiply by 1000003 at each
        // step; a null code counts as 0, matching the null-aware test in equals.
        return (((code == null ? 0 : code.hashCode()) ^ 1000003) * 1000003 ^ payload.hashCode()) * 1000003
                ^ priority.hashCode();
    }

    @Override
    public String toString() {
        return "Event{code=" + code + ", payload=" + payload + ", priority=" + priority + "}";
    }
}
