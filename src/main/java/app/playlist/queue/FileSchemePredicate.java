/*
 * Stream filter over Uri objects that accepts a uri whose scheme is "file" in any letter case; a
 * uri with a null scheme is rejected.
 */
package app.playlist.queue;

import android.net.Uri;

import com.annimon.stream.function.Predicate;

public final class FileSchemePredicate implements Predicate {
    public static final FileSchemePredicate INSTANCE = new FileSchemePredicate();

    @Override
    public final boolean test(Object obj0) {
        Uri uri0 = (Uri) obj0;
        String str1 = PlaylistQueue.ITEM_ID_COLUMN;
        return "file".equalsIgnoreCase(uri0.getScheme());
    }
}
