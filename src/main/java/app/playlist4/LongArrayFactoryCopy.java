package app.playlist4;

import util.function.IntFunction;

/**
 * Allocates an all-null Long array of the given length; stateless singleton.
 */
public final class LongArrayFactoryCopy implements IntFunction<Long[]> {

    public static final LongArrayFactoryCopy INSTANCE = new LongArrayFactoryCopy();

    @Override
    public final Long[] apply2(int length) {
        return new Long[length];
    }
}
