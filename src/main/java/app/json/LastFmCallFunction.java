/*
 * Performs one Last.fm call that a request object describes and returns the outcome as a plain
 * object. The outcome is one of: the JSON reply on success, a ScrobbleError for a Last.fm or HTTP
 * failure, a caught exception, or null when a session key is needed but absent. Requests flagged
 * cacheable get the session key added as "sk". The session lookup is cached on the task as an
 * Optional, so later calls reuse it, including a cached absence.
 */
package app.json;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;
import com.annimon.stream.Optional;

public final class LastFmCallFunction implements Function {
    public final LastFmUtil.ScrobbleTask scrobbler;
    public final OkHttpClient client;

    public LastFmCallFunction(LastFmUtil.ScrobbleTask scrobbler, OkHttpClient client) {
        this.scrobbler = scrobbler;
        this.client = client;
    }

    @Override
    public Object apply(Object arg) {
        LastFmUtil.ScrobbleTask scrobbler = this.scrobbler;
        OkHttpClient client = this.client;
        LastFmUtil.LastFmRequest call = (LastFmUtil.LastFmRequest) arg;
	Objects.requireNonNull(scrobbler);
	Object result;
	if (call.cacheable) {
	    // A null field means no lookup has run yet, while an empty Optional records that no
	    // session was found.
	    if (scrobbler.errors == null) {
		Context context = scrobbler.getContext();
		Session holder;
		// Without a context the lookup yields no session, and that empty result is cached as well.
		if (context != null) {
			holder = LastFmUtil.getSession(context, (scrobbler.preferences == null) ?
				PreferenceManager.getDefaultSharedPreferences(context) : scrobbler.preferences);
		} else {
		    holder = null;
		}
		Optional<String> result1 = Optional.ofNullable((holder == null) ?
			null : holder.sessionKey);
		scrobbler.errors = result1;
	    }
	    String sessionKey = scrobbler.errors.orElse(null);
	    // With no session key the call is never sent and null is returned.
	    if (sessionKey == null) {
		return null;
	    }
	    call.put("sk", sessionKey);
	}
	// Reading the field initialises LastFmUtil
	Duration timeout = LastFmUtil.TIMEOUT;
	HttpUrl.Builder url = LastFmUtil.createApiUrlBuilder();
	Request.Builder request = new Request.Builder();
	try {
	    // Read-only calls put their parameters in the query string and use GET; all other calls
	    // send them as a POST form body.
	    if (call.readOnly) {
		request.get();
		call.fillUrl(url);
	    } else {
		FormBody.Builder body = new FormBody.Builder();
		call.formBody(body);
		request.method("POST", body.build());
	    }
	} catch (NoSuchAlgorithmException e) {
	    // Building the parameters can throw NoSuchAlgorithmException, which is returned before any
	    // network call.
	    return e;
	}
	request.url(url.build());
	try {
	    Call req = (Call) client.newCall(request.build());
	    try (Response resp = req.execute()) {
		// throwIfCanceled runs after each response, before the body is parsed.
		scrobbler.throwIfCanceled();
		ResponseBody body = resp.body();
		MediaType mediaType = (body == null) ? null : body.contentType();
		if ((mediaType != null) &&
			"application".equalsIgnoreCase(mediaType.type()) &&
			"json".equalsIgnoreCase(mediaType.subtype())) {
		    JSONObject json = new JSONObject(body.string());
		    // A JSON body with a failing status becomes a Last.fm-sourced error built from its
		    // "error" code and "message" fields.
		    result = resp.isSuccessful() ? json :
			    new LastFmUtil.ScrobbleError(LastFmUtil.ScrobbleError.ErrorSource.LASTFM,
				    json.optInt("error"), json.optString("message"));
		} else {
		    // A non-JSON reply becomes an HTTP-sourced error with the status code and message,
		    // whether or not the status was successful.
		    result = new LastFmUtil.ScrobbleError(LastFmUtil.ScrobbleError.ErrorSource.HTTP,
			    resp.code(), resp.message());
		}
	    }
	} catch (IOException | JSONException e) {
	    result = e;
	}
        return result;
    }
}
