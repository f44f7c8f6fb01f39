/*
 * Creates a String array of the requested size, one new array per call, via a shared instance.
 */
package app.episode;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactorySeven implements IntFunction {

	public static final StringArrayFactorySeven INSTANCE = new StringArrayFactorySeven();

	@Override
	public final Object apply(int size) {
		String tag = MediaPlaybackCallback.TAG;
		return new String[size];
	}
}
