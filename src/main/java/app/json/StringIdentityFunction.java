/*
 * Returns its argument unchanged after a String cast; a non-null argument that is not a String
 * throws ClassCastException.
 */
package app.json;

import com.annimon.stream.function.Function;

public final class StringIdentityFunction implements Function {
    public static final StringIdentityFunction INSTANCE = new StringIdentityFunction();

    @Override
    public Object apply(Object arg) {
	return (String) arg;
    }
}
