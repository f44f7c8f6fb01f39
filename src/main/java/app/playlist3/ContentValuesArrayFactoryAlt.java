/*
 * Allocates a ContentValues array of the given length for stream toArray calls; the stateless
 * shared INSTANCE can be reused by every such caller.
 */
package app.playlist3;

import android.content.ContentValues;

import com.annimon.stream.function.IntFunction;

/**
 * Creates {@link android.content.ContentValues} array instances.
 */
public final class ContentValuesArrayFactoryAlt implements IntFunction {

    public static final ContentValuesArrayFactoryAlt INSTANCE = new ContentValuesArrayFactoryAlt();


    @Override
    public final Object apply(int value) {
        return new ContentValues[value];
    }

}
