/*
 * Derives a URI's extension from its string form and maps it to a MIME type through the injected
 * MimeTypeMap. The test passes when that type equals one of three audio types, ignoring case.
 * PlaylistHttpDataSource uses it to prefer an AAC entry from a playlist.
 */
package app.stream;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Predicate;

/// Matches URIs whose file extension maps to an AAC MIME type.
public final class AacUriPredicate implements Predicate<Uri> {

    public final MimeTypeMap mimeTypeMap;

    public AacUriPredicate(final MimeTypeMap mimeTypeMap) {
        this.mimeTypeMap = mimeTypeMap;
    }

    @Override
    public boolean test(final Uri uri) {
        final String fileExtension =
                MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        final String mimeType;
        // A null extension, or one the map does not know, gives a null type and the test fails. A
        // mapped type of AUDIO/MP4 still matches "audio/mp4" because the comparison ignores case.
        if (fileExtension == null) {
            mimeType = null;
        } else {
            mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
        }
        return mimeType != null && Stream.of(
                "audio/aac", "audio/mp4a-latm", "audio/mp4")
                .anyMatch(new MimeTypePredicate(mimeType));
    }
}
