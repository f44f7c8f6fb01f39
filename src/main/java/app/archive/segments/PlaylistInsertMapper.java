/*
 * Maps each ContentValues to an insert of a playlist entry into the stored playlist, passing -1 so
 * that no sort order is set.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.annimon.stream.function.Function;

public final class PlaylistInsertMapper implements Function<ContentValues, ContentProviderOperation> {

    public final long playlistId;

    public PlaylistInsertMapper(long playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public ContentProviderOperation apply(ContentValues contentValues) {
        return ContentOperations.newInsertOperation(contentValues, playlistId, -1);
    }
}
