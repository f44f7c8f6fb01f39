/*
 * Reacts to two DownloadManager broadcasts by running background tasks against the playlist-entry
 * content provider. A notification click looks up whether any clicked download id belongs to a
 * playlist entry and, if so, opens MainActivity. A completed download is matched to its playlist
 * entry, the download link is cleared, a successful file loses its ".unfinished" suffix, and the
 * entry's local URI is updated. onReceive calls goAsync() and hands the resulting PendingResult to
 * each task, which must see that finish() is called once the work ends, either itself or by
 * passing it on to a follow-up task.
 */
package com.dalrato.wfmu.content.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import task.ContextTask;

import app.archive.segments.ProviderBatchOps;

import app.episode.MediaSessionCallback;

import app.util2.CursorUtils;

import com.dalrato.wfmu.activity.MainActivity;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import com.annimon.stream.LongStream;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;

public final class DownloadManagerBroadcastReceiver extends BroadcastReceiver {
    public static final int ZERO = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) return; /* Shouldn't happen */

        switch (action) {
            case DownloadManager.ACTION_NOTIFICATION_CLICKED: {
                long[] clicks2 = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // An empty or missing id array starts no task and calls no goAsync(), so there is
                // no PendingResult left to finish.
                if (clicks2 == null || clicks2.length == ZERO) {
                    break;
                }
                // The ids are boxed because the task is typed on Long and execute() takes them as
                // varargs.
                Long[] ids = LongStream.of(clicks2).boxed().toArray(Long[]::new);
                NotificationClickTask task = new NotificationClickTask(context, null, goAsync());
                task.execute(ids);
                break;
            }
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                // Checking hasExtra first means the -1L default is never actually used as a
                // download id.
                if (intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID)) {
                    long id1 = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    DownloadCompleteTask task = new DownloadCompleteTask(context, null, goAsync());
                    task.execute(id1);
                }
                break;
        }
    }

    /** Download notification click */
    public static final class NotificationClickTask extends ContextTask<Long, Void, Void> {
        public final BroadcastReceiver.PendingResult pendingResult;

        public NotificationClickTask(Context context, CancellationSignal cancellationSignal, BroadcastReceiver.PendingResult pendingResult) {
            super(context, null);
            this.pendingResult = pendingResult;
        }

        public static final int ZERO = 0;

        @Override
        public Void doInBackground(Long[] downloadIds) {
            Context context = getContext();
            if (context == null) return null;
            long[] ids = new long[downloadIds.length];
            for (int i = ZERO; i < ids.length; i++) {
                ids[i] = downloadIds[i];
            }
            // Only the row id is projected, since the query serves just to test whether any
            // matching row exists.
            PlaylistEntryColumns[] projectColumns = new PlaylistEntryColumns[]{
                    PlaylistEntryColumns._ID,
            };
            String[] projection = new String[projectColumns.length];
            for (int i = ZERO; i < projection.length; i++) {
                projection[i] = projectColumns[i].qualifiedName();
            }
            /* One "?" placeholder per download id */
            String[] placeholders = new String[ids.length];
            Arrays.fill(placeholders, "?");
            // For example, ids {7, 9} give "<DOWNLOAD_ID> IN (?, ?)" with the arguments "7" and "9".
            String selection = String.format("%s IN (%s)", PlaylistEntryColumns.DOWNLOAD_ID.qualifiedName(), TextUtils.join(", ", placeholders));
            String[] selectionArgs = new String[ids.length];
            for (int i = ZERO; i < selectionArgs.length; i++) {
                selectionArgs[i] = String.valueOf(ids[i]);
            }
            ContentResolver cr = context.getContentResolver();
            // The cancellation signal lets the provider abort the query; an abort surfaces as
            // OperationCanceledException and ends the task quietly.
            try (Cursor cursor = cr.query(ProviderContract.PlaylistEntries.CONTENT_URI, projection, selection, selectionArgs, null, cancellationSignal)) {
                // MainActivity is opened only if at least one clicked id is a playlist entry's
                // download id.
                if (cursor != null && cursor.getCount() != ZERO) {
                    /* Open MainActivity when a clicked download belongs to a playlist entry */
                    Intent intent = new Intent(MainActivity.ACTION_DOWNLOAD_CLICKED, null, context, MainActivity.class);
                    // NEW_TASK is needed to start an activity from a non-activity context;
                    // CLEAR_TOP reuses an existing MainActivity rather than stacking another one
                    // above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            } catch (OperationCanceledException e) {
                return null;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Finishing here, after the background work, releases the broadcast that goAsync()
            // held open; it runs whether or not an activity was started.
            pendingResult.finish();
        }
    }

    /** Download completion: clears the download id and finalizes the local file */
    public static final class DownloadCompleteTask extends ContextTask<Long, Void, Long> {
        public final BroadcastReceiver.PendingResult pendingResult;

        public DownloadCompleteTask(Context context, CancellationSignal cancellationSignal, BroadcastReceiver.PendingResult pendingResult) {
            super(context, null);
            this.pendingResult = pendingResult;
        }

        @Override
        public Long doInBackground(Long[] params) {
            // Only the first parameter is read, matching onReceive, which passes exactly one id.
            final long downloadId = params[0];
            final PlaylistEntryColumns idColumn = PlaylistEntryColumns._ID;
            final PlaylistEntryColumns localColumn = PlaylistEntryColumns.LOCAL_URI;
            ContentValues cvSegmentsUpdate = null;
            Long segmentId = null;

            Context context = getContext();
            // A null return from any early exit makes onPostExecute finish the PendingResult
            // directly.
            if (context == null) return segmentId;
            ContentResolver cr = context.getContentResolver();

            PlaylistEntryColumns[] prextColumns = new PlaylistEntryColumns[]{
                    idColumn,
                    localColumn
            };
            String[] projection = new String[prextColumns.length];
            for (int i = 0; i < projection.length; i++) {
                projection[i] = prextColumns[i].qualifiedName();
            }
            // The id is passed as a string argument and compared against DOWNLOAD_ID; only the
            // first matching row is used below.
            String selection = String.format("%s IS ?", PlaylistEntryColumns.DOWNLOAD_ID.qualifiedName());
            String[] selectionArgs = new String[]{String.valueOf(downloadId)};
            try (Cursor cursor = cr.query(ProviderContract.PlaylistEntries.CONTENT_URI, projection, selection, selectionArgs, null, cancellationSignal)) {
                if (cursor == null) return segmentId;
                // No matching entry leaves segmentId null, so nothing is updated and the broadcast
                // is simply finished.
                if (cursor.moveToFirst()) {
                    int columnCount = cursor.getColumnCount();
                    ContentValues prext = new ContentValues(columnCount);
                    if (columnCount > 0) {
                        // Copying the row into ContentValues keeps its id and old local URI
                        // available after the cursor is closed.
                        CursorUtils.copyCursorRow(cursor, null, prext);
                    }

                    /* Query download for column data */
                    ContentValues dext = null;
                    DownloadManager manager = ContextCompat.getSystemService(context.getApplicationContext(), DownloadManager.class);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    try (Cursor dc = manager.query(query)) {
                        // Returning from inside both try-with-resources blocks still closes the
                        // playlist cursor and this one.
                        if (dc == null) return segmentId;
                        if (dc.moveToFirst()) {
                            dext = CursorUtils.cursorToContentValues(dc, new String[]{
                                    DownloadManager.COLUMN_STATUS,
                                    DownloadManager.COLUMN_LOCAL_URI
                            });
                        }
                    }
                    // Checked after the DownloadManager query because that query takes no
                    // cancellation signal.
                    if (isCancelled()) return segmentId;

                    /* Download record not found */
                    if (dext == null) {
                        // When DownloadManager no longer knows the id, only DOWNLOAD_ID is cleared
                        // so the entry stops pointing at a vanished download.
                        cvSegmentsUpdate = new ContentValues(1);
                        cvSegmentsUpdate.putNull(PlaylistEntryColumns.DOWNLOAD_ID.columnName());
                    } else {
                        int dstatus = dext.getAsInteger(DownloadManager.COLUMN_STATUS);
                        // The failed, paused, pending and running statuses leave cvSegmentsUpdate
                        // null, so the entry is left unchanged and segmentId stays null.
                        switch (dstatus) {
                            case DownloadManager.STATUS_FAILED:
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_RUNNING:
                                /* Nothing else to do */
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                cvSegmentsUpdate = new ContentValues(2);
                                cvSegmentsUpdate.putNull(PlaylistEntryColumns.DOWNLOAD_ID.columnName());
                                /* Rename without .unfinished extension */
                                File localfile = null;
                                // A null COLUMN_LOCAL_URI makes the URI constructor throw
                                // NullPointerException; that and a malformed URI both leave
                                // localfile null, so no rename happens.
                                try {
                                    /* "file": scheme */
                                    URI localuri = new URI(dext.getAsString(DownloadManager.COLUMN_LOCAL_URI));
                                    localfile = new File(localuri);
                                } catch (NullPointerException | URISyntaxException ignored) {
                                }
                                if (localfile != null) {
                                    String filename = localfile.getName();
                                    // For example "show.mp3.unfinished" gives pos 8 and basename
                                    // "show.mp3". The test is pos > 0, so a name that is only
                                    // ".unfinished" is not renamed; the last occurrence is cut
                                    // even when it is not at the end.
                                    int pos = filename.lastIndexOf(".unfinished");
                                    if (pos > 0) {
                                        String basename = filename.substring(0, pos);
                                        File dstfile = new File(localfile.getParentFile(), basename);
                                        // If the rename fails, LOCAL_URI is not put, and the
                                        // update below only clears DOWNLOAD_ID.
                                        if (localfile.renameTo(dstfile)) {
                                            /* Update field */
                                            String nuri = Uri.fromFile(dstfile).toString();
                                            cvSegmentsUpdate.put(localColumn.columnName(), nuri);
                                        }
                                    }
                                }
                                /* Remove download record */
                                manager.remove(downloadId);
                                break;
                        }
                    }

                    // cvSegmentsUpdate is non-null only in the not-found and successful cases, and
                    // both put DOWNLOAD_ID, so the size test passes whenever it is set.
                    if (cvSegmentsUpdate != null && cvSegmentsUpdate.size() > 0) {
                        /* Update PlaylistEntries */
                        segmentId = prext.getAsLong(idColumn.columnName());
                        /* Segment record might have been deleted */
                        int affectedRows = 0;
                        try {
                            // A provider failure is swallowed and leaves affectedRows at 0, which
                            // skips the file cleanup.
                            affectedRows = ProviderBatchOps.updateRecords(cr, cvSegmentsUpdate, null, null, null, segmentId);
                        } catch (RemoteException | OperationApplicationException ignored) {
                        }
                        // Old-file cleanup runs only when exactly one entry row was updated.
                        if (affectedRows == 1) {
                            String oldLocal = prext.getAsString(localColumn.columnName());
                            /* File URI field could have been updated */
                            String newLocal = null;
                            if (cvSegmentsUpdate.containsKey(localColumn.columnName())) {
                                newLocal = cvSegmentsUpdate.getAsString(localColumn.columnName());
                            }
                            /* Delete unfinished download file */
                            if (oldLocal != null && cvSegmentsUpdate.containsKey(localColumn.columnName()) && !Objects.equals(oldLocal, newLocal)) {
                                try {
                                    URI oldUri = new URI(oldLocal);
                                    File oldFile = new File(oldUri);
                                    if (!oldFile.delete()) {
                                        // A file that cannot be deleted now is scheduled for
                                        // deletion when the VM exits.
                                        oldFile.deleteOnExit();
                                    }
                                } catch (URISyntaxException ignored) {
                                }
                            }
                        }
                    }
                }

                return segmentId;
            } catch (OperationCanceledException e) {
                // Cancellation yields null, so onPostExecute finishes the broadcast without a
                // refresh.
                return null;
            }
        }

        @Override
        public void onPostExecute(Long segmentId) {
            super.onPostExecute(segmentId);
            if (segmentId != null) {
                Context context = getContext();
                if (context != null) {
                    MediaSessionCallback.SegmentsUpdateTask syncTask = new MediaSessionCallback.SegmentsUpdateTask(context, cancellationSignal, null);
                    syncTask.refresh = false;
                    syncTask.mediaBrowserPosition = null;
                    syncTask.setFlags(EnumSet.of(MediaSessionCallback.SegmentsUpdateTask.Flag.SEGMENTS_NEVER_UPDATED));
                    syncTask.pendingResult = pendingResult;
                    // THREAD_POOL_EXECUTOR runs the refresh in parallel instead of queuing it
                    // behind other AsyncTasks on the default serial executor.
                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, segmentId);
                    return;
                }
            }
            pendingResult.finish();
        }
    }
}
