/*
 * Upper-cases strings with fixed English locale rules rather than the device default; passing null
 * throws a NullPointerException.
 */
package app.episode;

import java.util.Locale;

import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;

public final class UpperCaseMapperF implements Function {

	public static final UpperCaseMapperF INSTANCE = new UpperCaseMapperF();

	@Override
	public final Object apply(Object o) {
		String s = (String) o;
		Duration duration = PlayerCallback.DURATION;
		return s.toUpperCase(Locale.ENGLISH);
	}
}
