/*
 * Background task that asks the playlist-entries content provider to move entries, making one
 * provider call per MoveEntry in argument order. Each call sends the entry id and target index
 * under PLAYLIST_ENTRY_ID and INDEX to the MOVE_PLAYLIST_ENTRY_POSITION method. A nonzero RESULT
 * triggers a change notification on the entries URI. The first failed move throws
 * IllegalStateException, and moves made before it stay applied.
 */
package app.playlist4;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import data.provider.ProviderContract;

import task.ContextTask;

public final class MovePlaylistEntriesTask extends ContextTask<MovePlaylistEntriesTask.MoveEntry, Void, Void> {
    
    public MovePlaylistEntriesTask(final Context context, ContentObserver observer) {
        super(context, null, null);
    }
    
    public static final class MoveEntry {
        public final long entryId;
        public final int index;
        /**
         * When oldIndex is null, a zero RESULT is never treated as a failure.
         */
        public final Integer oldIndex;
        public MoveEntry(long entryId, int index, @Nullable Integer oldIndex) {
            this.entryId = entryId;
            this.index = index;
            this.oldIndex = oldIndex;
        }
    }
    
    @Override
    public Void doInBackground(MoveEntry... moveEntries) {
        final Context c = getContext();
        // If the context is gone, the task ends without making any moves.
        if (null == c) return null;
        final ContentResolver resolver = c.getContentResolver();
        for (MoveEntry entry : moveEntries) {
            final long entryId = entry.entryId;
            final int index = entry.index;
            Bundle out = new Bundle(2);
            out.putLong("PLAYLIST_ENTRY_ID", entryId);
            out.putInt("INDEX", index);
            final Uri entriesUri = ProviderContract.PlaylistEntries.CONTENT_URI;
            final Bundle response = resolver.call(entriesUri, "MOVE_PLAYLIST_ENTRY_POSITION", null, out);
            Integer result;
            if (null == response) {
                result = null;
            } else {
                final int moved = response.getInt("RESULT");
                if (0 != moved) {
                    resolver.notifyChange(entriesUri, observer);
                }
                result = moved;
            }
            // A null provider response always fails. A zero RESULT fails only when oldIndex is
            // known and differs from index, compared as ints after unboxing. For example, oldIndex
            // 3, index 5 and RESULT 0 throws, while oldIndex 5, index 5 and RESULT 0 passes.
            if (null == result || (null != entry.oldIndex && 0 == result && entry.oldIndex != entry.index)) {
                throw new IllegalStateException();
            }
        }
        return null;
    }
    
}
