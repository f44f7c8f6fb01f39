/*
 * Drives MainActivity's Downloads screen end to end against the station server, with Robolectric's
 * DownloadManager extended so its query cursor carries the usual status and size columns. The
 * first test adds two archived episodes through the content provider and enqueues both. It then
 * moves their requests through running, successful and failed, checking the rows, the provider's
 * download columns and the selection's retry and delete. The second test checks that a
 * notification click for a known download starts an activity that lands on Downloads. Helpers read
 * the provider and the list's adapter directly, and the waits pump the main looper because loads
 * run on other threads.
 */
package ui.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.waitFor;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.activity.MainActivity;
import com.einzelcode.woofmoo.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.playlist4.PlaylistEntryItem;
import app.playlist4.PlaylistFragment;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import download.DownloadHelper;
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * Episodes' downloads are enqueued, show in Downloads once complete or failed, and the
 * selection's retry and delete act only on the entries each can take. Robolectric's DownloadManager
 * is the host; its cursor is given the columns a real one has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsScreenTest.Downloads.class)
public class DownloadsScreenTest {

    /** Robolectric's DownloadManager, answering queries with a cursor of typed columns. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * Rebuilds each row from its shadow request instead of copying the base cursor, so status,
         * sizes and destination follow whatever a test sets on the request.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only these six columns exist, so getColumnIndexOrThrow for any other column fails.
            final MatrixCursor cursor = new MatrixCursor(new String[] {
                    DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_LOCAL_URI});
            // The base query supplies the matching ids, and try-with-resources closes it once they
            // are read.
            try (Cursor all = super.query(query)) {
                while (all.moveToNext()) {
                    final long id = all.getLong(all.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    // Status 0 marks a request no test has set yet. The reason column is always 0,
                    // and the local URI is the request's destination whether or not a file exists
                    // there.
                    final ShadowRequest request = Shadow.extract(getRequest(id));
                    // A new request is pending, as a real one is.
                    cursor.addRow(new Object[] {id, request.getStatus() == 0 ? DownloadManager.STATUS_PENDING
                            : request.getStatus(), 0, request.getTotalSize(),
                            request.getBytesSoFar(),
                            Uri.fromFile(new File(request.getDestination().getPath())).toString()});
                }
            }
            return cursor;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before any activity loads from the station URL.
        StubServers.station();
    }

    @Test
    public void enqueueSeeCompleteDownloadAndRemoveIt() throws Exception {
        StubServers.online();
        MediaServiceBinding.bind();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each call creates its own playlist titled Saved, so the two entries sit in two
        // playlists.
        final long entryId = addArchivedEpisode(app, 8101, 6101);
        // This second entry is the one whose download is made to fail later.
        final long failedId = addArchivedEpisode(app, 8102, 6102);

        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_downloads);
        // try-with-resources tears the activity down even when an assertion fails.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final Fragment current = controller.get().getCurrentFragment();
            assertTrue(current instanceof DownloadsFragment);
            final DownloadsFragment screen = (DownloadsFragment) current;
            // The container fragment and its adapter both appear after setup, so both are waited
            // for before the list is touched.
            waitFor("the downloads list", () -> screen.getContainerFragment() != null
                    && screen.getContainerFragment().adapter != null);
            final PlaylistFragment list = screen.getContainerFragment();
            // Nothing is downloaded yet, so Downloads lists neither entry.
            assertEquals(List.of(), entryIds(list));

            // Enqueue: each entry gets a download of the DownloadManager.
            list.enqueueDownloads(entryId, failedId);
            // The download ids reach the provider asynchronously, so the wait polls those columns.
            waitFor("the downloads", () -> downloadId(app, entryId) != null && downloadId(app, failedId) != null);
            final long downloadId = downloadId(app, entryId);
            final ShadowDownloadManager manager = Shadow.extract(app.getSystemService(DownloadManager.class));
            final DownloadManager.Request request = manager.getRequest(downloadId);
            final ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
            // The request fetches the entry's source URL, which addArchivedEpisode built with
            // archive=8101.
            assertTrue(shadowRequest.getUri().toString().contains("archive=8101"));
            waitFor("the downloads listed", () -> entryIds(list).containsAll(List.of(entryId, failedId)));
            // Consumes the enqueue snackbar, so the later snackbar checks read their own text.
            awaitSnackbar(controller);
            // The grid's playlist heading spans the whole list.
            final int heading = list.adapter.getGlobalPositionOf(entry(list, entryId).getHeader());
            // The heading's view holder exists only once its row is laid out. Its width must equal
            // the list's inner width; for example, a 1080 px list with 24 px padding on each side
            // needs a 1032 px heading.
            StubServers.await(() -> list.recyclerView.findViewHolderForAdapterPosition(heading) != null);
            assertEquals(list.recyclerView.getWidth() - list.recyclerView.getPaddingLeft() - list.recyclerView.getPaddingRight(),
                    list.recyclerView.findViewHolderForAdapterPosition(heading).itemView.getWidth());

            // Running: the page, still open, polls the download and its row shows the progress.
            shadowRequest.setTotalSize(1000L);
            // 400 of 1000 bytes: the wait below asks only for a determinate bar with progress
            // above 0, not for a given value.
            shadowRequest.setBytesSoFar(400L);
            shadowRequest.setStatus(DownloadManager.STATUS_RUNNING);
            // Uses await, not waitFor, because polling by delayed messages moves only with the
            // looper's clock.
            StubServers.await(() -> downloadBar(list, entryId) != null && downloadBar(list, entryId).getVisibility() == View.VISIBLE
                    && !downloadBar(list, entryId).isIndeterminate() && downloadBar(list, entryId).getProgress() > 0);

            // Complete one, fail the other: the file is there, the DownloadManager says so.
            final File file = new File(shadowRequest.getDestination().getPath());
            // The shadow writes no file, so the test creates the destination itself before
            // reporting success.
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            ((ShadowDownloadManager.ShadowRequest) Shadow.extract(manager.getRequest(downloadId(app, failedId))))
                    .setStatus(DownloadManager.STATUS_FAILED);
            // Only the successful download is broadcast, so the failed one can reach the list only
            // through the manager's query.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
            waitFor("the local file", () -> localUri(app, entryId) != null);
            // The local URI the app stored must point at the file the test created.
            assertTrue(new File(Uri.parse(localUri(app, entryId)).getPath()).exists());
            waitFor("the file listed", () -> entry(list, entryId) != null && entry(list, entryId).getLocalUri() != null);
            StubServers.await(() -> downloadBar(list, entryId) != null && downloadBar(list, entryId).getVisibility() == View.GONE);
            StubServers.await(() -> entry(list, failedId) != null
                    && entry(list, failedId).downloadStatus == DownloadManager.STATUS_FAILED);

            // Retry the selection: only the failed download is enqueued again, the file stays.
            final long failedDownloadId = downloadId(app, failedId);
            clickAction(list, R.id.enqueue_download, entryId, failedId);
            waitFor("the retry", () -> !Long.valueOf(failedDownloadId).equals(downloadId(app, failedId)));
            // A completed download leaves the entry its file and no download.
            assertNull(downloadId(app, entryId));
            // Two entries were selected but only one was enqueued, so the snackbar shows the
            // singular form with count 1.
            assertEquals(app.getResources().getQuantityString(R.plurals.snackbar_download_enqueued, 1, 1),
                    awaitSnackbar(controller));

            // Delete the selection's files: only the one there goes, once the snackbar's time runs out
            // (the clock runs on while waiting).
            clickAction(list, R.id.delete_download, entryId, failedId);
            // Again one of two, because the failed entry has no file to delete.
            assertEquals(app.getResources().getQuantityString(R.plurals.snackbar_download_deleted, 1, 1),
                    awaitSnackbar(controller));
            // await moves the looper's clock, so the snackbar's timeout passes and the deletion
            // runs; waitFor never moves the clock.
            StubServers.await(() -> localUri(app, entryId) == null && !entryIds(list).contains(entryId));
            // The failed entry stays listed, while the downloaded one leaves Downloads together
            // with its file.
            assertTrue(!file.exists() && entryIds(list).contains(failedId));
        }
    }

    /** The notification of an entry's running download opens the app on Downloads; of another id, nothing. */
    @Test
    public void downloadNotificationOpensTheDownloadsScreen() throws Exception {
        StubServers.online();
        MediaServiceBinding.bind();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final long entryId = addArchivedEpisode(app, 8101, 6101);
        // No activity is open here, and the wait below polls the provider for the enqueue's
        // result.
        new DownloadHelper.EnqueueDownloadsTask(app, null).execute(entryId);
        waitFor("the download", () -> downloadId(app, entryId) != null);
        final long downloadId = downloadId(app, entryId);
        // The entry id and the download id must differ, so the later click with the entry id
        // really names a download no entry holds.
        assertNotEquals(entryId, downloadId);

        clickNotification(app, downloadId);
        // The shadow application records activity starts; peek leaves the start queued for
        // getNextStartedActivity.
        waitFor("the app opened", () -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent opened = shadowOf(app).getNextStartedActivity();
        // A download no entry holds (the entry's own id) opens nothing: the clicks are handled in turn.
        clickNotification(app, entryId);
        clickNotification(app, downloadId);
        waitFor("the app opened again", () -> shadowOf(app).peekNextStartedActivity() != null);
        shadowOf(app).getNextStartedActivity();
        // Exactly one start came from the two clicks, so the unknown id started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Building from the recorded intent checks that the intent itself opens the Downloads
        // screen.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, opened)
                .setup()) {
            waitFor("the downloads screen", () -> controller.get().getCurrentFragment() instanceof DownloadsFragment);
        }
    }

