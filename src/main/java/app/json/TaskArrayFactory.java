/*
 * Array generator for Stream.toArray that builds SpotifyAuth request arrays, so the result can be
 * passed straight to executeOnExecutor.
 */
package app.json;

import com.annimon.stream.function.IntFunction;

public final class TaskArrayFactory implements IntFunction {
	public static final TaskArrayFactory INSTANCE = new TaskArrayFactory();

	@Override
	public final Object apply(final int length) {
		return new SpotifyAuth.RequestTask.ApiRequest[length];
	}
}
