/*
 * Returns its argument after a String cast; a non-null argument that is not a String throws
 * ClassCastException.
 */
package app.json;

import com.annimon.stream.function.Function;

public final class StringCastFunction implements Function {
    public static final StringCastFunction INSTANCE = new StringCastFunction();

    @Override
    public Object apply(Object arg) {
	return (String) arg;
    }
}
