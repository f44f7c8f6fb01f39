/*
 * Wraps a ThrowingFunction so that any Throwable it raises, errors included, is caught and the
 * fixed fallback value is returned; a normal result, even null, passes through.
 */
package util.function;

public final class FallbackFunction implements Function {
    public final ThrowingFunction function;
    public final Object fallback;

    public FallbackFunction(ThrowingFunction function, Object fallback) {
        this.function = function;
        this.fallback = fallback;
    }

    @Override
    public Object apply(Object t) {
        try {
            return function.apply(t);
        } catch (Throwable e) {
            return fallback;
        }
    }
}
