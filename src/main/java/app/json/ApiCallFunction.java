package app.json;

import android.content.Context;
import android.util.Pair;

import security.SecurePrefs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one ApiRequest. Returns a JSONObject, JSONObject.NULL, an ApiError or a caught exception,
 * and null when no client could be chosen.
 */
public final class ApiCallFunction implements w1.i_2 {
    public final DiscogsRequests.ApiRequestTask api;
    public final qe.a0_2 httpClient;
    public final Context context;

    public ApiCallFunction(DiscogsRequests.ApiRequestTask api, qe.a0_2 httpClient, Context context) {
        this.api = api;
        this.httpClient = httpClient;
        this.context = context;
    }

    @Override
    public Object apply(Object arg) {
	DiscogsRequests.ApiRequestTask api = this.api;
	qe.a0_2 httpClient = this.httpClient;
	Context context = this.context;
	DiscogsRequests.ApiRequestTask.ApiRequest op = (DiscogsRequests.ApiRequestTask.ApiRequest) arg;
	Objects.requireNonNull(api);
        Object result;
        try {
            qe.d0_2.a request = new qe.d0_2.a();
            request.f(op.method, op.body);
            request.h(op.url);
            for (Pair header : Collections.unmodifiableList(op.headers)) {
                request.c.a((String) header.first, (String) header.second);
            }
	    // Signed requests start with no client, so they are sent only if an auth type below
	    // supplies one. Unsigned ones always use the shared client.
	    qe.a0_2 client = op.signed ? null : httpClient;
            // The first usable auth type wins. A USER entry with no stored access token falls
            // through to the next one.
            for (DiscogsRequests.ApiRequestTask.ApiRequest.AuthType authType :
                    op.authTypes) {
                if (authType == DiscogsRequests.ApiRequestTask.ApiRequest.AuthType.CONSUMER) {
                    String authorization = "Discogs key=YOUR_CONSUMER_KEY, secret=YOUR_CONSUMER_SECRET";
		    request.c.a("Authorization", authorization);
		    // Consumer-authorized requests always use the shared client
		    client = httpClient;
		    break;
                }
		if (authType == DiscogsRequests.ApiRequestTask.ApiRequest.AuthType.USER) {
		    if (api.preferences == null) {
			// Preferences are loaded once and cached on the task for later calls.
			api.preferences = SecurePrefs.get(context);
		    }
                    DiscogsRequests.AccessToken accessToken =
                            DiscogsRequests.loadAccessToken(context, api.preferences);
                    if (accessToken != null) {
			qe.a0_2.b_2 builder = new qe.a0_2.b_2(httpClient);
			builder.a(DiscogsRequests.createOAuthConsumer(accessToken));
			client = new qe.a0_2(builder);
			break;
                    }
                }
            }
	    // Null here means a signed request found no credentials, so nothing is sent.
	    if (client == null) {
		result = null;
	    } else {
		// throttle runs both before the call and after the response arrives.
		api.throttle();
		qe.c0_2 call = (qe.c0_2) client.a(request.a());
		try (qe.h0_2 response = call.a()) {
		    api.throttle();
		    int status = response.d;
		    qe.j0_2 body = response.h;
		    qe.y_2 mediaType = (body == null) ? null : body.q();
		    // A 204 maps to JSONObject.NULL, so an empty success stays distinct from null.
		    if (status == HttpURLConnection.HTTP_NO_CONTENT) {
			result = JSONObject.NULL;
		    } else if ((mediaType != null) &&
			    "application".equalsIgnoreCase(mediaType.b) &&
			    "json".equalsIgnoreCase(mediaType.c)) {
			JSONObject json = new JSONObject(body.z());
			result = response.m() ?
			    json : new DiscogsRequests.ApiError(status, json);
		    } else {
			// A non-JSON body becomes an ApiError built from the status and response.e.
			result = new DiscogsRequests.ApiError(status,
				response.e);
		    }
		}
	    }
        } catch (IOException | JSONException | GeneralSecurityException e) {
            // Failures are returned as values rather than thrown.
            result = e;
        }
        return result;
    }
}
