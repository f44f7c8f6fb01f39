/*
 * Opens MainActivity on the Favourites screen under Robolectric and adds a show, an episode and a
 * track through the same calls the screen's dialogs and track sheet use. It then walks the pager
 * tabs with page and polls with await until each tab's adapter holds its item. The show is removed
 * by its row id, and the test waits for the shows tab to empty. Finally it clicks the empty view's
 * archive link and feeds the intent that the click started back to the same controller with
 * newIntent. It then checks that MainActivity now shows the Archive.
 */
package app.favorites4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.await;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.Instant;

import java.util.stream.Stream;

import app.archive.NavigationPresenter;
import app.archive.segments.ProviderBatchOps;
import app.episodes2.FavoriteEpisodeItem;
import app.episodes2.FavoriteEpisodesFragment;
import app.favorites2.FavoriteSegmentsFragment;
import app.favorites2.SegmentItem;
import app.favorites3.FavoriteShowItem;
import app.favorites3.FavoriteShowsFragment;
import app.feed2.ArchiveEpisodeLoader;
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * A show, an episode and a track are favourited through the screen's own actions, each is
 * found in its tab of the Favourites screen, and the show is removed again; the emptied tab's
 * archive link opens the Archive.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesNavigationTest {

    @Before
    public void setUp() throws Exception {
        StubServers.station();
        StubServers.online();
        MediaServiceBinding.bind();
    }

    /**
     * Switches tabs without smooth scrolling, then idles the main looper so posted work runs
     * before the current page is read.
     */
    private static Fragment page(FavoritesFragment favorites, int position) {
        favorites.pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return favorites.getCurrentFragment();
    }

    @Test
    public void favouritesShowInTheirTabsAndARemovedOneGoes() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_favorites);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            final FavoritesFragment favorites = (FavoritesFragment) controller.get().getCurrentFragment();

            // A show, as the show dialog's "add to favourites" saves it.
            favorites.saveShowValues(null, ProviderBatchOps.ShowValuesTask.buildShowValues(app, "MC",
                    "Morning Coffee", "Morning Coffee", new String[]{"Ada Brooks"}, null, null, null, true));
            // An episode of it, as the show dialog bookmarks one.
            final Instant published = Instant.parse("2024-05-06T10:00:00Z");
            // Archive 1001 and episode 2001 build both the M3U stream URI and the playlist URI,
            // and the same published instant is passed in two argument places.
            final ArchiveEpisodeLoader.Episode episode = new ArchiveEpisodeLoader.Episode(1001, 2001,
                    Uri.parse(ArchiveEpisodeLoader.archiveStreamBuilder(1001, 2001, ArchiveEpisodeLoader.Format.M3U, null).build().toString()),
                    published, "Morning Coffee", null, "Ada Brooks", null,
                    Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(2001).build().toString()), published);
            // The episode is bookmarked under show MC, the id the show favourite was saved with.
            favorites.addEpisodeBookmark(null, episode, Instant.now(), "MC", null);
            // A track of it, as the track sheet's "add to favourites" inserts it.
            final ProviderBatchOps.InsertSegmentsTask.SegmentBuilder track = new ProviderBatchOps.InsertSegmentsTask.SegmentBuilder();
            // The track carries the same archive, episode and show ids as the episode above.
            track.dateAdded = Instant.now();
            track.segmentTitle = "Sunrise";
            track.segmentArtist = "The Early Birds";
            track.archiveId = 1001;
            track.episodeId = 2001;
            track.showId = "MC";
            track.showTitle = "Morning Coffee";
            track.datePublished = published;
            // The builder's fields become content values that the task inserts; the segments tab
            // later finds the row by the title Sunrise.
            new ProviderBatchOps.InsertSegmentsTask(app, null, null).execute(track.toContentValues());

            final FavoriteShowsFragment shows = (FavoriteShowsFragment) page(favorites, FavoritesPagerAdapter.TabType.SHOWS.ordinal());
            // Exactly one show must be listed, so size() == 1 rather than > 0 also catches a
            // duplicate save.
            await(() -> shows.adapter != null && shows.adapter.getCurrentItems().size() == 1);
            // The item is kept so that its row id can be used for the removal later.
            final FavoriteShowItem show = shows.adapter.getCurrentItems().get(0);
            assertEquals("MC", show.getShowId());

            final FavoriteEpisodesFragment episodes = (FavoriteEpisodesFragment) page(favorites, FavoritesPagerAdapter.TabType.EPISODES.ordinal());
            // Only a FavoriteEpisodeItem counts; other item kinds in the adapter do not satisfy
            // the wait.
            await(() -> episodes.adapter != null
                    && episodes.adapter.getCurrentItems().stream().anyMatch(i -> i instanceof FavoriteEpisodeItem));

            final FavoriteSegmentsFragment tracks = (FavoriteSegmentsFragment) page(favorites, FavoritesPagerAdapter.TabType.SEGMENTS.ordinal());
            await(() -> tracks.adapter != null && tracks.adapter.getCurrentItems().stream()
                    .anyMatch(i -> i instanceof SegmentItem && "Sunrise".equals(((SegmentItem) i).getSegmentTitle())));

            // The show tab's "remove from favourites" (the tab, two away, was made again).
            final FavoriteShowsFragment showsAgain = (FavoriteShowsFragment) page(favorites, FavoritesPagerAdapter.TabType.SHOWS.ordinal());
            // The new adapter must again hold the one show before removal, or the empty check
            // below could pass on a page that never loaded.
            await(() -> showsAgain.adapter != null && showsAgain.adapter.getCurrentItems().size() == 1);
            // removeBookmark takes the row id from getId, not the show id MC.
            favorites.removeBookmark(show.getId());
            await(() -> showsAgain.adapter.getCurrentItems().isEmpty());

            // The empty tab's "archive" link opens the Archive.
            final TextView subhead = showsAgain.emptyView.getSubheadTextView();
            // The link is a span inside the subhead, so the text is cast to Spanned; the cast
            // throws if the text is plain.
            final Spanned text = (Spanned) subhead.getText();
            // Of all LinkSpan instances in the text, the one whose value is archive is clicked;
            // get throws if there is none, which fails the test.
            Stream.of(text.getSpans(0, text.length(), EmptyFrameLayout.LinkSpan.class))
                    .filter(link -> "archive".equals(link.value)).findFirst().get().onClick(subhead);
            // Robolectric records the started intent without launching anything, so it is handed
            // back to the same activity and the looper is idled to apply it.
            controller.newIntent(shadowOf(controller.get()).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            // navigationItemId and the current fragment's type together show that the Archive
            // screen took over.
            assertEquals(R.id.nav_archive, controller.get().navigationItemId);
            assertTrue(controller.get().getCurrentFragment() instanceof NavigationPresenter);
        }
    }
}
