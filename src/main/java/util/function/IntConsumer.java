/*
 * Receives a primitive int and returns nothing.
 */
package util.function;

public interface IntConsumer {
    void accept(int value);
}
