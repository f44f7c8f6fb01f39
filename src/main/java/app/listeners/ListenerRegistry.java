package app.listeners;

/**
 * A host that keeps listeners of one type. Both methods report whether the set of listeners
 * changed.
 */
public interface ListenerRegistry<T> {
    boolean addListener(T listener);

    boolean removeListener(T listener);
}
