/*
 * Main-thread handler that applies background query results to a PlaylistQueue, choosing the
 * branch from MessageType.values()[message.what]. For a title load it makes the queue match the
 * playlist: items whose entry id is absent from the loaded rows are removed, QueueEntryUpdater
 * then inserts or moves items so each row sits at its row index, and the title is stored. The
 * result's onDone runs last, even when an edit throws. For an entries message it swaps each item
 * whose chosen uri changed for a new source at the same position. Neither branch does anything
 * once the queue's cancellation signal is cancelled.
 */
package app.playlist.queue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import data.provider.PlaylistEntryColumns;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import util.ArrayUtils;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.operator.ObjSorted;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LsaExtIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Stream;
import com.google.android.exoplayer2.C;
import com.annimon.stream.internal.Compat;

public final class QueueMessageCallback implements Handler.Callback {
    public final PlaylistQueue playlistQueue;

    public QueueMessageCallback(PlaylistQueue playlistQueue) {
        this.playlistQueue = playlistQueue;
    }

    @Override
    public final boolean handleMessage(Message message) {
        PlaylistQueue playlistQueue = this.playlistQueue;
        PlaylistEntryColumns playlistEntryColumns1 = PlaylistEntryColumns.MEDIA_POSITION;
        PlaylistEntryColumns playlistEntryColumns2 = PlaylistEntryColumns.SOURCE_URL;
        PlaylistEntryColumns playlistEntryColumns3 = PlaylistEntryColumns.LOCAL_URI;
        PlaylistEntryColumns playlistEntryColumns4 = PlaylistEntryColumns._ID;
        // A what value outside the enum's range throws ArrayIndexOutOfBoundsException from the
        // array access.
        PlaylistQueue.MessageType messageType = PlaylistQueue.MessageType.values()[message.what];
        int ordinal = messageType.ordinal();
        if (ordinal == 0) {
            // A cancelled queue skips the whole update, and onDone is not run either.
            if (!playlistQueue.cancellationSignal.isCanceled()) {
                PlaylistQueue.TitleLoadTask.TitleLoadResult titleLoadResult = (PlaylistQueue.TitleLoadTask.TitleLoadResult) message.obj;
                // Plain column names serve as the ContentValues keys for the id, local uri, source
                // url and media position.
                String columnName = playlistEntryColumns4.columnName();
                String columnName2 = playlistEntryColumns3.columnName();
                String columnName3 = playlistEntryColumns2.columnName();
                String columnName4 = playlistEntryColumns1.columnName();
                // collect the ids of all loaded playlist entries
                Iterator entryIterator = Stream.of(titleLoadResult.entries).iterator();
                Collector idCollector = (Collector) Collectors.toSet();
                Object idContainer = idCollector.supplier().get();
                while (entryIterator.hasNext()) {
                    Long idValue = ((ContentValues) entryIterator.next()).getAsLong(columnName).longValue();
                    idCollector.accumulator().accept(idContainer, idValue);
                }
                Function finisher = idCollector.finisher();
                // Set of every _ID in the loaded entries. If finisher is present, it turns the collected
                // container into the final Set.
                Set set1 = (Set) (finisher != null ? finisher.apply(idContainer) : idContainer);
                try {
                    // remove the queue items whose entries are no longer in the playlist
                    IntStream indexRange = IntStream.range(0, playlistQueue.queue.getSize());
                    IntFunction itemAt = index -> playlistQueue.getItem(index);
                    Stream indexedItems = indexRange.mapToObj(itemAt).indexed();
                    // Keeps the items whose stored id is not in set1; an item with no stored id
                    // reads as -1 and is removed unless -1 is among the ids.
                    UnlistedIdFilter notInSet = new UnlistedIdFilter(set1);
                    ObjFilter unlistedItems = new ObjFilter<>(indexedItems.iterator(), notInSet);
                    ItemIdFunction toIndex = ItemIdFunction.INSTANCE;
                    ObjMapToInt unlistedIndices = new ObjMapToInt<>(unlistedItems, toIndex);
                    // Every removal shifts later items down by one. The iteration order from ComparatorCompat.reverseOrder()
                    // therefore decides whether the positions still to come stay valid.
                    ComparatorCompat order = ComparatorCompat.reverseOrder();
                    // For example, stale positions 1 and 3 are removed as 3 and then 1, so
                    // position 1 still points at the same item when its turn comes.
                    LsaExtIterator remainingId = new ObjSorted<>(unlistedIndices, order);
                    while (remainingId.hasNext()) {
                        int position = (Integer) remainingId.next();
                        ConcatenatingMediaSource concatQueue = playlistQueue.queue;
                        synchronized (concatQueue) {
                            // No completion action or handler is passed for these removals.
                            concatQueue.removeMediaSourceRange(position, position + 1);
                        }
                    }
                    // add new entries and move existing ones to their playlist position
                    Stream.of(titleLoadResult.entries).indexed().forEach(
                            new QueueEntryUpdater(playlistQueue, columnName, columnName2, columnName3, columnName4));
                    // The title is stored only when every queue edit above has succeeded.
                    playlistQueue.setTitle(titleLoadResult.title);
                } finally {
                    // Runs in finally, so onDone runs even when an edit throws, and the exception
                    // still propagates afterwards.
                    Runnable runnable = titleLoadResult.onDone;
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        } else if (ordinal != 1) {
            throw new IllegalStateException();
        } else if (!playlistQueue.cancellationSignal.isCanceled()) {
            PlaylistQueue.PlaylistEntryLoader.EntriesMessage entriesMessage = (PlaylistQueue.PlaylistEntryLoader.EntriesMessage) message.obj;
            // A null message object is ignored.
            if (entriesMessage != null) {
                for (ContentValues values : entriesMessage.entries) {
                    long itemId = values.getAsLong(playlistEntryColumns4.columnName());
                    int index = playlistQueue.indexOfItemId(itemId);
                    // Rows whose entry has no queue item are skipped; this branch never adds new
                    // entries.
                    if (index == -1) {
                        continue;
                    }
                    QueueItemSource currentItem = playlistQueue.getItem(index);
                    // Same uri choice as QueueEntryUpdater: local uri first, then source url.
                    Stream uriStrings = Stream.of(new String[]{
                            values.getAsString(playlistEntryColumns3.columnName()),
                            values.getAsString(playlistEntryColumns2.columnName())}).withoutNulls();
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
                    // Only a changed uri triggers a replacement; an unchanged row leaves its item
                    // and start position untouched.
                    if (!uri.equals(currentItem.uri)) {
                        // replace the item with one for the new uri, then remove the old item
                        boolean isCurrent = index == entriesMessage.playlist.getCurrentWindowIndex() && index < playlistQueue.queue.getSize();
                        QueueItemSource replacement = playlistQueue.itemFactory.createMediaSource(uri);
                        synchronized (replacement) {
                            replacement.extras.putLong(PlaylistQueue.ITEM_ID_COLUMN, itemId);
                        }
                        long startPosition;
                        if (isCurrent) {
                            startPosition = entriesMessage.playlist.getCurrentPosition();
                        } else {
                            // Other items start at the stored media position, or at 0 when the
                            // column is null; the value stays in milliseconds until msToUs.
                            Long mediaPosition = 0L;
                            Long asLong = values.getAsLong(playlistEntryColumns1.columnName());
                            if (asLong != null) {
                                mediaPosition = asLong;
                            }
                            startPosition = mediaPosition;
                        }
                        replacement.setStartPositionUs(C.msToUs(startPosition));
                        // The replacement goes in right after the old item, and once the insert is
                        // applied ItemRemovalRunnable removes the old item at index. For example,
                        // with the old item at 2, the queue briefly holds old at 2 and new at 3;
                        // then the old item is removed and the new one becomes 2.
                        playlistQueue.insertItem(index + 1, replacement, new ItemRemovalRunnable(playlistQueue, index, null));
                    }
                }
            }
        }
        // Each message that gets past the branches above is reported as handled.
        return true;
    }
}
