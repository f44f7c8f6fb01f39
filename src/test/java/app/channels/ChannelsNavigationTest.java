/*
 * Opens MainActivity straight onto the channels item against the stub station server, which starts
 * once per class, and checks three flows. Each channel row gets its now-playing segment, and
 * Listen starts the first channel in the media session. Two channels not on a set break put their
 * live song in the session metadata, on the player sheet and in the Last.fm now-playing log. A new
 * channel order chosen in the sort dialog survives a fresh activity. Only playableChannels assigns
 * the controller field that tearDown unbinds; the sort test builds its own local controllers
 * instead.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.await;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.media.session.SessionRelay;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.activity.MainActivity;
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
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.detail.TrackDetailsApisTest;
import app.feed2.ChannelListParser;
import app.feed2.LiveShowLoader;
import channel.sort.SortChannelsDialog;
import start.MediaServiceBinding;
import start.SessionQueueShadows;
import stubs.StubServers;

/**
 * The channels from MainActivity's navigation against the station's stand-in server: what
 * each channel plays now, playing one, and putting the channels in another order that persists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionQueueShadows.Session.class, SessionQueueShadows.Controller.class})
public class ChannelsNavigationTest {

    // Runs once, before any test in the class builds an activity.
    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.station();
    }

    // Set only in playableChannels; JUnit makes a new instance for each test, so the field is
    // still null in the sort test when tearDown hands it to unbind.
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        MediaServiceBinding.unbind(controller);
    }

    // The show-navigation-item action plus the channels item id makes MainActivity start on the
    // channels screen rather than its default one. All three tests use it.
    private static Intent channelsIntent() {
        final Context context = RuntimeEnvironment.getApplication();
        return new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_channels);
    }

    // Fails at once with an assertion if the current fragment is another screen, rather than later
    // with a ClassCastException.
    private static NavigationChannelsFragment channels(ActivityController<MainActivity> controller) {
        final Fragment screen = controller.get().getCurrentFragment();
        assertTrue(screen instanceof NavigationChannelsFragment);
        return (NavigationChannelsFragment) screen;
    }

    /** The channels screen from MainActivity, with the bound service's session to play on. */
    private NavigationChannelsFragment playableChannels(PlayerMediaBrowserService service) throws Exception {
        // Robolectric's MimeTypeMap starts empty; stream playlists are recognised by extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pls", "audio/x-scpls");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("aac", "audio/aac");
        StubServers.online();
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the channels fragment is attached when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, channelsIntent()).setup();
        // The activity's own controller is waited for before it is replaced, so the replacement
        // below is not set first and then overwritten.
        await(() -> MediaControllerCompat.getMediaController(controller.get()) != null);
        // The relay is built over the bound service's own session and its connector's callback, so
        // commands from the screen reach that service.
        MediaControllerCompat.setMediaController(controller.get(),
            SessionRelay.relay(controller.get(), service.mediaSession, service.mediaSessionConnector.sessionCallback));
        return channels(controller);
    }

    @Test
    public void channelsShowWhatIsOnAndPlay() throws Exception {
        // Binds the player service first, because playableChannels needs its session and
        // connector.
        final NavigationChannelsFragment fragment = playableChannels(MediaServiceBinding.bind());

        // Every channel of the feed gets a row, and each row learns what its channel plays now.
        StubServers.waitFor("the channels", () -> fragment.adapter.getItemCount() == 3);
        // 1, 4, 6 is the order before any sort; the sort test turns it into 6, 1, 4.
        assertEquals(Arrays.asList(1, 4, 6), channelIds(fragment));
        // Each channel's segment arrives on its own, so every channel is waited on in turn.
        for (int channelId : new int[] {1, 4, 6}) {
            StubServers.waitFor("what channel " + channelId + " plays",
                    () -> fragment.adapter.getSegmentForChannel(channelId) != null);
        }
        assertNotNull(fragment.adapter.getSegmentForChannel(1).rawShowName);

        // The first row's show name is on display.
        StubServers.waitFor("the first row", () -> fragment.recyclerView.findViewHolderForAdapterPosition(0) != null);
        // Position 0 is channel 1 in the order checked above.
        final ChannelItem.ViewHolder holder = (ChannelItem.ViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(0);
        StubServers.waitFor("the show name", () -> holder.showName.getVisibility() == View.VISIBLE);

        // Listen plays the channel through the media session.
        holder.listenButton.performClick();
        // This is the relay controller that playableChannels set.
        final MediaControllerCompat mc = MediaControllerCompat.getMediaController(controller.get());
        assertNotNull(mc);
        // A playing state is not enough: activeItemTitle needs both the state and the queue, so
        // both are checked before it is called.
        await(() -> {
            final PlaybackStateCompat state = mc.getPlaybackState();
            return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING
                && mc.getQueue() != null && activeItemTitle(mc) != null;
        });
        // The session's queue plays the first channel.
        assertEquals(fragment.adapter.getChannels().get(0).title, activeItemTitle(mc));
    }

    @Test
    public void theLiveSongOfEachChannelPlayedNamesThePlayerAndIsToldToLastFm() throws Exception {
        StubServers.musicApis();
        // The Last.fm session exists before the service is bound, and its user name is the one the
        // now-playing log line below starts with.
        TrackDetailsApisTest.connectLastFm(RuntimeEnvironment.getApplication(), "icy");
        final PlayerMediaBrowserService service = MediaServiceBinding.bind();
        final NavigationChannelsFragment fragment = playableChannels(service);
        StubServers.waitFor("the channels", () -> fragment.adapter.getItemCount() == 3);

        // Two channels playing a song, not a set break, whatever the hour: the one the row shows.
        int played = 0;
        // Stops after three rows or two plays, whichever comes first. For example, if channel 4 at
        // position 1 is in a set break, positions 0 and 2 are played and played ends at 2.
        for (int position = 0; position < 3 && played < 2; position++) {
            final int channelId = fragment.adapter.getChannels().get(position).channelId;
            StubServers.waitFor("what channel " + channelId + " plays",
                    () -> fragment.adapter.getSegmentForChannel(channelId) != null);
            final LiveShowLoader.LiveSegment live = fragment.adapter.getSegmentForChannel(channelId);
            if (live.setBreak) {
                continue;
            }
            // A final copy of the index for the lambdas below.
            final int row = position;
            // RecyclerView binds holders only for rows it lays out, and
            // findViewHolderForAdapterPosition gives null for any other row, so the row is
            // scrolled to first.
            fragment.recyclerView.scrollToPosition(row);
            StubServers.waitFor("the row", () -> fragment.recyclerView.findViewHolderForAdapterPosition(row) != null);
            ((ChannelItem.ViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(row)).listenButton.performClick();

            // The stream's title names the song in the session's metadata and on the player sheet.
            StubServers.waitFor("the song in the session's metadata", () -> {
                // Both the title and the artist must equal the live segment's; a null metadata
                // keeps the wait going.
                final MediaMetadataCompat metadata = service.currentMetadata;
                return metadata != null && live.title.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                        && live.artist.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            });
            // requireView throws if the PLAYER fragment has no view yet, so the sheet must already
            // be shown by the time the metadata matches.
            final View sheet = controller.get().getSupportFragmentManager().findFragmentByTag("PLAYER").requireView();
            StubServers.waitFor("the song on the player sheet", () -> shows(sheet, live.title) && shows(sheet, live.artist));
            // The log line holds the user, then artist, a dash, and the title.
            StubServers.waitFor("the song told as now playing", () -> told("lastfm nowplaying icy " + live.artist + " - " + live.title));
            played++;
        }
        // Fails if more than one of the three channels was on a set break.
        assertEquals(2, played);
    }

    // Turns the checked IOException from reading the log into an AssertionError, so the call fits
    // inside a wait condition.
    private static boolean told(String line) {
        try {
            return TrackDetailsApisTest.log().contains(line);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a text view on display under the view shows the text. */
    private static boolean shows(View view, String text) {
        // isShown needs the view and every ancestor to be visible, so text in a hidden part of the
        // sheet does not count. The match is exact, not a contains.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // A depth-first walk over the children that stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void sortDialogReordersChannelsAndTheOrderPersists() throws Exception {
        // Binds the service as the other tests do; the service it returns is not used here.
        MediaServiceBinding.bind();
        StubServers.online();
        // try-with-resources closes this controller at the end of the block, so the second block
        // works with a fresh activity and fragment.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, channelsIntent()).setup()) {
            final NavigationChannelsFragment fragment = channels(controller);
            StubServers.waitFor("the channels", () -> fragment.adapter.getItemCount() == 3);

            // The sort dialog lists the channels; the last one is dragged to the top and saved.
            assertTrue(fragment.onOptionsItemSelected(new RoboMenuItem(R.id.sort_channels)));
            // The dialog is found by its tag, and its adapter and list are read as well, so all
            // three must be non-null before the test goes on.
            StubServers.waitFor("the sort dialog", () -> sortDialog(fragment) != null
                    && sortDialog(fragment).adapter != null && sortDialog(fragment).recyclerView != null);
            final SortChannelsDialog dialog = sortDialog(fragment);
            assertEquals(3, dialog.adapter.getItemCount());
            // Moves the row at index 2 (channel 6) to index 0, so the list reads 6, 1, 4 before
            // the positive button is pressed.
            dialog.adapter.moveItem(2, 0);
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StubServers.waitFor("the new order", () -> channelIds(fragment).equals(Arrays.asList(6, 1, 4)));
        }

        // A new channels screen shows the saved order.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, channelsIntent()).setup()) {
            final NavigationChannelsFragment fragment = channels(controller);
            StubServers.waitFor("the channels", () -> fragment.adapter.getItemCount() == 3);
            // A plain assert after the count wait: the new screen must already load the saved
            // order, with no wait for a change.
            assertEquals(Arrays.asList(6, 1, 4), channelIds(fragment));
        }
    }

    // Returns the title of the queue entry whose id equals the state's active queue item id, or
    // null when none matches. A null state or queue throws here, so the wait in the first test
    // checks both before calling it.
    private static String activeItemTitle(MediaControllerCompat mc) {
        final long active = mc.getPlaybackState().getActiveQueueItemId();
        for (MediaSessionCompat.QueueItem item : mc.getQueue()) {
            if (item.getQueueId() == active) {
                return String.valueOf(item.getDescription().getTitle());
            }
        }
        return null;
    }

    private static SortChannelsDialog sortDialog(NavigationChannelsFragment fragment) {
        // Any other dialog under the NAVIGATION_DIALOG tag in the child fragment manager gives
        // null, which keeps the wait going.
        final Fragment dialog = fragment.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG");
        return dialog instanceof SortChannelsDialog ? (SortChannelsDialog) dialog : null;
    }

    // Channel ids in adapter order, so two orders can be compared as lists.
    private static List<Integer> channelIds(NavigationChannelsFragment fragment) {
        final List<Integer> ids = new ArrayList<>();
        for (ChannelListParser.Channel channel : fragment.adapter.getChannels()) {
            ids.add(channel.channelId);
        }
        return ids;
    }
}
