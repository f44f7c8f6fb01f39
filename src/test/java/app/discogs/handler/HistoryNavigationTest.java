/*
 * Drives MainActivity under Robolectric into the History screen and checks what its tabs show
 * after play has written history through PlayerMediaBrowserService.recordHistory. Each test
 * records one or more tracks and then launches the activity with the navigation-item intent for
 * nav_history. It switches tabs through page and polls with await until the asynchronously loaded
 * adapters hold the expected rows. The first test then clears everything through onPeriodSelected
 * and waits for both tabs to empty. The second types into the app bar search and reads the drawn
 * track rows through tracks. setUp runs StubServers.station, StubServers.online and
 * MediaServiceBinding.bind before every test.
 */
package app.discogs.handler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.await;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.Instant;

import java.util.ArrayList;
import java.util.List;

import app.data.functions.HistorySegmentsFragment;
import app.data.functions.SegmentItem;
import app.feed2.ArchiveEpisodeLoader;
import app.episode.MediaSessionCallback;
import app.playback3.HistoryEpisodesFragment;
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * An episode and one of its tracks are played (the history the playback path writes),
 * both are found in the History screen's tabs, and clearing the history empties them.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryNavigationTest {

    @Before
    public void setUp() throws Exception {
        StubServers.station();
        StubServers.online();
        MediaServiceBinding.bind();
    }

    /**
     * Switches the pager without smooth scrolling, then idles the main looper so any work the
     * switch posted runs before the current page is read back.
     */
    private static Fragment page(NavigationHistoryFragment history, int position) {
        history.viewPager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return history.getCurrentFragment();
    }

    /** The service records an archived episode with the track that plays in it. */
    private static void play(String track) {
        // The service records the archived episode whose segment it publishes.
        final Bundle extras = new Bundle();
        // The episode id 2001 set here also builds the info URL below, so the extras and the link
        // name the same episode.
        extras.putInt(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID, 1001);
        extras.putInt(MediaSessionCallback.DESCRIPTION_EPISODE_ID, 2001);
        // MC is the show id that the episodes tab's first row is later checked against.
        extras.putString(MediaSessionCallback.DESCRIPTION_SHOW_ID, "MC");
        // The publish date is stored as epoch seconds, not milliseconds.
        extras.putLong(MediaSessionCallback.DESCRIPTION_DATE_PUBLISHED, Instant.parse("2024-05-06T10:00:00Z").getEpochSecond());
        // The playlist URI is built with the app's builder, turned into a string and parsed back
        // into a Uri so it can be stored as a Parcelable extra.
        extras.putParcelable(MediaSessionCallback.DESCRIPTION_INFO_URL, Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(2001).build().toString()));
        final MediaDescriptionCompat episode = new MediaDescriptionCompat.Builder()
                .setMediaId("1").setTitle("Morning Coffee").setSubtitle("Ada Brooks").setExtras(extras).build();
        // Only title and artist are set; the title is the track name that the segments tab and the
        // search look for later.
        final MediaMetadataCompat segment = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "The Early Birds").build();
        // Each call sets up its own service instance and hands it the same episode with a new
        // track.
        Robolectric.setupService(PlayerMediaBrowserService.class).recordHistory(episode, segment);
    }

    @Test
    public void playedEpisodeAndTrackShowInHistoryUntilItIsCleared() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // History is written before the activity starts, so it already exists when the History
        // screen opens.
        play("Sunrise");

        // The navigation-item action with nav_history asks MainActivity to open the History
        // screen, which the cast below relies on.
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_history);
        // try-with-resources closes the controller, tearing the activity down even if an await
        // fails.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            // Idling lets pending main-thread work finish before the current fragment is cast to
            // the History fragment.
            shadowOf(Looper.getMainLooper()).idle();
            final NavigationHistoryFragment history = (NavigationHistoryFragment) controller.get().getCurrentFragment();

            final HistoryEpisodesFragment episodes = (HistoryEpisodesFragment) page(history, NavigationPagerAdapter.Tab.EPISODES.ordinal());
            // Loading is asynchronous, so await polls until the adapter exists, has rows and its
            // first row is show MC; the null checks come first so polling during loading does not
            // throw.
            await(() -> episodes.adapter != null && episodes.adapter.getItemCount() > 0
                    && episodes.adapter.getItem(0) != null && "MC".equals(episodes.adapter.getItem(0).getShowId()));

            final HistorySegmentsFragment tracks = (HistorySegmentsFragment) page(history, NavigationPagerAdapter.Tab.SEGMENTS.ordinal());
            // The instanceof filter leaves out any item that is not a track before titles are
            // compared.
            await(() -> tracks.adapter != null && tracks.adapter.getCurrentItems().stream()
                    .anyMatch(i -> i instanceof SegmentItem && "Sunrise".equals(((SegmentItem) i).getTitle())));

            // The clear-history dialog's "all" choice.
            history.onPeriodSelected(new ClearHistoryDialogFragment(), null);
            // The segments tab is still current after the clear and must hold no SegmentItem;
            // other kinds of item may remain.
            await(() -> tracks.adapter.getCurrentItems().stream().noneMatch(i -> i instanceof SegmentItem));
            // The episodes tab is made current again before its count is awaited, so the check
            // runs on the page the pager shows.
            page(history, NavigationPagerAdapter.Tab.EPISODES.ordinal());
            await(() -> episodes.adapter.getItemCount() == 0);
        }
    }

    @Test
    public void searchListsTheTracksWithTheWord() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Two tracks of the same episode are recorded so that the search has one match and one
        // miss.
        play("Sunrise");
        play("Moonlight");
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_history);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            final MainActivity activity = controller.get();
            final NavigationHistoryFragment history = (NavigationHistoryFragment) activity.getCurrentFragment();
            // Only the segments tab is opened; tracks reads whatever page is current, so it has to
            // be this one.
            page(history, NavigationPagerAdapter.Tab.SEGMENTS.ordinal());
            // containsAll passes with both titles in any order, whereas the filtered checks below
            // compare exact lists.
            await(() -> tracks(history).containsAll(List.of("Sunrise", "Moonlight")));

            // The search opens from the app bar and stays open while it is typed into.
            activity.findViewById(R.id.search).performClick();
            final MenuItem search = activity.toolbar.getMenu().findItem(R.id.search);
            // The test waits for expansion before reaching into the action view.
            await(search::isActionViewExpanded);
            // search_src_text is the appcompat SearchView's own text field; setting its text feeds
            // the query without key events.
            final EditText text = search.getActionView().findViewById(androidx.appcompat.R.id.search_src_text);
            text.setText("sunrise");
            // The lowercase query must still yield Sunrise and only Sunrise, so this fails if
            // matching is case-sensitive or Moonlight stays.
            await(() -> tracks(history).equals(List.of("Sunrise")));
            // Checked after each query so that a filter which reloads the page is seen not to
            // collapse the search.
            assertTrue(search.isActionViewExpanded());
            text.setText("zebra");
            // A query matching nothing must show the fragment's empty view and draw no track rows;
            // the current fragment is read again on each poll.
            await(() -> history.getCurrentFragment() instanceof HistorySegmentsFragment
                    && ((HistorySegmentsFragment) history.getCurrentFragment()).emptyFrameLayout.getVisibility() == View.VISIBLE
                    && tracks(history).isEmpty());
            assertTrue(search.isActionViewExpanded());
        }
    }

    /** The titles of the track rows the tracks tab draws. */
    private static List<String> tracks(NavigationHistoryFragment history) {
        final List<String> titles = new ArrayList<>();
        // Reads the drawn views rather than the adapter, so the result is what the list lays out;
        // a page that is not the segments fragment gives an empty list.
        final Fragment page = history.getCurrentFragment();
        final RecyclerView list = page instanceof HistorySegmentsFragment ? ((HistorySegmentsFragment) page).recyclerView : null;
        final RecyclerView.LayoutManager rows = list == null ? null : list.getLayoutManager();
        // rows != null is part of the loop condition, so a missing list or layout manager ends the
        // loop at once.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            final RecyclerView.ViewHolder holder = list.getChildViewHolder(rows.getChildAt(i));
            // Rows whose holder is not a track holder are skipped.
            if (holder instanceof SegmentItem.ViewHolder) {
                titles.add(((SegmentItem.ViewHolder) holder).titleView.getText().toString());
            }
        }
        return titles;
    }
}
