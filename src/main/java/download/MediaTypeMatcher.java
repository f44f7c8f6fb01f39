/*
 * Predicate over candidate top-level type names, fixed to one media type, used to check it against
 * a set of names.
 */
package download;

import com.annimon.stream.function.Predicate;

import okhttp3.MediaType;

/**
 * Passes the type names equal, ignoring case, to the media type's type.
 */
public final class MediaTypeMatcher implements Predicate<String> {
    public final MediaType mediaType;

    public MediaTypeMatcher(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public boolean test(String type) {
        // A null candidate throws because it is the receiver; "Image" passes for image/png.
        return type.equalsIgnoreCase(mediaType.type());
    }
}
