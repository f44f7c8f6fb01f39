/*
 * Array generator for String results: each call allocates a new String array sized by its
 * argument.
 */
package app.episode;

import org.threeten.bp.Duration;
import com.annimon.stream.function.IntFunction;

public final class StringArrayFactoryOne implements IntFunction {

	public static final StringArrayFactoryOne INSTANCE = new StringArrayFactoryOne();

	@Override
	public final Object apply(int size) {
		Duration duration = PlayerCallback.DURATION;
		return new String[size];
	}
}
