/*
 * Drives MainActivity under Robolectric through its archive navigation item, waiting on UI state
 * instead of asserting at once, because the lists fill from network loads. The helpers chain.
 * showDialog finds a show's row in the NavigationPresenter adapter with showPosition, scrolls to
 * it, taps it and returns the fragment tagged NAVIGATION_DIALOG. episodePage then uses episodeRow
 * to tap episode 6101 of MC inside that dialog. Favourites and show bookmarks are checked through
 * the content provider, or by opening a second MainActivity on another navigation item. The
 * controller field is shared with tearDown, which unbinds the media service after every test.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.await;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.Menu;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.SessionRelay;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.activity.SettingsActivity;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.threeten.bp.Duration;

import app.episode2.EpisodeFragment;
import app.episodes2.FavoriteEpisodeItem;
import app.episodes2.FavoriteEpisodesFragment;
import app.episodes.CompletedEpisodeItem;
import app.episodes.EpisodeListFragment;
import app.favorites4.FavoritesFragment;
import app.favorites4.FavoritesPagerAdapter;
import app.feed2.ArchiveEpisodeLoader;
import app.player2.ShowDialogFragment;
import app.segments.SegmentsFragment;
import app.segments.TrackSegmentItem;
import app.settings.SettingsFragment;
import data.provider.EpisodeBookmarkColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;
import eu.davidea.flexibleadapter.items.IFlexible;
import start.MediaServiceBinding;
import start.SessionQueueShadows;
import stubs.StubServers;

/**
 * The archive screen from MainActivity's navigation, a show's episodes and an episode's
 * playlist, playing the episode from its page and favouriting it, against the station's stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionQueueShadows.Session.class, SessionQueueShadows.Controller.class})
public class ArchiveNavigationTest {

    // The station server is started once for the whole class; each test only brings it online
    // after binding the media service.
    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.station();
    }

    // Holds the activity of tests that build it outside a try-with-resources block; tearDown
    // passes it to MediaServiceBinding.unbind after each test.
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        MediaServiceBinding.unbind(controller);
    }

    @Test
    public void browseArchiveOpenShowEpisodesAndPlaylist() throws Exception {
        // Every test keeps the same order: bind the media service, put the server online, then
        // build and set up the activity.
        MediaServiceBinding.bind();
        StubServers.online();
        // This local controller is closed by try-with-resources when the block exits, which ends
        // the activity's lifecycle.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, archiveIntent()).setup()) {
            // episodePage returns the show dialog, and it has already waited until the dialog's
            // current fragment is the episode's page.
            final EpisodeFragment page = (EpisodeFragment) episodePage(controller).getCurrentFragment();
            // The playlist loads asynchronously, so the test polls until the SEGMENTS page exists,
            // has an adapter and holds at least one item. The null check on adapter keeps the
            // condition from throwing while the fragment is still starting.
            StubServers.waitFor("the playlist", () -> {
                final Fragment segments = page.pagesAdapter.getFragment(EpisodeFragment.Page.SEGMENTS.ordinal());
                return segments instanceof SegmentsFragment && ((SegmentsFragment) segments).adapter != null
                        && ((SegmentsFragment) segments).adapter.getItemCount() > 0;
            });
            final SegmentsFragment segments = (SegmentsFragment) page.pagesAdapter.getFragment(EpisodeFragment.Page.SEGMENTS.ordinal());
            // The flag turns true only for a TrackSegmentItem whose track has a title; other item
            // kinds, or tracks without a title, leave it unchanged.
            boolean anyTrack = false;
            for (IFlexible item : segments.adapter.getCurrentItems()) {
                anyTrack |= item instanceof TrackSegmentItem && ((TrackSegmentItem) item).track.title != null;
            }
            assertTrue(anyTrack);
        }
    }

    @Test
    public void showDialogsDrawTheirEpisodes() throws Exception {
        MediaServiceBinding.bind();
        StubServers.online();
        // Kept in the field rather than a try block, so tearDown unbinds the service for this
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class, archiveIntent()).setup();
        // The show BT draws its episode; the dialog's up button closes it.
        final ShowDialogFragment dialog = showDialog(controller, "BT");
        // The row of episode 6201 must be drawn before it can be long-pressed, because episodeRow
        // returns only drawn rows.
        StubServers.waitFor("BT's episode", () -> episodeRow(dialog, 6201) != null);
        // A long press selects the episode, and a tap on it then deselects it.
        episodeRow(dialog, 6201).performLongClick();
        // One selected episode after the long press; the tap that follows must bring the count
        // back to zero.
        assertEquals(1, dialog.getArchivedEpisodes().size());
        episodeRow(dialog, 6201).performClick();
        assertTrue(dialog.getArchivedEpisodes().isEmpty());
        // The toolbar's up button is found by scanning its children for the ImageButton whose
        // drawable is the very object returned as the navigation icon.
        for (int i = 0; i < dialog.toolbar.getChildCount(); i++) {
            final View child = dialog.toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == dialog.toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        // Closing the dialog is asynchronous, so the test polls until the fragment is no longer
        // added before opening the next show.
        await(() -> !dialog.isAdded());
        // The show MC draws its episodes, and the tapped one opens its page.
        assertTrue(episodePage(controller).getCurrentFragment() instanceof EpisodeFragment);
    }

    @Test
    public void playAnArchivedEpisodeFromItsPage() throws Exception {
        // Robolectric's MimeTypeMap starts empty; playlists are recognised by extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pls", "audio/x-scpls");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m3u", "audio/x-mpegurl");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("aac", "audio/aac");
        // bind returns the service itself; its session and its connector's callback are relayed to
        // the activity's controller below.
        final PlayerMediaBrowserService service = MediaServiceBinding.bind();
        StubServers.online();
        controller = Robolectric.buildActivity(MainActivity.class, archiveIntent()).setup();
        // The activity's own MediaControllerCompat must exist before it is replaced.
        StubServers.waitFor("the media controller", () -> MediaControllerCompat.getMediaController(controller.get()) != null);
        // The replacement controller sends its calls through SessionRelay to the service's
        // mediaSession and the connector's sessionCallback.
        MediaControllerCompat.setMediaController(controller.get(),
            SessionRelay.relay(controller.get(), service.mediaSession, service.mediaSessionConnector.sessionCallback));
        // The dialog is left on episode 6101's page, which holds the play button and the play
        // actions.
        final ShowDialogFragment dialog = episodePage(controller);

        // The page's play button opens the actions, whose play now plays the episode.
        dialog.fab.performClick();
        // The actions are usable only after the dialog's expanded flag is set, so the test waits
        // for it before tapping play now.
        StubServers.waitFor("the play actions", () -> dialog.expanded);
        dialog.playNowButton.getFloatingActionButton().performClick();
        // Read after play now, so this is the relayed controller set above.
        final MediaControllerCompat mc = MediaControllerCompat.getMediaController(controller.get());
        // A playing state alone is not enough, because the queue must also hold the active item
        // whose description is checked next.
        await(() -> mc.getPlaybackState() != null
                && mc.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING && activeItem(mc) != null);
        // The session's queue plays episode 6101 of the show.
        final MediaSessionCompat.QueueItem item = activeItem(mc);
        // Title and description come from the active queue item's description, which must carry
        // the metadata of MC's episode 6101.
        assertEquals("Morning Coffee", String.valueOf(item.getDescription().getTitle()));
        assertEquals("Breakfast records and a visit from the mail carrier.", String.valueOf(item.getDescription().getDescription()));

        // The archive's Recent section now holds the show, with the time it was played.
        final NavigationPresenter presenter = (NavigationPresenter) controller.get().getCurrentFragment();
        // The MC row under HISTORY appears only after playback. It is scrolled into view so that
        // its holder is bound, and then its played-date view must be visible and non-empty.
        StubServers.waitFor("the show's row under Recent", () -> {
            final int position = showPosition(presenter, "MC", EpisodeAdapter.Section.HISTORY);
            if (position == -1) {
                return false;
            }
            // findViewHolderForAdapterPosition gives null for rows that are not laid out, hence
            // the scroll first.
            presenter.recyclerView.scrollToPosition(position);
            final RecyclerView.ViewHolder holder = presenter.recyclerView.findViewHolderForAdapterPosition(position);
            return holder instanceof ArchiveShowItem.ViewHolder
                    && ((ArchiveShowItem.ViewHolder) holder).datePlayedView.getVisibility() == View.VISIBLE
                    && ((ArchiveShowItem.ViewHolder) holder).datePlayedView.getText().length() > 0;
        });

        // Turning the setting off in the settings takes the section away.
        try (ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            // The settings screen's fragment is looked up in its container so the preference can
            // be found by its key string.
            final SettingsFragment fragment = (SettingsFragment)
                    settings.get().getSupportFragmentManager().findFragmentById(R.id.container_settings);
            final Preference history = fragment.findPreference(fragment.getString(R.string.preference_navigation_archive_include_history_key));
            // The click toggles the history preference; the settings activity is then closed as
            // the try block ends.
            history.performClick();
        }
        // MC must be gone from HISTORY while still listed in the show index, so an empty or
        // unloaded list cannot satisfy the wait.
        StubServers.waitFor("no Recent section", () -> showPosition(presenter, "MC", EpisodeAdapter.Section.HISTORY) == -1
                && showPosition(presenter, "MC") != -1);
    }

    @Test
    public void luckyCardAndRecentEpisodesShowAboveTheShows() throws Exception {
        MediaServiceBinding.bind();
        StubServers.online();
        controller = Robolectric.buildActivity(MainActivity.class, archiveIntent()).setup();
        final NavigationPresenter presenter = (NavigationPresenter) controller.get().getCurrentFragment();
        // Waiting on the show index first ensures the adapter is filled before the top rows are
        // inspected.
        StubServers.waitFor("archived shows", () -> showPosition(presenter, "MC") != -1);

        // Above the shows: the strip of recent episodes, with room for its cards, then the lucky card.
        StubServers.waitFor("the recent episodes strip", () -> {
            // Position 0 must be the recent-episodes strip. Its nested recycler needs drawn
            // children and a non-zero height, which shows the strip has room for its cards.
            final RecyclerView.ViewHolder strip = presenter.recyclerView.findViewHolderForAdapterPosition(0);
            return strip instanceof RecentArchiveSection.ArchiveSectionHolder
                    && ((RecentArchiveSection.ArchiveSectionHolder) strip).recycler.getChildCount() > 0
                    && ((RecentArchiveSection.ArchiveSectionHolder) strip).recycler.getHeight() > 0;
        });
        // Position 1, right below the strip, must hold the lucky episode card.
        final RecyclerView.ViewHolder card = presenter.recyclerView.findViewHolderForAdapterPosition(1);
        assertTrue(card instanceof ArchiveLuckyEpisodeItem.LuckyEpisodeViewHolder);

        // Tapping the card opens the dialog of a random episode.
        card.itemView.performClick();
        StubServers.waitFor("the random episode's dialog", () ->
                presenter.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG") instanceof ShowDialogFragment);
        final ShowDialogFragment dialog = (ShowDialogFragment) presenter.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG");
        // The dialog opened from the card lists exactly one archived episode, the random pick.
        assertEquals(1, dialog.getArchivedEpisodes().size());
    }

    @Test
    public void favouriteAnEpisodeFromItsPageAndRemoveIt() throws Exception {
        MediaServiceBinding.bind();
        StubServers.online();
        controller = Robolectric.buildActivity(MainActivity.class, archiveIntent()).setup();
        final ShowDialogFragment dialog = episodePage(controller);
        // The add and remove actions live in the dialog toolbar's menu and swap visibility as the
        // episode's favourite state changes.
        final Menu menu = dialog.toolbar.getMenu();

        // The page's favourite action; once the episode is a favourite, the remove action instead.
        StubServers.waitFor("the favourite action", () -> visible(menu, R.id.add_episode_to_bookmarks)
                && !visible(menu, R.id.remove_episode_from_bookmarks));
        // performIdentifierAction runs the item's action as if it were chosen, without opening the
        // menu; flag 0 asks for no special behaviour.
        menu.performIdentifierAction(R.id.add_episode_to_bookmarks, 0);
        StubServers.waitFor("the remove action", () -> visible(menu, R.id.remove_episode_from_bookmarks)
                && !visible(menu, R.id.add_episode_to_bookmarks));
        // The favourite is also confirmed from the Favourites screen, not only from the toggled
        // menu actions.
        awaitFavouriteEpisode(6101, true);

        menu.performIdentifierAction(R.id.remove_episode_from_bookmarks, 0);
        StubServers.waitFor("the favourite action again", () -> visible(menu, R.id.add_episode_to_bookmarks));
        awaitFavouriteEpisode(6101, false);
    }

    // An item counts as visible only if the menu contains it and it is shown; a missing id gives
    // false rather than an exception.
    private static boolean visible(Menu menu, int itemId) {
        return menu.findItem(itemId) != null && menu.findItem(itemId).isVisible();
    }

    /** Opens the Favourites screen's Episodes tab and waits until the episode is listed, or not. */
    private static void awaitFavouriteEpisode(int episodeId, boolean listed) throws InterruptedException {
        // A second MainActivity opens on the favourites navigation item while the archive activity
        // stays alive.
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_favorites);
        try (ActivityController<MainActivity> favorites = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final FavoritesFragment screen = (FavoritesFragment) favorites.get().getCurrentFragment();
            // Passing false switches tabs without smooth scrolling, so the Episodes page is
            // selected at once.
            screen.pager.setCurrentItem(FavoritesPagerAdapter.TabType.EPISODES.ordinal(), false);
            StubServers.waitFor("the Episodes tab", () -> screen.getCurrentFragment() instanceof FavoriteEpisodesFragment
                    && ((FavoriteEpisodesFragment) screen.getCurrentFragment()).adapter != null);
            final FavoriteEpisodesFragment episodes = (FavoriteEpisodesFragment) screen.getCurrentFragment();
            // With listed true, the wait ends once some FavoriteEpisodeItem has an EPISODE_ID
            // equal to episodeId; with false, once none has. Integer.valueOf(...).equals accepts a
            // null from getAsInteger without unboxing.
            StubServers.waitFor("the favourite episodes", () -> listed == episodes.adapter.getCurrentItems().stream()
                    .anyMatch(i -> i instanceof FavoriteEpisodeItem && Integer.valueOf(episodeId).equals(
                            ((FavoriteEpisodeItem) i).values.getAsInteger(EpisodeBookmarkColumns.EPISODE_ID.columnName()))));
        }
    }

    @Test
    public void recentEpisodesFlagTheNewEpisodeOfASubscribedShow() throws Exception {
        // A subscribed show whose last known episode is older than the recent ones, and a show
        // saved under an old sort title.
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // MC is subscribed, and its last episode date is 1 in epoch seconds, so any recent episode
        // of the show is newer.
        resolver.insert(ProviderContract.ShowBookmarks.CONTENT_URI, bookmark("MC", "Morning Coffee", 1L, true));
        // LN has no last episode date and no subscription; its sort title starts out equal to its
        // title.
        resolver.insert(ProviderContract.ShowBookmarks.CONTENT_URI, bookmark("LN", "The Long Night", null, false));
        MediaServiceBinding.bind();
        StubServers.online();
        controller = Robolectric.buildActivity(MainActivity.class, archiveIntent()).setup();
        final NavigationPresenter presenter = (NavigationPresenter) controller.get().getCurrentFragment();
        // The recent-episodes adapter is reached through the presenter adapter's recyclerState.
        final RecentEpisodeAdapter recent = presenter.adapter.recyclerState.adapter;

        // The show's newest recent episode becomes its last episode, flagged new, and its row
        // shows the show's id and the new token.
        StubServers.waitFor("the flagged episode's row", () -> {
            // The newest Morning Coffee card must be bound, show MC as its avatar text and have
            // its tokens layout visible.
            final int position = newestPosition(recent, "Morning Coffee");
            final RecentEpisodeItem.RecentEpisodeHolder holder = position == -1 ? null
                    : (RecentEpisodeItem.RecentEpisodeHolder) recent.getRecyclerView().findViewHolderForAdapterPosition(position);
            return holder != null && "MC".contentEquals(holder.avatarText.getText())
                    && holder.tokensLayout.getVisibility() == View.VISIBLE;
        });
        // The same position is used to read both the episode and its holder, so both refer to one
        // card.
        final int newestPosition = newestPosition(recent, "Morning Coffee");
        final ArchiveEpisodeLoader.Episode newest = recent.getItem(newestPosition).episode;
        // The card tells the episode's age in days, with its number.
        final RecentEpisodeItem.RecentEpisodeHolder card = (RecentEpisodeItem.RecentEpisodeHolder)
                recent.getRecyclerView().findViewHolderForAdapterPosition(newestPosition);
        // Whole days between the publish date and the adapter's clock, then d. For example, a
        // pubDate 3 days and 5 hours before the clock gives 3d, because toDays truncates.
        assertEquals(Duration.between(newest.pubDate, recent.clock).toDays() + "d", card.dateText.getText().toString());
        final ContentValues mc = bookmarkOf(resolver, "MC");
        // The stored date is in epoch seconds, so the starting value of 1 must now equal the
        // newest episode's publish second.
        assertEquals(Long.valueOf(newest.pubDate.getEpochSecond()), mc.getAsLong(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName()));
        assertEquals(Boolean.TRUE, mc.getAsBoolean(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName()));
        // The other bookmark takes the sort title of the archived shows.
        StubServers.waitFor("the sort title", () -> "Long Night, The".equals(
                bookmarkOf(resolver, "LN").getAsString(ShowBookmarkColumns.SORT_TITLE.columnName())));
    }

    // Builds one show bookmark row with SORT_TITLE equal to the title. A null lastEpisode is
    // stored as a null column value.
    private static ContentValues bookmark(String showId, String title, Long lastEpisode, boolean subscribed) {
        final ContentValues values = new ContentValues();
        values.put(ShowBookmarkColumns.SHOW_ID.columnName(), showId);
        values.put(ShowBookmarkColumns.TITLE.columnName(), title);
        values.put(ShowBookmarkColumns.SORT_TITLE.columnName(), title);
        values.put(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName(), lastEpisode);
        values.put(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName(), subscribed);
        return values;
    }

    // Reads the single bookmark row for showId using a selection argument. assertTrue on
    // moveToFirst fails the test if no row exists, and try-with-resources closes the cursor after
    // the row is copied.
    private static ContentValues bookmarkOf(ContentResolver resolver, String showId) {
        try (Cursor cursor = resolver.query(ProviderContract.ShowBookmarks.CONTENT_URI, null,
                ShowBookmarkColumns.SHOW_ID.qualifiedName() + " = ?", new String[] {showId}, null)) {
            final ContentValues values = new ContentValues();
            assertTrue(cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    // Keeps the index of the latest pubDate among items with this program title, or -1 if none
    // match. isAfter is strict, so equal dates keep the earlier index. For example, dates of day
    // 1, day 5 and day 3 at indexes 0, 1 and 2 give 1.
    private static int newestPosition(RecentEpisodeAdapter recent, String programTitle) {
        int newest = -1;
        for (int i = 0; i < recent.getItemCount(); i++) {
            final ArchiveEpisodeLoader.Episode episode = recent.getItem(i).episode;
            if (programTitle.equals(episode.programTitle)
                    && (newest == -1 || episode.pubDate.isAfter(recent.getItem(newest).episode.pubDate))) {
                newest = i;
            }
        }
        return newest;
    }

    // The intent opens MainActivity directly on the archive navigation item rather than on its
    // default item.
    private static Intent archiveIntent() {
        final Context context = RuntimeEnvironment.getApplication();
        return new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_archive);
    }

    /** Opens the show MC from the archive screen and its episode 6101's page; returns the show dialog. */
    private static ShowDialogFragment episodePage(ActivityController<MainActivity> controller) throws InterruptedException {
        final ShowDialogFragment dialog = showDialog(controller, "MC");
        // The row is looked up again after the wait, because episodeRow returns a view only while
        // the row is drawn.
        StubServers.waitFor("the show's episodes", () -> episodeRow(dialog, 6101) != null);

        // An episode's row opens its page, whose first tab is the playlist.
        episodeRow(dialog, 6101).performClick();
        // The episode page replaces the episode list as the dialog's current fragment.
        StubServers.waitFor("the episode page", () -> dialog.getCurrentFragment() instanceof EpisodeFragment);
        return dialog;
    }

    /** Taps a show's row in the archive screen; returns the show dialog it opens. */
    private static ShowDialogFragment showDialog(ActivityController<MainActivity> controller, String showId) throws InterruptedException {
        final Fragment screen = controller.get().getCurrentFragment();
        assertTrue(screen instanceof NavigationPresenter);
        final NavigationPresenter presenter = (NavigationPresenter) screen;

        // The recent archive programs fill the show index, the mobile feed the recent episodes.
        StubServers.waitFor("archived shows", () -> showPosition(presenter, "MC") != -1);
        // Both lists must be loaded first. The wait above checks for MC whatever showId is
        // requested, since MC appearing shows the show index has loaded.
        StubServers.waitFor("recent episodes", () -> presenter.adapter.recyclerState.adapter.getItemCount() > 0);

        // A show opens its dialog with the show's archived episodes.
        final int position = showPosition(presenter, showId);
        // The position is used without a -1 check. Scrolling brings the row into layout so that a
        // holder exists to click.
        presenter.recyclerView.scrollToPosition(position);
        StubServers.waitFor("the show's row", () -> presenter.recyclerView.findViewHolderForAdapterPosition(position) != null);
        presenter.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The dialog is added under the NAVIGATION_DIALOG tag in the presenter's child fragment
        // manager, and not at once, hence the wait.
        StubServers.waitFor("the show dialog", () ->
                presenter.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG") instanceof ShowDialogFragment);
        final ShowDialogFragment dialog = (ShowDialogFragment)
                presenter.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG");
        assertNotNull(dialog);
        // Confirms that the tapped row opened the dialog of the requested show and not another.
        assertEquals(showId, dialog.getShowId());
        return dialog;
    }

    // Returns the queue item whose id equals the playback state's active queue id, or null when
    // there is no queue or no match. getPlaybackState is dereferenced here, so callers check it
    // first.
    private static MediaSessionCompat.QueueItem activeItem(MediaControllerCompat mc) {
        if (mc.getQueue() == null) {
            return null;
        }
        for (MediaSessionCompat.QueueItem item : mc.getQueue()) {
            if (item.getQueueId() == mc.getPlaybackState().getActiveQueueItemId()) {
                return item;
            }
        }
        return null;
    }

    // Looks in the show index section, where the archived shows have their rows.
    private static int showPosition(NavigationPresenter presenter, String showId) {
        return showPosition(presenter, showId, EpisodeAdapter.Section.SHOW_INDEX);
    }

    // A linear scan over the presenter adapter. A show can have rows in several sections, so both
    // id and section must match. -1 means absent, which the wait conditions rely on.
    private static int showPosition(NavigationPresenter presenter, String showId, EpisodeAdapter.Section section) {
        final EpisodeAdapter adapter = presenter.adapter;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final IFlexible item = adapter.getItem(i);
            if (item instanceof ArchiveShowItem && showId.equals(((ArchiveShowItem) item).show.showId)
                    && ((ArchiveShowItem) item).getSection() == section) {
                return i;
            }
        }
        return -1;
    }

    /** The drawn row of the episode in the show dialog's list, or null while none is drawn. */
    public static View episodeRow(ShowDialogFragment dialog, int episodeId) {
        // Only drawn children are checked, so an episode scrolled off screen gives null even when
        // the adapter holds it.
        final Fragment content = dialog.getCurrentFragment();
        final RecyclerView list = content instanceof EpisodeListFragment ? ((EpisodeListFragment) content).recyclerView : null;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            final RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // The binding adapter position maps a drawn child back to its item in the list
            // fragment's adapter.
            final IFlexible item = ((EpisodeListFragment) content).adapter.getItem(holder.getBindingAdapterPosition());
            if (item instanceof CompletedEpisodeItem && ((CompletedEpisodeItem) item).episode.episodeId == episodeId) {
                return holder.itemView;
            }
        }
        return null;
    }
}
