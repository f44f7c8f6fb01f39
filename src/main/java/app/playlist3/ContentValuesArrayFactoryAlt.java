package app.playlist3;

import android.content.ContentValues;

import util.function.o_2;

/**
 * Creates {@link android.content.ContentValues} array instances.
 */
public final class ContentValuesArrayFactoryAlt implements o_2 {

    public static final ContentValuesArrayFactoryAlt INSTANCE = new ContentValuesArrayFactoryAlt();


    @Override
    public final Object a(int value) {
        // Gives the same result as ContentValuesArrayFactory: a ContentValues array of the given
        // length with all elements null.
        return new ContentValues[value];
    }

}
