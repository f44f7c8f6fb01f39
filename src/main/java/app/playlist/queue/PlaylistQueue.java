/*
 * Keeps a player queue as a ConcatenatingMediaSource in step with a playlist stored in a content
 * provider. startTitleLoad runs TitleLoadTask in the background to read the playlist's entries and
 * title. The result comes back as a message on messageHandler, whose QueueMessageCallback removes,
 * adds and moves queue items and then calls setTitle, which informs the UI handler. Items added
 * from playlist rows carry their entry id in their extras under ITEM_ID_COLUMN, and indexOfItemId
 * finds items by that id. The shared cancellationSignal stops background queries, and close()
 * cancels it and drops pending messages.
 */
package app.playlist.queue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import task.ContextTask;

import app.archive.segments.ProviderBatchOps;
import app.constants.IntentKeys;
import app.playlist4.PlaylistFragment;
import app.util2.CursorUtils;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import com.google.android.exoplayer2.Player;

import util.ArrayUtils;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.internal.Compat;

public final class PlaylistQueue implements Closeable {
    /**
     * Extras key made by joining IntentKeys.extraKey and "PLAYLIST_ENTRY_ID" with a dot; only the
     * suffix is upper-cased, so a prefix "a.b" gives "a.b.PLAYLIST_ENTRY_ID".
     */
    public static final String ITEM_ID_COLUMN;
    /**
     * Main-looper handler that passes TitleLoadTask and PlaylistEntryLoader results to
     * QueueMessageCallback and runs insert completion actions.
     */
    public final Handler messageHandler;
    /**
     * Shared with the background tasks and checked by QueueMessageCallback; once it is cancelled,
     * delivered results are ignored.
     */
    public final CancellationSignal cancellationSignal;
    /**
     * Also used as the monitor for reads and structural edits of the list of sources.
     */
    public final ConcatenatingMediaSource queue;
    /**
     * Receives message 16 with this queue as its object whenever the title changes.
     */
    public final Handler notifier;
    /** Factory for creating playlist items. */
    public QueueItemSource.Factory itemFactory;
    /**
     * Row id of the playlist in ProviderContract.Playlists; the title load queries the entries and
     * the title for this id.
     */
    public final long queueId;
    public String title;

    static {
        String[] suffix = {"PLAYLIST_ENTRY_ID"};
        Stream prefixStream = Stream.of(new String[]{IntentKeys.extraKey});
        Stream suffixStream = Stream.of(suffix);
        UpperCaseFunction upperCase = UpperCaseFunction.INSTANCE;
        // StringArrayFactory makes toArray return a String[], which is what TextUtils.join
        // receives here.
        ITEM_ID_COLUMN = TextUtils.join(".",
                Stream.concat(prefixStream, suffixStream.map(upperCase))
                        .toArray(StringArrayFactory.INSTANCE));
    }

    public PlaylistQueue(Handler uiHandler, QueueItemSource.Factory itemFactory, long queueId, Resources resources) {
        messageHandler = new Handler(Looper.getMainLooper(), new QueueMessageCallback(this));
        cancellationSignal = new CancellationSignal();
        // The shuffle order starts with length 0 to match the empty queue; the two false flags
        // turn off atomic and lazy-prepared behaviour.
        queue = new ConcatenatingMediaSource(false, false, new ShuffleOrder.DefaultShuffleOrder(0));

        notifier = uiHandler;
        this.itemFactory = itemFactory;
        this.queueId = queueId;
        // Without resources the title stays null until a title load sets it.
        if (resources != null) {
            CharSequence adHocPlaylistTitle = PlaylistFragment.adHocPlaylistTitle(resources, queueId);
            title = adHocPlaylistTitle != null ? adHocPlaylistTitle.toString() : null;
        }
    }

