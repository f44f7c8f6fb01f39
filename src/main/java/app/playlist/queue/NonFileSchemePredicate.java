/*
 * Complement of FileSchemePredicate: accepts any Uri whose scheme is not "file" in any letter
 * case, including a uri with no scheme at all.
 */
package app.playlist.queue;

import android.net.Uri;

import com.annimon.stream.function.Predicate;

public final class NonFileSchemePredicate implements Predicate {
    public static final NonFileSchemePredicate INSTANCE = new NonFileSchemePredicate();

    @Override
    public final boolean test(Object obj0) {
        Uri uri0 = (Uri) obj0;
        String str1 = PlaylistQueue.ITEM_ID_COLUMN;
        return !"file".equalsIgnoreCase(uri0.getScheme());
    }
}
