/*
 * Builds and sends signed requests to the Discogs API and turns its JSON answers into simple model
 * objects. Public request methods build a URL, and startUserRequest wraps it in an ApiRequestTask
 * signed with the user's access token. That task runs on the shared thread-pool executor and posts
 * an ApiResult to the caller's handler. Connecting an account takes two steps in order:
 * RequestTokenTask gets a request token, then AccessTokenTask trades that token and the verifier
 * for an access token. AccessTokenTask stores the access token under the same preference keys that
 * loadAccessToken reads, so isAuthenticated turns true once it succeeds.
 */
package discogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.dalrato.wfmu.app.WFMUApplication;
import com.einzelcode.woofmoo.R;
import app.json.ApiCallFunction;
import app.json.JsonStringArrayAccessor;
import app.json.StringEqualsPredicate;
import app.util.AppHelpers;
import app.util2.MediaTypes;
import interceptors.OAuthInterceptor;
import androidx.preference.PreferenceManager;
import ui.statustoken.StatusToken;
import task.ContextTask;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static app.util.AppHelpers.emptyToNull;

/**
 * Requests to the Discogs API, signed with OAuth.
 */
public final class DiscogsRequests {

	/**
	 * The consumer key and secret are passed to every OAuthInterceptor built here: user requests,
	 * the request-token step and the access-token step.
	 */
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * Base URLs of the API and of the web site. The system properties woofmoo.discogs.url and
	 * woofmoo.discogs.www.url point the app at other servers, e.g. the local stand-in in
	 * stubs/server.
	 */
	public static final HttpUrl apiUrl;
	public static final HttpUrl wwwUrl;

	static {
		// A property that is set but does not parse makes HttpUrl.get throw
		// IllegalArgumentException, so loading the class fails instead of falling back to the
		// default host.
		final String discogsUrl = System.getProperty("woofmoo.discogs.url");
		apiUrl = discogsUrl != null ? HttpUrl.get(discogsUrl) : new HttpUrl.Builder()
				.scheme("https")
				.host("api.discogs.com")
				.build();
		final String discogsWwwUrl = System.getProperty("woofmoo.discogs.www.url");
		wwwUrl = discogsWwwUrl != null ? HttpUrl.get(discogsWwwUrl) : new HttpUrl.Builder()
				.scheme("https")
				.host("www.discogs.com")
				.build();
	}

	/**
	 * Each call returns a fresh builder, so callers can add path segments without changing the
	 * shared apiUrl.
	 */
	public static HttpUrl.Builder createDiscogsApiUrlBuilder() {
		return apiUrl.newBuilder();
	}

	public static HttpUrl.Builder wwwBuilder() {
		return wwwUrl.newBuilder();
	}

	/**
	 * Where the authorize page sends the browser back: woofmoo://auth/discogs.
	 */
	public static Uri.Builder callbackUriBuilder() {
		// Passed as the callback URI only in RequestTokenTask; the app has to handle this scheme
		// and authority to get the verifier back.
		return new Uri.Builder().scheme("woofmoo").authority("auth").appendPath("discogs");
	}

	//region Access token

	/**
	 * Null unless both the token and its secret are stored.
	 */
	@Nullable
	public static AccessToken loadAccessToken(Context context, SharedPreferences preferences) {
		// The token key comes from a string resource but the secret key is a literal, and
		// AccessTokenTask writes under the same two keys. Both values pass through emptyToNull
		// before the null test.
		final String token = emptyToNull(preferences.getString(
				context.getString(R.string.preference_integration_discogs_access_token_key), null));
		final String tokenSecret = emptyToNull(preferences.getString("discogs_access_token_secret", null));
		return token == null || tokenSecret == null ? null : new AccessToken(token, tokenSecret);
	}

	/**
	 * Reads the default preferences only, so a token stored in other preferences through
	 * AccessTokenTask.Request is not seen here.
	 */
	public static boolean isAuthenticated(Context context) {
		return loadAccessToken(context, PreferenceManager.getDefaultSharedPreferences(context)) != null;
	}

