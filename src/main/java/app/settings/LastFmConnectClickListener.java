/*
 * Toggles the Last.fm connection on click. A stored session is cleared; otherwise the
 * authorization page is opened in a Custom Tab with the API key and a callback URI, followed by a
 * connecting Snackbar. It returns false when the fragment has no context or no tab could be
 * opened.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import app.json.LastFmUtil;
import app.util.AppHelpers;
import okhttp3.HttpUrl;

public final class LastFmConnectClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public LastFmConnectClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Context context = fragment.getContext();
        if (context != null) {
            SharedPreferences preferences = fragment.getSharedPreferences(context);
            if (LastFmUtil.hasSession(context, preferences)) {
                LastFmUtil.clearSession(context, preferences);
            } else {
                // The finish URI goes into the cb query parameter, and when it is null the URL is
                // built without that parameter.
                Uri finishUri = LastFmUtil.buildAuthUri().build();
                HttpUrl.Builder authUrlBuilder = new HttpUrl.Builder();
                authUrlBuilder.scheme("https");
                // The host is assembled from its labels joined by dots, and the path segments api
                // and auth follow it.
                authUrlBuilder.host(TextUtils.join(
                    ".",
                    new String[]{"www",
                                 "last.fm"}));
                authUrlBuilder.addPathSegment("api");
                authUrlBuilder.addPathSegment("auth");
                authUrlBuilder.addQueryParameter(
                    "api_key",
                    "YOUR_LASTFM_API_KEY");
                if (finishUri != null) {
                    authUrlBuilder.addQueryParameter("cb", finishUri.toString());
                }
                // A null result from openCustomTab means nothing was launched, so the click
                // reports unhandled and no Snackbar appears.
                if (AppHelpers.openCustomTab(
                    context,
                    Uri.parse(authUrlBuilder.toString())) == null) {
                    return false;
                }
                Snackbar
                    .make(fragment.getView(),
                                    R.string.snackbar_integration_lastfm_connecting,
                                    Snackbar.LENGTH_LONG)
                    .show();
            }
            return true;
        }
        return false;
    }
}
