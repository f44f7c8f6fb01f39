package app.playlist3;

import android.content.ContentValues;

import util.function.o_2;

/**
 * Creates {@link android.content.ContentValues} array instances.
 */
public final class ContentValuesArrayFactory implements o_2 {

    public static final ContentValuesArrayFactory INSTANCE = new ContentValuesArrayFactory();


    /**
     * Returns a ContentValues array of the given length with all elements null. A negative length
     * throws NegativeArraySizeException.
     */
    @Override
    public final Object a(int value) {
        return new ContentValues[value];
    }

}
