package app.media;

import android.content.ContentProviderResult;

public final class ContentResultUriMapper implements w1.i_2 {

    public static final ContentResultUriMapper instance =
        new ContentResultUriMapper();

    @Override
    public final Object apply(Object arg0) {
        // The uri is null for results that carry only a count.
        return ((ContentProviderResult) arg0).uri;
    }
}
