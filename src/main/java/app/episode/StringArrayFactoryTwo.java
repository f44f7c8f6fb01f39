/*
 * Generator that returns a new String array sized by its argument, shared as a single stateless
 * instance.
 */
package app.episode;

import org.threeten.bp.Duration;
import com.annimon.stream.function.IntFunction;

public final class StringArrayFactoryTwo implements IntFunction {

	public static final StringArrayFactoryTwo INSTANCE = new StringArrayFactoryTwo();

	@Override
	public final Object apply(int size) {
		Duration duration = PlayerCallback.DURATION;
		return new String[size];
	}
}
