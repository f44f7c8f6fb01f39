/*
 * Holds the app's Spotify client settings, the OAuth token lifecycle and a small Web API client.
 * Tokens live in SharedPreferences under three keys; loadTokens reads them and storeTokens writes
 * them after requestTokens exchanges a form with the accounts service. Web API calls are described
 * as ApiRequest values and started by startRequests on the AsyncTask thread pool. Each RequestTask
 * runs its requests one after another, adds the stored bearer token where asked, and hands a
 * Result to the handler and what given to setCallback. JsonParsers turns the JSON answers into
 * model objects, skipping entries that fail to parse.
 */
package app.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.util.AppHelpers;

import com.dalrato.wfmu.app.WFMUApplication;
import com.einzelcode.woofmoo.R;
import com.spotify.android.appremote.api.ConnectionParams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import androidx.collection.ArrayMap;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.Year;
import org.threeten.bp.YearMonth;
import org.threeten.bp.temporal.TemporalAccessor;
import task.ContextTask;

/**
 * Spotify sign-in tokens and requests to the Spotify Web API, with the parsers of its objects.
 */
public final class SpotifyAuth {
	public static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_SPOTIFY_CLIENT_SECRET";

	/**
	 * Opened in the Spotify app when playing needs a Premium account.
	 */
	public static final Uri UPSELL_URI = Uri.parse("https://www.spotify.com/premium/");

	/**
	 * Base URLs of the Web API and of the accounts service that hands out tokens. The system
	 * properties woofmoo.spotify.url and woofmoo.spotify.accounts.url point the app at other
	 * servers, e.g. the local stand-in in stubs/server.
	 */
	public static final HttpUrl apiUrl;
	public static final HttpUrl accountsUrl;

	static {
		// Read once at class load; a malformed property value makes HttpUrl.get throw, and the
		// class then fails to initialise.
		final String spotifyUrl = System.getProperty("woofmoo.spotify.url");
		apiUrl = spotifyUrl != null ? HttpUrl.get(spotifyUrl) : new HttpUrl.Builder()
				.scheme("https")
				.host("api.spotify.com")
				.addPathSegment("v1")
				.build();
		final String accountsUrlProperty = System.getProperty("woofmoo.spotify.accounts.url");
		accountsUrl = accountsUrlProperty != null ? HttpUrl.get(accountsUrlProperty) : new HttpUrl.Builder()
				.scheme("https")
				.host("accounts.spotify.com")
				.build();
	}

	public enum Scope {
		PLAYLIST_READ_COLLABORATIVE,
		PLAYLIST_READ_PRIVATE,
		PLAYLIST_MODIFY_PRIVATE,
		PLAYLIST_MODIFY_PUBLIC,
		USER_LIBRARY_MODIFY,
		USER_LIBRARY_READ,
		APP_REMOTE_CONTROL;

		/**
		 * The scope's name in an authorization request, e.g. "playlist-read-private".
		 */
		@Override
		public String toString() {
			return name().toLowerCase(Locale.ROOT).replace('_', '-');
		}
	}

	/**
	 * Each call gets a fresh builder seeded with apiUrl (by default including its v1 segment), so
	 * callers can append segments such as me without touching the shared base.
	 */
	public static HttpUrl.Builder createSpotifyApiUrlBuilder() {
		return apiUrl.newBuilder();
	}

	/**
	 * Unlike the two bases above, this host cannot be changed by a system property.
	 */
	public static HttpUrl.Builder createSpotifyWebUrlBuilder() {
		return new HttpUrl.Builder().scheme("https").host("www.spotify.com");
	}

	/**
	 * Where the Spotify login returns to: woofmoo://auth/spotify.
	 */
	public static Uri.Builder createRedirectUriBuilder() {
		return new Uri.Builder().scheme("woofmoo").authority("auth").appendPath("spotify");
	}

	/**
	 * Uses the same redirect URI builder as the code exchange in TokenRequestTask, so both always
	 * send an identical redirect URI.
	 */
	public static ConnectionParams.Builder newConnectionParams() {
		return new ConnectionParams.Builder(CLIENT_ID)
				.setRedirectUri(createRedirectUriBuilder().build().toString());
	}

