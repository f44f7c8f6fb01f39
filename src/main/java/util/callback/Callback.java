/*
 * One-method interface that hands a single untyped value to its receiver.
 */
package util.callback;

/**
 * Receives one value. What the value is depends on where the callback is passed.
 */
public interface Callback {
    void invokeCallback(Object data);
}
