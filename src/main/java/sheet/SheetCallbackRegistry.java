/*
 * A contract through which a bottom-sheet host accepts and drops callbacks.
 */
package sheet;

/**
 * A host that keeps bottom-sheet callbacks. Both methods report whether the set of callbacks
 * changed.
 */
public interface SheetCallbackRegistry<T> {
    boolean addSheetCallback(T callback);

    boolean removeSheetCallback(T callback);
}
