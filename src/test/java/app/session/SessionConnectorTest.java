/*
 * Tests that SessionConnector turns session callbacks into player actions and publishes the
 * player's state back through the session. setUp starts the station stub, builds a session, a
 * connector and a SimpleExoPlayer, and installs a preparer whose onPrepareFromUri loads the URI
 * through a QueueItemSource factory. It then attaches the player, and tearDown releases the player
 * and the session again. Tests call the connector's sessionCallback directly, or reach the
 * framework session's own callback by reflection, and then poll with await. Polling is needed
 * because preparation and publication of the playback state happen asynchronously.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.StubServers.await;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import app.playlist.queue.QueueItemSource;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import datasource.OkHttpDataSourceBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionConnectorTest {

    private String baseUrl;
    private MediaSessionCompat session;
    private SessionConnector connector;
    private SimpleExoPlayer player;
    /**
     * Commands that reach the preparer's onCommand, appended in arrival order so a test can read
     * the first at index 0.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stubs.StubServers.station();
        // Read only after the station stub has started; tests append paths such as
        // "audio/silence.aac" directly, so the value must end with a slash.
        baseUrl = System.getProperty("woofmoo.station.url");
        final Application app = RuntimeEnvironment.getApplication();
        session = new MediaSessionCompat(app, "SessionConnectorTest");
        connector = new SessionConnector(session);
        player = new SimpleExoPlayer.Builder(app).build();
        final OkHttpClient client = new OkHttpClient();
        // Builds a new OkHttpDataSourceBase for each data source that ExoPlayer asks for, all
        // sharing the one OkHttpClient made above.
        final HttpDataSource.BaseFactory http = new HttpDataSource.BaseFactory() {
            @Override
            protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties properties) {
                return new OkHttpDataSourceBase(client, null, null, null, properties) {};
            }
        };
        // The extractor supplier returns only an AdtsExtractor, so only ADTS/AAC streams such as
        // the stub's silence.aac can be parsed.
        final QueueItemSource.Factory factory =
            new QueueItemSource.Factory(http, () -> new Extractor[]{new AdtsExtractor()});
        // Advertises ACTION_PLAY_FROM_URI and the single custom command "COMMAND"; only
        // onPrepareFromUri does any work, by setting the media source and calling prepare, while
        // the other prepare calls do nothing.
        connector.setPlaybackPreparer(new SessionConnector.PlaybackPreparer() {
            public String[] getCommands() { return new String[]{"COMMAND"}; }
            public void onCommand(Player player, String command, Bundle extras, ResultReceiver cb) { calls.add(command); }
            public long getSupportedPrepareActions() { return PlaybackStateCompat.ACTION_PLAY_FROM_URI; }
            public void onPrepare() {}
            public void onPrepareFromMediaId(String mediaId, Bundle extras) {}
            public void onPrepareFromSearch(String query, Bundle extras) {}
            public void onPrepareFromUri(Uri uri, Bundle extras) {
                player.setMediaSource(factory.createMediaSource(uri));
                player.prepare();
            }
        });
        connector.setPlayer(player);
    }

    @After
    public void tearDown() {
        // The player is released before the session it was attached to.
        player.release();
        session.release();
    }

    /**
     * The framework session's callback, which turns a media button intent into a transport call.
     * Robolectric's framework controller does not pass calls on to it.
     */
    private android.media.session.MediaSession.Callback frameworkCallback() throws Exception {
        // The compat session's underlying platform MediaSession, whose private fields are read
        // below.
        final Object framework = session.getMediaSession();
        final Field handlerField = android.media.session.MediaSession.class.getDeclaredField("mCallback");
        handlerField.setAccessible(true);
        final Object handler = handlerField.get(framework);
        // MediaSession's mCallback holds a wrapper object, and that object's own mCallback field
        // is the Callback; both are private platform fields, so a different field layout ends in
        // NoSuchFieldException.
        final Field callbackField = handler.getClass().getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        return (android.media.session.MediaSession.Callback) callbackField.get(handler);
    }

    /** The state the session publishes to its controllers. */
    private int published() {
        final PlaybackStateCompat state = session.getController().getPlaybackState();
        // Before anything is published the controller's state is null, which reads as STATE_NONE
        // so the awaits can compare without a null check.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    @Test
    public void playFromUriPlaysTheStationStreamAndPublishesItsState() throws Exception {
        // Null extras; the URI is expected to reach the preparer's onPrepareFromUri, because the
        // preparer advertises ACTION_PLAY_FROM_URI.
        connector.sessionCallback.onPlayFromUri(Uri.parse(baseUrl + "audio/silence.aac"), null);
        await(() -> published() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(Player.STATE_READY, player.getPlaybackState());

        // "COMMAND" is listed in the preparer's getCommands, so the connector hands it on to
        // onCommand, with null extras and receiver.
        connector.sessionCallback.onCommand("COMMAND", null, null);
        assertEquals("COMMAND", calls.get(0));
    }

    @Test
    public void mediaButtonPausesThePlayer() throws Exception {
        connector.sessionCallback.onPlayFromUri(Uri.parse(baseUrl + "audio/silence.aac"), null);
        await(() -> published() == PlaybackStateCompat.STATE_PLAYING);
        // A key-down PAUSE event in a media button intent; onMediaButtonEvent returns true only
        // when the event was handled.
        assertTrue(frameworkCallback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))));
        // The pause reaches the player first and the published state follows it, so each is
        // awaited in turn.
        await(() -> !player.getPlayWhenReady());
        await(() -> published() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(player.getPlayWhenReady());
    }
}
