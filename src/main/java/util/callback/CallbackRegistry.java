/*
 * Generic add-and-remove contract for a host's callbacks of one type.
 */
package util.callback;

/**
 * A host that keeps callbacks of one type. Both methods report whether the set of callbacks
 * changed.
 */
public interface CallbackRegistry<T> {
    boolean addCallback(T callback);

    boolean removeCallback(T callback);
}
