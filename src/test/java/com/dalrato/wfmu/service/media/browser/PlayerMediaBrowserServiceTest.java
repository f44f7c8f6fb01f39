/*
 * Drives PlayerMediaBrowserService under Robolectric against the stub servers and checks what a
 * client sees from it. Each test gets a fresh service and a controller on its session. It acts
 * through the session callback, a bound MediaBrowserCompat, the audio focus listener or a cast
 * client. It then polls with await until the recorded playback states, the player, or the
 * service's currentMetadata reach the expected values. The station stub starts once for the class,
 * and the other stubs start in the tests that need them.
 */
package com.dalrato.wfmu.service.media.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.await;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import androidx.preference.PreferenceManager;

import app.detail.TrackDetailsApisTest;
import app.episode.MediaPlaybackCallback;
import app.episode.MediaSessionCallback;
import app.episode.PlayerCallback;
import app.media.customactions.SkipToQueueItemCustomAction;

import cast.MediaInfoLoader;

import com.einzelcode.woofmoo.R;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import start.SessionQueueShadows;
import stubs.CastReceiverStandIn;

/**
 * The queue shadows make the framework controller return the queue the session last set and hear
 * of its changes, which Robolectric's own framework classes do not do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionQueueShadows.Session.class, SessionQueueShadows.Controller.class})
public class PlayerMediaBrowserServiceTest {

    // Set once for the class; relative paths such as listen.pls are appended to it directly, so it
    // is expected to end with a path separator.
    private static String baseUrl;

    // A new instance per test, because JUnit builds a new test object for each test method and
    // setUp runs again.
    private PlayerMediaBrowserService service;
    private MediaControllerCompat controller;
    // Every playback state code the controller hears, in order and never cleared during a test.
    // Tests check contains, so a state that was reached and then left still counts.
    private final List<Integer> states = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // On the port that surefire names for the app's station url.
        stubs.StubServers.station();
        baseUrl = System.getProperty("woofmoo.station.url");
    }

    @Before
    public void setUp() {
        // Robolectric's MimeTypeMap starts empty; the stream playlists are recognised by extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pls", "audio/x-scpls");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("aac", "audio/aac");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m3u", "audio/x-mpegurl");
        // Only create runs: the service is neither started nor bound here, so the browsing tests
        // register its binder themselves.
        final ServiceController<PlayerMediaBrowserService> serviceController =
            Robolectric.buildService(PlayerMediaBrowserService.class);
        service = serviceController.create().get();
        // A controller on the service's own session token; its callback is what fills states as
        // the session publishes playback state changes.
        controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(),
            service.mediaSession.getSessionToken());
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
    }

    // The stub's playlist for one channel; stream(4), for example, gives baseUrl followed by
    // listen.pls?c=4, which setUp's pls mapping lets the player recognise.
    private static Uri stream(int channelId) {
        return Uri.parse(baseUrl + "listen.pls?c=" + channelId);
    }

    // The extras the service reads for a channel: its id under ARCHIVE_ID_KEY, its title, and a
    // publish date in seconds since the epoch (milliseconds divided by 1000).
    private static Bundle channelExtras(int channelId, String title) {
        final Bundle extras = new Bundle();
        extras.putInt(MediaPlaybackCallback.ARCHIVE_ID_KEY, channelId);
        extras.putCharSequence(MediaPlaybackCallback.TITLE_KEY, title);
        extras.putLong(MediaPlaybackCallback.DATE_PUBLISHED_KEY, System.currentTimeMillis() / 1000L);
        return extras;
    }

    /** The session's callback: Robolectric's framework session does not pass controller calls on. */
    private MediaSessionCompat.Callback session() {
        // Tests call this callback directly, so each call runs at once on the test thread rather
        // than going through the controller's transport controls.
        return service.mediaSessionConnector.sessionCallback;
    }

    @Test
    public void playFromUriPlaysTheStreamAndNamesTheChannel() throws Exception {
        session().onPlayFromUri(stream(1), channelExtras(1, "WFMU"));
        await(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
        await(() -> service.currentMetadata != null);
        assertEquals("WFMU", service.currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        // An active queue item id other than UNKNOWN_ID shows that the played stream was put into
        // the session's queue.
        assertNotEquals(MediaSessionCompat.QueueItem.UNKNOWN_ID, controller.getPlaybackState().getActiveQueueItemId());
        // With the station's art, loaded from the asset host.
        await(() -> service.currentMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null);
    }

    @Test
    public void transientFocusLossDucksUntilTheRestoreMessage() throws Exception {
        session().onPlayFromUri(stream(1), channelExtras(1, "WFMU"));
        await(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
        // The player asked for the focus through its callback, which hears of the focus changes.
        final AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        final AudioManager.OnAudioFocusChangeListener listener =
            shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss that allows ducking lowers the volume without pausing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        await(() -> service.player.getVolume() == PlayerCallback.DUCK_VOLUME);
        // After the gain and one drain of the main looper, the volume must still be DUCK_VOLUME,
        // compared exactly with a delta of 0; the restore to 1.0 arrives only later, so it is
        // awaited.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerCallback.DUCK_VOLUME, service.player.getVolume(), 0f);
        await(() -> service.player.getVolume() == 1.0f);
        // The transient loss never cleared playWhenReady, so playback carried on through the duck.
        assertTrue(service.player.getPlayWhenReady());
    }

    @Test
    public void skipToQueueItemActionMovesToThatItem() throws Exception {
        // Two channel streams, prepared together as the session's queue.
        final MediaPlaybackCallback.InsertTask.QueueItem[] items = {
            new MediaPlaybackCallback.InsertTask.QueueItem(stream(1), channelExtras(1, "WFMU")),
            new MediaPlaybackCallback.InsertTask.QueueItem(stream(4), channelExtras(4, "Give the Drummer Radio"))};
        final Bundle args = new Bundle();
        args.putParcelableArray(MediaPlaybackCallback.POSITION_OFFSET_EXTRA, items);
        // Passes the items under POSITION_OFFSET_EXTRA to the custom command, with no result
        // receiver.
        session().onCommand(MediaPlaybackCallback.PREPARE_FROM_URIS_ACTION, args, null);
        // Waits for both windows in the timeline and for an active queue item, so that
        // queueIdAt(1) and the first id are both settled before they are read.
        await(() -> service.player.getCurrentTimeline().getWindowCount() == 2
            && controller.getPlaybackState().getActiveQueueItemId() != MediaSessionCompat.QueueItem.UNKNOWN_ID);
        final long first = controller.getPlaybackState().getActiveQueueItemId();
        // The queue id of the second window, the target of the skip.
        final long second = service.mediaSourceHelper.queueIdAt(1);
        assertNotEquals(first, second);

        final Bundle skip = new Bundle();
        skip.putLong(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID, second);
        // The skip names its target by queue id, not by index; the test then checks that the id,
        // the window index 1 and the metadata title all follow it.
        session().onCustomAction(SkipToQueueItemCustomAction.ACTION_SKIP_TO_QUEUE_ITEM, skip);
        await(() -> controller.getPlaybackState().getActiveQueueItemId() == second);
        assertEquals(1, service.player.getCurrentWindowIndex());
        await(() -> service.currentMetadata != null && "Give the Drummer Radio".equals(
            service.currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)));
    }

    @Test
    public void castLoadsThePlayingEntryOntoTheDevice() throws Exception {
        session().onPlayFromUri(stream(1), channelExtras(1, "WFMU"));
        await(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
        // The active queue item id is used below as a playlist entry row id, so queue ids here are
        // the entries' row ids.
        final long entryId = controller.getPlaybackState().getActiveQueueItemId();

        // As the service's queue preparation does with a connected cast session: the entry goes
        // to the device, whose answer comes back to the service's handler.
        final CastReceiverStandIn device = new CastReceiverStandIn();
        final RemoteMediaClient client = device.connect();
        // The loader runs against the device's client and the service's cancellation signal, and
        // it autoplays only if the local player was playing.
        final MediaInfoLoader loader = new MediaInfoLoader(service, service.cancellationSignal, client);
        loader.autoPlay = service.player.getPlayWhenReady();
        // The enum ordinal is the message code the service's handler receives when the load
        // finishes.
        loader.setCallback(service.handler, PlayerMediaBrowserService.HandlerMessage.ON_POST_EXECUTE_LOAD_MEDIA_INFO.ordinal());
        loader.execute(ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId));
        // The client has a media status only once the device has answered the load.
        await(() -> client.getMediaStatus() != null);

        final MediaStatus status = client.getMediaStatus();
        assertEquals("WFMU", status.getMediaInfo().getMetadata().getString(
            com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        // The entry's row id travels to the device in the custom data under playlist_entry_id.
        assertEquals(entryId, status.getMediaInfo().getCustomData().getLong("playlist_entry_id"));
        assertEquals(device.loadedMedia().getString("contentId"), status.getMediaInfo().getContentId());
        // The content id is the stream url from the station stub, not a local one.
        assertTrue(status.getMediaInfo().getContentId().startsWith(baseUrl));
    }

    /**
     * The framework session's callback, which turns a media button intent into a transport call.
     * Robolectric's framework controller does not pass keys on to it.
     */
    private android.media.session.MediaSession.Callback frameworkCallback() throws Exception {
        // Reaches the callback through two private fields, each named mCallback: first the
        // session's handler object, then the callback that handler holds. If the framework jar
        // names them differently, getDeclaredField throws NoSuchFieldException.
        final android.media.session.MediaSession session =
            (android.media.session.MediaSession) service.mediaSession.getMediaSession();
        final Field handlerField = android.media.session.MediaSession.class.getDeclaredField("mCallback");
        handlerField.setAccessible(true);
        final Object handler = handlerField.get(session);
        final Field callbackField = handler.getClass().getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        return (android.media.session.MediaSession.Callback) callbackField.get(handler);
    }

    @Test
    public void mediaButtonReachesTheSession() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName component = new ComponentName(app, PlayerMediaBrowserService.class);
        final Intent bind = new Intent("android.media.browse.MediaBrowserService").setComponent(component);
        // Registers the service's binder so that binding with this action and component reaches
        // this service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        final Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));

        // The receiver binds the service to pass the key to its session.
        app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        // A bound connection shows that the broadcast's receiver bound the service.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Before the key arrives nothing plays, so the later playWhenReady comes from the button
        // alone.
        assertFalse(service.player.getPlayWhenReady());
        // A true result means the session handled the PLAY key; playback then starts.
        assertTrue(frameworkCallback().onMediaButtonEvent(button));
        await(() -> service.player.getPlayWhenReady());
    }

    /** The children of the node, as a client subscribed to it gets them. */
    private static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId)
        throws InterruptedException {
        final List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // A one-element array, because the anonymous callback can only change state held by an
        // effectively final reference.
        final boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
                loaded[0] = true;
            }
        });
        await(() -> loaded[0]);
        // Unsubscribing stops later child updates from adding to a list that has already been
        // returned, and lets the same node be subscribed to again.
        browser.unsubscribe(parentId);
        return children;
    }

    @Test
    public void browseTheChannelsAndTheShowsAndPlayAnEpisode() throws Exception {
        stubs.StubServers.online();
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName component = new ComponentName(app, PlayerMediaBrowserService.class);
        final Intent bind = new Intent("android.media.browse.MediaBrowserService").setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        // Connects through the binder registered above; a plain ConnectionCallback is enough
        // because connection is polled with isConnected.
        final MediaBrowserCompat browser = new MediaBrowserCompat(app, component,
            new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        await(browser::isConnected);

        // The root has two browsable nodes: the first holds the channels and the second holds the
        // shows.
        final List<MediaBrowserCompat.MediaItem> root = children(browser, browser.getRoot());
        assertEquals(2, root.size());
        assertTrue(root.get(0).isBrowsable() && root.get(1).isBrowsable());

        // The stub's channels, each playable from its stream, with its art and the channel's extras.
        final List<MediaBrowserCompat.MediaItem> channels = children(browser, root.get(0).getMediaId());
        // The stub's channels in the order the service lists them.
        final int[] ids = {1, 4, 6};
        final String[] titles = {"WFMU", "Give the Drummer Radio", "Rock'N'Soul Radio"};
        assertEquals(ids.length, channels.size());
        for (int i = 0; i < ids.length; i++) {
            final MediaBrowserCompat.MediaItem item = channels.get(i);
            assertTrue(item.isPlayable());
            assertEquals(titles[i], item.getDescription().getTitle().toString());
            // A channel's media id is its stream url, and its path is the stub's audio file.
            assertEquals("/audio/silence.aac", Uri.parse(item.getMediaId()).getPath());
            // Art is per channel id; channel 4, for example, has the path
            // /assets/woofmoo/streams/4/logo.webp.
            assertEquals("/assets/woofmoo/streams/" + ids[i] + "/logo.webp", item.getDescription().getIconUri().getPath());
            assertEquals(ids[i], item.getDescription().getExtras().getInt(MediaPlaybackCallback.ARCHIVE_ID_KEY));
        }

        // The archive's shows, under their initials, and the episodes of one, newest first.
        final List<MediaBrowserCompat.MediaItem> shows = children(browser, root.get(1).getMediaId());
        final MediaBrowserCompat.MediaItem show = shows.get(0);
        assertTrue(show.isBrowsable());
        // The group hint is the title's first letter, so a show titled Morning Coffee is grouped
        // under M.
        assertEquals(show.getDescription().getTitle().toString().substring(0, 1), show.getDescription().getExtras()
            .getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"));
        // Show media ids are URIs with the scheme show; their last path segment is the show id
        // that each episode carries under SHOW_ID_KEY.
        assertEquals("show", Uri.parse(show.getMediaId()).getScheme());
        final List<MediaBrowserCompat.MediaItem> episodes = children(browser, show.getMediaId());
        assertFalse(episodes.isEmpty());
        final MediaBrowserCompat.MediaItem episode = episodes.get(0);
        assertTrue(episode.isPlayable());
        assertTrue(episode.getDescription().getIconBitmap() != null);
        final Bundle extras = episode.getDescription().getExtras();
        assertEquals(Uri.parse(show.getMediaId()).getLastPathSegment(), extras.getString(MediaPlaybackCallback.SHOW_ID_KEY));
        // Newest first is checked only between the first episode and the last.
        assertTrue(extras.getLong(MediaPlaybackCallback.DATE_PUBLISHED_KEY)
            >= episodes.get(episodes.size() - 1).getDescription().getExtras().getLong(MediaPlaybackCallback.DATE_PUBLISHED_KEY));

        // A search finds the show, by title or DJ, and its recent episodes, under their kinds.
        final List<MediaBrowserCompat.MediaItem> found = new ArrayList<>();
        // The search result is awaited as non-empty, so only the first answer is relied on.
        browser.search("coffee", null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                found.addAll(items);
            }
        });
        await(() -> !found.isEmpty());
        assertEquals("Morning Coffee", found.get(0).getDescription().getTitle().toString());
        assertTrue(found.get(0).isBrowsable());
        // The first result is the browsable show and the last is a playable episode, and both
        // carry the show's title.
        assertEquals("Morning Coffee", found.get(found.size() - 1).getDescription().getTitle().toString());
        assertTrue(found.get(found.size() - 1).isPlayable());

        // Played from the tree, the episode plays under its show's title.
        session().onPlayFromMediaId(episode.getMediaId(), extras);
        await(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
        await(() -> service.currentMetadata != null);
        assertEquals(extras.getString(MediaPlaybackCallback.TITLE_KEY),
            service.currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        browser.disconnect();
    }

    @Test
    public void theCoverOfTheStreamsTagsIsTheArt() throws Exception {
        stubs.StubServers.online();
        // An archived episode of the stub, whose audio's ID3 tag holds a front cover.
        session().onPlayFromUri(Uri.parse(baseUrl + "listen.m3u?archive=8101&show=6101"), channelExtras(8101, "Morning Coffee"));
        // The cover from the ID3 tag lands under METADATA_KEY_ART, not under the album art key
        // that the channel test waits for.
        await(() -> service.currentMetadata != null
            && service.currentMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART) != null);
    }

    // Whether the music API stub's log holds this exact line; a failed read becomes an assertion
    // failure rather than a checked exception.
    private static boolean told(String line) {
        try {
            return TrackDetailsApisTest.log().contains(line);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTrackThatStartsIsToldAsNowPlayingWhileTheSettingIsOn() throws Exception {
        stubs.StubServers.online();
        stubs.StubServers.musicApis();
        final Application app = RuntimeEnvironment.getApplication();
        TrackDetailsApisTest.connectLastFm(app, "nowplaying");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        final String key = app.getString(R.string.preference_integration_lastfm_now_playing_key);
        // commit writes the value synchronously, so the setting is off before playback starts.
        preferences.edit().putBoolean(key, false).commit();
        // An archived episode of the stub (playlist 6101, archive 8101) with its segments.
        final Bundle extras = new Bundle();
        extras.putParcelable(MediaPlaybackCallback.SEGMENTS_URI_KEY, Uri.parse(baseUrl + "playlists/shows/6101/starttimes.xml"));
        extras.putInt(MediaPlaybackCallback.EPISODE_ID_KEY, 6101);
        extras.putInt(MediaPlaybackCallback.ARCHIVE_ID_KEY, 8101);
        extras.putString(MediaPlaybackCallback.TITLE_KEY, "Morning Coffee");
        session().onPlayFromUri(Uri.parse(baseUrl + "listen.m3u?archive=8101&show=6101"), extras);
        // Waits for at least three timed segments on the current queue item, since the test needs
        // three lines.
        await(() -> MediaSessionCallback.timedSegments(service.mediaSourceHelper.findCurrentQueueItem(service.player)).size() > 2);
        final List<Bundle> segments = MediaSessionCallback.timedSegments(service.mediaSourceHelper.findCurrentQueueItem(service.player));
        final String[] lines = new String[3];
        for (int i = 0; i < lines.length; i++) {
            final ContentValues values = segments.get(i).getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
            // Builds the line the stub logs for a now playing call, for example lastfm nowplaying
            // nowplaying Artist - Title.
            lines[i] = "lastfm nowplaying nowplaying " + values.getAsString(SegmentColumns.ARTIST.columnName())
                + " - " + values.getAsString(SegmentColumns.TITLE.columnName());
        }

        // With the setting off, the second track starts untold; with it on, the third is told.
        service.player.seekTo(segments.get(1).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) - 300L);
        await(() -> service.currentMetadata != null && lines[1].endsWith(
            service.currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        preferences.edit().putBoolean(key, true).commit();
        // With the setting now on, crossing segment 2's start must send its now playing line.
        service.player.seekTo(segments.get(2).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) - 300L);
        await(() -> told(lines[2]));
        // Neither the first segment, which started with playback, nor the second was told while
        // the setting was off.
        assertFalse(told(lines[0]));
        assertFalse(told(lines[1]));
    }
}
