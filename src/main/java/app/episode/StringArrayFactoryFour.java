/*
 * Returns a newly allocated String array of the requested length each time it is applied.
 */
package app.episode;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactoryFour implements IntFunction {

	public static final StringArrayFactoryFour INSTANCE = new StringArrayFactoryFour();

	@Override
	public final Object apply(int size) {
		String tag = MediaSessionCallback.TAG;
		return new String[size];
	}
}
