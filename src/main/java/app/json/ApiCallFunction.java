/*
 * Performs the HTTP call that one Discogs request object describes and returns the outcome as a
 * plain object. The outcome is one of: the JSONObject of a successful JSON reply, JSONObject.NULL
 * for a 204, an ApiError for a failed or non-JSON reply, the caught IOException or JSONException,
 * or null when no client was chosen. The request's auth types choose the client. Consumer auth
 * adds a header and uses the shared client, while user auth wraps the shared client with an OAuth
 * interceptor built from the stored access token. The task's preferences field is filled lazily
 * and kept on the task.
 */
package app.json;

import android.content.Context;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.annimon.stream.function.Function;
import discogs.DiscogsRequests;

public final class ApiCallFunction implements Function {
    public final DiscogsRequests.ApiRequestTask api;
    public final OkHttpClient httpClient;
    public final Context context;

    public ApiCallFunction(DiscogsRequests.ApiRequestTask api, OkHttpClient httpClient, Context context) {
        this.api = api;
        this.httpClient = httpClient;
        this.context = context;
    }

    @Override
    public Object apply(Object arg) {
	DiscogsRequests.ApiRequestTask api = this.api;
	OkHttpClient httpClient = this.httpClient;
	Context context = this.context;
	DiscogsRequests.ApiRequestTask.ApiRequest op = (DiscogsRequests.ApiRequestTask.ApiRequest) arg;
	Objects.requireNonNull(api);
        Object result;
        try {
            Request.Builder request = new Request.Builder();
            request.method(op.method, op.body);
            request.url(op.url);
            for (Pair header : Collections.unmodifiableList(op.headers)) {
                request.addHeader((String) header.first, (String) header.second);
            }
	    // Unsigned requests start with the shared client. Signed ones start with none, so their
	    // result is null unless an auth type below supplies a client.
	    OkHttpClient client = op.signed ? null : httpClient;
            for (DiscogsRequests.ApiRequestTask.ApiRequest.AuthType authType :
                    op.authTypes) {
                if (authType == DiscogsRequests.ApiRequestTask.ApiRequest.AuthType.CONSUMER) {
                    String authorization = "Discogs key=YOUR_CONSUMER_KEY, secret=YOUR_CONSUMER_SECRET";
		    request.addHeader("Authorization", authorization);
		    // Consumer-authorized requests always use the shared client
		    client = httpClient;
		    break;
                }
		if (authType == DiscogsRequests.ApiRequestTask.ApiRequest.AuthType.USER) {
		    // The preferences are loaded on first need and stored on the task, so later calls
		    // reuse them.
		    if (api.preferences == null) {
			api.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		    }
                    DiscogsRequests.AccessToken accessToken =
                            DiscogsRequests.loadAccessToken(context, api.preferences);
                    // With no stored token this auth type is skipped and the loop tries the next
                    // one; the first auth type that yields a client ends the loop.
                    if (accessToken != null) {
			OkHttpClient.Builder builder = httpClient.newBuilder();
			builder.addInterceptor(DiscogsRequests.createOAuthConsumer(accessToken));
			client = builder.build();
			break;
                    }
                }
            }
	    if (client == null) {
		result = null;
	    } else {
		// throwIfCanceled runs both before the call and after the response arrives.
		api.throwIfCanceled();
		Call call = (Call) client.newCall(request.build());
		try (Response response = call.execute()) {
		    api.throwIfCanceled();
		    int status = response.code();
		    ResponseBody body = response.body();
		    MediaType mediaType = (body == null) ? null : body.contentType();
		    // The 204 check comes before the media type check, so an empty body is never handed to
		    // the JSON parser.
		    if (status == HttpURLConnection.HTTP_NO_CONTENT) {
			result = JSONObject.NULL;
		    } else if ((mediaType != null) &&
			    "application".equalsIgnoreCase(mediaType.type()) &&
			    "json".equalsIgnoreCase(mediaType.subtype())) {
			JSONObject json = new JSONObject(body.string());
			// A JSON body with a failing status is kept whole inside the ApiError, together with
			// the status code.
			result = response.isSuccessful() ?
			    json : new DiscogsRequests.ApiError(status, json);
		    } else {
			// Any non-JSON reply, even one with a successful status, becomes an ApiError carrying
			// the status line's message.
			result = new DiscogsRequests.ApiError(status,
				response.message());
		    }
		}
	    }
        } catch (IOException | JSONException e) {
            // Network and parse failures are returned rather than thrown, so callers must check
            // the type of the result.
            result = e;
        }
        return result;
    }
}
