/*
 * Thread-local flag in which each thread starts at Boolean.FALSE until it sets its own value.
 */
package app.api.call;

public final class ThreadFlag extends ThreadLocal {
    @Override
    public final Object initialValue() {
        return Boolean.FALSE;
    }
}
