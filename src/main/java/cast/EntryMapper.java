/*
 * Stateless Function used through INSTANCE; each call returns a new WebImage around the Uri as
 * given, with no check of its scheme.
 */
package cast;

import android.net.Uri;

import com.annimon.stream.function.Function;
import com.google.android.gms.common.images.WebImage;

/**
 * Wraps an artwork Uri as the image of a cast item's metadata.
 */
public final class EntryMapper implements Function<Uri, WebImage> {
    public static final EntryMapper INSTANCE = new EntryMapper();

    @Override
    public WebImage apply(Uri uri) {
        return new WebImage(uri);
    }
}
