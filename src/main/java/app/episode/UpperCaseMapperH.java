/*
 * Upper-cases each input string under Locale.ENGLISH, giving the same result on every device
 * locale; null input throws.
 */
package app.episode;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UpperCaseMapperH implements Function {

	public static final UpperCaseMapperH INSTANCE = new UpperCaseMapperH();

	@Override
	public final Object apply(Object o) {
		String s = (String) o;
		String tag = MediaPlaybackCallback.TAG;
		return s.toUpperCase(Locale.ENGLISH);
	}
}
