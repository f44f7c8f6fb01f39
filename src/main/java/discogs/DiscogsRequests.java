package discogs;

import android.content.Context;
import android.content.SharedPreferences;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.util.AppHelpers.emptyToNull;

/**
 * Requests to the Discogs API, signed with OAuth.
 */
public final class DiscogsRequests {

	/**
	 * Result posted by an {@link ApiRequestTask}: the objects produced for its requests and the caller's extras.
	 */
	public static final class ApiResult {
		public final Object[] objects;
		public final Parcelable extras;

		/**
		 * The array is kept as passed, not copied, so later changes by the caller show through.
		 */
		public ApiResult(Object[] objects, Parcelable extras) {
			this.objects = objects;
			this.extras = extras;
		}

		@Override
		public String toString() {
			// Arrays.toString prints the elements rather than the array identity, and prints
			// "null" for a null array.
			return "Result{" +
					"objects=" + Arrays.toString(objects) +
					", extras=" + extras +
					'}';
		}
	}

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

		/**
		 * The argument type picks the source: a JSONObject gives DISCOGS and a String gives HTTP.
		 * A bare null second argument matches both constructors and will not compile without a
		 * cast.
		 */
		public ApiError(int code, JSONObject json) {
			// optString returns an empty string rather than throwing when "message" is absent.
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
			this.code = in.readInt();
			this.description = in.readString();
		}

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
			// The write order here must match the reads in ApiError(Parcel). The source travels as
			// its ordinal, so reordering or inserting ErrorSource constants makes parcels written
			// before the change decode to the wrong source.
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

		public SharedPreferences preferences;
		@Nullable public Parcelable extras;

		public static final class ApiRequest {
			public final HttpUrlHolder placeholder = null;
		}

		public ApiRequestTask(Context context, @Nullable CancellationSignal cancel) {
			super(context, cancel);
		}
	}
}
