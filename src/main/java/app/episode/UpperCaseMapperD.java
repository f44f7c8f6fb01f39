/*
 * Converts each string to upper case with English rules, ignoring the default locale; null input
 * throws.
 */
package app.episode;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UpperCaseMapperD implements Function {

	public static final UpperCaseMapperD INSTANCE = new UpperCaseMapperD();

	@Override
	public final Object apply(Object o) {
		String s = (String) o;
		String tag = MediaSessionCallback.TAG;
		return s.toUpperCase(Locale.ENGLISH);
	}
}
