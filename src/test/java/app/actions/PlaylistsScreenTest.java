/*
 * Drives MainActivity's playlists screen under Robolectric, against a stub station server and a
 * bound media browser service, and checks what a user would see. Each test opens the activity
 * straight at the playlists navigation item. It seeds or reads playlists and entries through the
 * content provider, then acts through menu items, dialogs, views and the session controller. The
 * screen updates asynchronously, so steps poll a condition with StubServers.waitFor or await
 * instead of asserting at once. Static helpers find pages by title, read entry titles and drawn
 * rows, and query single provider columns.
 */
package app.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.SessionRelay;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import app.archive.ArchiveNavigationTest;
import app.episode2.EpisodeFragment;
import app.player2.ShowDialogFragment;
import app.playlist.PlaylistEntryFragment;
import app.playlist3.PlaylistDialogFragment;
import app.playlist4.PlaylistEntryItem;
import app.playlist4.PlaylistFragment;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import start.MediaServiceBinding;
import start.SessionQueueShadows;
import stubs.StubServers;
import ui.downloads.DownloadsScreenTest;

/**
 * From MainActivity's navigation, a playlist is created, gets entries, is renamed, its
 * entries are reordered and removed, it is played as the queue and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionQueueShadows.Session.class, SessionQueueShadows.Controller.class})
public class PlaylistsScreenTest {

    // The stub station is started once for the whole class; each test still calls
    // StubServers.online and binds the service itself.
    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.station();
    }

    @Test
    public void createFillRenameReorderRemovePlayDelete() throws Exception {
        StubServers.online();
        final PlayerMediaBrowserService service = MediaServiceBinding.bind();
        final Context context = RuntimeEnvironment.getApplication();
        // The navigation extra opens the activity on the playlists screen, which the cast on the
        // current fragment relies on.
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_playlists);
        // setup brings the activity up fully, and the controller is closed when the block ends.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final Fragment current = controller.get().getCurrentFragment();
            assertTrue(current instanceof PlaylistsFragment);
            final PlaylistsFragment screen = (PlaylistsFragment) current;

            // New playlist: the dialog's title, then its create button.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.new_playlist));
            // dialog waits until the screen's NAVIGATION_DIALOG fragment exists before handing
            // back its AlertDialog.
            final AlertDialog create = dialog(screen);
            ((EditText) create.findViewById(R.id.edit_text)).setText("Road trip");
            create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The page appears only after the provider insert reaches the pager, so its index is
            // looked up again after the wait.
            waitFor("the new playlist's page", () -> pageTitled(screen, "Road trip") != -1);
            final int page = pageTitled(screen, "Road trip");
            // Passing false switches pages without a scroll animation, so the page is current at
            // once.
            screen.viewPager.setCurrentItem(page, false);
            // The pager's row id for the page is the playlist's provider id, which every later
            // query uses.
            final long playlistId = screen.pagerAdapter.getRowId(page);
            // Its page, with no entry yet, is subtitled with its name.
            waitFor("the page's subtitle", () -> controller.get().toolbar.getSubtitle() != null);
            assertEquals("Road trip", String.valueOf(controller.get().toolbar.getSubtitle()));

            // Two episodes and a track's episode go into it.
            addEntry(context, playlistId, "First", 6101);
            addEntry(context, playlistId, "Second", 6102);
            addEntry(context, playlistId, "Third", 6103);
            waitFor("the entries", () -> titles(screen).size() == 3);
            // The list shows the entries in insertion order.
            assertEquals(List.of("First", "Second", "Third"), titles(screen));

            // Rename.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.rename_playlist));
            final AlertDialog rename = dialog(screen);
            ((EditText) rename.findViewById(R.id.edit_text)).setText("Long road trip");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the new title", () -> "Long road trip".equals(playlistTitle(context, playlistId)));

            // Reorder: the third entry dragged to the top and dropped there.
            final PlaylistFragment list = screen.getCurrentPageFragment();
            // Positions are taken before the move: with Third at 2 and First at 0, from is 2 and
            // to is 0.
            final int from = list.adapter.findPositionById(entryId(list, "Third"), 0);
            final int to = list.adapter.findPositionById(entryId(list, "First"), 0);
            // The adapter move changes what is drawn, and moveEntry stores the new order; the wait
            // reads the adapter's items, expecting Third, First, Second.
            list.adapter.moveItem(from, to);
            list.moveEntry(from, to);
            waitFor("the new order", () -> titles(screen).equals(List.of("Third", "First", "Second")));

            // Remove: the entry's dialog, then its remove item.
            list.recyclerView.findViewHolderForAdapterPosition(
                    list.adapter.findPositionById(entryId(list, "First"), 0)).itemView.performClick();
            // Clicking the drawn row of First opens the entry's dialog as a child fragment tagged
            // DIALOG.
            waitFor("the entry dialog", () ->
                    list.getChildFragmentManager().findFragmentByTag("DIALOG") instanceof PlaylistEntryFragment);
            // Robolectric tells observers from the deleting thread, from a list read before the dialog
            // drops its own: as on a device, the delete's news comes after the dialog has gone.
            final Semaphore dialogGone = new Semaphore(0);
            // SERIAL_EXECUTOR runs its tasks one at a time, in order, so while this task blocks on
            // the semaphore, every task queued after it waits too.
            AsyncTask.SERIAL_EXECUTOR.execute(dialogGone::acquireUninterruptibly);
            ((PlaylistEntryFragment) list.getChildFragmentManager().findFragmentByTag("DIALOG"))
                    .onMenuAction(R.id.delete_playlist_entry);
            waitFor("the entry dialog gone", () -> list.getChildFragmentManager().findFragmentByTag("DIALOG") == null);
            // The block is lifted only after the dialog has left the fragment manager.
            dialogGone.release();
            // First is gone, and Third and Second keep their reordered positions.
            waitFor("the entry removed", () -> titles(screen).equals(List.of("Third", "Second")));

            // Play as the queue: the floating button plays the playlist on display. Robolectric's session
            // passes no controller call on to its callback; the relay does, as the framework does.
            MediaControllerCompat.setMediaController(controller.get(), SessionRelay.relay(controller.get(),
                    service.mediaSession, service.mediaSessionConnector.sessionCallback));
            // The fab goes through the activity's media controller, which is now the relay, so the
            // play request reaches the connector's session callback.
            controller.get().fab.performClick();
            waitFor("the queue", () -> {
                // The session's own controller: Robolectric's framework controller keeps no queue of its session.
                final MediaControllerCompat media = service.mediaSession.getController();
                // Two entries remain after the removal, so a queue of two means the whole playlist
                // was queued.
                return media != null && media.getQueue() != null && media.getQueue().size() == 2;
            });

            // Delete: confirm, then the snackbar's time runs out (the clock runs on while waiting).
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.delete_playlist));
            dialog(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A null title means the playlist row is gone from the provider.
            StubServers.await(() -> playlistTitle(context, playlistId) == null);
        }
    }

    /** Auto download asks for the storage permission once; granted, the next entry added is downloaded. */
    @Test
    @Config(shadows = DownloadsScreenTest.Downloads.class)
    public void autoDownloadAsksForStorageThenDownloadsTheNextEntry() throws Exception {
        StubServers.online();
        MediaServiceBinding.bind();
        final Application app = RuntimeEnvironment.getApplication();
        final ContentValues playlist = new ContentValues();
        playlist.put(PlaylistColumns.TITLE.columnName(), "Keep");
        playlist.put(PlaylistColumns.DATE_CREATED.columnName(), 1709532000L);
        // Inserted before the activity is built; parseId takes the new row's id from the returned
        // uri.
        final long playlistId = ContentUris.parseId(
                app.getContentResolver().insert(ProviderContract.Playlists.CONTENT_URI, playlist));
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_playlists);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final PlaylistsFragment screen = (PlaylistsFragment) controller.get().getCurrentFragment();
            waitFor("the playlist's page", () -> pageTitled(screen, "Keep") != -1);
            screen.viewPager.setCurrentItem(pageTitled(screen, "Keep"), false);

            // Enable auto download: the storage permission is asked for; the user grants it.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.toggle_auto_download_playlist));
            final ShadowActivity.PermissionsRequest request =
                    shadowOf(controller.get()).getLastRequestedPermission();
            assertNotNull(request);
            // The request must ask for exactly the storage permission and nothing else.
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // The grant goes to the shadow application before the result is delivered, so later
            // permission checks pass and nothing needs to be asked again.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            // The flag is read back from the provider as the string "1" once auto download is on.
            waitFor("auto download on", () ->
                    "1".equals(playlistColumn(app, playlistId, PlaylistColumns.AUTO_DOWNLOAD)));

            // A station link opens a show's dialog; an episode's page adds it to the playlist through its picker.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wfmu.org/playlists/mc"),
                    app, MainActivity.class));
            waitFor("the show dialog", () ->
                    screen.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG") instanceof ShowDialogFragment);
            final ShowDialogFragment show = (ShowDialogFragment)
                    screen.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG");
            waitFor("the show's episodes", () -> ArchiveNavigationTest.episodeRow(show, 6101) != null);
            ArchiveNavigationTest.episodeRow(show, 6101).performClick();
            waitFor("the episode page", () -> show.getCurrentFragment() instanceof EpisodeFragment);
            // The add-to-playlist action is triggered through the episode page's toolbar menu,
            // which opens the playlist picker as a child dialog.
            show.toolbar.getMenu().performIdentifierAction(R.id.add_to_playlist, 0);
            waitFor("the playlist picker", () ->
                    show.getChildFragmentManager().findFragmentByTag("DIALOG") instanceof PlaylistDialogFragment);
            final ListView picker = ((AlertDialog) ((PlaylistDialogFragment) show.getChildFragmentManager()
                    .findFragmentByTag("DIALOG")).getDialog()).getListView();
            // rowOf scans only drawn children, so the test waits until the playlist's row is laid
            // out.
            waitFor("the playlist's row", () -> rowOf(picker, playlistId) != -1);
            final int row = rowOf(picker, playlistId);
            // The row's adapter position and the playlist id are passed as the click's position
            // and item id.
            picker.performItemClick(picker.getChildAt(row), row, playlistId);

            // Every entry must carry a download id; an empty list or any null means some entry's
            // download has not been started.
            waitFor("the entry downloaded", () -> {
                final List<String> downloads = entryDownloadIds(app, playlistId);
                return !downloads.isEmpty() && !downloads.contains(null);
            });
            // Asked once: the downloads asked for nothing more.
            assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
        }
    }

    // Returns the adapter position of the visible row whose item id is id, or -1; rows out of view
    // are never found. Example: first visible position 3 and a match at child 1 give 4.
    private static int rowOf(ListView list, long id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == id) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    // Collects the download id of every entry in the playlist; a null stands for an entry with no
    // download id, and a null cursor gives an empty list.
    private static List<String> entryDownloadIds(Context context, long playlistId) {
        final List<String> ids = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(ProviderContract.PlaylistEntries.CONTENT_URI,
                new String[] {PlaylistEntryColumns.DOWNLOAD_ID.qualifiedName()},
                PlaylistEntryColumns.PLAYLIST_ID.qualifiedName() + " = ?",
                new String[] {String.valueOf(playlistId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    @Test
    public void searchListsTheEntriesWhoseTitleHasTheWord() throws Exception {
        StubServers.online();
        MediaServiceBinding.bind();
        final Context context = RuntimeEnvironment.getApplication();
        // The playlist and both entries are seeded before the activity is built, so the page first
        // loads with them.
        final long playlistId = addPlaylist(context, "Road trip");
        addEntry(context, playlistId, "Sunrise drive", 6101);
        addEntry(context, playlistId, "Night drive", 6102);
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_playlists);
        // Persian numbers are written with digits of their own; the page still finds its entries.
        final Locale locale = Locale.getDefault();
        // The default locale changes before the activity exists, and the finally block restores it
        // so other tests are not affected.
        Locale.setDefault(new Locale("fa"));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final MainActivity activity = controller.get();
            final PlaylistsFragment screen = (PlaylistsFragment) activity.getCurrentFragment();
            waitFor("the playlist's page", () -> pageTitled(screen, "Road trip") != -1);
            screen.viewPager.setCurrentItem(pageTitled(screen, "Road trip"), false);

            // A playlist with entries shows them, no empty view, and the play button.
            waitFor("the entries drawn", () -> rows(screen).equals(List.of("Sunrise drive", "Night drive")));
            // The play button shows for a playlist that has entries.
            waitFor("the play button", () -> activity.fab.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, screen.getCurrentPageFragment().emptyView.getVisibility());

            // The search opens from the app bar and stays open while it is typed into.
            activity.findViewById(R.id.search).performClick();
            final MenuItem search = activity.toolbar.getMenu().findItem(R.id.search);
            waitFor("the search open", search::isActionViewExpanded);
            // The query field is the appcompat SearchView's own text view, found by the library's
            // id.
            final EditText text = search.getActionView().findViewById(androidx.appcompat.R.id.search_src_text);
            text.setText("sunrise");
            // The lowercase query sunrise matches Sunrise drive, so the filter ignores case.
            StubServers.await(() -> rows(screen).equals(List.of("Sunrise drive")));
            assertTrue(search.isActionViewExpanded());
            text.setText("zebra");
            // A query with no match shows the filter's empty view and draws no rows.
            StubServers.await(() -> screen.filterEmptyView.getVisibility() == View.VISIBLE && rows(screen).isEmpty());

            // An empty query lists the whole playlist again.
            text.setText("");
            // After the query is cleared, the page is found and selected again before its rows are
            // checked.
            waitFor("the playlist's page again", () -> pageTitled(screen, "Road trip") != -1);
            screen.viewPager.setCurrentItem(pageTitled(screen, "Road trip"), false);
            waitFor("the whole list", () -> rows(screen).equals(List.of("Sunrise drive", "Night drive")));
            assertTrue(search.isActionViewExpanded());
        } finally {
            // Restored even if an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void undoKeepsADeletedPlaylistAndPagesKeepTheirPlaylists() throws Exception {
        StubServers.online();
        MediaServiceBinding.bind();
        final Context context = RuntimeEnvironment.getApplication();
        final long playlistId = addPlaylist(context, "Keepers");
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_playlists);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final PlaylistsFragment screen = (PlaylistsFragment) controller.get().getCurrentFragment();
            waitFor("the playlist's page", () -> pageTitled(screen, "Keepers") != -1);
            screen.viewPager.setCurrentItem(pageTitled(screen, "Keepers"), false);

            // Delete, then Undo on the snackbar: the page comes back, and stays once the snackbar is gone.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.delete_playlist));
            dialog(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The page hides right after the confirm, while the snackbar is still up.
            waitFor("the page hidden", () -> pageTitled(screen, "Keepers") == -1);
            // The snackbar's action button is its Undo.
            controller.get().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            // await lets the snackbar time out before the page is checked, so a delete carried out
            // at the timeout would show up here.
            StubServers.await(() -> controller.get().findViewById(com.google.android.material.R.id.snackbar_text) == null);
            waitFor("the page back", () -> pageTitled(screen, "Keepers") != -1);
            // The provider row survived with its title.
            assertEquals("Keepers", playlistTitle(context, playlistId));

            // A playlist made after Up next, then Up next hidden: that page moves and keeps its playlist;
            // so it does on another visit once Up next shows again.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.new_playlist));
            final AlertDialog create = dialog(screen);
            ((EditText) create.findViewById(R.id.edit_text)).setText("Spares");
            create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Index 2, because the new playlist comes after Up next and Keepers.
            waitFor("the new playlist's page", () -> pageTitled(screen, "Spares") == 2);
            // Toggling hides Up next, leaving two pages.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.toggle_visibility_playlist_ad_hoc));
            waitFor("Up next hidden", () -> screen.pagerAdapter.getCount() == 2);
            assertPagesShowTheirPlaylists(context, screen);
            // Leaving for the archive and returning builds a fresh PlaylistsFragment, which the
            // wait detects as an instance other than screen.
            assertTrue(controller.get().navigationView.getMenu().performIdentifierAction(R.id.nav_archive, 0));
            assertTrue(controller.get().navigationView.getMenu().performIdentifierAction(R.id.nav_playlists, 0));
            waitFor("the playlists again", () -> controller.get().getCurrentFragment() instanceof PlaylistsFragment
                    && controller.get().getCurrentFragment() != screen);
            final PlaylistsFragment again = (PlaylistsFragment) controller.get().getCurrentFragment();
            waitFor("their pages", () -> again.pagerAdapter.getCount() == 2);
            again.onOptionsItemSelected(new RoboMenuItem(R.id.toggle_visibility_playlist_ad_hoc));
            // Three pages again once Up next is shown.
            waitFor("Up next shown", () -> again.pagerAdapter.getCount() == 3);
            assertPagesShowTheirPlaylists(context, again);
        }
    }

    /** Each page on display holds the playlist its title names (Up next is playlist 0). */
    private static void assertPagesShowTheirPlaylists(Context context, PlaylistsFragment screen) {
        // Walks every page on display and compares its title with the playlist its fragment holds.
        for (int i = 0; i < screen.pagerAdapter.getCount(); i++) {
            screen.viewPager.setCurrentItem(i, false);
            // Idling the main looper lets the pager make the selected page its primary item before
            // that item is read.
            shadowOf(Looper.getMainLooper()).idle();
            final long shown = ((PlaylistFragment) screen.pagerAdapter.primaryItem).getPlaylistId();
            assertEquals(String.valueOf(screen.pagerAdapter.getPageTitle(i)),
                    shown == 0 ? "Up next" : playlistTitle(context, shown));
        }
    }

    // Waits for the screen's NAVIGATION_DIALOG fragment and returns its dialog; the cast fails for
    // a dialog that is not an AlertDialog.
    private static AlertDialog dialog(PlaylistsFragment screen) throws InterruptedException {
        waitFor("the dialog", () -> screen.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG") != null);
        final Dialog dialog = ((DialogFragment) screen.getChildFragmentManager()
                .findFragmentByTag("NAVIGATION_DIALOG")).getDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    // Index of the first page whose title equals title, or -1 if none; contentEquals compares
    // against the CharSequence page title.
    private static int pageTitled(PlaylistsFragment screen, String title) {
        for (int i = 0; i < screen.pagerAdapter.getCount(); i++) {
            if (title.contentEquals(screen.pagerAdapter.getPageTitle(i))) {
                return i;
            }
        }
        return -1;
    }

    // Titles of the current page's adapter items, whether drawn or not; items that are not
    // PlaylistEntryItem are skipped, and no page or no adapter gives an empty list.
    private static List<String> titles(PlaylistsFragment screen) {
        final List<String> titles = new ArrayList<>();
        final PlaylistFragment list = screen.getCurrentPageFragment();
        if (list != null && list.adapter != null) {
            for (Object item : list.adapter.getCurrentItems()) {
                if (item instanceof PlaylistEntryItem) {
                    titles.add(((PlaylistEntryItem) item).getTitle());
                }
            }
        }
        return titles;
    }

    /** The titles of the rows the current page draws. */
    private static List<String> rows(PlaylistsFragment screen) {
        // Unlike titles, this counts only rows the layout manager has laid out, and skips any
        // child without a title view.
        final List<String> titles = new ArrayList<>();
        final PlaylistFragment list = screen.getCurrentPageFragment();
        final RecyclerView.LayoutManager rows = list == null || list.recyclerView == null ? null
                : list.recyclerView.getLayoutManager();
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            final TextView title = rows.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    // Inserts a playlist with a fixed creation time and returns its new id, parsed from the insert
    // uri.
    private static long addPlaylist(Context context, String title) {
        final ContentValues values = new ContentValues();
        values.put(PlaylistColumns.TITLE.columnName(), title);
        values.put(PlaylistColumns.DATE_CREATED.columnName(), 1709532000L);
        return ContentUris.parseId(context.getContentResolver().insert(ProviderContract.Playlists.CONTENT_URI, values));
    }

    // Id of the first entry with the given title; a missing title fails the test at once instead
    // of returning a sentinel.
    private static long entryId(PlaylistFragment list, String title) {
        for (Object item : list.adapter.getCurrentItems()) {
            if (item instanceof PlaylistEntryItem && title.equals(((PlaylistEntryItem) item).getTitle())) {
                return ((PlaylistEntryItem) item).getId();
            }
        }
        throw new AssertionError("no entry " + title);
    }

    // The archive id is the episode id plus 2000: episode 6101 gets archive 8101, and its source
    // URL is the woofmoo.station.url property followed by listen.mp3?archive=8101&show=6101.
    private static void addEntry(Context context, long playlistId, String title, int episodeId) {
        final ContentValues values = new ContentValues();
        values.put(PlaylistEntryColumns.PLAYLIST_ID.columnName(), playlistId);
        values.put(PlaylistEntryColumns.ARCHIVE_ID.columnName(), episodeId + 2000);
        values.put(PlaylistEntryColumns.EPISODE_ID.columnName(), episodeId);
        values.put(PlaylistEntryColumns.SHOW_ID.columnName(), "MC");
        values.put(PlaylistEntryColumns.TITLE.columnName(), title);
        values.put(PlaylistEntryColumns.SOURCE_URL.columnName(),
                System.getProperty("woofmoo.station.url") + "listen.mp3?archive=" + (episodeId + 2000) + "&show=" + episodeId);
        values.put(PlaylistEntryColumns.DATE_PUBLISHED.columnName(), 1709532000L);
        context.getContentResolver().insert(ProviderContract.PlaylistEntries.CONTENT_URI, values);
    }

    // The playlist's title, or null once its row is gone.
    private static String playlistTitle(Context context, long playlistId) {
        return playlistColumn(context, playlistId, PlaylistColumns.TITLE);
    }

    // Value of one column of the playlist's row as a string, or null when no row matches, which
    // the deletion waits depend on.
    private static String playlistColumn(Context context, long playlistId, PlaylistColumns column) {
        try (Cursor cursor = context.getContentResolver().query(ProviderContract.Playlists.CONTENT_URI,
                new String[] {column.qualifiedName()},
                PlaylistColumns._ID.qualifiedName() + " = ?", new String[] {String.valueOf(playlistId)}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

}
