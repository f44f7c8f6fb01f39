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
import android.content.Intent;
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

import app.episode.MediaPlaybackCallback;
import app.episode.MediaSessionCallback;
import app.episode.PlayerCallback;
import app.media.customactions.SkipToQueueItemCustomAction;

import cast.MediaInfoLoader;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import data.provider.ProviderContract;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionQueueShadows.Session.class, SessionQueueShadows.Controller.class})
public class PlayerMediaBrowserServiceTest {

    private static String baseUrl;

    private PlayerMediaBrowserService service;
    private MediaControllerCompat controller;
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
        final ServiceController<PlayerMediaBrowserService> serviceController =
            Robolectric.buildService(PlayerMediaBrowserService.class);
        service = serviceController.create().get();
        controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(),
            service.mediaSession.getSessionToken());
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
    }

    private static Uri stream(int channelId) {
        return Uri.parse(baseUrl + "listen.pls?c=" + channelId);
    }

    private static Bundle channelExtras(int channelId, String title) {
        final Bundle extras = new Bundle();
        extras.putInt(MediaPlaybackCallback.ARCHIVE_ID_KEY, channelId);
        extras.putCharSequence(MediaPlaybackCallback.TITLE_KEY, title);
        extras.putLong(MediaPlaybackCallback.DATE_PUBLISHED_KEY, System.currentTimeMillis() / 1000L);
        return extras;
    }

    /** The session's callback: Robolectric's framework session does not pass controller calls on. */
    private MediaSessionCompat.Callback session() {
        return service.mediaSessionConnector.sessionCallback;
    }

    @Test
    public void playFromUriPlaysTheStreamAndNamesTheChannel() throws Exception {
        session().onPlayFromUri(stream(1), channelExtras(1, "WFMU"));
        await(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
        await(() -> service.currentMetadata != null);
        assertEquals("WFMU", service.currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertNotEquals(MediaSessionCompat.QueueItem.UNKNOWN_ID, controller.getPlaybackState().getActiveQueueItemId());
    }

    @Test
    public void transientFocusLossDucksUntilTheRestoreMessage() throws Exception {
        session().onPlayFromUri(stream(1), channelExtras(1, "WFMU"));
        await(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
        // The player asked for the focus through its callback, which hears of the focus changes.
        final AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        final AudioManager.OnAudioFocusChangeListener listener =
            shadowOf(audioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        await(() -> service.player.getVolume() == PlayerCallback.DUCK_VOLUME);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerCallback.DUCK_VOLUME, service.player.getVolume(), 0f);
        await(() -> service.player.getVolume() == 1.0f);
        assertTrue(service.player.getPlayWhenReady());
    }

    @Test
    public void skipToQueueItemActionMovesToThatItem() throws Exception {
        final MediaPlaybackCallback.InsertTask.QueueItem[] items = {
            new MediaPlaybackCallback.InsertTask.QueueItem(stream(1), channelExtras(1, "WFMU")),
            new MediaPlaybackCallback.InsertTask.QueueItem(stream(4), channelExtras(4, "Give the Drummer Radio"))};
        final Bundle args = new Bundle();
        args.putParcelableArray(MediaPlaybackCallback.POSITION_OFFSET_EXTRA, items);
        session().onCommand(MediaPlaybackCallback.PREPARE_FROM_URIS_ACTION, args, null);
        await(() -> service.player.getCurrentTimeline().getWindowCount() == 2
            && controller.getPlaybackState().getActiveQueueItemId() != MediaSessionCompat.QueueItem.UNKNOWN_ID);
        final long first = controller.getPlaybackState().getActiveQueueItemId();
        final long second = service.mediaSourceHelper.queueIdAt(1);
        assertNotEquals(first, second);

        final Bundle skip = new Bundle();
        skip.putLong(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID, second);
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
        final long entryId = controller.getPlaybackState().getActiveQueueItemId();

        // As the service's queue preparation does with a connected cast session: the entry goes
        // to the device, whose answer comes back to the service's handler.
        final CastReceiverStandIn device = new CastReceiverStandIn();
        final RemoteMediaClient client = device.connect();
        final MediaInfoLoader loader = new MediaInfoLoader(service, service.cancellationSignal, client);
        loader.autoPlay = service.player.getPlayWhenReady();
        loader.setCallback(service.handler, PlayerMediaBrowserService.HandlerMessage.ON_POST_EXECUTE_LOAD_MEDIA_INFO.ordinal());
        loader.execute(ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId));
        await(() -> client.getMediaStatus() != null);

        final MediaStatus status = client.getMediaStatus();
        assertEquals("WFMU", status.getMediaInfo().getMetadata().getString(
            com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        assertEquals(entryId, status.getMediaInfo().getCustomData().getLong("playlist_entry_id"));
        assertEquals(device.loadedMedia().getString("contentId"), status.getMediaInfo().getContentId());
        assertTrue(status.getMediaInfo().getContentId().startsWith(baseUrl));
    }

    /**
     * The framework session's callback, which turns a media button intent into a transport call.
     * Robolectric's framework controller does not pass keys on to it.
     */
    private android.media.session.MediaSession.Callback frameworkCallback() throws Exception {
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
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        final Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));

        // The receiver binds the service to pass the key to its session.
        app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());

        assertFalse(service.player.getPlayWhenReady());
        assertTrue(frameworkCallback().onMediaButtonEvent(button));
        await(() -> service.player.getPlayWhenReady());
    }

    @Test
    public void browseRootListsTheChannels() throws Exception {
        stubs.StubServers.online();
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName component = new ComponentName(app, PlayerMediaBrowserService.class);
        final Intent bind = new Intent("android.media.browse.MediaBrowserService").setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        final List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        final MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                        children.addAll(items);
                    }
                });
            }
        }, null);
        browser[0].connect();
        await(() -> !children.isEmpty());

        // The stub's channels, each playable from the stream uri the channel screens play, with
        // the channel's extras.
        final int[] ids = {1, 4, 6};
        final String[] titles = {"WFMU", "Give the Drummer Radio", "Rock'N'Soul Radio"};
        assertEquals(ids.length, children.size());
        for (int i = 0; i < ids.length; i++) {
            final MediaBrowserCompat.MediaItem item = children.get(i);
            assertTrue(item.isPlayable());
            assertEquals(titles[i], item.getDescription().getTitle().toString());
            final Uri uri = item.getDescription().getMediaUri();
            assertEquals("/audio/silence.aac", uri.getPath());
            assertEquals(uri.toString(), item.getMediaId());
            assertEquals(ids[i], item.getDescription().getExtras().getInt(MediaPlaybackCallback.ARCHIVE_ID_KEY));
        }
        browser[0].disconnect();
    }
}
