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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.episodes.CompletedEpisodeItem;
import app.media.TabSwitcher;
import app.episodes.EpisodeListFragment;
import app.player2.ShowDialogFragment;
import eu.davidea.flexibleadapter.items.IFlexible;
import start.MediaServiceBinding;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final int[] NAVIGATION_ITEMS = {
        R.id.nav_home, R.id.nav_channels, R.id.nav_schedules, R.id.nav_archive, R.id.nav_playlists,
        R.id.nav_downloads, R.id.nav_favorites, R.id.nav_history, R.id.nav_settings,
    };

    private static Intent navigationIntent(int itemId) {
        final Context context = RuntimeEnvironment.getApplication();
        return new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, itemId);
    }

    /** The item is checked, and its screen is on display with its own title. */
    private static void assertShows(MainActivity activity, int itemId) {
        assertEquals(itemId, activity.navigationView.getCheckedItem().getItemId());
        assertEquals(itemId, activity.navigationItemId);
        final Fragment screen = activity.getCurrentFragment();
        assertEquals(MainActivity.newNavigationFragment(itemId).getClass(), screen.getClass());
        final CharSequence title = ((TabSwitcher) screen).getTitle();
        assertEquals(String.valueOf(title != null ? title : activity.navigationView.getCheckedItem().getTitle()),
                String.valueOf(activity.toolbar.getTitle()));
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
        assertNotNull(WFMUApplication.getHttpClient());

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            final MainActivity activity = controller.get();
            assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());

            final Menu menu = activity.navigationView.getMenu();
            for (int itemId : NAVIGATION_ITEMS) {
                assertNotNull(menu.findItem(itemId));
            }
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
            shadowOf(Looper.getMainLooper()).idle();
            assertShows(controller.get(), R.id.nav_archive);
        }
    }

    /** Job 25: a station link to a show's playlists opens that show's dialog with its episodes. */
    @Test
    public void stationLinkOpensTheShowsPlaylist() throws Exception {
        StubServers.station();
        StubServers.online();
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wfmu.org/playlists/mc"),
                RuntimeEnvironment.getApplication(), MainActivity.class);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup()) {
            final MainActivity activity = controller.get();
            StubServers.waitFor("the show's episodes", () -> {
                final Fragment screen = activity.getCurrentFragment();
                final Fragment dialog = screen == null ? null
                        : screen.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG");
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
    }
}
