/*
 * Builds and sends requests to the Last.fm web API, and keeps scrobbles that could not be sent in
 * a private preferences file. submitScrobbles sorts scrobbles by time and groups them into batched
 * requests. It hands those requests to a ScrobbleTask, which runs them on the thread pool and
 * passes the non-null results, with the caller's extra, to the handler. Love and unlove calls take
 * the same task path with one request signed by the stored session key. LastFmRequest holds the
 * call parameters, adds method and api_key, and signs with MD5 once a session key is put.
 * saveDeferredScrobbles and loadDeferredScrobbles round-trip scrobbles as JSON keyed by epoch
 * second, trimmed back to 200 entries.
 */
package app.json;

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
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.view.View;

import app.util.AppHelpers;
import androidx.preference.PreferenceManager;
import task.ContextTask;
import text.EmptyStringPredicate;
import util.ArrayUtils;

import com.dalrato.wfmu.app.WFMUApplication;
import com.einzelcode.woofmoo.R;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.IntStream;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.operator.LongSorted;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.operator.ObjSlidingWindow;
import com.annimon.stream.operator.ObjSorted;
import com.annimon.stream.Optional;
import com.annimon.stream.internal.Params;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;
import com.annimon.stream.internal.Compat;

public final class LastFmUtil {
	public static final Duration TIMEOUT = Duration.ofSeconds(30L);
	public static final Duration RETRY_INTERVAL = Duration.ofMinutes(4L);
	public static final Duration DEFAULT_RETRY_INTERVAL = RETRY_INTERVAL;
	
	/**
	 * Base URL of the API. The system property woofmoo.lastfm.url points the app at another
	 * server, e.g. the local stand-in in stubs/server.
	 */
	public static final HttpUrl apiUrl;
	
	static {
		// The property is read once, when the class loads, so it must be set before LastFmUtil is
		// first used; a malformed value makes HttpUrl.get throw and class initialisation fail.
		final String lastFmUrl = System.getProperty("woofmoo.lastfm.url");
		apiUrl = lastFmUrl != null ? HttpUrl.get(lastFmUrl) : new HttpUrl.Builder()
				.scheme("https")
				.host("ws.audioscrobbler.com")
				.addPathSegment("2.0")
				.build();
	}
	
	/**
	 * Returns a fresh builder on each call, so callers can append path segments and query
	 * parameters without changing the shared apiUrl.
	 */
	public static HttpUrl.Builder createApiUrlBuilder() {
		return apiUrl.newBuilder();
	}
	
