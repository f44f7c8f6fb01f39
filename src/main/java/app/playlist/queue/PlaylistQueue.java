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

import a6.ContextTask;

import app.archive.segments.ProviderBatchOps;
import app.constants.IntentKeys;
import app.playlist4.PlaylistFragment;
import app.util2.CursorUtils;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import g8.e0_2;
import g8.q_2;
import g8.y_2;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import l7.t_2;

import u1.ArrayUtils;

import v1.r_2;
import v1.u_2;

import z1.a0_2;

/**
 * Queue of player items for one playlist. Each item stores its entry _ID in its q bundle under
 * ITEM_ID_COLUMN. Closing cancels pending loads and drops queued results.
 */
public final class PlaylistQueue implements Closeable {
    /**
     * Bundle key for the entry id. It is IntentKeys.extraKey joined by "." to the upper-cased
     * suffix.
     */
    public static final String ITEM_ID_COLUMN;
    public final Handler messageHandler;
    public final CancellationSignal cancellationSignal;
    public final q_2 queue;
    public final Handler notifier;
    /** Factory for creating playlist items. */
    public g8.u_2.b_2 itemFactory;
    public final long queueId;
    public String title;

    static {
        String[] suffix = {"PLAYLIST_ENTRY_ID"};
        u_2 prefixStream = u_2.l0(new String[]{IntentKeys.extraKey});
        u_2 suffixStream = u_2.l0(suffix);
        UpperCaseFunction upperCase = UpperCaseFunction.INSTANCE;
        // Only the suffix goes through UpperCaseFunction. The prefix is used as is.
        ITEM_ID_COLUMN = TextUtils.join(".",
                u_2.m(prefixStream, new u_2<>(suffixStream.c, new a0_2<>(suffixStream.b, upperCase)))
                        .x0(StringArrayFactory.INSTANCE));
    }

    public PlaylistQueue(Handler uiHandler, g8.u_2.b_2 itemFactory, long queueId, Resources resources) {
        // Load results are always handled on the main looper, whichever thread builds the queue.
        messageHandler = new Handler(Looper.getMainLooper(), new QueueMessageCallback(this));
        cancellationSignal = new CancellationSignal();
        queue = new q_2(false, false, new e0_2.a(0, new Random()));

        notifier = uiHandler;
        this.itemFactory = itemFactory;
        this.queueId = queueId;
        // title stays null when resources is null or there is no ad-hoc title.
        if (resources != null) {
            CharSequence adHocPlaylistTitle = PlaylistFragment.adHocPlaylistTitle(resources, queueId);
            title = adHocPlaylistTitle != null ? adHocPlaylistTitle.toString() : null;
        }
    }

    /**
     * Prefer a readable local file; otherwise take the first non-file uri.
     */
    public static Uri chooseUri(Uri... uriArr) {
        // Order: first the first readable file uri in array order, then the first non-file uri,
        // otherwise null. Example: only unreadable file uris gives null.
        r_2 fallback = r_2.b;
        u_2 nonNullUris = u_2.l0(uriArr).z0();
        FileSchemePredicate fileScheme = FileSchemePredicate.INSTANCE;
        z1.u_2 fileUris = new z1.u_2<>(nonNullUris.b, fileScheme);
        LocalFileReadablePredicate readable = LocalFileReadablePredicate.INSTANCE;
        z1.u_2 readableFileUris = new z1.u_2<>(fileUris, readable);
        r_2 firstReadable;
        if (readableFileUris.hasNext()) {
            Object found = readableFileUris.next();
            firstReadable = new r_2<>(found);
        } else {
            firstReadable = fallback;
        }
        Object t0 = firstReadable.a;
        if (t0 == null) {
            // The array is streamed again because the first pass was consumed.
            u_2 nonNullUris2 = u_2.l0(uriArr).z0();
            NonFileSchemePredicate nonFileScheme = NonFileSchemePredicate.INSTANCE;
            z1.u_2 nonFileUris = new z1.u_2<>(nonNullUris2.b, nonFileScheme);
            if (nonFileUris.hasNext()) {
                Object found = nonFileUris.next();
                fallback = new r_2<>(found);
            }
            t0 = (Uri) fallback.d(null);
        }
        return (Uri) t0;
    }

    @Override
    public final void close() {
        // Cancelling stops running loads and makes handleMessage ignore results. Removing messages
        // drops results already queued. The signal stays canceled.
        cancellationSignal.cancel();
        messageHandler.removeCallbacksAndMessages(null);
    }

    public final int insertItem(int index, y_2 item, Runnable onDone) {
        q_2 queue = this.queue;
        synchronized (queue) {
            queue.m(index, Collections.singletonList(item), onDone);
        }
        // Returns the last index after insertion. This equals index only when inserting at the
        // end.
        return this.queue.p() - 1;
    }

    /**
     * Linear scan that returns -1 when no item matches. Items without a stored id read as -1, so
     * searching for -1 finds the first of them.
     */
    public final int indexOfItemId(long itemId) {
        int count = queue.p();
        for (int index = 0; index < count; index++) {
            g8.u_2 playerSlot = getItem(index);
            Long l1;
            synchronized (playerSlot) {
                l1 = playerSlot.q.getLong(ITEM_ID_COLUMN, -1L);
            }
            if (itemId == l1) {
                return index;
            }
        }
        return -1;
    }

    public final g8.u_2 getItem(int i) {
        // Bounds are checked against p() before the lock is taken.
        if (i < 0 || i >= queue.p()) {
            throw new IndexOutOfBoundsException();
        }
        q_2 queue = this.queue;
        y_2 item;
        synchronized (queue) {
            item = queue.j.get(i).b;
        }
        return (g8.u_2) item;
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
        // The task shares the queue's cancellation signal, so close() also cancels it. Target what
        // 0 is ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRIES_SORTED.
        TitleLoadTask titleLoadTask = new TitleLoadTask(context, cancellationSignal);
        titleLoadTask.setTarget(messageHandler, 0);
        titleLoadTask.onDone = onDone;
        return (TitleLoadTask) titleLoadTask.execute(new Long[] { Long.valueOf(queueId) });
    }