    /**
     * Prefer a readable local file; otherwise take the first non-file uri.
     */
    public static Uri chooseUri(Uri... uriArr) {
        // This empty Optional is the default for both searches, so a failed second search leaves
        // the result null.
        Optional fallback = Optional.empty();
        Stream nonNullUris = Stream.of(uriArr).withoutNulls();
        FileSchemePredicate fileScheme = FileSchemePredicate.INSTANCE;
        ObjFilter fileUris = new ObjFilter<>(nonNullUris.iterator(), fileScheme);
        LocalFileReadablePredicate readable = LocalFileReadablePredicate.INSTANCE;
        ObjFilter readableFileUris = new ObjFilter<>(fileUris, readable);
        Optional firstReadable;
        // Only the first readable file uri is taken; the filters are lazy, so later uris are never
        // checked for readability.
        if (readableFileUris.hasNext()) {
            Object found = readableFileUris.next();
            firstReadable = Optional.of(found);
        } else {
            firstReadable = fallback;
        }
        Object t0 = firstReadable.orElse(null);
        if (t0 == null) {
            Stream nonNullUris2 = Stream.of(uriArr).withoutNulls();
            NonFileSchemePredicate nonFileScheme = NonFileSchemePredicate.INSTANCE;
            ObjFilter nonFileUris = new ObjFilter<>(nonNullUris2.iterator(), nonFileScheme);
            if (nonFileUris.hasNext()) {
                Object found = nonFileUris.next();
                fallback = Optional.of(found);
            }
            t0 = (Uri) fallback.orElse(null);
        }
        return (Uri) t0;
    }

    @Override
    public final void close() {
        // Cancelling first makes QueueMessageCallback ignore results already queued and lets a
        // running query stop with OperationCanceledException.
        cancellationSignal.cancel();
        // A null token removes every pending message and posted runnable, including insert
        // completion actions that have not yet run.
        messageHandler.removeCallbacksAndMessages(null);
    }

    public final int insertItem(int index, MediaSource item, Runnable onDone) {
        ConcatenatingMediaSource queue = this.queue;
        synchronized (queue) {
            // The handler is passed only together with a non-null onDone, which then runs on the
            // main looper after the change is applied.
            queue.addMediaSources(index, Collections.singletonList(item), onDone == null ? null : messageHandler, onDone);
        }
        // Returns the size minus one, read after the add, which is the last position in the queue.
        return this.queue.getSize() - 1;
    }

    public final int indexOfItemId(long itemId) {
        int count = queue.getSize();
        // Linear scan from the front, so with duplicate ids the lowest index wins. Items with no
        // stored id read as -1 and match a search for -1.
        for (int index = 0; index < count; index++) {
            QueueItemSource playerSlot = getItem(index);
            Long l1;
            synchronized (playerSlot) {
                l1 = playerSlot.extras.getLong(ITEM_ID_COLUMN, -1L);
            }
            if (itemId == l1) {
                return index;
            }
        }
        return -1;
    }

    public final QueueItemSource getItem(int i) {
        // Bounds are checked against getSize() before the lock is taken.
        if (i < 0 || i >= queue.getSize()) {
            throw new IndexOutOfBoundsException();
        }
        ConcatenatingMediaSource queue = this.queue;
        MediaSource item;
        synchronized (queue) {
            // Reading under the lock keeps the read from interleaving with an add, move or removal
            // made while holding the same monitor.
            item = queue.getMediaSource(i);
        }
        // The source's tag is cast to QueueItemSource; a tag of another type throws
        // ClassCastException here.
        return (QueueItemSource) item.getTag();
    }

    /**
     * Start the title load task.
     *
     * @param context a context used for obtaining a {@link ContentResolver}
     * @param onDone
     *   A {@link Runnable} to execute on the main thread after {@link #setTitle(String) setting the
     *   queue title}
     * @return the created {@link TitleLoadTask}
     */
    public final TitleLoadTask startTitleLoad(Context context, Runnable onDone) {
        // The task shares the queue's cancellation signal, so close() also cancels its queries.
        TitleLoadTask titleLoadTask = new TitleLoadTask(context, cancellationSignal);
        // The 0 matches ordinal 0 of MessageType, the branch in QueueMessageCallback that casts
        // the message object to TitleLoadResult.
        titleLoadTask.setCallback(messageHandler, 0);
        // Stored on the task so it travels in the result and runs after the queue update.
        titleLoadTask.onDone = onDone;
        // The queue id is the only argument; doInBackground reads it from index 0.
        return (TitleLoadTask) titleLoadTask.execute(new Long[] { Long.valueOf(queueId) });
    }

    public static final class TitleLoadTask extends ContextTask {
        /**
         * Copied into TitleLoadResult and run by QueueMessageCallback on the main thread, even
         * when the queue update throws.
         */
        public Runnable onDone;

