package app.playback;

import com.spotify.protocol.types.Empty;

/** An empty result callback. */
public final class NoOpResultCallback implements yd.c_2.a<Empty> {
	/**
	 * Holds no state, so a single shared instance serves all callers.
	 */
	public static final NoOpResultCallback INSTANCE = new NoOpResultCallback();
	
	@Override
	public void a(Empty data) {
		// do nothing
	}
}
