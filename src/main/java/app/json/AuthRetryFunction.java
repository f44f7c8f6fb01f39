/*
 * Runs one Spotify request through the task. When an authenticated request fails with HTTP 401, it
 * refreshes the stored tokens and retries the request once. Checked failures are returned as the
 * result object instead of thrown. The task's preferences field is filled lazily here and then
 * passed to the token load and refresh calls.
 */
package app.json;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Objects;

import org.json.JSONException;
import okhttp3.OkHttpClient;
import com.annimon.stream.function.Function;

public final class AuthRetryFunction implements Function {
    public final SpotifyAuth.RequestTask executor;
    public final Context context;
    public final OkHttpClient client;

    public AuthRetryFunction(SpotifyAuth.RequestTask executor, Context context, OkHttpClient client) {
        this.executor = executor;
        this.context = context;
        this.client = client;
    }

    @Override
    public Object apply(Object arg) {
	SpotifyAuth.RequestTask executor = this.executor;
	Context context = this.context;
	OkHttpClient client = this.client;
	SpotifyAuth.RequestTask.ApiRequest op =
		(SpotifyAuth.RequestTask.ApiRequest) arg;
	Objects.requireNonNull(executor);
        Object result;
        try {
            result = executor.performRequest(context, client, op);
        } catch (IOException | JSONException |
                GeneralSecurityException e) {
            result = e;
        }
	if ((result instanceof SpotifyAuth.SpotifyError) &&
		op.authenticated) {
	    SpotifyAuth.SpotifyError error =
		    (SpotifyAuth.SpotifyError) result;
	    if (error.source ==
		    SpotifyAuth.SpotifyError.ErrorSource.HTTP) {
		// For HTTP-sourced errors the error field holds the status code as text, so "401" parses
		// to 401; errors from other sources skip the retry.
		int status = Integer.parseInt(error.error);
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
		    SharedPreferences preferences;
			if (executor.preferences == null) {
			    executor.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			}
			preferences = executor.preferences;
		    SpotifyAuth.JsonParsers.Tokens tokens =
			    (preferences == null) ? null :
			    SpotifyAuth.loadTokens(context, preferences);
		    // With no stored tokens there is nothing to refresh, and the original 401 error is
		    // returned.
		    if (tokens != null) {
			try {
			    SpotifyAuth.refreshTokens(context,
				tokens.refreshToken, preferences, true,
				executor.cancellationSignal);
			} catch (IOException | JSONException e) {
			    // If the refresh fails, the caller gets the original 401 error, not the refresh
			    // exception.
			    return result;
			}
			// Retry the original request
			try {
			    // The retry happens only once, so a second 401 is returned as is.
			    result = executor.performRequest(context, client, op);
			} catch (IOException | JSONException | GeneralSecurityException e) {
			    result = e;
			}
		    }
		}
	    }
	}
        return result;
    }
}