        public TitleLoadTask(Context context, CancellationSignal signal) {
            super(context, signal);
        }

        @Override // task.ContextTask
        public final Object doInBackground(Object[] objArr) {
            Long[] longArr = (Long[]) objArr;
            long queueId = longArr[0];
            Context context = getContext();
            // Without a context nothing is queried or delivered, so onDone is never run for this
            // load.
            if (context == null) {
                return null;
            }
            // Projection for the entry query: entry id, source url, local uri and media position.
            Stream entryColumns = Stream.of(new PlaylistEntryColumns[]{PlaylistEntryColumns._ID, PlaylistEntryColumns.SOURCE_URL,
                    PlaylistEntryColumns.LOCAL_URI, PlaylistEntryColumns.MEDIA_POSITION});
            Function entryColumnName = (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
            ObjMap entryColumnNames = new ObjMap<>(entryColumns.iterator(), entryColumnName);
            ArrayList entryColumnList = new ArrayList<>();
            while (entryColumnNames.hasNext()) {
                entryColumnList.add(entryColumnNames.next());
            }
            // Turns the list of names into a String[] of the same length; four columns give an
            // array of four.
            int size = entryColumnList.size();
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] entryArray = new Object[0];
            try {
                entryArray = Arrays.copyOf(entryArray, size);
            } catch (NoSuchMethodError e) {
                Object[] newArray = (Object[]) Compat.newArrayCompat(entryArray, size);
                System.arraycopy(entryArray, 0, newArray, 0, Math.min(size, 0));
                entryArray = newArray;
            }
            Object[] entryElements = entryColumnList.toArray(entryArray);
            String[] playlistEntryColumns = new String[size];
            System.arraycopy(entryElements, 0, playlistEntryColumns, 0, size);
            ContentResolver contentResolver = context.getContentResolver();
            // Cancellation through the signal surfaces as OperationCanceledException, which is
            // caught at the end so a cancelled load delivers nothing.
            try {
                Cursor cursor = ProviderBatchOps.queryPlaylistEntries(contentResolver, queueId, playlistEntryColumns, null, null, null, cancellationSignal);
                // A null cursor ends the load without a result.
                if (cursor == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
                ArrayList<ContentValues> entries;
                // Every row is copied into ContentValues before the cursor closes, so the result
                // stays usable after the close.
                try {
                    entries = CursorUtils.cursorToContentValuesList(cursor, null);
                } catch (Throwable th3) {
                    // On failure the cursor still closes; a failure in close is attached as
                    // suppressed, so the first exception is the one that propagates.
                    try {
                        cursor.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                    throw th3;
                }
                cursor.close();
                // A second query reads the title from the playlist's own row.
                PlaylistColumns titleColumn = PlaylistColumns.TITLE;
                PlaylistColumns[] playlistColumns = { titleColumn };
                Stream playlistColumnStream = Stream.of(playlistColumns);
                Function playlistColumnName = (Function<PlaylistColumns, String>) PlaylistColumns::qualifiedName;
                ObjMap playlistColumnNames = new ObjMap<>(playlistColumnStream.iterator(), playlistColumnName);
                ArrayList playlistColumnList = new ArrayList<>();
                while (playlistColumnNames.hasNext()) {
                    playlistColumnList.add(playlistColumnNames.next());
                }
                int size1 = playlistColumnList.size();
                if (size1 >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] playlistArray = new Object[0];
                try {
                    playlistArray = Arrays.copyOf(playlistArray, size1);
                } catch (NoSuchMethodError e) {
                    Object[] newArray = (Object[]) Compat.newArrayCompat(playlistArray, size1);
                    System.arraycopy(playlistArray, 0, newArray, 0, Math.min(size1, 0));
                    playlistArray = newArray;
                }
                Object[] playlistElements = playlistColumnList.toArray(playlistArray);
                String[] playlistColumns_toKeyString = new String[size1];
                System.arraycopy(playlistElements, 0, playlistColumns_toKeyString, 0, size1);
                // Builds the single-row uri by appending the queue id to the playlists content
                // uri; id 12 gives a uri ending in /12.
                Uri uriPlaylistsContentWithId
                        = ContentUris.withAppendedId(ProviderContract.Playlists.CONTENT_URI, queueId);

                Cursor cursor2
                        = contentResolver.query(uriPlaylistsContentWithId, playlistColumns_toKeyString, null, null, null,
                        cancellationSignal);
                if (cursor2 == null) {
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                    return null;
                }
                String title;
                try {
                    int titleIndex = cursor2.getColumnIndexOrThrow(titleColumn.columnName());
                    // A missing row and a null title both give a null title, which setTitle then
                    // stores as no title.
                    title = (cursor2.moveToFirst() && !cursor2.isNull(titleIndex)) ? cursor2.getString(titleIndex) : null;
                } catch (Throwable th) {
                    try {
                        cursor2.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                cursor2.close();

                // Reached only when both queries succeed; the entries, title and onDone are
                // delivered together in one result.
                deliverResult(new TitleLoadResult(queueId, title, entries, onDone), 0, 0);
            } catch (OperationCanceledException unused) {
            }
            return null;
        }

        /**
         * Carries the load result through Message.obj from the worker thread to
         * QueueMessageCallback; only onDone is mutable.
         */
        public static final class TitleLoadResult {
            public final long queueId;
            public final String title;
            public final ArrayList<ContentValues> entries;
            public Runnable onDone;

            public TitleLoadResult(long j, String str, ArrayList<ContentValues> entries, Runnable runnable) {
                this.queueId = j;
                this.title = str;
                this.entries = entries;
                this.onDone = runnable;
            }
        }
    }

    @Override
    public final String toString() {
        int size = queue.getSize();
        // Two extra slots hold the queueId and size entries.
        ArrayList arrayList = new ArrayList(size + 2);
        Locale locale = Locale.US;
        arrayList.add(String.format(locale, "queueId=%d", Long.valueOf(queueId)));
        arrayList.add(String.format(locale, "size=%d", Integer.valueOf(size)));
        for (int i = 0; i < size; i++) {
            QueueItemSource item = getItem(i);
            Locale locale2 = Locale.US;
            Object[] objArr = new Object[2];
            Long l;
            synchronized (item) {
                l = item.extras.getLong(ITEM_ID_COLUMN, -1L);
            }
            objArr[0] = l;
            objArr[1] = item.uri;
            arrayList.add(String.format(locale2, "{ queueItemId=%d, uri=%s }", objArr));
        }
        return ArrayUtils.newStringBuilder("{ ").append(TextUtils.join(", ", arrayList)).append(" }").toString();
    }

    /**
     * Set the title for this queue and notify the {@link #notifier} if it has changed.
     *
     * @param title a title of the queue or null if one is not set
     */
    public final void setTitle(String title) {
        // Objects.equals treats two nulls as equal, so setting the same title again, or null
        // twice, sends no message.
        if (Objects.equals(this.title, title)) {
            return;
        }
        this.title = title;
        // Message what 16, with this queue as its object, goes to the UI handler.
        notifier.obtainMessage(16, this).sendToTarget();
    }

    /**
     * Background loader whose rows are paired with a Player, so QueueMessageCallback can compare
     * queue items against the player's current window and position.
     */
    public final static class PlaylistEntryLoader extends ProviderBatchOps.ListLoadTask {
        public final Player playlist;

        public PlaylistEntryLoader(Context context, CancellationSignal cancellationSignal, Player playlist) {
            super(context, cancellationSignal);
            this.playlist = playlist;
        }

        @Override
        public final Message buildMessage(ArrayList<ContentValues> arrayList) {
            // Wraps the loaded rows and the player into one object; QueueMessageCallback's
            // ordinal-1 branch casts the message object to EntriesMessage.
            return deliverResult(new EntriesMessage(playlist, arrayList), 0, 0);
        }

        public static final class EntriesMessage {
            public final Player playlist;
            public final ArrayList<ContentValues> entries;

            public EntriesMessage(Player playlist, ArrayList arrayList) {
                this.playlist = playlist;
                this.entries = arrayList;
            }
        }
    }

    /**
     * QueueMessageCallback indexes values() by message.what, so the ordinals act as message codes;
     * reordering the constants changes which branch a message reaches.
     */
    public enum MessageType {
        ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRIES_SORTED,
        ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRY
    }
}