	/**
	 * A separate private file named after the package keeps deferred scrobbles apart from the
	 * default preferences, so getAll on it returns only scrobble entries.
	 */
	public static SharedPreferences getScrobblePrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_deferred_scrobbles",
				Context.MODE_PRIVATE);
	}
	
	// region Scrobble
	public static ScrobbleTask submitScrobbles(Context context, CancellationSignal cancellationSignal,
			SharedPreferences preferences, Handler handler, int what, Parcelable extra, Scrobble... scrobbles) {
		// Returns null without starting a task when there is nothing to send or the signal is
		// already canceled, so callers must handle a null task.
		if(scrobbles.length == 0 || (cancellationSignal != null && cancellationSignal.isCanceled()))
			return null;
		
		// sort by time, then turn each batch of 50 scrobbles into one request
		Stream stream = Stream.of(scrobbles);
		ScrobbleTimeComparator comparator = ScrobbleTimeComparator.INSTANCE;
		ObjSorted sorted = new ObjSorted<>(stream.iterator(), comparator);
		// Window size and step are both 50, so batches do not overlap and no scrobble is sent in
		// two requests.
		ObjSlidingWindow batches = new ObjSlidingWindow<>(sorted, 50, 50);
		ScrobbleListMapper listMapper = ScrobbleListMapper.INSTANCE;
		ObjMap mapped = new ObjMap<>(batches, listMapper);
		ArrayList list = new ArrayList<>();
		while(mapped.hasNext()) {
			list.add(mapped.next());
		}
		// The mapped requests are copied into a LastFmRequest array of exactly the batch count,
		// which becomes the task's varargs input; the size limit guards that array allocation.
		int size = list.size();
		if(size >= 2147483639L) {
			throw new IllegalArgumentException("Stream size exceeds max array size");
		}
		Object[] empty = new Object[0];
		try {
			empty = Arrays.copyOf(empty, size);
		} catch(NoSuchMethodError e) {
			Object[] resized = (Object[])Compat.newArrayCompat(empty, size);
			System.arraycopy(empty, 0, resized, 0, Math.min(size, 0));
			empty = resized;
		}
		Object[] items = list.toArray(empty);
		LastFmRequest[] data = new LastFmRequest[size];
		System.arraycopy(items, 0, data, 0, size);
		
		// extra is set before execution because doInBackground passes it back to the handler
		// inside the ResultHolder.
		ScrobbleTask task = new ScrobbleTask(context, cancellationSignal);
		task.preferences = preferences;
		task.extra = extra;
		task.setCallback(handler, what);
		// The shared thread pool lets several submissions run at once instead of queuing on
		// AsyncTask's serial executor; executeOnExecutor returns the same task.
		return (ScrobbleTask)task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	}
	
	public static void saveDeferredScrobbles(Context context, Scrobble... scrobbles) throws JSONException {
		SharedPreferences preferences = getScrobblePrefs(context);
		SharedPreferences.Editor editor = preferences.edit();
		for(Scrobble scrobble : scrobbles) {
			scrobble.timestamp.toString();
			// The key is the epoch second, so two scrobbles in the same second overwrite each
			// other; numeric keys also let trimming find the oldest entries by sorting.
			String key = Long.toString(scrobble.timestamp.getEpochSecond());
			JSONObject data = new JSONObject();
			Instant timestamp = scrobble.timestamp;
			JSONObject timestampJson = new JSONObject();
			// The Instant is stored as seconds plus nanos under the names that the JSON
			// constructor of Scrobble reads back.
			timestampJson.put("EPOCH_SECOND", timestamp.getEpochSecond());
			timestampJson.put("NANO", timestamp.getNano());
			data.put("timestamp", timestampJson);
			data.put("chosenByUser", scrobble.chosenByUser);
			data.put("artist", scrobble.artist);
			data.put("track", scrobble.track);
			data.put("album", scrobble.album);
			Duration duration = scrobble.duration;
			JSONObject durationJson;
			if(duration == null) {
				// Putting a null value makes org.json drop the "duration" key, and the JSON
				// constructor reads that back as no duration through optJSONObject.
				durationJson = null;
			} else {
				durationJson = new JSONObject();
				durationJson.put("EPOCH_SECOND", duration.getSeconds());
				durationJson.put("NANO", duration.getNano());
			}
			data.put("duration", durationJson);
			editor.putString(key, data.toString());
		}
		
		// apply updates the in-memory preferences at once, so the getAll below already counts the
		// entries just written.
		editor.apply();
		final int LIMIT = 200;
		Map<String, ?> all = preferences.getAll();
		// Trimming example: with 203 entries the excess is 3, and the three smallest epoch-second
		// keys, the oldest scrobbles, are removed.
		if(all.size() > LIMIT) {
			// remove the oldest entries beyond the limit
			editor = preferences.edit();
			Stream keys = Stream.of(all.keySet());
			// Every key in this file must parse as a long; otherwise Long.valueOf throws
			// NumberFormatException and trimming stops after the new entries are already saved.
			ToLongFunction toLong = (ToLongFunction<String>)Long::valueOf;
			ObjMapToLong longKeys = new ObjMapToLong<>(keys.iterator(), toLong);
			// Keys are sorted as numbers, not as strings, so "999" comes before "1000".
			LongSorted sortedKeys = new LongSorted(longKeys);
			LongFunction toText = String::valueOf;
			LongMapToObj textKeys = new LongMapToObj<>(sortedKeys, toText);
			long excess = all.size() - LIMIT;
			if(excess < 0L) {
				throw new IllegalArgumentException("maxSize cannot be negative");
			}
			Stream oldest;
			if(excess == 0L) {
				oldest = Stream.empty();
			} else {
				oldest = Stream.of(new ObjLimit<>(textKeys, excess));
			}
			while(oldest.iterator().hasNext()) {
				editor.remove((String)oldest.iterator().next());
			}
			editor.apply();
		}
	}
	
	/**
	 * Non-string values are skipped, and entries that ParseScrobbleMapper maps to null are
	 * dropped. The stream comes in no set order, because getAll returns a plain map;
	 * submitScrobbles sorts by time anyway.
	 */
	public static Stream<Scrobble> loadDeferredScrobbles(Context context) {
		//noinspection unchecked
		Stream entries = Stream.of(getScrobblePrefs(context).getAll());
		Function valueFunction = (Function<Map.Entry<?, Object>, Object>)Map.Entry::getValue;
		Stream strings = entries.map(valueFunction).select(String.class);
		ParseScrobbleMapper parseMapper = ParseScrobbleMapper.INSTANCE;
		ObjMap parsed = new ObjMap<>(strings.iterator(), parseMapper);
		Predicate notNull = Predicate.Util.notNull();
		return Stream.of(new ObjFilter<>(parsed, notNull));
	}
	
	/**
	 * Immutable play record that moves between components as a Parcelable and is stored as JSON by
	 * saveDeferredScrobbles.
	 */
	public static final class Scrobble implements Parcelable {
		public final Instant timestamp;
		public final boolean chosenByUser;
		public final String artist;
		public final String track;
		public final String album;
		public final Duration duration;
		
		public static final Creator<Scrobble> CREATOR = new Creator<Scrobble>() {
			@Override public Scrobble createFromParcel(Parcel in) { return new Scrobble(in); }
			@Override public Scrobble[] newArray(int size) { return new Scrobble[size]; }
		};
		
		public Scrobble(Instant timestamp, boolean chosenByUser, String artist, String track, String album,
				Duration duration) {
			this.timestamp = timestamp;
			this.chosenByUser = chosenByUser;
			this.artist = artist;
			this.track = track;
			this.album = album;
			this.duration = duration;
		}
		
		@Override public int describeContents() { return 0; }
		/**
		 * The write order must match the read order in the Parcel constructor field by field;
		 * Instant and Duration go through Java serialization.
		 */
		@Override public void writeToParcel(Parcel dest, int flags) {
			dest.writeSerializable(timestamp);
			dest.writeByte((byte)(chosenByUser ? 1 : 0));
			dest.writeString(artist);
			dest.writeString(track);
			dest.writeString(album);
			dest.writeSerializable(duration);
		}
		
		public Scrobble(Parcel in) {
			timestamp = (Instant)in.readSerializable();
			chosenByUser = in.readByte() != 0;
			artist = in.readString();
			track = in.readString();
			album = in.readString();
			duration = (Duration)in.readSerializable();
		}
		
		/**
		 * Reads the layout written by saveDeferredScrobbles. A missing timestamp, chosenByUser,
		 * artist or track throws JSONException, a missing album becomes an empty string, and a
		 * missing duration becomes null.
		 */
		public Scrobble(JSONObject json) throws JSONException {
			JSONObject timestampJson = json.getJSONObject("timestamp");
			timestamp = Instant.ofEpochSecond(timestampJson.getLong("EPOCH_SECOND"), timestampJson.getInt("NANO"));
			chosenByUser = json.getBoolean("chosenByUser");
			artist = json.getString("artist");
			track = json.getString("track");
			album = json.optString("album");
			
			JSONObject durationJson = json.optJSONObject("duration");
			duration = durationJson != null ? Duration.ofSeconds(durationJson.getLong("EPOCH_SECOND"),
					durationJson.getLong("NANO")) : null;
		}
	}
	
	/**
	 * Background task that sends each LastFmRequest over the app's shared HTTP client and posts
	 * the non-null results to the handler given to setCallback.
	 */
	public static final class ScrobbleTask extends ContextTask<LastFmRequest, Void, Object[]> {
		public Parcelable extra;
		public SharedPreferences preferences;
		public Optional<String> errors;
		
		public ScrobbleTask(Context context, CancellationSignal cancellationSignal) {
			super(context, cancellationSignal);
		}
		
		public ScrobbleTask(Context context, CancellationSignal cancellationSignal, ContentObserver observer) {
			super(context, cancellationSignal, observer);
		}
		
		/**
		 * Returns null when no HTTP client is available or the task is canceled; otherwise it
		 * returns the non-null call results in request order.
		 */
		@Override
		public Object[] doInBackground(LastFmRequest... requests) {
			final int GROUP_SIZE = requests.length;
			OkHttpClient client = WFMUApplication.getHttpClient();
			Object[] result = null;
			if(client != null) {
				getContext();
				Object[] data;
				try {
					// Checking first avoids network calls for a task canceled while it was queued;
					// an OperationCanceledException here or while the requests are mapped ends the
					// task with null.
					throwIfCanceled();
					Stream stream = Stream.of(requests);
					LastFmCallFunction call = new LastFmCallFunction(this, client);
					ObjMap mapped = new ObjMap<>(stream.iterator(), call);
					Predicate notNull = Predicate.Util.notNull();
					Iterator iterator = new ObjFilter<>(mapped, notNull);
					ArrayList list = new ArrayList<>();
					while(iterator.hasNext()) {
						list.add(iterator.next());
					}
					int size = list.size();
					if(size >= 2147483639L) {
						throw new IllegalArgumentException("Stream size exceeds max array size");
					}
					Object[] empty = new Object[0];
					try {
						empty = Arrays.copyOf(empty, size);
					} catch(NoSuchMethodError e) {
						Object[] resized = (Object[])Array.newInstance(empty.getClass().getComponentType(), size);
						System.arraycopy(empty, 0, resized, 0, Math.min(size, 0));
						empty = resized;
					}
					Object[] items = list.toArray(empty);
					data = new Object[size];
					System.arraycopy(items, 0, data, 0, size);
				} catch(OperationCanceledException ignored) {
					return result;
				}
				
				// Nothing is delivered when every call returned null, so the handler hears only
				// about tasks with at least one result.
				if(data.length > 0)
					deliverResult(new ResultHolder(data, extra), 0, 0);
				result = data;
			}
			return result;
		}
	}
	
	/**
	 * Carries a task's results together with the Parcelable extra that the caller passed in.
	 */
	public static final class ResultHolder {
		public final Object[] data;
		public final Parcelable parcelable;
		
		public ResultHolder(Object[] data, Parcelable parcelable) {
			this.data = data;
			this.parcelable = parcelable;
		}
	}
	// endregion
	
	// region Utilities
	public static void clearSession(Context context, SharedPreferences preferences) {
		// Writing null with putString removes each key, so getSession returns null afterwards.
		preferences.edit().putString("lastfm_session_name", null).putString(context.getString(
				R.string.preference_integration_lastfm_session_key_key), null).apply();
	}
	
	public static Session getSession(Context context, SharedPreferences storedPrefs) {
		String sessionName = storedPrefs.getString("lastfm_session_name", null);
		String sessionKey = storedPrefs.getString(context.getString(
				R.string.preference_integration_lastfm_session_key_key), null);
		// Returns null when either stored value matches EmptyStringPredicate, so a half-stored
		// session counts as no session.
		return !Stream.of(new String[]{sessionName, sessionKey}).anyMatch(EmptyStringPredicate.INSTANCE)
				? new Session(sessionName, sessionKey) : null;
	}
	
	public static boolean hasSession(Context context, SharedPreferences storedPrefs) {
		Session session = getSession(context, storedPrefs);
		// The extra isEmpty check also rejects a null session key.
		return session != null && !TextUtils.isEmpty(session.sessionKey);
	}
	
	public static boolean isLoggedIn(Context context) {
		// Reads the default preferences, the same store that sendLoveStored and sendUnloveStored
		// use.
		return hasSession(context, PreferenceManager.getDefaultSharedPreferences(context));
	}
	
	public static boolean hasArtistAndTitle(MediaMetadataCompat metadata) {
		String artist = AppHelpers.trimOrNull(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)),
				title = AppHelpers.trimOrNull(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		// Both the trimmed artist and the trimmed title must be non-empty; TextUtils.isEmpty
		// treats null as empty, so missing metadata keys also give false.
		return !TextUtils.isEmpty(artist) && !TextUtils.isEmpty(title);
	}
	
	public static Uri.Builder buildAuthUri() {
		String path = "/lastfm".charAt(0) == '/' ? "lastfm" : "/lastfm";
		return new Uri.Builder().scheme("woofmoo").authority("auth").appendPath(path);
	}
	
	public static LastFmRequest createTrackInfoRequest(String track, String artist, boolean autocorrect,
			String username) {
		// Marked read-only, with room for four parameters; no "sk" is put, so the request is never
		// signed.
		LastFmRequest request = new LastFmRequest(LastFmRequest.RequestMethod.TRACK_GET_INFO, true, 4);
		request.put("track", track);
		request.put("artist", artist);
		if(username != null)
			request.put("username", username);
		// autocorrect is sent as "1" or "0".
		request.put("autocorrect", Integer.toString(autocorrect ? 1 : 0));
		return request;
	}
	// endregion
	
	// region Loves
	public static ScrobbleTask sendLove(Context context, CancellationSignal cancellationSignal,
			SharedPreferences preferences, Handler handler, int what, String track, String artist,
			Parcelable extra) {
		// Returns null without a task when the signal is canceled or no usable session is stored,
		// because signWithSession would throw without one.
		if((cancellationSignal != null && cancellationSignal.isCanceled()) || !hasSession(context, preferences))
			return null;
		
		// Capacity 3 fits sk, track and artist; putting sk through signWithSession sets signed, so
		// the form gets an api_sig.
		LastFmRequest request = new LastFmRequest(LastFmRequest.RequestMethod.TRACK_LOVE, false, 3);
		request.signWithSession(context, preferences);
		request.put("track", track);
		request.put("artist", artist);
		
		ScrobbleTask task = new ScrobbleTask(context, cancellationSignal);
		task.extra = extra;
		task.setCallback(handler, what);
		return (ScrobbleTask)task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}
	
	public static Snackbar showLovedSnackbar(Context context, View contentView, String track, String artist,
			CancellationSignal cancellationSignal) {
		Snackbar snackbar = ArrayUtils.makeSnackbar(contentView, R.string.snackbar_lastfm_loved, contentView, 0);
		snackbar.setAction(R.string.action_undo, new PlaybackClickListener(cancellationSignal, context,
				null, 0, track, artist, null));
		return snackbar;
	}
	
	public static ScrobbleTask sendLoveStored(Context context, CancellationSignal cancellationSignal,
			Handler handler, int what, String track, String artist, Parcelable extra)
			throws IOException, GeneralSecurityException {
		// Same as sendLove, but the session comes from the default preferences, matching
		// isLoggedIn.
		return sendLove(context, cancellationSignal, PreferenceManager.getDefaultSharedPreferences(context), handler, what, track, artist,
				extra);
	}
	// endregion
	
	// region Unloves
	public static ScrobbleTask sendUnlove(Context context, CancellationSignal cancellationSignal,
			SharedPreferences preferences, Handler handler, int what, String track, String artist,
			Parcelable extra) {
		// Mirrors sendLove with TRACK_UNLOVE and gives the same null returns when canceled or
		// without a session.
		if((cancellationSignal != null && cancellationSignal.isCanceled()) || !hasSession(context, preferences))
			return null;
		
		LastFmRequest request = new LastFmRequest(LastFmRequest.RequestMethod.TRACK_UNLOVE, false, 3);
		request.signWithSession(context, preferences);
		request.put("track", track);
		request.put("artist", artist);
		
		ScrobbleTask task = new ScrobbleTask(context, cancellationSignal);
		task.extra = extra;
		task.setCallback(handler, what);
		return (ScrobbleTask)task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}
	
	public static Snackbar showUnlovedSnackbar(Context context, View contentView, String track, String artist,
			CancellationSignal cancellationSignal) {
		Snackbar snackbar = ArrayUtils.makeSnackbar(contentView, R.string.snackbar_lastfm_unloved, contentView,
				0);
		snackbar.setAction(R.string.action_undo, new DownloadClickListener(cancellationSignal, context,
				null, 0, track, artist, null));
		return snackbar;
	}
	
	public static ScrobbleTask sendUnloveStored(Context context, CancellationSignal cancellationSignal,
			Handler handler, int what, String track, String artist, Parcelable extra)
			throws IOException, GeneralSecurityException {
		return sendUnlove(context, cancellationSignal, PreferenceManager.getDefaultSharedPreferences(context), handler, what, track, artist,
				extra);
	}
	// endregion
	
	// region Helper classes
	public static final class ScrobbleError implements Parcelable {
		public final ErrorSource source;
		public final int code;
		public final String message;
		
		public static final Creator<ScrobbleError> CREATOR = new Creator<ScrobbleError>() {
			@Override public ScrobbleError createFromParcel(Parcel source) { return new ScrobbleError(source); }
			@Override public ScrobbleError[] newArray(int size) { return new ScrobbleError[size]; }
		};
		
		public ScrobbleError(ErrorSource source, int code, String message) {
			this.source = source;
			this.code = code;
			this.message = message;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the ordinal is written and read back through values(), so reordering or
			// inserting ErrorSource constants maps a parceled error to another source.
			dest.writeInt(source.ordinal());
			dest.writeInt(code);
			dest.writeString(message);
		}
		
		public ScrobbleError(Parcel in) {
			source = ErrorSource.values()[in.readInt()];
			code = in.readInt();
			message = in.readString();
		}
		
		@Override
		public String toString() {
			return "Error{" + "source=" + source + ", code=" + code + ", message='" + message + '\'' + '}';
		}
		
		public enum ErrorSource {
			LASTFM,
			HTTP
		}
	}
	
	/**
	 * Mutable parameter set for one API call. params holds only caller parameters; method,
	 * api_key, api_sig and format are added when the request becomes a form body or URL.
	 */
	public static final class LastFmRequest {
		public boolean signed;
		public boolean cacheable;
		public final boolean readOnly;
		public final ArrayMap<String, String> params;
		public final RequestMethod method;
		
		public enum RequestMethod {
			AUTH_GET_SESSION(MethodGroup.AUTH, "getSession"),
			USER_GET_INFO(MethodGroup.USER, "getInfo"),
			TRACK_UPDATE_NOW_PLAYING(MethodGroup.TRACK, "updateNowPlaying"),
			TRACK_SCROBBLE(MethodGroup.TRACK, "scrobble"),
			TRACK_LOVE(MethodGroup.TRACK, "love"),
			TRACK_UNLOVE(MethodGroup.TRACK, "unlove"),
			TRACK_GET_INFO(MethodGroup.TRACK, "getInfo");
			
			public final MethodGroup group;
			public final String methodName;
			
			RequestMethod(MethodGroup group, String methodName) {
				this.group = group;
				this.methodName = methodName;
			}
			
			@Override
			public String toString() {
				// For example, TRACK_LOVE becomes "track.love" and AUTH_GET_SESSION becomes
				// "auth.getSession".
				return group.name().toLowerCase() + '.' + methodName;
			}
		}
		public enum MethodGroup {
			AUTH,
			USER,
			TRACK
		}
		
		/**
		 * capacity only pre-sizes params; signed and cacheable start out false.
		 */
		public LastFmRequest(RequestMethod method, boolean readOnly, int capacity) {
			this.readOnly = readOnly;
			this.params = new ArrayMap<>(capacity);
			this.method = method;
		}
		
		/**
		 * Adds the base parameters, then api_sig if signed, then format=json. Both format and
		 * api_sig stay outside baseParams, so neither is covered by the signature.
		 */
		public FormBody.Builder formBody(FormBody.Builder builder) throws NoSuchAlgorithmException {
			ArrayMap<String, String> paramMap = baseParams();
			int size = paramMap.size();
			for(int i = 0; i < size; i++) {
				builder.add(paramMap.keyAt(i), paramMap.valueAt(i));
			}
			
			if(signed) {
				String signature = signature();
				Objects.requireNonNull(signature, "value == null");
				// api_sig is added already encoded, unlike the parameters above.
				builder.addEncoded("api_sig", signature);
			}
			builder.add("format", "json");
			return builder;
		}
		
		/**
		 * Uses the same order as formBody but writes query parameters, where api_sig goes through
		 * normal encoding.
		 */
		public HttpUrl.Builder fillUrl(HttpUrl.Builder builder) throws NoSuchAlgorithmException {
			ArrayMap<String, String> paramMap = baseParams();
			int size = paramMap.size();
			for(int i = 0; i < size; i++) {
				builder.addQueryParameter(paramMap.keyAt(i), paramMap.valueAt(i));
			}
			
			if(signed)
				builder.addQueryParameter("api_sig", signature());
			builder.addQueryParameter("format", "json");
			return builder;
		}
		
		/**
		 * Builds a new map on each call, so params stays unchanged; method and api_key are put
		 * last and replace any same-named entries from params.
		 */
		public final ArrayMap<String, String> baseParams() {
			ArrayMap<String, String> paramMap = new ArrayMap<>(this.params.size() + 2);
			paramMap.putAll((SimpleArrayMap<String, String>)this.params);
			paramMap.put("method", this.method.toString());
			paramMap.put("api_key", "YOUR_LASTFM_API_KEY");
			return paramMap;
		}
		
		// MD5 over the sorted parameters followed by the shared secret
		public final String signature() throws NoSuchAlgorithmException {
			ArrayMap<String, String> paramMap = baseParams();
			// Keys are sorted in natural String order, which compares UTF-16 code units, so
			// "api_key" comes before "artist" and uppercase keys come before lowercase ones.
			IntStream indices = IntStream.range(0, paramMap.size());
			ArrayKeyAccessor keyMapper = new ArrayKeyAccessor(paramMap);
			Stream sortedKeys = indices.mapToObj(keyMapper).sorted();
			MapAppendFunction pairMapper = new MapAppendFunction(paramMap);
			ObjMap pairs = new ObjMap<>(sortedKeys.iterator(), pairMapper);
			Predicate notNull = Predicate.Util.notNull();
			String signatureContent = TextUtils.join("",
					(Iterable)Stream.of(new ObjFilter<>(pairs, notNull)).collect(Collectors.toList()));
			String md5Hex = ArrayUtils.concat(signatureContent, "YOUR_LASTFM_API_SECRET");
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			// BigInteger with signum 1 treats the digest as unsigned, and %032X pads to 32
			// uppercase hex digits so leading zero bytes survive; a digest starting 0x0A yields
			// "0A...".
			return String.format("%032X", new BigInteger(1, md5Digest.digest(
					md5Hex.getBytes(StandardCharsets.UTF_8))));
		}
		
		public String putIndexed(String key, int index, String value) {
			// For example, key "artist" with index 0 is stored as "artist[0]"; returns the value
			// previously held under that key, or null.
			return (params.put(key + '[' + index + ']', value));
		}
		
		public String put(String key, String value) {
			// Putting "sk" is what marks the request signed; the flag stays set even if the value
			// is later replaced.
			if("sk".equals(key))
				signed = true;
			return (params.put(key, value));
		}
		
		public String signWithSession(Context context, SharedPreferences storedPrefs) {
			Session session = getSession(context, storedPrefs);
			// sendLove and sendUnlove check hasSession first because a missing session throws
			// here.
			if(session == null)
				throw new IllegalStateException();
			return put("sk", session.sessionKey);
		}
	}
	// endregion
}
