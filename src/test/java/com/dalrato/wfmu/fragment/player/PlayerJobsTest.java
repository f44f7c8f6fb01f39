/*
 * Runs the expanded player's jobs against a real bound media service under Robolectric, with
 * network calls answered by local stub servers. setUp binds the service, builds MainActivity,
 * points the activity's media controller at the service's own session, starts an archived episode
 * with playFromUri, and waits until it plays and the bottom sheet peeks. Helpers then expand the
 * sheet, fetch the transport page, and run toolbar items through ToolbarMenuListener. Each test
 * drives views and checks the result in the session's playback state, the player, the views, or
 * the request log the stub servers keep. Every wait polls a condition through StubServers.await,
 * and tearDown unbinds the service after each test.
 */
package com.dalrato.wfmu.fragment.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.await;

import android.app.assist.AssistContent;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.SessionRelay;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;
import com.google.android.exoplayer2.Player;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.FirebaseApp;

import app.comment.ExpandedPlayerCommentsFragment;
import app.comment2.NewCommentDialog;
import app.comments.EpisodeCommentsTest;
import app.collection.DiscogsSearchFragment;
import app.collection2.FolderPickerDialog;
import app.collection2.NewFolderDialog;
import app.detail.SegmentInfoDialog;
import app.detail.SegmentPagerAdapter;
import app.detail.TrackDetailsApisTest;
import app.episode.MediaPlaybackCallback;
import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;
import app.player.expanded.PlayerPagerAdapter;
import app.player.expanded.ToolbarMenuListener;
import app.playback2.QueueFragment;
import app.playback2.TrackItem;
import app.playerui.TransportFragment;
import app.playerui.TransportSegmentFragment;

import data.provider.SegmentColumns;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import start.MediaServiceBinding;
import start.SessionQueueShadows;
import stubs.StubServers;

