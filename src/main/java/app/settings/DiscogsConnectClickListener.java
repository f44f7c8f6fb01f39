/*
 * Toggles the Discogs connection when its preference is clicked. With a stored access token it
 * deletes the token and its secret. Otherwise it starts an OAuth request-token task on the thread
 * pool, whose result comes back through the fragment's uiHandler, and shows a connecting Snackbar.
 * The click counts as handled except when the fragment has no context.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.Preference;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import discogs.DiscogsRequests;
import com.annimon.stream.Stream;

public final class DiscogsConnectClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public DiscogsConnectClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Context context = fragment.getContext();
        if (context == null) return false;

        SharedPreferences preferences = fragment.getSharedPreferences(context);
        // Connected means loadAccessToken found a token in the fragment's shared preferences.
        boolean isConnected = DiscogsRequests.loadAccessToken(context,
                                                              preferences)
                              != null;
        if (isConnected) {
            SharedPreferences.Editor editor = preferences.edit();
            Stream keys = Stream.of(new String[]{
                context.getString(
                    R.string.preference_integration_discogs_access_token_key),
                "discogs_access_token_secret"});
            while (keys.iterator().hasNext()) {
                // Writing null through SharedPreferences.Editor removes the key, so both entries
                // are gone once apply runs.
                editor.putString((String) keys.iterator().next(), null);
            }
            editor.apply();
        } else {
            DiscogsRequests
                .RequestTokenTask task
                = new DiscogsRequests
                .RequestTokenTask(context,
                                  fragment.cancellationSignal,
                                  null);
            // The result is posted to the handler as a HANDLE_ERROR message
            task.setCallback(fragment.uiHandler, 4);
            // The task shares the fragment's cancellationSignal, and the message handler ignores
            // its result once that signal is canceled.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Snackbar
                .make(fragment.getView(),
                                R.string.snackbar_integration_discogs_connecting,
                                Snackbar.LENGTH_LONG)
                .show();
        }
        return true;
    }
}
