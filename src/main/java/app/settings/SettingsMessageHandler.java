/*
 * Runs on the settings UI handler and turns results posted by the fragment's background tasks into
 * screen changes. msg.what selects a SettingsFragment.PostExecuteAction and msg.obj carries that
 * task's result. Each branch first checks the fragment's shared cancellationSignal, so results
 * that arrive after cancellation are dropped. The cache-size branch updates the evict-caches
 * preference, and the Last.fm, Spotify and Discogs identity branches store the single fetched
 * object on the fragment and refresh its preference. The request-token branch either opens the
 * Discogs consent page or shows an error dialog.
 */
package app.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.einzelcode.woofmoo.R;

import discogs.DiscogsRequests;
import app.json.LastFmUtil;
import app.json.SpotifyAuth;
import app.util.AppHelpers;

import dialog.MessageDialogFragment;
import okhttp3.HttpUrl;
import com.annimon.stream.Stream;

public final class SettingsMessageHandler implements Handler.Callback {
    public final SettingsFragment fragment;

    public SettingsMessageHandler(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // msg.what is used as an ordinal of PostExecuteAction, and a value outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        SettingsFragment.PostExecuteAction action
            = SettingsFragment.PostExecuteAction.values()[msg.what];
        switch (action) {
            case ON_SIZES_SUMMED: {
                if (!fragment.cancellationSignal.isCanceled()) {
                    // msg.obj must hold a boxed Long byte count here, since a null would throw on
                    // unboxing.
                    long size = (Long) msg.obj;
                    Context context = fragment.requireContext();
                    PreferenceGroup preferenceScreen = fragment.getPreferenceScreen();
                    // The size is ignored before the preference screen exists or when the
                    // evict-caches preference is absent.
                    Preference listPreference = preferenceScreen == null ? null
                        : preferenceScreen.findPreference(
                        context.getString(
                            R.string.preference_application_evict_caches_key));
                    if (listPreference != null) {
                        // A total of 0 disables eviction and shows the empty summary. Any other
                        // total, for example 2048 bytes, enables it and puts the
                        // formatShortFileSize text into the not-empty summary.
                        boolean isEmpty = size == 0;
                        boolean enabled = !isEmpty;
                        // Dependents and listeners are only notified when the state changes
                        listPreference.setEnabled(enabled);
                        listPreference.setSummary(
                            isEmpty
                                ? fragment.getText(
                                R.string.preference_application_evict_caches_summary_empty)
                                : fragment.getString(
                                R.string.preference_application_evict_caches_summary_not_empty,
                                Formatter.formatShortFileSize(context, size)));
                    }
                }
                break;
            }
            case ON_POST_EXECUTE_LASTFM_GET_USER_INFO: {
                if (!fragment.cancellationSignal.isCanceled()) {
                    Context context = fragment.getContext();
                    if (context != null) {
                        LastFmUtil.ResultHolder result
                            = (LastFmUtil.ResultHolder) msg.obj;
                        // The single non-null element of result.data is stored in lastFmUserInfo
                        // and passed on. A null result or absent data gives null, and findSingle
                        // throws if more than one element is present.
                        fragment.updateLastFmPreference(
                            context,
                            (fragment.lastFmUserInfo = Stream.ofNullable(
                                result == null ? null : result.data)
                                .withoutNulls().findSingle()
                                .orElse(null)));
                    }
                }
                break;
            }
            case ON_POST_EXECUTE_SPOTIFY_GET_USER_PROFILE: {
                if (!fragment.cancellationSignal.isCanceled()) {
                    Context context = fragment.getContext();
                    if (context != null) {
                        SpotifyAuth.Result result = (SpotifyAuth.Result) msg.obj;
                        // Same reduction as the Last.fm branch, applied to result.objects and
                        // stored in spotifyUserProfile.
                        fragment.updateSpotifyPreference(
                            context,
                            (fragment.spotifyUserProfile = Stream.ofNullable(
                                result == null ? null : result.objects)
                                .withoutNulls()
                                .findSingle()
                                .orElse(null)));
                    }
                }
                break;
            }
            case ON_POST_EXECUTE_DISCOGS_GET_IDENTITY: {
                if (!fragment.cancellationSignal.isCanceled()) {
                    Context context = fragment.getContext();
                    if (context != null) {
                        DiscogsRequests.ApiResult result
                            = (DiscogsRequests.ApiResult) msg.obj;
                        // Same reduction applied to result.objects and stored in discogsIdentity
                        // before the Discogs preference is refreshed.
                        fragment.updateDiscogsPreference(
                            context,
                            (fragment.discogsIdentity = Stream.ofNullable(
                                result == null ? null : result.objects)
                                .withoutNulls().findSingle()
                                .orElse(null)));
                    }
                }
                break;
            }
            case ON_POST_EXECUTE_DISCOGS_GET_REQUEST_TOKEN: {
                if (!fragment.cancellationSignal.isCanceled()) {
                    Context context = fragment.getContext();
                    if (context != null) {
                        // Any dialog already shown under DIALOG_TAG is removed in the same
                        // transaction that shows the new one, so only one error dialog stays on
                        // screen.
                        FragmentManager fragmentManager = fragment.getChildFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        Fragment existing
                            = fragmentManager.findFragmentByTag(SettingsFragment.DIALOG_TAG);
                        if (existing != null) {
                            transaction.remove(existing);
                        }
                        Object error = msg.obj;
                        String message;
                        int titleResId;
                        int code;
                        // Each break out of this labeled block leaves titleResId, message and code
                        // assigned, which the dialog code below relies on; the default branch
                        // returns instead.
                        gotValue:
                        {
                            // The result is classified here: a request token maps to -1, a Discogs
                            // ApiError to -2 and any other Exception to -3. Anything else, null
                            // included, maps to 0 and reaches the default branch.
                            switch (error instanceof DiscogsRequests.RequestTokenTask.OAuthToken
                                ? -1
                                : error instanceof DiscogsRequests.ApiError
                                    ? -2 : (error instanceof Exception ? -3 : 0)) {
                                case -3: {
                                    // Plain exceptions carry no error code, so they are shown with
                                    // code 0 and their localized message, which can be null.
                                    Exception exception = (Exception) error;
                                    titleResId = R.string.error_java_title;
                                    message = exception.getLocalizedMessage();
                                    code = 0;
                                    break gotValue;
                                }
                                case -2: {
                                    DiscogsRequests.ApiError apiError
                                        = (DiscogsRequests.ApiError) error;
                                    // The error source picks the dialog title, and any source
                                    // other than DISCOGS or HTTP throws.
                                    switch (apiError.source) {
                                        case DISCOGS: {
                                            titleResId
                                                = R.string.error_discogs_title;
                                            break;
                                        }
                                        case HTTP: {
                                            titleResId = R.string.error_http_title;
                                            break;
                                        }
                                        default: {
                                            throw new IllegalStateException();
                                        }
                                    }
                                    // For example, an HTTP error with code 404 yields the HTTP
                                    // title and a message filled with "404" and its description.
                                    code = apiError.code;
                                    message = apiError.description;
                                    break gotValue;
                                }
                                case -1: {
                                    DiscogsRequests.RequestTokenTask.OAuthToken oAuthToken
                                        = (DiscogsRequests.RequestTokenTask.OAuthToken) error;
                                    // The token secret goes to the listener through
                                    // onSettingChanged before the consent page opens, and without
                                    // a listener nothing happens. This case has no break, so it
                                    // falls through into default and returns.
                                    if (fragment.listener != null) {
                                        fragment.listener.onSettingChanged(
                                            fragment, oAuthToken.tokenSecret);
                                        // The consent URL is the Discogs web builder with path
                                        // oauth/authorize and the request token as the oauth_token
                                        // parameter.
                                        HttpUrl.Builder consentUrl = DiscogsRequests.wwwBuilder();
                                        consentUrl.addPathSegment("oauth");
                                        consentUrl.addPathSegment("authorize");
                                        consentUrl.addQueryParameter("oauth_token", oAuthToken.token);
                                        Uri consentUri = Uri.parse(consentUrl.toString());
                                        AppHelpers.openCustomTab(context, consentUri);
                                    }
                                }
                                // A request token never leads to an error dialog
                                default: {
                                    return true;
                                }
                            }
                        }
                        // The dialog carries only the title and the formatted code-and-message
                        // text, and every button argument is null.
                        MessageDialogFragment messageDialogFragment
                            = MessageDialogFragment
                            .newInstanceWithButtons(
                                fragment.getText(titleResId),
                                fragment.getString(
                                    R.string.message_error_code_with_message,
                                    Integer.toString(code),
                                    message),
                                null,
                                null,
                                null,
                                null);
                        // show adds the dialog to the transaction and commits it together with the
                        // removal above.
                        messageDialogFragment.show(transaction,
                                                 SettingsFragment.DIALOG_TAG);
                    }
                }
                break;
            }
            default: {
                // Actions without a branch here are rejected.
                throw new IllegalArgumentException();
            }
        }
        // Returning true tells the Handler the message was consumed.
        return true;
    }
}