/**
 * The player jobs from MainActivity: with the service playing an archived episode of the stub
 * station, the sheet is expanded and driven through its own views and menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionQueueShadows.Session.class, SessionQueueShadows.Controller.class})
public class PlayerJobsTest {

    // The bound service; tests read its session state, player position and queue directly, not
    // only through the activity's views.
    private PlayerMediaBrowserService service;
    // Kept so tearDown can hand it to MediaServiceBinding.unbind.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // The order matters: Glide is reset first, the stub servers and MIME mappings are in place
    // before anything plays, and the service is bound before the activity is built.
    @Before
    public void setUp() throws Exception {
        // Glide is one for the process: a load an earlier test left in flight would hold this test's load of the art.
        Glide.tearDown();
        // The playlist and segment URLs below are built from the woofmoo.station.url system
        // property, so the station stub has to be running before playFromUri is called.
        StubServers.station();
        StubServers.online();
        // Robolectric's MimeTypeMap starts empty; stream playlists are recognised by extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pls", "audio/x-scpls");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("aac", "audio/aac");
        // The URL played below has a path ending in .m3u, so without this mapping its type would
        // be unknown.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m3u", "audio/x-mpegurl");
        // Bound before the activity is built, so the session already exists when the activity
        // connects its media controller.
        service = MediaServiceBinding.bind();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity sets its own controller once it connects; waiting for it means the relay
        // set next replaces it rather than being overwritten later.
        await(() -> MediaControllerCompat.getMediaController(activity) != null);
        // The relay wraps the service's session and the session connector's callback, so transport
        // controls issued through the activity reach the service's callback directly.
        MediaControllerCompat.setMediaController(activity,
            SessionRelay.relay(activity, service.mediaSession, service.mediaSessionConnector.sessionCallback));

        // An archived episode (stub playlist 6101, archive 8101), with the extras the episode
        // pages put for it (MediaPlaybackCallback.PrepareTask.putTrackExtras).
        final String base = System.getProperty("woofmoo.station.url");
        final Bundle extras = new Bundle();
        // The segments URI lets the service split the episode into tracks; later tests rely on
        // there being more than one segment.
        extras.putParcelable(MediaPlaybackCallback.SEGMENTS_URI_KEY, Uri.parse(base + "playlists/shows/6101/starttimes.xml"));
        // The episode id and archive id match the show and archive query parameters of the URL
        // played below (6101 and 8101).
        extras.putInt(MediaPlaybackCallback.EPISODE_ID_KEY, 6101);
        extras.putInt(MediaPlaybackCallback.ARCHIVE_ID_KEY, 8101);
        extras.putString(MediaPlaybackCallback.TITLE_KEY, "Morning Coffee");
        extras.putString(MediaPlaybackCallback.SUBTITLE_KEY, "Ada Brooks");
        extras.putString(MediaPlaybackCallback.DESCRIPTION_KEY, "Breakfast records and a visit from the mail carrier.");
        extras.putLong(MediaPlaybackCallback.DATE_PUBLISHED_KEY, 1709550000L);
        extras.putString(MediaPlaybackCallback.SHOW_ID_KEY, "MC");
        MediaControllerCompat.getMediaController(activity).getTransportControls()
            .playFromUri(Uri.parse(base + "listen.m3u?archive=8101&show=6101"), extras);
        // state() maps a missing playback state to STATE_NONE, so this wait can run before the
        // session has published any state.
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // Something to control: the sheet peeks.
        await(() -> activity.getBottomSheetBehavior().getState() == BottomSheetBehavior.STATE_COLLAPSED);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so each test starts with a fresh binding.
        MediaServiceBinding.unbind(controller);
    }

    private int state() {
        // The state is read from the service's session controller, not the relayed one, so it
        // reflects what the service itself published.
        final PlaybackStateCompat state = service.mediaSession.getController().getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    // Sets the sheet to expanded, then waits until the PLAYER fragment's expanded player exists,
    // is visible and has an adapter on its content pager, because every page lookup goes through
    // that pager.
    private ExpandedPlayerFragment expand() throws InterruptedException {
        activity.getBottomSheetBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        final PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PLAYER");
        await(() -> player.expandedPlayer != null && player.expandedPlayer.isVisible()
            && player.expandedPlayer.contentPager != null && player.expandedPlayer.contentPager.getAdapter() != null);
        return player.expandedPlayer;
    }

    private static TransportFragment transport(ExpandedPlayerFragment expanded) throws InterruptedException {
        // The transport page's position comes from the adapter, not a fixed index, so reordering
        // the pages does not break the lookup.
        final int index = expanded.pagerAdapter.indexOfPage(PlayerPagerAdapter.PageType.TRANSPORT);
        // A page can be created before its view; callers touch the transport's buttons and pagers,
        // so the wait also requires getView() to be non-null.
        await(() -> expanded.pagerAdapter.getFragment(index) instanceof TransportFragment
            && expanded.pagerAdapter.getFragment(index).getView() != null);
        return (TransportFragment) expanded.pagerAdapter.getFragment(index);
    }

    private static void menu(ExpandedPlayerFragment expanded, int itemId) {
        // Preparing the menu first gives each item the enabled state it has for the current
        // playback, as it would when the toolbar is shown.
        expanded.onPrepareOptionsMenu(expanded.toolbar.getMenu());
        // onMenuItemClick returns true only when the listener handled the item, so an unknown or
        // unhandled id fails here.
        assertTrue(new ToolbarMenuListener(expanded).onMenuItemClick(expanded.toolbar.getMenu().findItem(itemId)));
    }

    @Test
    public void expandedPlayerShowsTitleAndSegment() throws Exception {
        final ExpandedPlayerFragment expanded = expand();
        final CharSequence title = expanded.playerPagerAdapter2.getTitle(PlayerPagerAdapter.PageType.TRANSPORT);
        assertFalse(TextUtils.isEmpty(title));
        final TransportFragment transport = transport(expanded);
        // Segments load from the starttimes URL after playback starts, so the adapter count is
        // awaited instead of being read at once.
        await(() -> transport.segmentAdapter.getCount() > 0);
        assertNotNull(transport.segmentNowText.getText());
    }

    @Test
    public void playPauseButtonPausesAndResumes() throws Exception {
        final TransportFragment transport = transport(expand());
        transport.playPauseButton.performClick();
        // The first click pauses; the state is read from the service, not from the button.
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // The transport turns the button into a play button once it has the paused state.
        await(() -> shadowOf(transport.playPauseButton).getOnClickListener()
            instanceof app.nowplaying.player.SkipClickListener);
        transport.playPauseButton.performClick();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void menuSkipsToTheNextSegment() throws Exception {
        final ExpandedPlayerFragment expanded = expand();
        final TransportFragment transport = transport(expanded);
        // At least two segments are needed, or there would be no next segment to move to.
        await(() -> transport.segmentAdapter.getCount() > 1);
        final int before = transport.segmentPager.getCurrentItem();
        menu(expanded, R.id.skip_to_next_segment);
        // Expects a move of exactly one page, e.g. from item 0 to item 1.
        await(() -> transport.segmentPager.getCurrentItem() == before + 1);
    }

    @Test
    public void seekIsUndone() throws Exception {
        final TransportFragment transport = transport(expand());
        // A seek is requested only once the session advertises ACTION_SEEK_TO among its actions.
        await(() -> (service.mediaSession.getController().getPlaybackState().getActions()
            & PlaybackStateCompat.ACTION_SEEK_TO) != 0);
        final long start = service.player.getCurrentPosition();
        // Asks for a position one minute past the current one, e.g. 10 000 ms to 70 000 ms;
        // requestSeek returns true when it accepts the request.
        assertTrue(transport.requestSeek(org.threeten.bp.Duration.ofMillis(start + 60_000L),
            app.nowplaying.player.BaseTransportFragment.UpdateMode.NONE));
        await(() -> service.player.getCurrentPosition() >= start + 60_000L);
        // The undo button is clicked only after it is enabled, which happens once a seek has been
        // recorded.
        await(transport.popSeekButton::isEnabled);
        transport.popSeekButton.performClick();
        // After the undo the position is back below the target, e.g. under 70 000 ms again.
        await(() -> service.player.getCurrentPosition() < start + 60_000L);
    }

    @Test
    public void queueJumpsToTheTappedTrack() throws Exception {
        final ExpandedPlayerFragment expanded = expand();
        menu(expanded, R.id.page_queue);
        final int index = expanded.pagerAdapter.indexOfPage(PlayerPagerAdapter.PageType.QUEUE);
        // The menu item only switches the pager; the wait covers both the page change and the
        // queue fragment being created at that index.
        await(() -> expanded.contentPager.getCurrentItem() == index
            && expanded.pagerAdapter.getFragment(index) instanceof QueueFragment);
        final QueueFragment queue = (QueueFragment) expanded.pagerAdapter.getFragment(index);
        // Two or more items are needed so that the last item differs from the first, which is
        // playing.
        await(() -> queue.adapter.getItemCount() > 1);
        final int last = queue.adapter.getItemCount() - 1;
        // The item id is read before the click, so the wait below can check that the track that
        // became current is the one tapped.
        final long segmentId = ((TrackItem) queue.adapter.getItem(last)).getItemId();
        assertTrue(queue.onItemClick(queue.list, last));
        await(() -> queue.currentTrack != null && queue.currentTrack.getItemId() == segmentId);
        // The page gives the expanded player's assist content the track playing.
        final AssistContent content = new AssistContent();
        expanded.onProvideAssistContent(content);
        // The assist content's structured data is JSON, and its name field must equal the title of
        // the track now playing.
        assertEquals(queue.currentTrack.getTitle().toString(), new JSONObject(content.getStructuredData()).getString("name"));
    }

    @Test
    public void commentsPageListsTheEpisodesCommentsAndOnePosted() throws Exception {
        // On a device the manifest's FirebaseInitProvider sets up Firebase (the post's device id).
        FirebaseApp.initializeApp(activity);
        // commit() writes the author name synchronously, so it is stored before the comment is
        // posted and the posted row shows this name.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString(activity.getString(R.string.preference_comments_author_name_key), "Test Listener").commit();
        final ExpandedPlayerFragment expanded = expand();
        menu(expanded, R.id.page_comments);
        final int index = expanded.pagerAdapter.indexOfPage(PlayerPagerAdapter.PageType.COMMENTS);
        await(() -> expanded.contentPager.getCurrentItem() == index
            && expanded.pagerAdapter.getFragment(index) instanceof ExpandedPlayerCommentsFragment);
        final ExpandedPlayerCommentsFragment comments = (ExpandedPlayerCommentsFragment) expanded.pagerAdapter.getFragment(index);
        // Waits for a comment the stub already holds for this episode, proving the page loaded its
        // list before a new comment is posted.
        await(() -> EpisodeCommentsTest.commentRow(comments, "Pat", "Who sang the sunrise song?") != null);
        // The page's button opens a new comment, whose post action sends it; the page then lists it
        // at its end, the oldest comments first.
        expanded.fab.performClick();
        // The dialog is looked up in the comments page's child fragment manager, and the wait also
        // requires its input view to exist before text is set.
        await(() -> comments.getChildFragmentManager().findFragmentByTag("NEW_COMMENT") instanceof NewCommentDialog
            && ((NewCommentDialog) comments.getChildFragmentManager().findFragmentByTag("NEW_COMMENT")).contentInput != null);
        final NewCommentDialog dialog = (NewCommentDialog) comments.getChildFragmentManager().findFragmentByTag("NEW_COMMENT");
        dialog.contentInput.setText("Hello from the player");
        dialog.toolbar.findViewById(R.id.action_post).performClick();
        await(() -> {
            // Each poll scrolls the list down by one screen, because the new comment is appended
            // at the end and may lie below the rows drawn so far.
            comments.commentsList.scrollBy(0, comments.commentsList.getHeight());
            return EpisodeCommentsTest.commentRow(comments, "Test Listener", "Hello from the player") != null;
        });
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() throws Exception {
        final ExpandedPlayerFragment expanded = expand();
        menu(expanded, R.id.sleep_5m);
        // The service marks a running sleep timer by putting EXTRA_SLEEP_TIMER_END in the playback
        // state's extras.
        await(() -> service.mediaSession.getController().getPlaybackState().getExtras()
            .containsKey(PlaybackStates.EXTRA_SLEEP_TIMER_END));
        // Either the fragment's flag or the state it holds shows the timer, so the check passes
        // whether or not the fragment has refreshed its flag yet.
        assertTrue(expanded.sleepTimerActive || expanded.getPlaybackState().getExtras()
            .containsKey(PlaybackStates.EXTRA_SLEEP_TIMER_END));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Moves the main looper's clock five minutes and one second ahead, so callbacks posted for
        // the timer's end are due and run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        // The session's stop control stops and clears the player.
        await(() -> state() != PlaybackStateCompat.STATE_PLAYING && service.player.getPlaybackState() == Player.STATE_IDLE);
    }

    @Test
    public void shareOffersTheEpisode() throws Exception {
        final ExpandedPlayerFragment expanded = expand();
        expanded.onPrepareOptionsMenu(expanded.toolbar.getMenu());
        // The menu is prepared first, so share is enabled only when the current playback gives it
        // something to share.
        assertTrue(expanded.toolbar.getMenu().findItem(R.id.share).isEnabled());
        assertTrue(MenuItemCompat.getActionProvider(expanded.toolbar.getMenu().findItem(R.id.share))
            instanceof ShareActionProvider);
        // The provider hands its intent to the chooser model of its default history file.
        final java.lang.reflect.Method get = Class.forName("androidx.appcompat.widget.ActivityChooserModel")
            .getDeclaredMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        // The receiver is null because get is static; the history file name is the provider's
        // default, the one the chooser model is keyed on.
        final Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        final java.lang.reflect.Method getIntent = model.getClass().getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        final Intent intent = (Intent) getIntent.invoke(model);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        final CharSequence title = expanded.playerPagerAdapter2.getTitle(PlayerPagerAdapter.PageType.TRANSPORT);
        // The shared text starts with the same title the transport page shows.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).startsWith(title.toString()));
    }

    @Test
    public void loveButtonLovesTheTrackOnLastFmAndUnlovesIt() throws Exception {
        StubServers.musicApis();
        // Connects a Last.fm account by name; the stub logs each call with that name, and the log
        // lines checked below start with it.
        TrackDetailsApisTest.connectLastFm(activity, "gwen");
        // With this preference on, the favorite button loves the track on Last.fm, as its content
        // description shows once enabled.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.preference_integration_lastfm_prefer_love_key), true).apply();
        final TransportFragment transport = transport(expand());
        await(() -> transport.favoriteButton.isEnabled()
            && activity.getString(R.string.action_lastfm_love).contentEquals(transport.favoriteButton.getContentDescription()));

        transport.favoriteButton.performClick();
        // The snackbar text confirms the love, and the button's description turns to unlove.
        await(() -> activity.getString(R.string.snackbar_lastfm_loved).equals(snackbar()));
        assertEquals(activity.getString(R.string.action_lastfm_unlove), transport.favoriteButton.getContentDescription().toString());
        assertTrue(TrackDetailsApisTest.log().stream().anyMatch(line -> line.startsWith("lastfm love gwen ")));

        transport.favoriteButton.performClick();
        await(() -> activity.getString(R.string.snackbar_lastfm_unloved).equals(snackbar()));
        assertEquals(activity.getString(R.string.action_lastfm_love), transport.favoriteButton.getContentDescription().toString());
        assertTrue(TrackDetailsApisTest.log().stream().anyMatch(line -> line.startsWith("lastfm unlove gwen ")));

        // Loved again, the track is unloved from the context menu of the segment's card.
        transport.favoriteButton.performClick();
        await(() -> activity.getString(R.string.action_lastfm_unlove).contentEquals(transport.favoriteButton.getContentDescription()));
        // performLongClick returns true when the card handled the press, here by opening its
        // context menu as a dialog.
        assertTrue(((TransportSegmentFragment) transport.getCurrentFragment()).card.performLongClick());
        final ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int unlove = 0;
        // Finds the unlove entry by item id, not by position, so the order of menu items does not
        // matter.
        while (((MenuItem) items.getItemAtPosition(unlove)).getItemId() != R.id.lastfm_unlove_player_segment) {
            unlove++;
        }
        // Clicking the list row needs no view; only the position selects the menu item.
        items.performItemClick(null, unlove, 0);
        await(() -> activity.getString(R.string.action_lastfm_love).contentEquals(transport.favoriteButton.getContentDescription()));
        // Exactly two unlove calls: one from the button earlier and one from the context menu.
        assertEquals(2, TrackDetailsApisTest.log().stream().filter(line -> line.startsWith("lastfm unlove gwen ")).count());
    }

    private String snackbar() {
        final TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null while no snackbar is shown, so a wait that compares against it keeps
        // polling.
        return text == null ? null : text.getText().toString();
    }

    /** The playing track's details, opened with the transport's info button, on their Discogs page, listing releases. */
    private DiscogsSearchFragment discogsReleases() throws Exception {
        // Opens the track's details from the transport's info button, selects the Discogs tab,
        // switches the search to releases, and returns once a release row with a collect button is
        // drawn.
        StubServers.musicApis();
        TrackDetailsApisTest.connectDiscogs(activity, "hana");
        final TransportFragment transport = transport(expand());
        // The info button needs a current segment with a title, so it is clicked only after one
        // exists.
        await(() -> transport.getCurrentFragment() != null && transport.getCurrentFragment().getTitle() != null);
        transport.infoButton.performClick();
        // The details dialog is shown in the current segment fragment's child fragment manager,
        // not the activity's.
        final androidx.fragment.app.FragmentManager segment = transport.getCurrentFragment().getChildFragmentManager();
        await(() -> segment.findFragmentByTag("SEGMENT_INFORMATION") != null
            && segment.findFragmentByTag("SEGMENT_INFORMATION").getView() != null);
        final SegmentInfoDialog details = (SegmentInfoDialog) segment.findFragmentByTag("SEGMENT_INFORMATION");
        // The tab is found by the position of DISCOGS in the adapter's segment list, so it is
        // clicked correctly whatever the tab order.
        details.tabLayout.getTabAt(Arrays.asList(details.pagerAdapter.segments).indexOf(SegmentPagerAdapter.Segment.DISCOGS))
            .view.performClick();
        await(() -> details.getCurrentFragment() instanceof DiscogsSearchFragment && details.getCurrentFragment().getView() != null);
        final DiscogsSearchFragment discogs = (DiscogsSearchFragment) details.getCurrentFragment();
        // Releases, not masters: only a release is collected.
        assertTrue(details.toolbar.getMenu().performIdentifierAction(R.id.search_type_switch, 0));
        // Returns only once a collect button is drawn; both tests that use this start from that
        // row.
        await(() -> rowButton(discogs, R.id.collect) != null);
        return discogs;
    }

    /** The button of the first release drawn (below the attribution). */
    private static TextView rowButton(DiscogsSearchFragment discogs, int id) {
        // Only drawn children are searched, so null means no row with that id is on screen yet and
        // callers await rather than read.
        for (int i = 0; i < discogs.recyclerView.getChildCount(); i++) {
            final TextView button = discogs.recyclerView.getChildAt(i).findViewById(id);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void discogsResultIsCollectedAndWantedAndUndone() throws Exception {
        final DiscogsSearchFragment discogs = discogsReleases();
        final String collect = activity.getString(R.string.action_collect);
        final String want = activity.getString(R.string.action_want);
        // A fresh release starts uncollected, its button labelled Collect.
        assertEquals(collect, rowButton(discogs, R.id.collect).getText().toString());

        rowButton(discogs, R.id.collect).performClick();
        // Each click flips the label, Collect to Uncollect and back, and each step waits for the
        // new label before the next click.
        await(() -> activity.getString(R.string.action_uncollect).equals(rowButton(discogs, R.id.collect).getText().toString()));
        rowButton(discogs, R.id.collect).performClick();
        await(() -> collect.equals(rowButton(discogs, R.id.collect).getText().toString()));

        rowButton(discogs, R.id.want).performClick();
        await(() -> activity.getString(R.string.action_unwant).equals(rowButton(discogs, R.id.want).getText().toString()));
        rowButton(discogs, R.id.want).performClick();
        await(() -> want.equals(rowButton(discogs, R.id.want).getText().toString()));
        // Both undo actions reached the stub, logged with the connected Discogs account's name.
        assertTrue(TrackDetailsApisTest.log().stream().anyMatch(line -> line.startsWith("discogs uncollect hana ")));
        assertTrue(TrackDetailsApisTest.log().stream().anyMatch(line -> line.startsWith("discogs unwant hana ")));
    }

    @Test
    public void discogsFolderNamedInThePickerIsCreatedAndListed() throws Exception {
        final DiscogsSearchFragment discogs = discogsReleases();
        // A long press on Collect asks for the folder.
        rowButton(discogs, R.id.collect).performLongClick();
        // The picker is found among the child fragments by type, and the wait requires its dialog
        // list to have at least one row, the add row used next.
        await(() -> discogs.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FolderPickerDialog
            && ((FolderPickerDialog) f).getDialog() != null && ((AlertDialog) ((FolderPickerDialog) f).getDialog()).getListView().getCount() > 0));
        final FolderPickerDialog picker = (FolderPickerDialog) discogs.getChildFragmentManager().getFragments().stream()
            .filter(f -> f instanceof FolderPickerDialog).findFirst().get();
        final ListView folders = ((AlertDialog) picker.getDialog()).getListView();
        // The last row adds a folder.
        final int last = folders.getCount() - 1;
        // The last row is the one that adds a folder; its item id is passed as the list would pass
        // it on a tap.
        folders.performItemClick(null, last, folders.getItemIdAtPosition(last));
        // The name dialog opens in the picker's child fragment manager under the DIALOG tag; the
        // wait also requires its text field to exist.
        await(() -> picker.getChildFragmentManager().findFragmentByTag("DIALOG") instanceof NewFolderDialog
            && ((NewFolderDialog) picker.getChildFragmentManager().findFragmentByTag("DIALOG")).editText != null);
        final NewFolderDialog name = (NewFolderDialog) picker.getChildFragmentManager().findFragmentByTag("DIALOG");
        name.editText.setText("Radio finds");
        ((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The new folder must appear as a drawn row of the same picker list, and the stub must log
        // its creation under the exact name.
        await(() -> listed(folders, "Radio finds"));
        assertTrue(TrackDetailsApisTest.log().contains("discogs folder hana Radio finds"));
    }

    /** Whether a drawn row of the list shows the text. */
    private static boolean listed(ListView list, String text) {
        // Like rowButton, this checks drawn rows only, so a name not yet drawn reads as absent and
        // callers keep waiting.
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView name = list.getChildAt(i).findViewById(R.id.text_primary);
            if (name != null && text.contentEquals(name.getText())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTrackThatPlayedIsScrobbled() throws Exception {
        StubServers.musicApis();
        TrackDetailsApisTest.connectLastFm(activity, "erin");
        // The current queue item's timed segments are awaited until there are two, because the
        // seek below targets the second segment's start.
        await(() -> MediaSessionCallback.timedSegments(service.mediaSourceHelper.findCurrentQueueItem(service.player)).size() > 1);
        final List<Bundle> segments = MediaSessionCallback.timedSegments(service.mediaSourceHelper.findCurrentQueueItem(service.player));
        final ContentValues first = segments.get(0).getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
        // The expected log prefix is built from the first segment's artist and title columns; the
        // part after the @ is not compared.
        final String scrobbled = "lastfm scrobble erin " + first.getAsString(SegmentColumns.ARTIST.columnName())
            + " - " + first.getAsString(SegmentColumns.TITLE.columnName()) + " @";
        // The first track plays to its end.
        service.player.seekTo(segments.get(1).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) - 300L);
        await(() -> {
            try {
                return TrackDetailsApisTest.log().stream().anyMatch(line -> line.startsWith(scrobbled));
            } catch (java.io.IOException e) {
                // log() can throw IOException, which the wait's lambda cannot throw, so it is
                // rethrown as an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        });
    }
}
