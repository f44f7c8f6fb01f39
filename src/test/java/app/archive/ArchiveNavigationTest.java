package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;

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

import app.episode2.EpisodeFragment;
import app.episodes.CompletedEpisodeItem;
import app.episodes.EpisodeListFragment;
import app.feed2.ArchiveEpisodeLoader;
import app.player2.ShowDialogFragment;
import app.segments.SegmentsFragment;
import app.segments.TrackSegmentItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * Job 6: the archive screen from MainActivity's navigation, a show's episodes and an episode's
 * playlist, against the station's stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveNavigationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StationStub.start();
    }

    @Test
    public void browseArchiveOpenShowEpisodesAndPlaylist() throws Exception {
        MediaServiceBinding.bind();
        StubServers.online();
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_archive);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final Fragment screen = controller.get().getCurrentFragment();
            assertTrue(screen instanceof NavigationPresenter);
            final NavigationPresenter presenter = (NavigationPresenter) screen;

            // The recent archive programs fill the show index, the mobile feed the recent episodes.
            StationStub.waitFor("archived shows", () -> showPosition(presenter, "MC") != -1);
            StationStub.waitFor("recent episodes", () -> presenter.adapter.recyclerState.adapter.getItemCount() > 0);

            // A show opens its dialog with the show's archived episodes.
            final int position = showPosition(presenter, "MC");
            presenter.recyclerView.scrollToPosition(position);
            StationStub.waitFor("the show's row", () -> presenter.recyclerView.findViewHolderForAdapterPosition(position) != null);
            presenter.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
            StationStub.waitFor("the show dialog", () ->
                    presenter.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG") instanceof ShowDialogFragment);
            final ShowDialogFragment dialog = (ShowDialogFragment)
                    presenter.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG");
            assertNotNull(dialog);
            assertEquals("MC", dialog.getShowId());
            StationStub.waitFor("the show's episodes", () -> episode(dialog, 6101) != null);

            // An episode opens its page, whose first tab is the playlist.
            final EpisodeListFragment list = (EpisodeListFragment) dialog.getCurrentFragment();
            dialog.onEpisodeLongClick(list, episode(dialog, 6101), new Point(0, 0));
            StationStub.waitFor("the episode page", () -> dialog.getCurrentFragment() instanceof EpisodeFragment);
            final EpisodeFragment page = (EpisodeFragment) dialog.getCurrentFragment();
            StationStub.waitFor("the playlist", () -> {
                final Fragment segments = page.pagesAdapter.getFragment(EpisodeFragment.Page.SEGMENTS.ordinal());
                return segments instanceof SegmentsFragment && ((SegmentsFragment) segments).adapter != null
                        && ((SegmentsFragment) segments).adapter.getItemCount() > 0;
            });
            final SegmentsFragment segments = (SegmentsFragment) page.pagesAdapter.getFragment(EpisodeFragment.Page.SEGMENTS.ordinal());
            boolean anyTrack = false;
            for (IFlexible item : segments.adapter.getCurrentItems()) {
                anyTrack |= item instanceof TrackSegmentItem && ((TrackSegmentItem) item).track.title != null;
            }
            assertTrue(anyTrack);
        }
    }

    private static int showPosition(NavigationPresenter presenter, String showId) {
        final EpisodeAdapter adapter = presenter.adapter;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final IFlexible item = adapter.getItem(i);
            if (item instanceof ArchiveShowItem && showId.equals(((ArchiveShowItem) item).show.showId)) {
                return i;
            }
        }
        return -1;
    }

    private static ArchiveEpisodeLoader.Episode episode(ShowDialogFragment dialog, int episodeId) {
        final Fragment content = dialog.getCurrentFragment();
        if (!(content instanceof EpisodeListFragment) || ((EpisodeListFragment) content).adapter == null) {
            return null;
        }
        for (IFlexible item : ((EpisodeListFragment) content).adapter.getCurrentItems()) {
            if (item instanceof CompletedEpisodeItem && ((CompletedEpisodeItem) item).episode.episodeId == episodeId) {
                return ((CompletedEpisodeItem) item).episode;
            }
        }
        return null;
    }
}
