/*
 * Upper-cases a String with Locale.ENGLISH, so the result does not depend on the device locale.
 * Null input throws.
 */
package app.collection;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UpperCaseMapper implements Function {
	public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

	@Override
	public final Object apply(Object s) {
		return ((String)s).toUpperCase(Locale.ENGLISH);
	}
}
