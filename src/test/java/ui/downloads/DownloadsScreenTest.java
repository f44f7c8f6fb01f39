package ui.downloads;

import static org.junit.Assert.assertEquals;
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

import androidx.fragment.app.Fragment;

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
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * Job 8: an episode's download is enqueued, shows in Downloads once complete and is removed.
 * Robolectric's DownloadManager is the host; its cursor is given the columns a real one has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsScreenTest.Downloads.class)
public class DownloadsScreenTest {

    /** Robolectric's DownloadManager, answering queries with a cursor of typed columns. */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            final MatrixCursor cursor = new MatrixCursor(new String[] {
                    DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_LOCAL_URI});
            try (Cursor all = super.query(query)) {
                while (all.moveToNext()) {
                    final long id = all.getLong(all.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    final ShadowRequest request = Shadow.extract(getRequest(id));
                    cursor.addRow(new Object[] {id, request.getStatus(), 0, request.getTotalSize(),
                            request.getBytesSoFar(),
                            Uri.fromFile(new File(request.getDestination().getPath())).toString()});
                }
            }
            return cursor;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.station();
    }

    @Test
    public void enqueueSeeCompleteDownloadAndRemoveIt() throws Exception {
        StubServers.online();
        MediaServiceBinding.bind();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final long entryId = addArchivedEpisode(app);

        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_downloads);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final Fragment current = controller.get().getCurrentFragment();
            assertTrue(current instanceof DownloadsFragment);
            final DownloadsFragment screen = (DownloadsFragment) current;
            waitFor("the downloads list", () -> screen.getContainerFragment() != null
                    && screen.getContainerFragment().adapter != null);
            final PlaylistFragment list = screen.getContainerFragment();
            assertEquals(List.of(), entryIds(list));

            // Enqueue: the entry gets a download of the DownloadManager.
            list.enqueueDownloads(entryId);
            waitFor("the download", () -> downloadId(app, entryId) != null);
            final long downloadId = downloadId(app, entryId);
            final ShadowDownloadManager manager = Shadow.extract(app.getSystemService(DownloadManager.class));
            final DownloadManager.Request request = manager.getRequest(downloadId);
            final ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
            assertTrue(shadowRequest.getUri().toString().contains("archive=8101"));
            waitFor("the download listed", () -> entryIds(list).contains(entryId));
            // The enqueue's snackbar has its time first: one queued behind it is held only weakly.
            StubServers.await(() -> controller.get().findViewById(com.google.android.material.R.id.snackbar_text) != null);
            StubServers.await(() -> controller.get().findViewById(com.google.android.material.R.id.snackbar_text) == null);

            // Complete: the file is there, the DownloadManager says so.
            final File file = new File(shadowRequest.getDestination().getPath());
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
            waitFor("the local file", () -> localUri(app, entryId) != null);
            assertTrue(new File(Uri.parse(localUri(app, entryId)).getPath()).exists());
            assertTrue(entryIds(list).contains(entryId));

            // Remove: the file goes once the snackbar's time runs out (the clock runs on while waiting).
            list.deleteDownloads(entryId);
            StubServers.await(() -> localUri(app, entryId) == null && !entryIds(list).contains(entryId));
        }
    }

    private static long addArchivedEpisode(Application app) {
        final ContentValues playlist = new ContentValues();
        playlist.put(PlaylistColumns.TITLE.columnName(), "Saved");
        playlist.put(PlaylistColumns.DATE_CREATED.columnName(), 1709532000L);
        final long playlistId = ContentUris.parseId(
                app.getContentResolver().insert(ProviderContract.Playlists.CONTENT_URI, playlist));
        final ContentValues values = new ContentValues();
        values.put(PlaylistEntryColumns.PLAYLIST_ID.columnName(), playlistId);
        values.put(PlaylistEntryColumns.ARCHIVE_ID.columnName(), 8101);
        values.put(PlaylistEntryColumns.EPISODE_ID.columnName(), 6101);
        values.put(PlaylistEntryColumns.SHOW_ID.columnName(), "MC");
        values.put(PlaylistEntryColumns.TITLE.columnName(), "Morning Coffee");
        values.put(PlaylistEntryColumns.SOURCE_URL.columnName(), System.getProperty("woofmoo.station.url") + "listen.mp3?archive=8101&show=6101");
        values.put(PlaylistEntryColumns.DATE_PUBLISHED.columnName(), 1709532000L);
        return ContentUris.parseId(app.getContentResolver().insert(ProviderContract.PlaylistEntries.CONTENT_URI, values));
    }

    private static List<Long> entryIds(PlaylistFragment list) {
        final List<Long> ids = new ArrayList<>();
        for (Object item : list.adapter.getCurrentItems()) {
            if (item instanceof PlaylistEntryItem) {
                ids.add(((PlaylistEntryItem) item).getId());
            }
        }
        return ids;
    }

    private static Long downloadId(Application app, long entryId) {
        return column(app, entryId, PlaylistEntryColumns.DOWNLOAD_ID) == null ? null
                : Long.valueOf(column(app, entryId, PlaylistEntryColumns.DOWNLOAD_ID));
    }

    private static String localUri(Application app, long entryId) {
        return column(app, entryId, PlaylistEntryColumns.LOCAL_URI);
    }

    private static String column(Application app, long entryId, PlaylistEntryColumns column) {
        try (Cursor cursor = app.getContentResolver().query(
                ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId),
                new String[] {column.qualifiedName()}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

}
