package app.data.functions;

import v1.u_2;

/**
 * Identity function: apply returns the given stream unchanged.
 */
public final class TagSetExtractor implements w1.i_2<u_2, u_2> {
	// passes the stream through unchanged
	@Override
	public final u_2 apply(u_2 stream) {
		return stream;
	}
	
	public static final TagSetExtractor INSTANCE = new TagSetExtractor();
}
