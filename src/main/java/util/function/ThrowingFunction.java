/*
 * Single-argument mapping that may throw a declared Throwable type E.
 */
package util.function;

public interface ThrowingFunction<I, R, E extends Throwable> {
    R apply(I i) throws E;
}