	/**
	 * An interceptor that signs each request with the consumer and the user's access token.
	 */
	public static OAuthInterceptor createOAuthConsumer(AccessToken accessToken) {
		// There is no callback or verifier at this stage; those belong only to the token-exchange
		// steps.
		return new OAuthInterceptor(CONSUMER_KEY, CONSUMER_SECRET, accessToken.token, accessToken.tokenSecret,
				null, null, OAuthInterceptor.SignatureMethod.HMAC_SHA1, new SecureRandom());
	}
	//endregion

	//region Requests

	/**
	 * Starts a task for one request signed with the user's access token. Returns null, starting
	 * nothing, when the signal is already cancelled.
	 */
	@Nullable
	private static ApiRequestTask startUserRequest(Context context, @Nullable CancellationSignal cancel,
			@Nullable SharedPreferences preferences, Handler handler, int what, @Nullable Parcelable extras,
			HttpUrl url, String method, @Nullable RequestBody body) {
		// Checked before any task is created, so a caller that has already cancelled gets null and
		// no callback is ever posted to its handler.
		if (cancel != null && cancel.isCanceled())
			return null;

		final ApiRequestTask.ApiRequest request = new ApiRequestTask.ApiRequest(url, method, body);
		// setAuthType also marks the request as signed, so it needs the stored user token.
		request.setAuthType(ApiRequestTask.ApiRequest.AuthType.USER);
		// Results of user requests are not cached, since they read or change the user's own data.
		request.cacheable = false;
		final ApiRequestTask task = new ApiRequestTask(context, cancel);
		task.preferences = preferences;
		task.extras = extras;
		task.setCallback(handler, what);
		// executeOnExecutor returns the task itself. The thread-pool executor lets several of
		// these requests run at the same time, so their replies may reach the handler in any
		// order.
		return (ApiRequestTask) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * GET oauth/identity: the user the access token belongs to.
	 */
	@Nullable
	public static ApiRequestTask fetchIdentity(Context context, @Nullable CancellationSignal cancel,
			@Nullable SharedPreferences preferences, Handler handler, int what, @Nullable Parcelable extras) {
		final HttpUrl.Builder url = createDiscogsApiUrlBuilder();
		url.addPathSegment("oauth");
		url.addPathSegment("identity");
		return startUserRequest(context, cancel, preferences, handler, what, extras, url.build(), "GET", null);
	}

	/**
	 * The null preferences are simply handed on to the task, which is left to pick its default.
	 */
	@Nullable
	public static ApiRequestTask fetchIdentityFromDefaults(Context context, @Nullable CancellationSignal cancel,
			Handler handler, int what, @Nullable Parcelable extras) {
		return fetchIdentity(context, cancel, null, handler, what, extras);
	}

	/**
	 * For example, username someuser, folder 1 and release 42 give
	 * users/someuser/collection/folders/1/releases/42. The username is added as one path segment,
	 * so OkHttp encodes any slash in it.
	 */
	private static HttpUrl.Builder collectionReleaseUrlBuilder(String username, long folderId, long releaseId) {
		final HttpUrl.Builder url = createDiscogsApiUrlBuilder();
		url.addPathSegment("users");
		url.addPathSegment(username);
		url.addPathSegment("collection");
		url.addPathSegment("folders");
		url.addPathSegment(Long.toString(folderId));
		url.addPathSegment("releases");
		url.addPathSegment(Long.toString(releaseId));
		return url;
	}

	/**
	 * POST users/{username}/collection/folders/{folder}/releases/{release}: answers with the new
	 * instance_id and its resource_url.
	 */
	@Nullable
	public static ApiRequestTask addReleaseToCollection(Context context, @Nullable CancellationSignal cancel,
			String username, long folderId, long releaseId, Handler handler, int what, @Nullable Parcelable extras) {
		final HttpUrl url = collectionReleaseUrlBuilder(username, folderId, releaseId).build();
		// OkHttp refuses a POST without a body, so an empty body with no media type is sent.
		return startUserRequest(context, cancel, null, handler, what, extras, url, "POST",
				RequestBody.create(null, new byte[0]));
	}

	/**
	 * Adds instances/{instance} to the release path and sends DELETE, which removes one copy of
	 * the release from the folder.
	 */
	@Nullable
	public static ApiRequestTask deleteCollectionInstance(Context context, @Nullable CancellationSignal cancel,
			String username, long folderId, long releaseId, long instanceId, Handler handler, int what,
			@Nullable Parcelable extras) {
		final HttpUrl.Builder url = collectionReleaseUrlBuilder(username, folderId, releaseId);
		url.addPathSegment("instances");
		url.addPathSegment(Long.toString(instanceId));
		return startUserRequest(context, cancel, null, handler, what, extras, url.build(), "DELETE", null);
	}

	/**
	 * POST .../instances/{instance}/fields/{field}?value=: sets one field, e.g. the notes, of a
	 * collected release.
	 */
	@Nullable
	public static ApiRequestTask editCollectionField(Context context, @Nullable CancellationSignal cancel,
			String username, long folderId, long releaseId, long instanceId, long fieldId, String value,
			Handler handler, int what, @Nullable Parcelable extras) {
		final HttpUrl.Builder url = collectionReleaseUrlBuilder(username, folderId, releaseId);
		url.addPathSegment("instances");
		url.addPathSegment(Long.toString(instanceId));
		url.addPathSegment("fields");
		url.addPathSegment(Long.toString(fieldId));
		// The value goes in the query string rather than the body, and the body stays empty. For
		// example, value "mint" on field 3 gives .../instances/7/fields/3?value=mint.
		url.addQueryParameter("value", value);
		return startUserRequest(context, cancel, null, handler, what, extras, url.build(), "POST",
				RequestBody.create(null, new byte[0]));
	}

	/**
	 * For example, username someuser and release 42 give users/someuser/wants/42.
	 */
	private static HttpUrl.Builder wantlistUrlBuilder(String username, long releaseId) {
		final HttpUrl.Builder url = createDiscogsApiUrlBuilder();
		url.addPathSegment("users");
		url.addPathSegment(username);
		url.addPathSegment("wants");
		url.addPathSegment(Long.toString(releaseId));
		return url;
	}

	/**
	 * PUT users/{username}/wants/{release}: adds the release to the wantlist, or changes its notes
	 * and rating.
	 */
	@Nullable
	public static ApiRequestTask editWantlistItem(Context context, @Nullable CancellationSignal cancel,
			String username, long releaseId, @Nullable String notes, @Nullable Integer rating, Handler handler,
			int what, @Nullable Parcelable extras) {
		final HttpUrl.Builder url = wantlistUrlBuilder(username, releaseId);
		// A null argument leaves its parameter out. For example, notes null and rating 4 give
		// users/someuser/wants/42?rating=4.
		if (notes != null)
			url.addQueryParameter("notes", notes);
		if (rating != null)
			url.addQueryParameter("rating", rating.toString());
		// PUT also needs a body in OkHttp, so an empty one is sent.
		return startUserRequest(context, cancel, null, handler, what, extras, url.build(), "PUT",
				RequestBody.create(null, new byte[0]));
	}

	/**
	 * DELETE is sent with no body, like deleteCollectionInstance.
	 */
	@Nullable
	public static ApiRequestTask deleteWantlistItem(Context context, @Nullable CancellationSignal cancel,
			String username, long releaseId, Handler handler, int what, @Nullable Parcelable extras) {
		final HttpUrl url = wantlistUrlBuilder(username, releaseId).build();
		return startUserRequest(context, cancel, null, handler, what, extras, url, "DELETE", null);
	}
	//endregion

	//region Models

	/**
	 * The API's objects, each read from its JSON form. A missing optional value is null.
	 */
	public static final class ModelParsers {

		/**
		 * One result of database/search.
		 */
		public static final class Release {
			/**
			 * The four kinds of search result the API reports. Each one carries its API type
			 * string and the status token the UI uses for it.
			 */
			public enum ReleaseType {
				RELEASE("release", StatusToken.DISCOGS_TYPE_RELEASE),
				MASTER("master", StatusToken.DISCOGS_TYPE_MASTER),
				ARTIST("artist", StatusToken.DISCOGS_TYPE_ARTIST),
				LABEL("label", StatusToken.DISCOGS_TYPE_LABEL);

				/**
				 * The value of the API's type field.
				 */
				public final String typeName;
				public final StatusToken statusToken;

				ReleaseType(String typeName, StatusToken statusToken) {
					this.typeName = typeName;
					this.statusToken = statusToken;
				}
			}

			public final long releaseId;
			@Nullable public final ReleaseType type;
			public final String title;
			@Nullable public final Integer year;
			@Nullable public final String country;
			@Nullable public final String catalogNumber;
			public final List<String> formats;
			public final List<String> labels;
			public final List<String> barcodes;
			public final List<String> genres;
			@Nullable public final HttpUrl uri;
			@Nullable public final HttpUrl coverImageUrl;
			@Nullable public final HttpUrl thumbUrl;
			@Nullable public final HttpUrl resourceUrl;
			@Nullable public final ReleaseStatus community;

			public Release(JSONObject json) throws JSONException {
				releaseId = json.getLong("id");
				// Picks the first constant that the predicate built from the JSON type field
				// accepts. When the field is missing or unknown, type is null rather than an
				// error.
				type = (ReleaseType) Stream.of(ReleaseType.values())
						.filter(new StringEqualsPredicate(json.optString("type")))
						.findFirst()
						.orElse(null);
				// getLong and getString throw JSONException when id or title is missing, so one
				// bad result fails the whole constructor.
				title = json.getString("title");
				// parseYear reads only the first four characters of the year field, as traced on
				// parseYear.
				year = parseYear(json.optString("year"));
				country = emptyToNull(json.optString("country"));
				catalogNumber = emptyToNull(json.optString("catno"));
				// A missing array gives an empty list, not null; see parseStrings.
				formats = parseStrings(json.optJSONArray("format"));
				labels = parseStrings(json.optJSONArray("label"));
				barcodes = parseStrings(json.optJSONArray("barcode"));
				genres = parseStrings(json.optJSONArray("genre"));
				// uri is a path on the web site, e.g. /release/123-Title
				final String path = emptyToNull(json.optString("uri"));
				// Resolved against the web-site base, not the API base. OkHttp's resolve gives
				// null for a link it cannot parse, so uri can be null even when a path is present.
				uri = path == null ? null : wwwUrl.resolve(path);
				coverImageUrl = MediaTypes.parseMediaType(emptyToNull(json.optString("cover_image")));
				thumbUrl = MediaTypes.parseMediaType(emptyToNull(json.optString("thumb")));
				resourceUrl = MediaTypes.parseMediaType(emptyToNull(json.optString("resource_url")));
				final JSONObject communityJson = json.optJSONObject("community");
				// optInt gives 0 when want or have is missing, so a community object with no
				// counts reads as 0 and 0.
				community = communityJson == null ? null
						: new ReleaseStatus(communityJson.optInt("want"), communityJson.optInt("have"));
			}
		}

		/**
		 * One version of a master release, from masters/{id}/versions.
		 */
		public static final class ReleaseSummary {
			public final long id;
			public final String title;
			@Nullable public final Integer released;
			@Nullable public final String country;
			@Nullable public final String catalogNumber;
			@Nullable public final String format;
			@Nullable public final String label;
			@Nullable public final HttpUrl thumbUrl;
			@Nullable public final ReleaseStatus communityStats;
			@Nullable public final ReleaseStatus userStats;

			public ReleaseSummary(JSONObject json) throws JSONException {
				// Only id and title are required; every other field falls back to null.
				id = json.getLong("id");
				title = json.getString("title");
				released = parseYear(json.optString("released"));
				country = emptyToNull(json.optString("country"));
				catalogNumber = emptyToNull(json.optString("catno"));
				format = emptyToNull(json.optString("format"));
				label = emptyToNull(json.optString("label"));
				thumbUrl = MediaTypes.parseMediaType(emptyToNull(json.optString("thumb")));
				final JSONObject stats = json.optJSONObject("stats");
				// With no stats object, both communityStats and userStats are null. With stats
				// that lack one of the two parts, only that part is null.
				communityStats = ReleaseStatus.from(stats == null ? null : stats.optJSONObject("community"));
				userStats = ReleaseStatus.from(stats == null ? null : stats.optJSONObject("user"));
			}
		}

		/**
		 * How many want and have a release.
		 */
		public static final class ReleaseStatus {
			/**
			 * Filled from want/have in search results and from in_wantlist/in_collection in
			 * version stats.
			 */
			public final int inWantlist;
			public final int inCollection;

			public ReleaseStatus(int inWantlist, int inCollection) {
				this.inWantlist = inWantlist;
				this.inCollection = inCollection;
			}

			@Nullable
			static ReleaseStatus from(@Nullable JSONObject json) {
				// Missing counts read as 0, since optInt is used.
				return json == null ? null : new ReleaseStatus(json.optInt("in_wantlist"), json.optInt("in_collection"));
			}
		}

		/**
		 * The answer of oauth/identity.
		 */
		public static final class UserInfo {
			public final String username;

			public UserInfo(JSONObject json) throws JSONException {
				// Throws JSONException if the identity answer has no username.
				username = json.getString("username");
			}
		}

		/**
		 * A collection folder. Folder 0 holds all releases and folder 1 the uncategorized ones.
		 */
		public static final class Folder {
			public final long id;
			public final String name;
			public final int count;

			public Folder(JSONObject json) throws JSONException {
				id = json.getLong("id");
				name = json.getString("name");
				// A missing count reads as 0, so an empty folder and an absent count look the
				// same.
				count = json.optInt("count");
			}
		}

		/**
		 * A field of the user's collection, e.g. the "Notes" textarea.
		 */
		public static final class Entity {
			public final long id;
			@Nullable public final String type;

			public Entity(JSONObject json) throws JSONException {
				id = json.getLong("id");
				// The type stays a raw string, such as the textarea kind, and is not checked
				// against any list.
				type = emptyToNull(json.optString("type"));
			}
		}

		/**
		 * The year at the start of a date such as "1972" or "1972-05-00", or null.
		 */
		@Nullable
		static Integer parseYear(String value) {
			// Strings shorter than four characters are rejected before substring, which would
			// throw on them.
			if (value == null || value.length() < 4)
				return null;
			try {
				// Traced: "1972-05-00" gives substring "1972" and the year 1972. "19xx" throws
				// NumberFormatException, which gives null.
				final int year = Integer.parseInt(value.substring(0, 4));
				// A zero year is treated as unknown. For example, "0000-00-00" parses to 0 and
				// gives null.
				return year > 0 ? year : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		static List<String> parseStrings(@Nullable JSONArray array) {
			if (array == null)
				return Collections.emptyList();
			// Order of the JSON array is kept. Entries that emptyToNull turns to null are dropped,
			// and the list cannot be modified.
			return Collections.unmodifiableList((List<String>) IntStream.range(0, array.length())
					.mapToObj(new JsonStringArrayAccessor(array))
					.map(AppHelpers::emptyToNull)
					.withoutNulls()
					.collect(Collectors.toList()));
		}
	}
	//endregion

	/**
	 * Result posted by an {@link ApiRequestTask}: the objects produced for its requests and the caller's extras.
	 */
	public static final class ApiResult {
		/**
		 * objects[i] is the result for the i-th request passed to execute, so callers index it by
		 * request position.
		 */
		public final Object[] objects;
		public final Parcelable extras;

		public ApiResult(Object[] objects, Parcelable extras) {
			this.objects = objects;
			this.extras = extras;
		}

		@Override
		public String toString() {
			return "Result{" +
					"objects=" + Arrays.toString(objects) +
					", extras=" + extras +
					'}';
		}
	}

	/**
	 * Parcelable so the error can travel in a Bundle or Intent. The source shows whether
	 * description came from the API's message field or from the HTTP status line.
	 */
	public static final class ApiError implements Parcelable {
		public enum ErrorSource {
			// error received with JSON 'message' field
			DISCOGS,
			// HTTP error
			HTTP
		}

		public final ErrorSource source;
		public final int code;
		public final String description;

		public ApiError(int code, JSONObject json) {
			// The description can be null when the JSON has no message or an empty one; the code
			// is the HTTP status.
			final String description = emptyToNull(json.optString("message"));
			source = ErrorSource.DISCOGS;
			this.code = code;
			this.description = description;
		}

		public ApiError(int code, String description) {
			source = ErrorSource.HTTP;
			this.code = code;
			this.description = description;
		}

		public ApiError(Parcel in) {
			// writeToParcel stores the source as its ordinal
			this.source = ErrorSource.values()[in.readInt()];
			// Fields are read in the same order writeToParcel writes them: ordinal, code,
			// description. Changing one side alone corrupts every parcel.
			this.code = in.readInt();
			this.description = in.readString();
		}

		/**
		 * The Creator that Android's Parcel API looks up to rebuild ApiError objects.
		 */
		public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
			public ApiError createFromParcel(Parcel in) {
				return new ApiError(in);
			}

			public ApiError[] newArray(int size) {
				return new ApiError[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The ordinal is stored, so reordering ErrorSource breaks parcels written with the old
			// order.
			dest.writeInt(this.source.ordinal());
			dest.writeInt(this.code);
			dest.writeString(this.description);
		}

		@Override
		public String toString() {
			return "Error{" +
					"source=" + source +
					", code=" + code +
					", description='" + description + '\'' +
					'}';
		}
	}

	/**
	 * The user's OAuth token pair. loadAccessToken builds it from preferences, and AccessTokenTask
	 * builds it after storing a new pair.
	 */
	public static final class AccessToken {
		public final String token;
		public final String tokenSecret;

		public AccessToken(String token, String tokenSecret) {
			this.token = token;
			this.tokenSecret = tokenSecret;
		}
	}

	//region AsyncTasks

	/**
	 * Runs Discogs API requests in order and posts an {@link ApiResult} with one object per request.
	 */
	public static final class ApiRequestTask extends ContextTask<ApiRequestTask.ApiRequest, Void, Object[]> {

		/**
		 * Set by startUserRequest before execution and left null for the default-preferences
		 * paths.
		 */
		public SharedPreferences preferences;
		/**
		 * Handed back unchanged in the ApiResult so the caller can match the reply to its request.
		 */
		@Nullable public Parcelable extras;

		public static final class ApiRequest {
			public enum AuthType {
				// the app's consumer key and secret in a "Discogs" Authorization header
				CONSUMER,
				// the user's OAuth access token
				USER
			}

			public final HttpUrl url;
			public final String method;
			@Nullable public final RequestBody body;
			/**
			 * Extra header name/value pairs for the request.
			 */
			public final List<Pair<String, String>> headers = new ArrayList<>();
			/**
			 * Auth types in the order they are tried; the first one that can be used wins.
			 */
			public final List<AuthType> authTypes = new ArrayList<>();
			/**
			 * Set by setAuthType; per its comment, a signed request is not sent without the
			 * credentials its type needs.
			 */
			public boolean signed;
			/**
			 * Defaults to true; startUserRequest turns it off for user requests.
			 */
			public boolean cacheable = true;

			public ApiRequest(HttpUrl url, String method, @Nullable RequestBody body) {
				this.url = url;
				this.method = method;
				this.body = body;
			}

			/**
			 * Replaces the auth types with this one. A request with an auth type is signed, so it
			 * is not sent without the credentials the type needs.
			 */
			public void setAuthType(AuthType authType) {
				// Clearing first means the list holds exactly this one type after the call,
				// whatever was added before.
				authTypes.clear();
				authTypes.add(authType);
				signed = true;
			}
		}

		public ApiRequestTask(Context context, @Nullable CancellationSignal cancel) {
			super(context, cancel);
		}

		@Override
		public Object[] doInBackground(ApiRequest... requests) {
			// getContext can give null once the context is gone; the task then returns null and
			// posts nothing.
			final Context context = getContext();
			final OkHttpClient client = WFMUApplication.getHttpClient();
			if (context == null || client == null)
				return null;

			// Sized to the request count so each result keeps its request's index.
			final Object[] objects = new Object[requests.length];
			try {
				final ApiCallFunction call = new ApiCallFunction(this, client, context);
				for (int i = 0; i < requests.length; i++) {
					// Checked before each request, so a cancel stops the loop between requests
					// rather than during one.
					throwIfCanceled();
					objects[i] = call.apply(requests[i]);
				}
			} catch (OperationCanceledException ignored) {
				// On cancel, results already fetched are thrown away and nothing is delivered.
				return null;
			}
			// Delivered only when all requests have run; the extras are attached here.
			deliverResult(new ApiResult(objects, extras));
			return objects;
		}
	}

	/**
	 * Asks for an OAuth request token, the first step of connecting an account. Posts the
	 * {@link OAuthToken}, or an {@link ApiError} or exception.
	 */
	public static final class RequestTokenTask extends ContextTask<Void, Void, Object> {

		/**
		 * The temporary request token and secret. The caller keeps them for the authorize page and
		 * for AccessTokenTask.Request.
		 */
		public static final class OAuthToken {
			public final String token;
			public final String tokenSecret;

			public OAuthToken(String token, String tokenSecret) {
				this.token = token;
				this.tokenSecret = tokenSecret;
			}
		}

		public RequestTokenTask(Context context, @Nullable CancellationSignal cancel,
				@Nullable ContentObserver observer) {
			super(context, cancel, observer);
		}

		@Override
		public Object doInBackground(Void... voids) {
			final OkHttpClient client = WFMUApplication.getHttpClient();
			if (client == null)
				return null;

			final HttpUrl.Builder url = createDiscogsApiUrlBuilder();
			url.addPathSegment("oauth");
			url.addPathSegment("request_token");
			// Only the consumer and the callback URI sign this request, since the user has no
			// token yet.
			final OAuthInterceptor consumer = new OAuthInterceptor(CONSUMER_KEY, CONSUMER_SECRET, null, null,
					callbackUriBuilder().build(), null, OAuthInterceptor.SignatureMethod.HMAC_SHA1,
					new SecureRandom());
			Object result;
			try {
				throwIfCanceled();
				// The interceptor goes on a derived client, so the shared client used for other
				// calls is not changed.
				final Object answer = fetchToken(client.newBuilder().addInterceptor(consumer).build(),
						new Request.Builder().url(url.build()).get().build());
				// fetchToken gives either a two-element array, with the token first and the secret
				// second, or an ApiError, which is passed on as it is.
				if (answer instanceof String[]) {
					final String[] token = (String[]) answer;
					result = new OAuthToken(token[0], token[1]);
				} else {
					result = answer;
				}
			} catch (OperationCanceledException e) {
				// Cancellation returns null without delivering, so observers hear nothing.
				return null;
			} catch (IOException | JSONException e) {
				// Network and JSON failures are posted as the exception object, so receivers check
				// the result's type.
				result = e;
			}
			deliverResult(result);
			return result;
		}
	}

	/**
	 * Trades the authorized request token and its verifier for an access token, and stores that.
	 * Posts the {@link AccessToken}, or an {@link ApiError} or exception.
	 */
	public static final class AccessTokenTask extends ContextTask<AccessTokenTask.Request, Void, Object> {

		public static final class Request {
			public final String token;
			public final String tokenSecret;
			public final String verifier;
			/**
			 * Where the access token is stored; null means the default preferences.
			 */
			@Nullable public final SharedPreferences preferences;

			public Request(String token, String tokenSecret, String verifier,
					@Nullable SharedPreferences preferences) {
				this.token = token;
				this.tokenSecret = tokenSecret;
				this.verifier = verifier;
				this.preferences = preferences;
			}
		}

		public AccessTokenTask(Context context, @Nullable CancellationSignal cancel,
				@Nullable ContentObserver observer) {
			super(context, cancel, observer);
		}

		@Override
		public Object doInBackground(Request... requests) {
			final Context context = getContext();
			final OkHttpClient client = WFMUApplication.getHttpClient();
			// Only the first request is used, and an empty call returns null without delivering
			// anything.
			if (context == null || client == null || requests.length == 0)
				return null;

			final Request request = requests[0];
			final HttpUrl.Builder url = createDiscogsApiUrlBuilder();
			url.addPathSegment("oauth");
			url.addPathSegment("access_token");
			// Signed with the request token pair and the verifier from the callback.
			final OAuthInterceptor consumer = new OAuthInterceptor(CONSUMER_KEY, CONSUMER_SECRET, request.token,
					request.tokenSecret, null, request.verifier, OAuthInterceptor.SignatureMethod.HMAC_SHA1,
					new SecureRandom());
			Object result;
			try {
				throwIfCanceled();
				final Object answer = fetchToken(client.newBuilder().addInterceptor(consumer).build(),
						new okhttp3.Request.Builder().url(url.build())
								.post(RequestBody.create(null, new byte[0])).build());
				if (answer instanceof String[]) {
					final String[] token = (String[]) answer;
					// Null preferences mean the default ones, which are also where isAuthenticated
					// looks.
					final SharedPreferences preferences = request.preferences != null ? request.preferences
							: PreferenceManager.getDefaultSharedPreferences(context);
					// Stored under the same keys loadAccessToken reads. apply updates memory at
					// once and writes to disk in the background.
					preferences.edit()
							.putString(context.getString(R.string.preference_integration_discogs_access_token_key),
									token[0])
							.putString("discogs_access_token_secret", token[1])
							.apply();
					result = new AccessToken(token[0], token[1]);
				} else {
					result = answer;
				}
			} catch (OperationCanceledException e) {
				return null;
			} catch (IOException | JSONException e) {
				// As in RequestTokenTask, IO and JSON failures become the posted result.
				result = e;
			}
			deliverResult(result);
			return result;
		}
	}

	/**
	 * Sends a token request. Gives {oauth_token, oauth_token_secret} read from the form-encoded
	 * answer, or an {@link ApiError}.
	 */
	private static Object fetchToken(OkHttpClient client, okhttp3.Request request)
			throws IOException, JSONException {
		// try-with-resources closes the response, and with it the body, on every return and throw.
		try (Response response = client.newCall(request).execute()) {
			final ResponseBody body = response.body();
			// The body is read in full before the status check, so error bodies can be parsed too.
			final String text = body == null ? "" : body.string();
			if (!response.isSuccessful()) {
				final MediaType mediaType = body == null ? null : body.contentType();
				// Only a JSON media type is parsed, such as application/json with subtype json. If
				// that text is not valid JSON, JSONException reaches the calling task.
				return mediaType != null && "json".equalsIgnoreCase(mediaType.subtype())
						? new ApiError(response.code(), new JSONObject(text))
						: new ApiError(response.code(), response.message());
			}
			// The form-encoded answer is read as a URI query. For example,
			// "oauth_token=abc&oauth_token_secret=def" becomes "?oauth_token=abc&..." and gives
			// the two parameters.
			final Uri form = Uri.parse("?" + text);
			final String token = form.getQueryParameter("oauth_token");
			final String tokenSecret = form.getQueryParameter("oauth_token_secret");
			// A successful status without both values still gives an ApiError, carrying the status
			// code and the raw text.
			if (TextUtils.isEmpty(token) || TextUtils.isEmpty(tokenSecret))
				return new ApiError(response.code(), text);
			return new String[]{token, tokenSecret};
		}
	}
	//endregion
}
