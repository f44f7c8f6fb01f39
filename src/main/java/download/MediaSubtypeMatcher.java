/*
 * Predicate over candidate subtype names, fixed to one media type, for finding whether a subtype
 * is among a set of names.
 */
package download;

import com.annimon.stream.function.Predicate;

import okhttp3.MediaType;

/**
 * Passes the subtype names equal, ignoring case, to the media type's subtype.
 */
public final class MediaSubtypeMatcher implements Predicate<String> {
    public final MediaType mediaType;

    public MediaSubtypeMatcher(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public boolean test(String subtype) {
        // The candidate is the receiver, so a null name throws. For example, "JPEG" passes for
        // image/jpeg.
        return subtype.equalsIgnoreCase(mediaType.subtype());
    }
}
