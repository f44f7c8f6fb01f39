/*
 * Function that maps a Bundle to the ContentValues parcelable stored under the segment values key.
 * The shared stateless INSTANCE serves every call.
 */
package app.episode;

import android.content.ContentValues;
import android.os.Bundle;
import com.annimon.stream.function.Function;

public final class ContentValuesExtractor implements Function {

    public static final ContentValuesExtractor INSTANCE = new ContentValuesExtractor();

    private ContentValuesExtractor() {

    }

    @Override
    public final Object apply(final Object o) {
        // Bundle.getParcelable returns null when the key is absent, so absent values pass through
        // as null.
        return (ContentValues) ((Bundle) o).getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
    }
}
