package app.data.functions;

/**
 * Creates a Long array of the given length; a negative length throws.
 */
public final class LongArrayFactory implements w1.o_2<Long[]> {
	@Override
	public final Long[] a(int length) {
		return new Long[length];
	}
	
	public static final LongArrayFactory INSTANCE = new LongArrayFactory();
}
