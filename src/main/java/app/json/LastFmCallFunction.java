package app.json;

import android.content.Context;

import security.SecurePrefs;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one Last.fm call. Returns a JSONObject, a ScrobbleError or a caught exception, and null
 * when a session is needed but none exists.
 */
public final class LastFmCallFunction implements w1.i_2 {
    public final LastFmUtil.ScrobbleTask scrobbler;
    public final qe.a0_2 client;

    public LastFmCallFunction(LastFmUtil.ScrobbleTask scrobbler, qe.a0_2 client) {
        this.scrobbler = scrobbler;
        this.client = client;
    }

    @Override
    public Object apply(Object arg) {
        LastFmUtil.ScrobbleTask scrobbler = this.scrobbler;
        qe.a0_2 client = this.client;
        LastFmUtil.LastFmRequest call = (LastFmUtil.LastFmRequest) arg;
	Objects.requireNonNull(scrobbler);
	Object result;
	if (call.cacheable) {
	    // The session lookup runs once per task, and its result is cached in scrobbler.errors. A
	    // missing context or a failed read caches a null key.
	    if (scrobbler.errors == null) {
		Context context = scrobbler.getContext();
		SessionHolder holder;
		if (context != null) {
		    try {
			holder = LastFmUtil.getSession(context, (scrobbler.preferences == null) ?
				SecurePrefs.get(context) : scrobbler.preferences);
		    } catch (GeneralSecurityException | IOException e) {
			holder = null;
		    }
		} else {
		    holder = null;
		}
		v1.r_2<String> result1 = v1.r_2.c((holder == null) ?
			null : holder.sessionKey);
		scrobbler.errors = result1;
	    }
	    String sessionKey = scrobbler.errors.d(null);
	    if (sessionKey == null) {
		// Without a session key, a cacheable call is dropped and nothing is sent.
		return null;
	    }
	    call.put("sk", sessionKey);
	}
	// Reading the field initialises LastFmUtil
	jf.b_2 timeout = LastFmUtil.TIMEOUT;
	qe.w_2.a url = new qe.w_2.a();
	url.j("https");
	url.f("ws.audioscrobbler.com");
	url.b("2.0");
	qe.d0_2.a request = new qe.d0_2.a();
	try {
	    // Read-only calls carry their parameters in the URL; all others send them as a POST form
	    // body.
	    if (call.readOnly) {
		request.c();
		call.fillUrl(url);
	    } else {
		qe.t_2.a body = new qe.t_2.a();
		call.fillFormBody(body);
		request.f("POST", body.b());
	    }
	} catch (NoSuchAlgorithmException e) {
	    // The NoSuchAlgorithmException is returned as the result, not thrown.
	    return e;
	}
	request.h(url.d());
	try {
	    qe.c0_2 req = (qe.c0_2) client.a(request.a());
	    try (qe.h0_2 resp = req.a()) {
		// throttle runs after each response, before the body is parsed.
		scrobbler.throttle();
		qe.j0_2 body = resp.h;
		qe.y_2 mediaType = (body == null) ? null : body.q();
		if ((mediaType != null) &&
			"application".equalsIgnoreCase(mediaType.b) &&
			"json".equalsIgnoreCase(mediaType.c)) {
		    JSONObject json = new JSONObject(body.z());
		    // A JSON error body becomes a LASTFM ScrobbleError with its "error" code and
		    // "message". Non-JSON responses become HTTP errors built from the status.
		    result = resp.m() ? json :
			    new LastFmUtil.ScrobbleError(LastFmUtil.ScrobbleError.ErrorSource.LASTFM,
				    json.optInt("error"), json.optString("message"),
				    null);
		} else {
		    result = new LastFmUtil.ScrobbleError(LastFmUtil.ScrobbleError.ErrorSource.HTTP,
			    resp.d, resp.e, null);
		}
	    }
	} catch (IOException | JSONException e) {
	    result = e;
	}
        return result;
    }
}