	//region Tokens

	/**
	 * Null unless an access token, its refresh token and its expiry are stored.
	 */
	@Nullable
	public static JsonParsers.Tokens loadTokens(Context context, SharedPreferences preferences) {
		// The access token is keyed by a string resource, while the refresh token and the expiry
		// use literal keys; storeTokens and clearStoredTokens must use the same three keys.
		final String accessToken = preferences.getString(
				context.getString(R.string.preference_integration_spotify_access_token_key), null);
		final String refreshToken = preferences.getString("spotify_refresh_token", null);
		// Expiry is stored as epoch seconds, with 0 meaning none; if any of the three is missing
		// the tokens are unusable, so a half-written set reads as no account.
		final long expiresAt = preferences.getLong("spotify_access_token_expires_at", 0L);
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken) || expiresAt == 0L)
			return null;
		return new JsonParsers.Tokens(accessToken, refreshToken, Instant.ofEpochSecond(expiresAt));
	}

	public static boolean hasTokens(Context context, SharedPreferences preferences) {
		return loadTokens(context, preferences) != null;
	}

	/**
	 * Reads the default preferences, the same store RequestTask falls back to.
	 */
	public static boolean hasConnectedAccount(Context context) {
		return hasTokens(context, PreferenceManager.getDefaultSharedPreferences(context));
	}

	public static void storeTokens(Context context, SharedPreferences preferences, JsonParsers.Tokens tokens) {
		// apply writes to disk asynchronously, but a read from the same SharedPreferences instance
		// right after already sees the new values.
		preferences.edit()
				.putString(context.getString(R.string.preference_integration_spotify_access_token_key),
						tokens.accessToken)
				.putString("spotify_refresh_token", tokens.refreshToken)
				.putLong("spotify_access_token_expires_at", tokens.expiresAt.getEpochSecond())
				.apply();
	}

	public static void clearStoredTokens(Context context, SharedPreferences preferences) {
		// Removes exactly the keys storeTokens writes, so hasTokens turns false afterwards.
		preferences.edit()
				.remove(context.getString(R.string.preference_integration_spotify_access_token_key))
				.remove("spotify_refresh_token")
				.remove("spotify_access_token_expires_at")
				.apply();
	}

	/**
	 * Asks the accounts service for tokens. A refresh answer may leave out the refresh token, and
	 * then the old one is kept.
	 */
	public static JsonParsers.Tokens requestTokens(FormBody form, @Nullable String refreshToken,
			@Nullable CancellationSignal cancel) throws IOException, JSONException {
		// The shared client may be null, which is reported as an I/O failure rather than a
		// NullPointerException.
		final OkHttpClient client = WFMUApplication.getHttpClient();
		if (client == null)
			throw new IOException("no HTTP client");

		final HttpUrl.Builder url = accountsUrl.newBuilder();
		url.addPathSegment("api");
		url.addPathSegment("token");
		// HTTP Basic authentication of the app itself: base64 of client id, colon and secret,
		// without line breaks.
		final String credentials = Base64.encodeToString(
				(CLIENT_ID + ':' + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		final Request request = new Request.Builder()
				.url(url.build())
				.header("Authorization", "Basic " + credentials)
				.post(form)
				.build();
		// execute blocks the calling thread, which here is one of the background tasks below;
		// try-with-resources closes the response on every path.
		try (Response response = client.newCall(request).execute()) {
			// Cancellation is checked only after the exchange completes; the request itself is not
			// interrupted, and a cancelled call throws OperationCanceledException even if it
			// succeeded.
			if (cancel != null)
				cancel.throwIfCanceled();
			final ResponseBody body = response.body();
			final String text = body == null ? "" : body.string();
			// Any non-2xx status becomes an IOException that carries the code and the raw body
			// text.
			if (!response.isSuccessful())
				throw new IOException("token request failed: " + response.code() + ' ' + text);
			final JSONObject json = new JSONObject(text);
			// In an authorization-code exchange refreshToken is null, so an answer without
			// refresh_token yields null here.
			final String newRefreshToken = json.optString("refresh_token", refreshToken);
			// expires_in counts seconds from now and becomes an absolute instant, e.g. 3600 gives
			// now plus one hour; a missing access_token or expires_in throws JSONException.
			return new JsonParsers.Tokens(json.getString("access_token"), newRefreshToken,
					Instant.now().plusSeconds(json.getLong("expires_in")));
		}
	}

	/**
	 * Trades the refresh token for a new access token, and stores the tokens when store is set.
	 */
	public static JsonParsers.Tokens refreshTokens(Context context, String refreshToken,
			SharedPreferences preferences, boolean store, @Nullable CancellationSignal cancel)
			throws IOException, JSONException {
		final FormBody form = new FormBody.Builder()
				.add("grant_type", "refresh_token")
				.add("refresh_token", refreshToken)
				.build();
		// The current refresh token is passed along so it survives an answer that omits a new one.
		final JsonParsers.Tokens tokens = requestTokens(form, refreshToken, cancel);
		// With store false the preferences stay untouched, and only the returned tokens carry the
		// new access token.
		if (store)
			storeTokens(context, preferences, tokens);
		return tokens;
	}

	/**
	 * Trades the authorization code of the Spotify login for tokens, and stores them.
	 */
	public static final class TokenRequestTask extends ContextTask<String, Void, Object> {
		public final SharedPreferences preferences;

		public TokenRequestTask(Context context, @Nullable CancellationSignal cancellationSignal,
				SharedPreferences preferences) {
			super(context, cancellationSignal);
			this.preferences = preferences;
		}

		@Override
		public Object doInBackground(String... codes) {
			// Only codes[0] is used; any further codes are ignored.
			final FormBody form = new FormBody.Builder()
					.add("grant_type", "authorization_code")
					.add("code", codes[0])
					.add("redirect_uri", createRedirectUriBuilder().build().toString())
					.build();
			final Context context = getContext();
			// When getContext gives null, nothing is requested or stored and the result is null.
			if (context == null)
				return null;
			try {
				// This is the first exchange, so there is no earlier refresh token to fall back
				// on.
				final JsonParsers.Tokens tokens = requestTokens(form, null, cancellationSignal);
				storeTokens(context, preferences, tokens);
				return tokens;
			} catch (IOException | JSONException | OperationCanceledException e) {
				return e;
			}
		}
	}
	//endregion

	//region Requests

	/**
	 * Result posted by a {@link RequestTask}: the objects produced for its requests and the
	 * caller's extras.
	 */
	public static final class Result {
		/**
		 * Same length and order as the requests that produced them.
		 */
		public final Object[] objects;
		@Nullable public final Parcelable extras;

		public Result(Object[] objects, @Nullable Parcelable extras) {
			this.objects = objects;
			this.extras = extras;
		}
	}

	/**
	 * An answer that was not JSON, or a JSON error. For HTTP the error is the status code, e.g.
	 * "200" for a success without a body; for SPOTIFY it is the answer's error object as JSON
	 * text, with its "status" and "message".
	 */
	public static final class SpotifyError {
		public enum ErrorSource {
			SPOTIFY,
			HTTP
		}

		public final ErrorSource source;
		public final String error;

		public SpotifyError(ErrorSource source, String error) {
			this.source = source;
			this.error = error;
		}

		@Override
		public String toString() {
			return "SpotifyError{source=" + source + ", error='" + error + '\'' + '}';
		}
	}

	/**
	 * Runs Web API requests in order and posts a {@link Result} with one object per request: a
	 * JSONObject or JSONArray, a {@link SpotifyError}, a caught exception, or null for a request
	 * that needs a connected account when there is none.
	 */
	public static final class RequestTask extends ContextTask<RequestTask.ApiRequest, Void, Object[]> {
		/**
		 * Copied unchanged into the Result; the task itself never reads it.
		 */
		@Nullable public Parcelable extras;
		/**
		 * May be null; performRequest falls back to the default preferences on the first
		 * authenticated request and caches them here.
		 */
		@Nullable public SharedPreferences preferences;

		public static final class ApiRequest {
			public final HttpUrl url;
			public final String method;
			@Nullable public final RequestBody body;
			/**
			 * Sent with the user's access token; a 401 answer refreshes the token and retries once.
			 */
			public boolean authenticated;

			public ApiRequest(HttpUrl url, String method, @Nullable RequestBody body) {
				this.url = url;
				this.method = method;
				this.body = body;
			}
		}

		public RequestTask(Context context, @Nullable CancellationSignal cancellationSignal) {
			super(context, cancellationSignal);
		}

		public Object performRequest(Context context, OkHttpClient client, ApiRequest op)
				throws IOException, JSONException, GeneralSecurityException {
			final Request.Builder request = new Request.Builder();
			// OkHttp's method rejects a body for GET and requires one for POST or PUT, so body
			// must match method.
			request.method(op.method, op.body);
			request.url(op.url);
			if (op.authenticated) {
				if (preferences == null)
					preferences = PreferenceManager.getDefaultSharedPreferences(context);
				final JsonParsers.Tokens tokens = loadTokens(context, preferences);
				// With no stored tokens the request is not sent, and null fills its slot.
				if (tokens == null)
					return null;
				request.header("Authorization", "Bearer " + tokens.accessToken);
			}
			// The task's cancellation is checked both before sending and after the answer arrives,
			// so a cancel during the network call stops before the body is parsed.
			throwIfCanceled();
			try (Response response = client.newCall(request.build()).execute()) {
				throwIfCanceled();
				final ResponseBody body = response.body();
				final MediaType mediaType = body == null ? null : body.contentType();
				// The whole body is read into memory before any check, so every answer is consumed
				// before the response is closed.
				final String text = body == null ? "" : body.string();
				// Anything without a JSON media subtype, or with an empty body, becomes an HTTP
				// error holding only the status code, e.g. "204" for a 204; the body text is
				// dropped.
				if (mediaType == null || !"json".equalsIgnoreCase(mediaType.subtype()) || text.isEmpty())
					return new SpotifyError(SpotifyError.ErrorSource.HTTP, Integer.toString(response.code()));
				// nextValue yields a JSONObject, a JSONArray or a bare primitive; a malformed body
				// throws JSONException.
				final Object json = new JSONTokener(text).nextValue();
				if (response.isSuccessful())
					return json;
				// Spotify puts error details in an error member; when that member is absent, the
				// whole body text is kept instead.
				final JSONObject error = json instanceof JSONObject ? ((JSONObject) json).optJSONObject("error") : null;
				return new SpotifyError(SpotifyError.ErrorSource.SPOTIFY, error != null ? error.toString() : text);
			}
		}

		@Override
		public Object[] doInBackground(ApiRequest... requests) {
			final Context context = getContext();
			final OkHttpClient client = WFMUApplication.getHttpClient();
			// Without a context or an HTTP client the task returns null and delivers nothing.
			if (context == null || client == null)
				return null;

			final Object[] objects = new Object[requests.length];
			try {
				final AuthRetryFunction call = new AuthRetryFunction(this, context, client);
				// Requests run strictly one after another on this background thread, so a slow
				// request delays all that follow.
				for (int i = 0; i < requests.length; i++) {
					throwIfCanceled();
					objects[i] = call.apply(requests[i]);
				}
			} catch (OperationCanceledException ignored) {
				return null;
			}
			// Delivered only after every request has run, so the receiver gets all slots filled at
			// once.
			deliverResult(new Result(objects, extras));
			return objects;
		}
	}

	/**
	 * Starts a task for the requests. Returns null, starting nothing, when the signal is already
	 * cancelled or there are no requests.
	 */
	@Nullable
	private static RequestTask startRequests(Context context, @Nullable CancellationSignal cancel,
			@Nullable SharedPreferences preferences, Handler handler, int what, @Nullable Parcelable extras,
			RequestTask.ApiRequest... requests) {
		// Checked up front so a cancelled screen or an empty id list starts no task; e.g.
		// saveTracks with no ids builds zero requests and ends here.
		if ((cancel != null && cancel.isCanceled()) || requests.length == 0)
			return null;
		final RequestTask task = new RequestTask(context, cancel);
		task.preferences = preferences;
		task.extras = extras;
		task.setCallback(handler, what);
		// The thread-pool executor lets this task run in parallel with other AsyncTasks instead of
		// queueing behind them on the serial default; executeOnExecutor returns the task itself,
		// hence the cast.
		return (RequestTask) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
	}

	/**
	 * GET me: the profile of the signed-in user.
	 */
	@Nullable
	public static RequestTask fetchCurrentUser(Context context, @Nullable CancellationSignal cancel,
			@Nullable SharedPreferences preferences, Handler handler, int what, @Nullable Parcelable extras) {
		final HttpUrl.Builder url = createSpotifyApiUrlBuilder();
		url.addPathSegment("me");
		final RequestTask.ApiRequest request = new RequestTask.ApiRequest(url.build(), "GET", null);
		// The profile endpoint needs the user's token; without stored tokens its slot in the
		// Result is null.
		request.authenticated = true;
		return startRequests(context, cancel, preferences, handler, what, extras, request);
	}

	/**
	 * PUT me/tracks, in batches of 50 ids.
	 */
	@Nullable
	public static RequestTask saveTracks(Context context, @Nullable CancellationSignal cancel, Handler handler,
			int what, @Nullable Parcelable extras, String... ids) {
		// slidingWindow with size and step both 50 cuts the ids into disjoint batches, the last
		// one shorter; e.g. 120 ids become batches of 50, 50 and 20, one request each.
		final RequestTask.ApiRequest[] requests = (RequestTask.ApiRequest[]) Stream.of(ids)
				.slidingWindow(50, 50)
				.map(SaveTracksRequestMapper.INSTANCE)
				.toArray(TaskArrayFactory.INSTANCE);
		// Passing null preferences makes any authenticated request fall back to the default
		// preferences.
		return startRequests(context, cancel, null, handler, what, extras, requests);
	}

	/**
	 * DELETE me/tracks, in batches of 50 ids.
	 */
	@Nullable
	public static RequestTask removeSavedTracks(Context context, @Nullable CancellationSignal cancel,
			Handler handler, int what, @Nullable Parcelable extras, String... ids) {
		// Batched the same way as saveTracks; each batch is its own request, so one that fails
		// leaves the earlier batches applied.
		final RequestTask.ApiRequest[] requests = (RequestTask.ApiRequest[]) Stream.of(ids)
				.slidingWindow(50, 50)
				.map(RemoveSavedTracksRequestMapper.INSTANCE)
				.toArray(TaskArrayFactory.INSTANCE);
		return startRequests(context, cancel, null, handler, what, extras, requests);
	}
	//endregion

	/**
	 * The Web API's objects, each read from its JSON form. A missing optional value is null.
	 */
	public static final class JsonParsers {

		public static Map<String, String> parseStringMap(JSONObject json) throws JSONException {
			// Every key is kept, with its value taken from json.getString, and the entries are
			// collected into an ArrayMap.
			return (Map<String, String>) Stream.of((Iterator<String>) json.keys())
					.collect(Collectors.toMap(StringCastFunction.INSTANCE, AppHelpers.ofThrowingFunction(json::getString),
							SecondStringSelector.INSTANCE, ArrayMap::new));
		}

		/**
		 * Like parseStringMap, for values that are URLs; values that are not are left out.
		 */
		private static Map<String, HttpUrl> parseUrlMap(JSONObject json) {
			// JsonUrlPredicate filters the keys first, so only entries that passed it reach
			// JsonUrlParseFunction.
			return (Map<String, HttpUrl>) Stream.of((Iterator<String>) json.keys())
					.filter(new JsonUrlPredicate(json))
					.collect(Collectors.toMap(StringIdentityFunction.INSTANCE, new JsonUrlParseFunction(json),
							SecondItemSelector.INSTANCE, ArrayMap::new));
		}

		/**
		 * The images of the array; entries that do not parse are left out.
		 */
		public static List<Image> parseImages(JSONArray array) {
			// optJSONObject gives null for entries that are not objects, and these are filtered
			// out before mapping; entries the mapper turns into null are filtered out after, so
			// the list keeps the array's order minus the skipped ones.
			final IntMapToObj objects = new IntMapToObj<>(IntStream.range(0, array.length()).iterator(),
					array::optJSONObject);
			final ObjMap images = new ObjMap<>(new ObjFilter<>(objects, Predicate.Util.notNull()),
					JsonToEntryMapper.INSTANCE);
			final List<Image> list = new ArrayList<>();
			final ObjFilter parsed = new ObjFilter<>(images, Predicate.Util.notNull());
			while (parsed.hasNext())
				list.add((Image) parsed.next());
			return list;
		}

		/**
		 * The image whose width is nearest to size, or null when no image has a width.
		 */
		@Nullable
		public static Image pickImage(@Nullable List<Image> images, int size) {
			// Both a null list and an empty one give null.
			if (images == null)
				return null;
			return (Image) Stream.of(images)
					.filter(NonNullResultPredicate.INSTANCE)
					.sortBy(new AbsoluteDifferenceFunction(size))
					.findFirst()
					.orElse(null);
		}

		public abstract static class SpotifyObject {
			public final String id;
			@Nullable public final String uri;

			public SpotifyObject(JSONObject json) throws JSONException {
				// A missing key and an explicit JSON null both give null, since isNull covers
				// both.
				id = json.isNull("id") ? null : json.getString("id");
				uri = json.isNull("uri") ? null : json.optString("uri", null);
			}
		}

		public static final class Image {
			public final HttpUrl url;
			@Nullable public final Integer width;
			@Nullable public final Integer height;

			public Image(JSONObject json) throws JSONException {
				// url is required: a missing one throws JSONException, and a malformed one makes
				// HttpUrl.get throw IllegalArgumentException.
				url = HttpUrl.get(json.getString("url"));
				// Width and height stay null when unknown rather than 0, so callers can tell
				// missing sizes apart.
				width = json.isNull("width") ? null : json.getInt("width");
				height = json.isNull("height") ? null : json.getInt("height");
			}
		}

		public static final class Artist extends SpotifyObject {
			public final String name;

			/**
			 * With a key the artist is read from that member of json.
			 */
			public Artist(JSONObject json, @Nullable String key) throws JSONException {
				// json.getJSONObject throws when key names no object member.
				this(key == null ? json : json.getJSONObject(key));
			}

			private Artist(JSONObject json) throws JSONException {
				super(json);
				name = json.getString("name");
			}
		}

		public static final class Album extends SpotifyObject {
			public final String name;
			@Nullable public final String albumType;
			/**
			 * "year", "month" or "day"; releaseDate is a Year, a YearMonth or a LocalDate to match.
			 */
			@Nullable public final String releaseDatePrecision;
			@Nullable public final TemporalAccessor releaseDate;
			public final List<Image> images;

			public Album(JSONObject json) throws JSONException {
				super(json);
				name = json.getString("name");
				albumType = json.isNull("album_type") ? null : json.optString("album_type", null);
				final String date = json.isNull("release_date") ? null : json.optString("release_date", null);
				final String precision = json.isNull("release_date_precision") ? null
						: json.optString("release_date_precision", null);
				TemporalAccessor releaseDate = null;
				// Both date and precision are needed. Any precision other than year or month, day
				// included, is parsed as a full date; e.g. "1981-12" with month gives YearMonth
				// 1981-12.
				if (date != null && precision != null) {
					try {
						switch (precision) {
							case "year":
								releaseDate = Year.parse(date);
								break;
							case "month":
								releaseDate = YearMonth.parse(date);
								break;
							default:
								releaseDate = LocalDate.parse(date);
								break;
						}
					} catch (RuntimeException ignored) {
						// an unreadable date is left out
					}
				}
				this.releaseDate = releaseDate;
				// Precision is kept only when the date parsed, so releaseDatePrecision and
				// releaseDate are either both null or both set.
				releaseDatePrecision = releaseDate == null ? null : precision;
				final JSONArray imageArray = json.optJSONArray("images");
				// The list is wrapped unmodifiable, and a missing images array gives the shared
				// empty list rather than null.
				images = imageArray == null ? Collections.<Image>emptyList()
						: Collections.unmodifiableList(parseImages(imageArray));
			}

			/**
			 * The widest image, or null when no image has a width.
			 */
			@Nullable
			public Image getCoverImage() {
				return (Image) Stream.of(images)
						.filter(NonNullPredicate.INSTANCE)
						.sortBy(NegateScoreMapper.INSTANCE)
						.findFirst()
						.orElse(null);
			}
		}

		public static final class Track extends SpotifyObject {
			public final String name;
			public final List<Artist> artists;
			@Nullable public final Album album;
			public final int trackNumber;
			public final int discNumber;
			@Nullable public final Duration duration;
			public final boolean explicit;
			public final Map<String, String> externalIds;
			public final Map<String, HttpUrl> externalUrls;
			@Nullable public final HttpUrl previewUrl;

			public Track(JSONObject json) throws JSONException {
				super(json);
				name = json.getString("name");
				final JSONArray artistArray = json.optJSONArray("artists");
				final List<Artist> artists = new ArrayList<>();
				if (artistArray != null) {
					// Artists go through the same null-skipping pipeline as parseImages: entries
					// that are not objects, and entries TrackParseFunction maps to null, are
					// dropped, and the order is kept.
					final IntMapToObj objects = new IntMapToObj<>(IntStream.range(0, artistArray.length()).iterator(),
							artistArray::optJSONObject);
					final ObjFilter parsed = new ObjFilter<>(new ObjMap<>(
							new ObjFilter<>(objects, Predicate.Util.notNull()), TrackParseFunction.INSTANCE),
							Predicate.Util.notNull());
					while (parsed.hasNext())
						artists.add((Artist) parsed.next());
				}
				this.artists = Collections.unmodifiableList(artists);
				final JSONObject albumJson = json.optJSONObject("album");
				// A nested album is parsed right away; if it lacks its required name, the whole
				// track fails.
				album = albumJson == null ? null : new Album(albumJson);
				// optInt defaults to 0, so a missing track or disc number reads as 0.
				trackNumber = json.optInt("track_number");
				discNumber = json.optInt("disc_number");
				// -1 marks a missing duration and gives null; a value of 0 is a real zero-length
				// duration.
				final long durationMs = json.optLong("duration_ms", -1L);
				duration = durationMs < 0L ? null : Duration.ofMillis(durationMs);
				explicit = json.optBoolean("explicit");
				final JSONObject ids = json.optJSONObject("external_ids");
				externalIds = ids == null ? Collections.<String, String>emptyMap() : parseStringMap(ids);
				final JSONObject urls = json.optJSONObject("external_urls");
				externalUrls = urls == null ? Collections.<String, HttpUrl>emptyMap() : parseUrlMap(urls);
				// HttpUrl.parse returns null for a string that is not an http or https URL, so a
				// bad preview link reads as none; a missing key also gives null.
				previewUrl = json.isNull("preview_url") ? null : HttpUrl.parse(json.optString("preview_url"));
			}
		}

		/**
		 * A page of a longer list. The items that do not parse are left out.
		 */
		public abstract static class PagingObject<T extends SpotifyObject> {
			public final List<T> items;
			public final int limit;
			public final int offset;
			public final int total;

			public PagingObject(JSONObject json) throws JSONException {
				this(json, null);
			}

			/**
			 * With an item key each item holds its object under that key, as in a playlist.
			 */
			public PagingObject(JSONObject json, @Nullable String itemKey) throws JSONException {
				// limit, offset and total are required; if one is missing, the constructor throws
				// before any item is parsed.
				limit = json.getInt("limit");
				offset = json.getInt("offset");
				total = json.getInt("total");
				final JSONArray array = json.getJSONArray("items");
				final IntMapToObj objects = new IntMapToObj<>(IntStream.range(0, array.length()).iterator(),
						array::optJSONObject);
				Iterator entries = new ObjFilter<>(objects, Predicate.Util.notNull());
				// With an item key each wrapper is replaced by its member object, and wrappers
				// lacking that member are dropped.
				if (itemKey != null)
					entries = new ObjFilter<>(new ObjMap<>(entries, new JsonObjectByKey(itemKey)), Predicate.Util.notNull());
				// The converter receives this page while construction is still running, so items
				// are built before any subclass field is set.
				final ObjFilter parsed = new ObjFilter<>(new ObjMap<>(entries, new JsonEntryConverter(this)),
						Predicate.Util.notNull());
				// Sized to the raw array length; skipped entries just leave capacity unused.
				final List<T> items = new ArrayList<>(array.length());
				while (parsed.hasNext())
					items.add((T) parsed.next());
				this.items = Collections.unmodifiableList(items);
			}

			public abstract T parseItem(JSONObject json) throws JSONException;
		}

		public static final class TrackPage extends PagingObject<Track> {
			/**
			 * The answer of search: its "tracks" member is the page.
			 */
			public TrackPage(JSONObject json) throws JSONException {
				// Throws when the answer has no tracks member; the items are read directly, with
				// no item key.
				this(json.getJSONObject("tracks"), null);
			}

			/**
			 * With an item key each item holds its track under that key, as in a playlist.
			 */
			public TrackPage(JSONObject json, @Nullable String itemKey) throws JSONException {
				super(json, itemKey);
			}

			@Override
			public Track parseItem(JSONObject json) throws JSONException {
				return new Track(json);
			}
		}

		public static final class PlaylistPage extends PagingObject<PlaylistSimple> {
			public PlaylistPage(JSONObject json) throws JSONException {
				super(json);
			}

			@Override
			public PlaylistSimple parseItem(JSONObject json) throws JSONException {
				return new PlaylistSimple(json);
			}
		}

		public static class PlaylistSimple extends SpotifyObject {
			public final String name;
			public final List<Image> images;
			public final CurrentUser owner;
			public final boolean collaborative;
			@Nullable public final String snapshotId;

			public PlaylistSimple(JSONObject json) throws JSONException {
				super(json);
				name = json.getString("name");
				final JSONArray imageArray = json.optJSONArray("images");
				images = imageArray == null ? Collections.<Image>emptyList()
						: Collections.unmodifiableList(parseImages(imageArray));
				// owner is required: a playlist without an owner object throws JSONException.
				owner = new CurrentUser(json.getJSONObject("owner"));
				// optBoolean gives false when collaborative is absent.
				collaborative = json.optBoolean("collaborative");
				snapshotId = json.isNull("snapshot_id") ? null : json.optString("snapshot_id", null);
			}
		}

		public static final class PlaylistFull extends PlaylistSimple {
			public PlaylistFull(JSONObject json) throws JSONException {
				super(json);
			}
		}

		/**
		 * A user; the signed-in one, or the owner of a playlist.
		 */
		public static final class CurrentUser extends SpotifyObject {
			@Nullable public final String displayName;

			public CurrentUser(JSONObject json) throws JSONException {
				super(json);
				displayName = json.isNull("display_name") ? null : json.optString("display_name", null);
			}
		}

		/**
		 * All fields are final. expiresAt is an absolute instant that is stored as epoch seconds
		 * and read back by loadTokens, so sub-second precision is lost in storage.
		 */
		public static final class Tokens {
			public final String accessToken;
			public final String refreshToken;
			public final Instant expiresAt;

			public Tokens(String accessToken, String refreshToken, Instant expiresAt) {
				this.accessToken = accessToken;
				this.refreshToken = refreshToken;
				this.expiresAt = expiresAt;
			}
		}
	}
}
