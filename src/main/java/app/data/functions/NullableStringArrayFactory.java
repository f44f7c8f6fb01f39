/*
 * Singleton array constructor that creates a String array of the requested length, with every slot
 * starting null.
 */
package app.data.functions;

import com.annimon.stream.function.IntFunction;

public final class NullableStringArrayFactory implements IntFunction<String[]> {
	@Override
	public final String[] apply(int length) {
		return new String[length];
	}
	
	public static final NullableStringArrayFactory INSTANCE = new NullableStringArrayFactory();
}
