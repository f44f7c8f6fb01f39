/*
 * Runs on the handler's thread for each result message. It drops everything once the activity's
 * cancellation signal is cancelled, then picks a branch by the PendingAction whose ordinal is
 * msg.what. The Last.fm branch unpacks a session from the first reply object and writes it to
 * preferences. The Discogs branch clears the activity's request secret. Both branches send
 * failures to showError, which swaps the shared "DIALOG" fragment for a new error dialog.
 */
package app.ui.listeners;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalrato.wfmu.activity.SettingsActivity;
import com.einzelcode.woofmoo.R;

import org.json.JSONObject;

import app.json.LastFmUtil;
import app.settings.SettingsFragment;
import dialog.MessageDialogFragment;
import discogs.DiscogsRequests;

/**
 * Receives the results of the tasks SettingsActivity starts, tagged with
 * {@link SettingsActivity.PendingAction} ordinals: the cache eviction, the Last.fm session and the
 * Discogs access token.
 */
public final class SettingsHandlerCallback implements Handler.Callback {
    /**
     * The activity whose fields this callback reads and clears; it is held for the callback's
     * whole lifetime.
     */
    public final SettingsActivity activity;

    public SettingsHandlerCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        final SettingsActivity activity = this.activity;
        // Results that arrive after onDestroy are dropped.
        if (activity.cancellationSignal.isCanceled()) {
            return true;
        }

        // msg.what must be a PendingAction ordinal; any other value throws
        // ArrayIndexOutOfBoundsException, and constants without a case here fall through to return
        // true.
        switch (SettingsActivity.PendingAction.values()[msg.what]) {
            case ON_CACHES_EVICTED: {
                // The eviction row sums the (now empty) caches again.
                final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container_settings);
                if (fragment instanceof SettingsFragment) {
                    ((SettingsFragment) fragment).startSizeTask();
                }
                break;
            }
            case ON_POST_EXECUTE_REQUEST_LASTFM_SESSION_KEY: {
                // auth.getSession answers {"session": {"name", "key", ...}}, or an error.
                final LastFmUtil.ResultHolder result = (LastFmUtil.ResultHolder) msg.obj;
                // Only data[0] is read; a null result or an empty data array gives a null reply,
                // which matches no branch below, so nothing is stored or shown.
                final Object reply = result == null || result.data.length == 0 ? null : result.data[0];
                final JSONObject session = reply instanceof JSONObject ? ((JSONObject) reply).optJSONObject("session") : null;
                // optString falls back to null when a field is missing, and the isEmpty checks
                // below also turn down an empty string.
                final String name = session == null ? null : session.optString("name", null);
                final String key = session == null ? null : session.optString("key", null);
                final SharedPreferences preferences = activity.preferences;
                // Both name and key are needed; a session lacking either is neither stored nor
                // reported as an error.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(key)) {
                    // The settings row follows the stored key through its preference listener.
                    if (preferences != null) {
                        // apply writes in the background; when preferences is null, storing is
                        // skipped without any message.
                        preferences.edit()
                                .putString("lastfm_session_name", name)
                                .putString(activity.getString(R.string.preference_integration_lastfm_session_key_key), key)
                                .apply();
                    }
                } else if (reply instanceof LastFmUtil.ScrobbleError) {
                    final LastFmUtil.ScrobbleError error = (LastFmUtil.ScrobbleError) reply;
                    // Only HTTP failures get the HTTP title; every other source shows the
                    // unknown-error title.
                    showError(error.source == LastFmUtil.ScrobbleError.ErrorSource.HTTP ? R.string.error_http_title : R.string.error_unknown,
                            error.code, error.message);
                } else if (reply instanceof Exception) {
                    // Exceptions carry no code, so 0 is shown alongside their localized message.
                    showError(R.string.error_java_title, 0, ((Exception) reply).getLocalizedMessage());
                }
                break;
            }
            case ON_POST_EXECUTE_DISCOGS_GET_ACCESS_TOKEN: {
                // The task has stored the token itself; the request secret is spent either way.
                activity.discogsRequestTokenSecret = null;
                final Object reply = msg.obj;
                // A successful reply is neither an ApiError nor an Exception, so nothing happens
                // after the secret is cleared; a null reply is handled the same way.
                if (reply instanceof DiscogsRequests.ApiError) {
                    final DiscogsRequests.ApiError error = (DiscogsRequests.ApiError) reply;
                    // Errors reported by Discogs get the Discogs title; any other source falls
                    // back to the HTTP title.
                    showError(error.source == DiscogsRequests.ApiError.ErrorSource.DISCOGS ? R.string.error_discogs_title : R.string.error_http_title,
                            error.code, error.description);
                } else if (reply instanceof Exception) {
                    showError(R.string.error_java_title, 0, ((Exception) reply).getLocalizedMessage());
                }
                break;
            }
        }
        // Returning true tells Handler the message is handled, so its own handleMessage is never
        // called, dropped results included.
        return true;
    }

    /**
     * Shows the error dialog under the tag the activity's dialogs share.
     */
    public final void showError(int titleResId, int code, String message) {
        final FragmentManager fm = activity.getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Any dialog already under "DIALOG" is removed in the same transaction that adds the new
        // one, so only one of them is ever attached.
        final Fragment existing = fm.findFragmentByTag("DIALOG");
        if (existing != null) {
            ft.remove(existing);
        }
        // The code is formatted as text into the error string along with message, which can be
        // null for an exception that has none.
        MessageDialogFragment.newInstanceWithButtons(activity.getText(titleResId),
                activity.getString(R.string.message_error_code_with_message, Integer.toString(code), message),
                null, null, null, null).showAllowingStateLoss(ft, "DIALOG");
    }
}
