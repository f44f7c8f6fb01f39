/*
 * Allocates and returns a new String array of the requested length on each application.
 */
package app.episode;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactoryThree implements IntFunction {

	public static final StringArrayFactoryThree INSTANCE = new StringArrayFactoryThree();

	@Override
	public final Object apply(int size) {
		String tag = MediaSessionCallback.TAG;
		return new String[size];
	}
}
