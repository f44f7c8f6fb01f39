/*
 * IntFunction generator producing a fresh String array whose length equals the given size
 * argument.
 */
package app.episode;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactorySix implements IntFunction {

	public static final StringArrayFactorySix INSTANCE = new StringArrayFactorySix();

	@Override
	public final Object apply(int size) {
		String tag = MediaSessionCallback.TAG;
		return new String[size];
	}
}