    /**
     * Sends a single id in the array extra that a notification click carries.
     */
    private static void clickNotification(Application app, long downloadId) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {downloadId}));
    }

    /** Long-clicks the entries into the action mode's selection, then clicks its item. */
    private static void clickAction(PlaylistFragment list, int itemId, long... ids) {
        for (long id : ids) {
            // findPositionById gives -1 for an id the adapter does not list.
            list.onItemLongClick(list.adapter.findPositionById(id, 0));
        }
        list.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(itemId));
    }

    /** The text of the next snackbar, once it has had its time: one queued behind it is held only weakly. */
    private static String awaitSnackbar(ActivityController<MainActivity> controller) throws InterruptedException {
        // Waits for the snackbar to appear, reads it, then waits for it to go, so the next call
        // finds the following snackbar rather than this one.
        StubServers.await(() -> controller.get().findViewById(com.google.android.material.R.id.snackbar_text) != null);
        final String text = ((TextView) controller.get().findViewById(com.google.android.material.R.id.snackbar_text))
                .getText().toString();
        StubServers.await(() -> controller.get().findViewById(com.google.android.material.R.id.snackbar_text) == null);
        return text;
    }

    private static long addArchivedEpisode(Application app, int archiveId, int episodeId) {
        final ContentValues playlist = new ContentValues();
        playlist.put(PlaylistColumns.TITLE.columnName(), "Saved");
        // A fixed value, so no result depends on the clock.
        playlist.put(PlaylistColumns.DATE_CREATED.columnName(), 1709532000L);
        final long playlistId = ContentUris.parseId(
                app.getContentResolver().insert(ProviderContract.Playlists.CONTENT_URI, playlist));
        final ContentValues values = new ContentValues();
        values.put(PlaylistEntryColumns.PLAYLIST_ID.columnName(), playlistId);
        values.put(PlaylistEntryColumns.ARCHIVE_ID.columnName(), archiveId);
        values.put(PlaylistEntryColumns.EPISODE_ID.columnName(), episodeId);
        values.put(PlaylistEntryColumns.SHOW_ID.columnName(), "MC");
        values.put(PlaylistEntryColumns.TITLE.columnName(), "Morning Coffee");
        // No separator is added, so the station URL property must end with a slash.
        values.put(PlaylistEntryColumns.SOURCE_URL.columnName(), System.getProperty("woofmoo.station.url")
                + "listen.mp3?archive=" + archiveId + "&show=" + episodeId);
        values.put(PlaylistEntryColumns.DATE_PUBLISHED.columnName(), 1709532000L);
        // Returns the new entry's id, not the playlist's.
        return ContentUris.parseId(app.getContentResolver().insert(ProviderContract.PlaylistEntries.CONTENT_URI, values));
    }

    /** The download bar of the entry's drawn row, or null. */
    private static ProgressBar downloadBar(PlaylistFragment list, long id) {
        // Gives null both when the entry is not listed and when its row is not laid out.
        final RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(list.adapter.findPositionById(id, 0));
        return row == null ? null : row.itemView.findViewById(R.id.download_progress);
    }

    private static PlaylistEntryItem entry(PlaylistFragment list, long id) {
        final int position = list.adapter.findPositionById(id, 0);
        // -1 means the entry is not in the adapter's current items.
        return position == -1 ? null : (PlaylistEntryItem) list.adapter.getItem(position);
    }

    private static List<Long> entryIds(PlaylistFragment list) {
        final List<Long> ids = new ArrayList<>();
        // Skips headers and other items that are not entries, so only entry ids are returned, in
        // adapter order.
        for (Object item : list.adapter.getCurrentItems()) {
            if (item instanceof PlaylistEntryItem) {
                ids.add(((PlaylistEntryItem) item).getId());
            }
        }
        return ids;
    }

    private static Long downloadId(Application app, long entryId) {
        // Queries the provider up to twice; null means no download id is recorded for the entry.
        return column(app, entryId, PlaylistEntryColumns.DOWNLOAD_ID) == null ? null
                : Long.valueOf(column(app, entryId, PlaylistEntryColumns.DOWNLOAD_ID));
    }

    private static String localUri(Application app, long entryId) {
        return column(app, entryId, PlaylistEntryColumns.LOCAL_URI);
    }

    /**
     * Reads one column of the entry's row by its qualified name. It returns null when the cursor
     * is null, when the row is missing or when the value is null.
     */
    private static String column(Application app, long entryId, PlaylistEntryColumns column) {
        try (Cursor cursor = app.getContentResolver().query(
                ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId),
                new String[] {column.qualifiedName()}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

}
