/*
 * Runs the app's Discogs, Last.fm and Spotify loaders and tasks directly on the test thread
 * against the music-API stub server, and asserts on both the parsed results and the server's log.
 * connectDiscogs, connectLastFm and connectSpotify each ask the stub over HTTP for a token or code
 * for a named user. The app's own exchange task then completes the sign-in. The other test classes
 * reuse connectLastFm and log(). setUp installs a WFMUApplication instance and a new OkHttpClient
 * before every test. Tests that connect no account check that the calls give null and that nothing
 * reaches the log.
 */
package app.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;

import app.json.LastFmUtil;
import app.json.PlaylistTracksRequestFactory;
import app.json.SpotifyAuth;
import app.json.SpotifyAuth.JsonParsers;
import app.json.TrackInfo;
import app.lastfm.TrackInfoLoader;
import app.spotify.loader.PagedLoader;
import app.spotify.loader.PlaylistTracksLoader;
import app.spotify.loader.TrackSearchLoader;
import discogs.DiscogsRequests;
import discogs.DiscogsRequests.ModelParsers.Release;
import loader.DiscogsSearchLoader;
import loaders.PagedListLoader;
import stubs.StubServers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The track details' outside services (jobs 14 to 16) through the app's own loaders and tasks,
 * against the stand-ins of stubs/server/MusicApiServer: a Discogs search and a wantlist add, Last.fm
 * track info and a love, a Spotify search and a playlist created and filled, and what the app
 * refuses to do without a connected account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackDetailsApisTest {
    private Context context;
    private SharedPreferences preferences;

    @BeforeClass
    public static void startServer() throws IOException {
        StubServers.musicApis();
    }

    /**
     * The stand-in's grants and log, asked over HTTP: the server on the port may have been started
     * by another sandbox's copy of StubServers.
     */
    private static String stub(String pathAndQuery) throws IOException {
        // The base comes from the woofmoo.discogs.url system property, and the leading slash makes
        // /_stub/ replace any path that base already has.
        final HttpUrl url = HttpUrl.get(System.getProperty("woofmoo.discogs.url")).resolve("/_stub/" + pathAndQuery);
        // The response is closed when the block ends; a status outside 2xx fails the test before
        // the body is read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(response.isSuccessful());
            // Trimmed so a trailing newline neither becomes part of a token nor adds an empty last
            // log line.
            return response.body().string().trim();
        }
    }

    public static List<String> log() throws IOException {
        // One entry per line. Callers use contains on the list, so a check matches only a whole
        // log line, never part of one.
        return Arrays.asList(stub("log").split("\n"));
    }

    @Before
    public void setUp() {
        StubServers.online();
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The tasks take the shared client from the application.
        final WFMUApplication app = new WFMUApplication();
        app.initLatch.countDown();
        // Both fields are static, so each setUp replaces the values the previous test left.
        WFMUApplication.instance = app;
        WFMUApplication.httpClient = new OkHttpClient();
    }

    //region Discogs

    /** Connects a Discogs account the way the settings screen does, the stand-in approving it. */
    public static void connectDiscogs(Context context, String user) throws IOException {
        // doInBackground is called on the test thread, so the request happens right here; its
        // result is cast to the token type.
        final DiscogsRequests.RequestTokenTask.OAuthToken requestToken = (DiscogsRequests.RequestTokenTask.OAuthToken)
                new DiscogsRequests.RequestTokenTask(context, null, null).doInBackground();
        final String verifier = HttpUrl.get("http://stub/?" + stub("discogs/authorize?oauth_token="
                + requestToken.token + "&user=" + user)).queryParameter("oauth_verifier");
        // Trades the request token, its secret and the verifier for an access token; any other
        // result fails the next assert.
        final Object accessToken = new DiscogsRequests.AccessTokenTask(context, null, null).doInBackground(
                new DiscogsRequests.AccessTokenTask.Request(requestToken.token, requestToken.tokenSecret, verifier, null));
        assertTrue(accessToken instanceof DiscogsRequests.AccessToken);
    }

    @Test
    public void discogsSearchFindsReleasesOfTheTrack() {
        final DiscogsSearchLoader loader = new DiscogsSearchLoader(context, false, preferences,
                Release.ReleaseType.RELEASE, null);
        loader.urlBuilder.addQueryParameter("artist", "Cap Gun");
        loader.urlBuilder.addQueryParameter("track", "\"Twist Off\"");
        // Runs the loader synchronously on this thread.
        final PagedListLoader.Pages<Release> pages = loader.loadInBackground();

        // totalCount is the server's count of matches, here 2, while only the first item of the
        // first page is checked in detail.
        assertEquals(2, pages.totalCount);
        final Release first = pages.pages.get(0).items.get(0);
        assertEquals(1005L, first.releaseId);
        assertEquals(Release.ReleaseType.RELEASE, first.type);
        assertEquals(Integer.valueOf(1982), first.year);
        assertEquals(30, first.community.inWantlist);
    }

    @Test
    public void discogsWantlistAddSignedWithTheUsersToken() throws Exception {
        connectDiscogs(context, "alice");
        assertTrue(DiscogsRequests.isAuthenticated(context));

        // get waits up to 10 seconds and throws TimeoutException after that; index 0 holds the
        // JSON reply.
        final Object[] identity = DiscogsRequests.fetchIdentityFromDefaults(context, null, null, 0, null)
                .get(10, TimeUnit.SECONDS);
        final String username = new DiscogsRequests.ModelParsers.UserInfo((JSONObject) identity[0]).username;
        assertEquals("alice", username);

        // The user name comes from the identity reply, not from the connect argument.
        final Object[] added = DiscogsRequests.editWantlistItem(context, null, username, 1005L, "heard on WFMU", null,
                null, 0, null).get(10, TimeUnit.SECONDS);
        assertEquals(1005L, ((JSONObject) added[0]).getLong("id"));
        // The stub logs a want as the user and the release id.
        assertTrue(log().contains("discogs want alice 1005"));
    }

    @Test
    public void discogsWantlistAddRefusedWithoutAccount() throws Exception {
        assertFalse(DiscogsRequests.isAuthenticated(context));
        final Object[] added = DiscogsRequests.editWantlistItem(context, null, "alice", 1003L, null, null,
                null, 0, null).get(10, TimeUnit.SECONDS);
        // a signed request without credentials is not sent
        assertNull(added[0]);
        // Together with the null result, the missing log line shows the request never reached the
        // server.
        assertFalse(log().contains("discogs want alice 1003"));
    }
    //endregion

    //region Last.fm

    /** Signs in to Last.fm as the settings screen does, and stores the session it gets. */
    /** Connects Last.fm as the settings' callback does, with the session the stand-in gives the user. */
    public static void connectLastFm(Context context, String user) throws Exception {
        // A signed session request; its token is the one the stub issues for the named user.
        final LastFmUtil.LastFmRequest request = new LastFmUtil.LastFmRequest(
                LastFmUtil.LastFmRequest.RequestMethod.AUTH_GET_SESSION, true, 1);
        request.put("token", stub("lastfm/token?user=" + user));
        request.signed = true;
        // The task runs synchronously through doInBackground. Index 0 is the JSON reply, and its
        // session object carries the name and the key.
        final Object[] result = new LastFmUtil.ScrobbleTask(context, null, null).doInBackground(request);
        final JSONObject session = ((JSONObject) result[0]).getJSONObject("session");
        // apply() updates the in-memory preferences at once, so later reads in this process see
        // the session even before the write reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("lastfm_session_name", session.getString("name"))
                .putString(context.getString(R.string.preference_integration_lastfm_session_key_key),
                        session.getString("key"))
                .apply();
    }

    @Test
    public void lastFmTrackInfo() {
        final TrackInfo info = new TrackInfoLoader(context, preferences, false, "Twist Off", "Cap Gun", true)
                .loadInBackground();
        assertEquals("Pop Tops", info.albumTitle);
        assertEquals(126L, info.duration.getSeconds());
        assertTrue(info.tags.contains("punk"));
        // With no session stored, userLoved is null rather than false.
        assertNull(info.userLoved);
    }

    @Test
    public void lastFmLoveShowsInTrackInfo() throws Exception {
        connectLastFm(context, "bob");
        assertTrue(LastFmUtil.isLoggedIn(context));

        final Object[] loved = LastFmUtil.sendLove(context, null, preferences, null, 0, "Lanterns", "Nina Hart", null)
                .get(10, TimeUnit.SECONDS);
        assertTrue(loved[0] instanceof JSONObject);
        assertTrue(log().contains("lastfm love bob Nina Hart - Lanterns"));

        final TrackInfoLoader loader = new TrackInfoLoader(context, preferences, false, "Lanterns", "Nina Hart", true);
        // With these two set and the love sent above, userLoved comes back TRUE; without a session
        // the same loader gives null, as lastFmLoveRefusedWithoutSession shows.
        loader.authenticatedUserRequired = true;
        loader.userName = "bob";
        assertEquals(Boolean.TRUE, loader.loadInBackground().userLoved);
    }

    @Test
    public void lastFmScrobblesTheTracksThePlayerKept() throws Exception {
        connectLastFm(context, "erin");
        // a track played while Last.fm could not be reached, kept for the player service
        final Instant played = Instant.ofEpochSecond(1700000000L);
        LastFmUtil.saveDeferredScrobbles(context,
                new LastFmUtil.Scrobble(played, false, "Cap Gun", "Twist Off", "Pop Tops", Duration.ofSeconds(126L)));

        // the service, once started, sends them and drops what Last.fm took
        Robolectric.buildService(PlayerMediaBrowserService.class).create();
        // The prefs empty once every kept scrobble has been sent and dropped.
        StubServers.await(() -> LastFmUtil.getScrobblePrefs(context).getAll().isEmpty());
        assertTrue(log().contains("lastfm scrobble erin Cap Gun - Twist Off @" + played.getEpochSecond()));
    }

    @Test
    public void lastFmLoveRefusedWithoutSession() {
        assertFalse(LastFmUtil.isLoggedIn(context));
        // Without a session sendLove returns null instead of a future.
        assertNull(LastFmUtil.sendLove(context, null, preferences, null, 0, "Lanterns", "Nina Hart", null));

        final TrackInfoLoader loader = new TrackInfoLoader(context, preferences, false, "Lanterns", "Nina Hart", true);
        loader.authenticatedUserRequired = true;
        assertNull(loader.loadInBackground());
    }
    //endregion

    //region Spotify

    /** Signs in to Spotify: the stand-in hands out a code, which the app trades for tokens. */
    public static void connectSpotify(Context context, String user) throws IOException {
        // The stub returns a code for the user; the task trades it for tokens, and any other
        // result fails the assert.
        final Object tokens = new SpotifyAuth.TokenRequestTask(context, null, PreferenceManager.getDefaultSharedPreferences(context))
                .doInBackground(stub("spotify/code?user=" + user));
        assertTrue(tokens instanceof JsonParsers.Tokens);
    }

    @Test
    public void spotifySearchFindsTheTrack() throws Exception {
        connectSpotify(context, "carol");
        assertTrue(SpotifyAuth.hasConnectedAccount(context));

        // The raw result is cast to a collection of track pages; the first item of the first page
        // is the match.
        final PagedLoader.PageCollection<JsonParsers.TrackPage> pages = (PagedLoader.PageCollection<JsonParsers.TrackPage>)
                new TrackSearchLoader(context, false, preferences, "Harbour Lights", "Slow Tide", null, null).loadInBackground();
        final JsonParsers.Track track = pages.pages.get(0).items.get(0);
        assertEquals("tr0000000000000000006", track.id);
        assertEquals("Low Water", track.album.name);
        assertEquals(2, track.artists.size());
    }

    @Test
    public void spotifyPlaylistCreatedAndFilled() throws Exception {
        connectSpotify(context, "dave");
        final Object[] me = SpotifyAuth.fetchCurrentUser(context, null, preferences, null, 0, null)
                .get(10, TimeUnit.SECONDS);
        final String userId = new JsonParsers.CurrentUser((JSONObject) me[0]).id;
        assertEquals("dave", userId);

        // as AddToPlaylistDialog creates a playlist
        final HttpUrl.Builder url = SpotifyAuth.createSpotifyApiUrlBuilder();
        url.addPathSegment("users");
        url.addPathSegment(userId);
        url.addPathSegment("playlists");
        final SpotifyAuth.RequestTask.ApiRequest create = new SpotifyAuth.RequestTask.ApiRequest(url.build(), "POST",
                RequestBody.create(MediaType.get("application/json"), "{\"name\":\"WFMU finds\",\"public\":false}"));
        create.authenticated = true;
        // execute starts the task, and get waits up to 10 seconds for its result array.
        final Object[] created = ((SpotifyAuth.RequestTask) new SpotifyAuth.RequestTask(context, null)
                .execute(create)).get(10, TimeUnit.SECONDS);
        final JsonParsers.PlaylistFull playlist = new JsonParsers.PlaylistFull((JSONObject) created[0]);
        assertEquals("WFMU finds", playlist.name);

        // as the search screen adds the chosen tracks
        final SpotifyAuth.RequestTask.ApiRequest add = (SpotifyAuth.RequestTask.ApiRequest)
                new PlaylistTracksRequestFactory(null, playlist.id)
                        .apply(0, Collections.singletonList("spotify:track:tr0000000000000000004"));
        final Object[] added = ((SpotifyAuth.RequestTask) new SpotifyAuth.RequestTask(context, null)
                .execute(add)).get(10, TimeUnit.SECONDS);
        // getString throws if snapshot_id is missing, so the add must have been accepted for this
        // line to pass.
        assertNotNull(((JSONObject) added[0]).getString("snapshot_id"));

        final PagedLoader.PageCollection<JsonParsers.TrackPage> tracks = (PagedLoader.PageCollection<JsonParsers.TrackPage>)
                new PlaylistTracksLoader(context, false, preferences, playlist.id).loadInBackground();
        // The first track on the playlist's first page must be the one added.
        assertEquals("Twist Off", tracks.pages.get(0).items.get(0).name);
    }

    @Test
    public void spotifyRefusedWithoutAccount() throws Exception {
        assertFalse(SpotifyAuth.hasConnectedAccount(context));
        // Without an account the loader returns null rather than an empty collection.
        assertNull(new TrackSearchLoader(context, false, preferences, "Lanterns").loadInBackground());

        final Object[] me = SpotifyAuth.fetchCurrentUser(context, null, preferences, null, 0, null)
                .get(10, TimeUnit.SECONDS);
        // The future still completes, but index 0 of its result is null.
        assertNull(me[0]);
    }
    //endregion
}
