/*
 * Robolectric tests of MainActivity's navigation drawer, of navigation intents and of station
 * links. The media service is bound before each test and unbound after it. Activities are built
 * through ActivityController in try-with-resources, and the main looper is idled so that posted
 * fragment work finishes before assertions run. assertShows checks the drawer, the activity's item
 * id, the screen's class and the toolbar's text together. openLink starts the station and network
 * stubs, opens a VIEW link and polls until the current screen holds a matching "NAVIGATION_DIALOG"
 * child fragment.
 */
package com.dalrato.wfmu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.dalrato.wfmu.app.WFMUApplication;
import com.einzelcode.woofmoo.R;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.episode2.EpisodeFragment;
import app.episodes.CompletedEpisodeItem;
import app.media.TabSwitcher;
import app.episodes.EpisodeListFragment;
import app.player2.ShowDialogFragment;
import app.segments.SegmentsFragment;
import app.segments.TrackSegmentItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import start.MediaServiceBinding;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every drawer entry that must exist in the navigation menu; order does not matter to the
     * check.
     */
    private static final int[] NAVIGATION_ITEMS = {
        R.id.nav_home, R.id.nav_channels, R.id.nav_schedules, R.id.nav_archive, R.id.nav_playlists,
        R.id.nav_downloads, R.id.nav_favorites, R.id.nav_history, R.id.nav_settings,
    };

    private static Intent navigationIntent(int itemId) {
        final Context context = RuntimeEnvironment.getApplication();
        // An explicit intent to MainActivity carrying the navigation action and the menu item id
        // as an extra.
        return new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, itemId);
    }

    /** The item is checked, and its screen is on display with its own title. */
    private static void assertShows(MainActivity activity, int itemId) {
        assertEquals(itemId, activity.navigationView.getCheckedItem().getItemId());
        assertEquals(itemId, activity.navigationItemId);
        final Fragment screen = activity.getCurrentFragment();
        // A new fragment is built for the id only to compare its class with the screen on display.
        assertEquals(MainActivity.newNavigationFragment(itemId).getClass(), screen.getClass());
        final CharSequence title = ((TabSwitcher) screen).getTitle();
        // When the screen has no title of its own, the checked menu item's title is expected;
        // String.valueOf compares the text and turns null into "null".
        assertEquals(String.valueOf(title != null ? title : activity.navigationView.getCheckedItem().getTitle()),
                String.valueOf(activity.toolbar.getTitle()));
        // A screen with no subtitle matches a toolbar with none, both reading "null".
        assertEquals(String.valueOf(((TabSwitcher) screen).getSubtitle()), String.valueOf(activity.toolbar.getSubtitle()));
    }

    @Before
    public void setUp() {
        MediaServiceBinding.bind();
    }

    @After
    public void tearDown() {
        MediaServiceBinding.unbind();
    }

    @Test
    public void startResumesMainActivityWithItsNavigationItems() {
        // The manifest names the application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WFMUApplication);
        // The application class sets up the shared HTTP client by the time the activity tests run.
        assertNotNull(WFMUApplication.getHttpClient());

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Lets fragment transactions posted during startup run before the screen is checked.
            shadowOf(Looper.getMainLooper()).idle();
            final MainActivity activity = controller.get();
            assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());

            final Menu menu = activity.navigationView.getMenu();
            for (int itemId : NAVIGATION_ITEMS) {
                assertNotNull(menu.findItem(itemId));
            }
            // Without a navigation extra the activity opens on home.
            assertShows(activity, R.id.nav_home);
        }
    }

    @Test
    public void navigationIntentOpensTheItemItNames() {
        try (ActivityController<MainActivity> controller =
                     Robolectric.buildActivity(MainActivity.class, navigationIntent(R.id.nav_schedules)).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertShows(controller.get(), R.id.nav_schedules);

            // singleTop: a running MainActivity gets the intent in onNewIntent.
            controller.newIntent(navigationIntent(R.id.nav_archive));
            // The new intent's fragment change is posted, so the looper is idled again before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertShows(controller.get(), R.id.nav_archive);
        }
    }

    /** MainActivity opened with a station link, and the dialog that its screen on display opens for it, once there. */
    private static void openLink(String url, String what, Predicate<Fragment> dialogShows) throws Exception {
        StubServers.station();
        StubServers.online();
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), MainActivity.class);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup()) {
            final MainActivity activity = controller.get();
            // Polls the condition and names the awaited thing for StubServers.waitFor; screen and
            // dialog can be absent at first, so both cases return false and the wait goes on.
            StubServers.waitFor(what, () -> {
                final Fragment screen = activity.getCurrentFragment();
                return screen != null && dialogShows.test(screen.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG"));
            });
        }
    }

    /** A station link to a show's playlists opens that show's dialog with its episodes. */
    @Test
    public void stationLinkOpensTheShowsPlaylist() throws Exception {
        // The link's show id "mc" must end up as the dialog's id "MC"; the wait ends only once the
        // episode list's adapter exists and holds at least one CompletedEpisodeItem loaded from
        // the stub.
        openLink("https://wfmu.org/playlists/mc", "the show's episodes", dialog -> {
            if (!(dialog instanceof ShowDialogFragment) || !"MC".equals(((ShowDialogFragment) dialog).getShowId()))
                return false;
            final Fragment content = ((ShowDialogFragment) dialog).getCurrentFragment();
            if (!(content instanceof EpisodeListFragment) || ((EpisodeListFragment) content).adapter == null)
                return false;
            for (IFlexible item : ((EpisodeListFragment) content).adapter.getCurrentItems()) {
                if (item instanceof CompletedEpisodeItem)
                    return true;
            }
            return false;
        });
    }

    /** A station link to an episode opens that episode's page with its playlist, read from the station. */
    @Test
    public void stationLinkOpensTheEpisodesPage() throws Exception {
        // The numeric path names an episode; the dialog must show an EpisodeFragment whose
        // segments page, found by the SEGMENTS ordinal, lists a track titled "Fresh Pot" from the
        // stub.
        openLink("https://wfmu.org/playlists/shows/6101", "the episode's playlist", dialog -> {
            if (!(dialog instanceof ShowDialogFragment)
                    || !(((ShowDialogFragment) dialog).getCurrentFragment() instanceof EpisodeFragment))
                return false;
            final EpisodeFragment page = (EpisodeFragment) ((ShowDialogFragment) dialog).getCurrentFragment();
            // pagesAdapter stays null until the episode page has been built, so a null here just
            // keeps the wait going.
            final Fragment segments = page.pagesAdapter == null ? null
                    : page.pagesAdapter.getFragment(EpisodeFragment.Page.SEGMENTS.ordinal());
            if (!(segments instanceof SegmentsFragment) || ((SegmentsFragment) segments).adapter == null)
                return false;
            for (IFlexible item : ((SegmentsFragment) segments).adapter.getCurrentItems()) {
                if (item instanceof TrackSegmentItem && "Fresh Pot".equals(((TrackSegmentItem) item).track.title))
                    return true;
            }
            return false;
        });
    }
}
