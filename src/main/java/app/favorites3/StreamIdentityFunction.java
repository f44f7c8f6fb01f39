package app.favorites3;

import v1.u_2;

import util.function.i_2;

/**
 * Identity mapping: the same stream object comes back unchanged.
 */
public final class StreamIdentityFunction implements i_2<u_2, u_2> {
    public static final StreamIdentityFunction INSTANCE = new StreamIdentityFunction();

    @Override
    public final u_2 apply(final u_2 stream) {
        return stream;
    }
}
