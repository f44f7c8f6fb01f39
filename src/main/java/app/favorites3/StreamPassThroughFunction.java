package app.favorites3;

import v1.u_2;

import util.function.i_2;

/**
 * Identity mapping: the same stream object comes back unchanged.
 */
public final class StreamPassThroughFunction implements i_2<u_2, u_2> {
    public static final StreamPassThroughFunction INSTANCE = new StreamPassThroughFunction();

    @Override
    public final u_2 apply(u_2 values) {
        return values;
    }
}