    public static final class TitleLoadTask extends ContextTask {
        public Runnable onDone;

        public TitleLoadTask(Context context, CancellationSignal signal) {
            super(context, signal);
        }

        @Override // a6.ContextTask
        public final Object doInBackground(Object[] objArr) {
            Long[] longArr = (Long[]) objArr;
            long queueId = longArr[0];
            Context context = getContext();
            // Without a context nothing is posted, so onDone never runs.
            if (context == null) {
                return null;
            }
            u_2 entryColumns = u_2.l0(new PlaylistEntryColumns[]{PlaylistEntryColumns._ID, PlaylistEntryColumns.SOURCE_URL,
                    PlaylistEntryColumns.LOCAL_URI, PlaylistEntryColumns.MEDIA_POSITION});
            w1.i_2 entryColumnName = (w1.i_2<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
            a0_2 entryColumnNames = new a0_2<>(entryColumns.b, entryColumnName);
            ArrayList entryColumnList = new ArrayList<>();
            while (entryColumnNames.hasNext()) {
                entryColumnList.add(entryColumnNames.next());
            }
            int size = entryColumnList.size();
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] entryArray = new Object[0];
            try {
                entryArray = Arrays.copyOf(entryArray, size);
            } catch (NoSuchMethodError e) {
                Object[] newArray = (Object[]) ArrayUtils.newArray(entryArray, size);
                System.arraycopy(entryArray, 0, newArray, 0, Math.min(size, 0));
                entryArray = newArray;
            }
            Object[] entryElements = entryColumnList.toArray(entryArray);
            String[] playlistEntryColumns = new String[size];
            System.arraycopy(entryElements, 0, playlistEntryColumns, 0, size);
            ContentResolver contentResolver = context.getContentResolver();
            try {
                Cursor cursor = ProviderBatchOps.queryPlaylistEntries(contentResolver, queueId, playlistEntryColumns, null, null, null, cancellationSignal);
                if (cursor == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
                ArrayList<ContentValues> entries;
                try {
                    entries = CursorUtils.readRows(cursor, null);
                } catch (Throwable th3) {
                    try {
                        cursor.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                    throw th3;
                }
                cursor.close();
                PlaylistColumns titleColumn = PlaylistColumns.TITLE;
                PlaylistColumns[] playlistColumns = { titleColumn };
                u_2 playlistColumnStream = u_2.l0(playlistColumns);
                w1.i_2 playlistColumnName = (w1.i_2<PlaylistColumns, String>) PlaylistColumns::qualifiedName;
                a0_2 playlistColumnNames = new a0_2<>(playlistColumnStream.b, playlistColumnName);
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
                    Object[] newArray = (Object[]) ArrayUtils.newArray(playlistArray, size1);
                    System.arraycopy(playlistArray, 0, newArray, 0, Math.min(size1, 0));
                    playlistArray = newArray;
                }
                Object[] playlistElements = playlistColumnList.toArray(playlistArray);
                String[] playlistColumns_toKeyString = new String[size1];
                System.arraycopy(playlistElements, 0, playlistColumns_toKeyString, 0, size1);
                // The title comes from the playlist row whose id is queueId.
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
                    // The title is null when the row is missing or its TITLE is null.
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

                // A result is posted only when both queries return a cursor.
                sendResult(new TitleLoadResult(queueId, title, entries, onDone), 0, 0);
            } catch (OperationCanceledException unused) {
            }
            return null;
        }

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
        int size = queue.p();
        // Two extra slots for the queueId and size fields.
        ArrayList arrayList = new ArrayList(size + 2);
        Locale locale = Locale.US;
        arrayList.add(String.format(locale, "queueId=%d", Long.valueOf(queueId)));
        arrayList.add(String.format(locale, "size=%d", Integer.valueOf(size)));
        for (int i = 0; i < size; i++) {
            g8.u_2 item = getItem(i);
            Locale locale2 = Locale.US;
            Object[] objArr = new Object[2];
            Long l;
            synchronized (item) {
                l = item.q.getLong(ITEM_ID_COLUMN, -1L);
            }
            objArr[0] = l;
            objArr[1] = item.f;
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
        if (Objects.equals(this.title, title)) {
            return;
        }
        this.title = title;
        // Sent only on change; two nulls count as equal. what 16 carries this queue as obj.
        notifier.obtainMessage(16, this).sendToTarget();
    }

    public final static class PlaylistEntryLoader extends ProviderBatchOps.ListLoadTask {
        public final t_2 playlist;

        public PlaylistEntryLoader(Context context, CancellationSignal cancellationSignal, t_2 playlist) {
            super(context, cancellationSignal);
            this.playlist = playlist;
        }

        @Override
        public final Message buildMessage(ArrayList<ContentValues> arrayList) {
            // Wraps the entries together with the playlist they were loaded for.
            return sendResult(new EntriesMessage(playlist, arrayList), 0, 0);
        }

        public static final class EntriesMessage {
            public final t_2 playlist;
            public final ArrayList<ContentValues> entries;

            public EntriesMessage(t_2 playlist, ArrayList arrayList) {
                this.playlist = playlist;
                this.entries = arrayList;
            }
        }
    }

    /**
     * Ordinals are the message.what values that QueueMessageCallback dispatches on. Reordering the
     * constants changes which handler runs.
     */
    public enum MessageType {
        ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRIES_SORTED,
        ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRY
    }
}
