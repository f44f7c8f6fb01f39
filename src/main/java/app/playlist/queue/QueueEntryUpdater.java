/*
 * Applies one indexed playlist row to the queue. The pair's int is the row's target position and
 * its value is the row's ContentValues. A row whose entry id has no queue item becomes a new
 * source inserted at that position, and a row found elsewhere is moved there. QueueMessageCallback
 * runs it over the rows in order after deleting stale items. For example, queue [A(id 3), B(id 5)]
 * with rows [5, 3, 9] becomes [B, A] after row 0, is unchanged by row 1, and gains the id-9 item
 * at position 2.
 */
package app.playlist.queue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.ArrayUtils;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Consumer;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;
import com.google.android.exoplayer2.C;
import com.annimon.stream.internal.Compat;

public final class QueueEntryUpdater implements Consumer {
    public final PlaylistQueue playlistQueue;
    public final String idColumn;
    public final String localUriColumn;
    public final String sourceUrlColumn;
    public final String mediaPositionColumn;

    @Override
    public final void accept(Object t) {
        IntPair indexedValues = (IntPair) t;
        int targetIndex = indexedValues.getFirst();
        ContentValues values = (ContentValues) indexedValues.getSecond();
        long itemId = values.getAsLong(idColumn);
        int itemIndex = playlistQueue.indexOfItemId(itemId);
        if (itemIndex == -1) {
            // The local uri is listed before the source url and null columns are dropped, so
            // chooseUri receives zero, one or two uris in that priority.
            Stream uriStrings = Stream.of(new String[]{values.getAsString(localUriColumn), values.getAsString(sourceUrlColumn)}).withoutNulls();
            Function uriParser = (Function<String, Uri>) Uri::parse;
            ObjMap uriIterator = new ObjMap<>(uriStrings.iterator(), uriParser);
            ArrayList list = new ArrayList<>();
            while (uriIterator.hasNext()) {
                list.add(uriIterator.next());
            }
            int size = list.size();
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] emptyArray = new Object[0];
            Object[] sizedArray;
            try {
                sizedArray = Arrays.copyOf(emptyArray, size);
            } catch (NoSuchMethodError e) {
                sizedArray = (Object[]) Compat.newArrayCompat(emptyArray, size);
                System.arraycopy(emptyArray, 0, sizedArray, 0, Math.min(size, 0));
            }
            Object[] elements = list.toArray(sizedArray);
            Uri[] uris = new Uri[size];
            System.arraycopy(elements, 0, uris, 0, size);
            Uri uri = PlaylistQueue.chooseUri(uris);
            // The media position is stored in milliseconds and converted to microseconds, so 1500
            // ms becomes 1500000 us; a null column leaves the item's start position unset.
            Long mediaPosition = values.getAsLong(mediaPositionColumn);

            QueueItemSource item = playlistQueue.itemFactory.createMediaSource(uri);
            if (mediaPosition != null) {
                item.setStartPositionUs(C.msToUs(mediaPosition));
            }

            // The entry id goes into the item's extras under the item's lock, the same lock
            // indexOfItemId and UnlistedIdFilter take to read it.
            synchronized (item) {
                item.extras.putLong(PlaylistQueue.ITEM_ID_COLUMN, itemId);
            }
            // No completion action is passed, so no handler is used for this insert.
            playlistQueue.insertItem(targetIndex, item, null);
        } else if (itemIndex != targetIndex) {
            ConcatenatingMediaSource queue = playlistQueue.queue;
            // The move happens under the queue lock, the same monitor insertItem and getItem use.
            synchronized (queue) {
                if (itemIndex != targetIndex) {
                    queue.moveMediaSource(itemIndex, targetIndex);
                }
            }
        }
    }

    public QueueEntryUpdater(PlaylistQueue playlistQueue, String idColumn, String localUriColumn,
                             String sourceUrlColumn, String mediaPositionColumn) {
        this.playlistQueue = playlistQueue;
        this.idColumn = idColumn;
        this.localUriColumn = localUriColumn;
        this.sourceUrlColumn = sourceUrlColumn;
        this.mediaPositionColumn = mediaPositionColumn;
    }
}
