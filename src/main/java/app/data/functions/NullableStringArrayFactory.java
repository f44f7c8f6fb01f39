package app.data.functions;

/**
 * Creates a String array of the given length; a negative length throws.
 */
public final class NullableStringArrayFactory implements w1.o_2<String[]> {
	@Override
	public final String[] a(int length) {
		return new String[length];
	}
	
	public static final NullableStringArrayFactory INSTANCE = new NullableStringArrayFactory();
}
