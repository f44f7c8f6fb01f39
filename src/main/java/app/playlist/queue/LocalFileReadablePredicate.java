/*
 * Accepts a Uri when it converts to a java.net.URI and the File for that URI can be read; a string
 * that java.net.URI rejects counts as unreadable. chooseUri applies it only after
 * FileSchemePredicate, so it sees file-scheme uris.
 */
package app.playlist.queue;

import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import com.annimon.stream.function.Predicate;

public final class LocalFileReadablePredicate implements Predicate {
    public static final LocalFileReadablePredicate INSTANCE = new LocalFileReadablePredicate();

    @Override
    public final boolean test(Object obj0) {
        Uri uri0 = (Uri) obj0;
        String str1 = PlaylistQueue.ITEM_ID_COLUMN;
        boolean b2 = false;
        URI uri1;
        try {
            uri1 = new URI(uri0.toString());
        } catch (URISyntaxException unused) {
            return b2;
        }
        // canRead checks the filesystem at call time, so the answer follows the file's current
        // existence and permissions.
        b2 = new File(uri1).canRead();
        return b2;
    }
}
