package app.episode;

import android.content.ContentValues;
import android.os.Bundle;

public final class ContentValuesExtractor implements w1.i_2 {

    public static final ContentValuesExtractor INSTANCE = new ContentValuesExtractor();

    private ContentValuesExtractor() {

    }

    @Override
    public final Object apply(final Object o) {
        // Returns null when the Bundle has no value under SEGMENTS_VALUES.
        return (ContentValues) ((Bundle) o).getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
    }
}
