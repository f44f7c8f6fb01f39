package app.json;

import util.function.o_2;

/**
 * Gives a typed ApiRequest array of the asked length, so collected requests can go to
 * executeOnExecutor.
 */
public final class TaskArrayFactory implements o_2 {
	public static final TaskArrayFactory INSTANCE = new TaskArrayFactory();

	@Override
	public final Object a(final int length) {
		return new SpotifyAuth.RequestTask.ApiRequest[length];
	}
}
