/*
 * Returns a new ContentValues array of the requested length; since it has no state, the single
 * INSTANCE can serve any stream that collects ContentValues into an array.
 */
package app.playlist3;

import android.content.ContentValues;

import com.annimon.stream.function.IntFunction;

/**
 * Creates {@link android.content.ContentValues} array instances.
 */
public final class ContentValuesArrayFactory implements IntFunction {

    public static final ContentValuesArrayFactory INSTANCE = new ContentValuesArrayFactory();


    @Override
    public final Object apply(int value) {
        return new ContentValues[value];
    }

}
