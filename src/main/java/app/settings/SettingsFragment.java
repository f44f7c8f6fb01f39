/*
 * Backs the app's settings screen: it inflates the preference XML, attaches change and click
 * listeners, and keeps the Last.fm, Discogs and Spotify rows in step with the stored credentials.
 * When a credential is present but no user info is cached, onSharedPreferenceChanged starts a
 * background request whose result comes back to uiHandler as a message keyed by a
 * PostExecuteAction ordinal, and the update methods turn that result into a title and summary.
 * Fetched user info is cached in fields and carried across recreation by onSaveInstanceState and
 * onCreate. One CancellationSignal, canceled in onDestroyView, is handed to every task started
 * here, and isActive limits reactions to shared-preference changes to the span between onStart and
 * onStop.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.glide.module.WFMUAppGlideModule;
import com.dalrato.wfmu.preference.NumberPickerPreference;
import com.einzelcode.woofmoo.R;

import discogs.DiscogsRequests;
import app.json.LastFmUtil;
import app.json.SpotifyAuth;

import app.preference.NumberPickerDialogFragment;
import app.util.AppHelpers;

import app.util2.ColorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import task.ContextTask;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

/**
 * The fragment is its own OnPreferenceChangeListener for the developer-mode and comment-author
 * rows, and its own shared-preference listener from onStart to onStop.
 */
public final class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Tag of the number picker dialog; onDisplayPreferenceDialog looks it up so that a dialog
     * already in the fragment manager is not shown a second time.
     */
    public static final String DIALOG_TAG = SettingsFragment.class.getSimpleName() + ".DIALOG";

    /**
     * Ordinals of these constants are the message codes that background tasks send to uiHandler,
     * so reordering them changes which code each result arrives with; the Last.fm request passes
     * the literal 1, which is the ordinal of ON_POST_EXECUTE_LASTFM_GET_USER_INFO.
     */
    public enum PostExecuteAction
    {
        ON_SIZES_SUMMED,
        ON_POST_EXECUTE_LASTFM_GET_USER_INFO,
        ON_POST_EXECUTE_SPOTIFY_GET_USER_PROFILE,
        ON_POST_EXECUTE_DISCOGS_GET_IDENTITY,
        ON_POST_EXECUTE_DISCOGS_GET_REQUEST_TOKEN,
    }

    /**
     * Each constant holds a string resource id rather than the key itself, so the actual
     * preference key is only known once it is resolved against a Context.
     */
    public enum PreferenceKey
    {
        SHAKE_TO_UNDO(R.string.preference_transport_shake_to_undo_key),
        DIAL_HAPTICS(R.string.preference_transport_dial_haptics_key),
        SEEK_BACKWARD_BY_ABSOLUTE(R.string.preference_transport_seek_back_duration_key),
        SEEK_FORWARD_BY_ABSOLUTE(R.string.preference_transport_seek_forward_duration_key),

        DOWNLOAD_ALLOWED_OVER_METERED(R.string.preference_network_download_allowed_over_metered_key),
        STREAM_ALLOWED_OVER_METERED(R.string.preference_network_stream_allowed_over_metered_key),

        COMMENT_AUTHOR_NAME(R.string.preference_comments_author_name_key),
        COMMENT_AUTHOR_EMAIL(R.string.preference_comments_author_email_key),
        COMMENT_UNDO_SEND_PERIOD(R.string.preference_comments_undo_send_period_key),

        NAVIGATION_ARCHIVE_INCLUDE_BOOKMARKS(R.string.preference_navigation_archive_include_bookmarks_key),
        NAVIGATION_ARCHIVE_INCLUDE_HISTORY(R.string.preference_navigation_archive_include_history_key),

        DEFAULT_NIGHT_MODE(R.string.preference_appearance_default_night_mode_key),
        AUTO_ROTATE(R.string.preference_appearance_auto_rotate_key),

        EVICT_CACHES(R.string.preference_application_evict_caches_key),

        NOTIFICATION_NEW_EPISODES(R.string.preference_notifications_new_episodes_enable_key),

        CRASHLYTICS(R.string.preference_analytics_crashlytics_enable_key),
        ANALYTICS(R.string.preference_analytics_analytics_enable_key),

        LASTFM_SESSION_KEY(R.string.preference_integration_lastfm_session_key_key),
        LASTFM_NOW_PLAYING(R.string.preference_integration_lastfm_now_playing_key),
        LASTFM_SCROBBLE(R.string.preference_integration_lastfm_scrobble_key),
        LASTFM_PREFER_LOVE(R.string.preference_integration_lastfm_prefer_love_key),

        DISCOGS_ACCESS_TOKEN(R.string.preference_integration_discogs_access_token_key),
        DISCOGS_AUTO_NOTE(R.string.preference_integration_discogs_auto_note_key),

        SPOTIFY_ACCESS_TOKEN(R.string.preference_integration_spotify_access_token_key),

        DEVELOPER_MODE_ENABLE(R.string.preference_developer_mode_enable_key),
        GEARHEAD_ITEM_ICON_URI_ENABLE(R.string.preference_develop_gearhead_uri_item_icon_enable_key),
        GEARHEAD_ITEM_ICON_BITMAP_ENABLE(R.string.preference_develop_gearhead_bitmap_item_icon_enable_key),
        GEARHEAD_SEARCH_SUPPORTED(R.string.preference_develop_gearhead_search_supported_key),
        MEDIA_METADATA_ART_ENABLE(R.string.preference_develop_media_metadata_art_enable_key),
        ;

        /**
         * String resource id whose text is the preference key stored in SharedPreferences and used
         * in the preference XML.
         */
        public final int keyResId;

        PreferenceKey(@StringRes int keyResId) {
            this.keyResId = keyResId;
        }

        /**
         * Resolves the key text each time; nothing is cached in the enum.
         */
        public String getKey(Context context) {
            return context.getString(keyResId);
        }

        /**
         * Returns the first constant, in declaration order, that PreferenceKeyMatcher accepts for
         * key, or null when none does; callers treat null as a key this fragment does not handle.
         */
        public static @Nullable PreferenceKey findByKey(Context context, String key) {
            Stream keys = Stream.of(values());
            ObjFilter matching = new ObjFilter<>(keys.iterator(), new PreferenceKeyMatcher(key, context));
            Optional optional;
            // Only the first match is taken, so if two constants resolved to the same key text the
            // earlier one would win.
            if (matching.hasNext()) {
                Object found = matching.next();
                optional = Optional.of(found);
            } else {
                optional = Optional.empty();
            }
            return (PreferenceKey) optional.orElse(null);
        }
    }

    /**
     * Implemented by the parent fragment or the activity; onAttach picks whichever is found first.
     */
    public interface SettingsListener
    {
        boolean onPreferenceClicked(SettingsFragment fragment, Preference preference);

        void onSettingChanged(SettingsFragment fragment, String key);

        /**
         * Source of the preferences the integration rows read; when it returns null,
         * getSharedPreferences falls back to the default preferences.
         */
        SharedPreferences getPreferences();
    }

    /**
     * Background task that adds up the byte sizes of its parameters and delivers the total to the
     * callback set on it, or nothing if canceled.
     */
    public static final class SizeSummingTask extends ContextTask
    {
        public SizeSummingTask(CancellationSignal cancellationSignal) {
            // No Context is passed to the task; only the cancellation signal is shared with the
            // fragment.
            super(null, cancellationSignal);
        }

        @Override
        public Object doInBackground(@Nullable Object[] params) {
            long total;
            try {
                // Null parameters are dropped before sizing, so a null cache directory simply
                // contributes nothing instead of reaching CacheSizeCalculator.
                Stream nonNullParams = Stream.of(params).withoutNulls();
                // CacheSizeCalculator maps each remaining parameter to a long size and is given
                // the task itself; the sizes are then summed in order, e.g. sizes 3 and 5 give a
                // total of 8.
                ObjMapToLong sizes = new ObjMapToLong<>(nonNullParams.iterator(), new CacheSizeCalculator(this));
                total = 0L;
                while (sizes.hasNext()) {
                    total += sizes.nextLong();
                }
            } catch (OperationCanceledException ignore) {
                return null;
            }
            // The total is delivered only after every parameter has been sized.
            deliverResult(total);
            return null;
        }
    }

    /**
     * Returns defaultValue unless developer mode is switched on in the default preferences; e.g. a
     * stored true with developer mode off still yields defaultValue. The listener's preferences
     * are not consulted here.
     */
    public static boolean getBooleanPreference(Context context, PreferenceKey preferenceKey, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String developModeKey = context.getString(R.string.preference_developer_mode_enable_key);
        boolean developerMode = prefs.getBoolean(developModeKey, false);
        if (developerMode) {
            String key = context.getString(preferenceKey.keyResId);
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Turns a stored night-mode string into an AppCompatDelegate mode, e.g. "2" gives 2; a string
     * that does not parse as an int falls back to the default-value resource, which must itself be
     * a valid integer or parseInt throws.
     */
    public static int parseNightMode(Context context, String string) {
        int nightMode;
        try {
            nightMode = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            String defaultSettingValue = context.getString(R.string.preference_appearance_default_night_mode_default_value);
            nightMode = Integer.parseInt(defaultSettingValue);
        }
        // Up to Android 9, "follow system" is replaced by the battery-saver based mode
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            nightMode = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
        }
        return nightMode;
    }

    /**
     * Set in onAttach and cleared in onDetach; null between those points and when neither host
     * implements SettingsListener.
     */
    public @Nullable SettingsListener listener;
    /**
     * True only between onStart and onStop; onSharedPreferenceChanged returns early while it is
     * false.
     */
    public boolean isActive;
    /**
     * Cached results of the user-info requests, each either a JSONObject or a Parcelable such as
     * an error object; a non-null value lets the matching row be filled without a new request.
     */
    public @Nullable Object lastFmUserInfo;
    public @Nullable Object spotifyUserProfile;
    public @Nullable Object discogsIdentity;

    /**
     * One signal for the whole fragment lifetime; once canceled in onDestroyView it stays
     * canceled, so startSizeTask returns null from then on.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Receives task results as messages whose codes are PostExecuteAction ordinals and passes them
     * to SettingsMessageHandler.
     */
    public final Handler uiHandler = new Handler(new SettingsMessageHandler(this));

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Parent fragment is listed before the activity, so a parent implementing SettingsListener
        // takes precedence over the activity.
        Stream objects = Stream.of(new Object[]{getParentFragment(), getActivity()});
        listener = (SettingsListener) objects.select(SettingsListener.class).findFirst().orElse(null);
    }

    /**
     * Uses the listener's preferences when a listener exists and supplies them, otherwise the
     * default shared preferences of context.
     */
    public final SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences[] candidates = new SharedPreferences[2];
        SettingsListener listener = this.listener;
        candidates[0] = listener != null ? listener.getPreferences() : null;
        candidates[1] = PreferenceManager.getDefaultSharedPreferences(context);
        // Candidates are tried in array order after nulls are removed, so index 0 wins whenever it
        // is present.
        return (SharedPreferences) Stream.of(candidates)
                .withoutNulls()
                .findFirst()
                .orElseThrow();
    }

    /**
     * Reverses putUserInfo: a String is parsed back into a JSONObject and a Parcelable is returned
     * as is; a missing key, an unparsable string or any other type yields null.
     */
    public final @Nullable Object restoreUserInfo(Bundle savedInstanceState, String key) {
        Object userInfo;
        Object rawInfo = savedInstanceState.get(key);
        if (rawInfo instanceof String) {
            userInfo = null;
            try {
                userInfo = new JSONObject((String) rawInfo);
            } catch (JSONException ignored) {
            }
        } else {
            // Error objects are saved as Parcelables by putUserInfo, so they come back through
            // this branch.
            userInfo = rawInfo instanceof Parcelable ? rawInfo : null;
        }
        return userInfo;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get previously-fetched user info
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            lastFmUserInfo = restoreUserInfo(savedInstanceState, "LASTFM_USER_INFO");
            // A missing entry leaves the field null, which later triggers a fresh request for that
            // integration.
            spotifyUserProfile = restoreUserInfo(savedInstanceState, "SPOTIFY_USER_PROFILE");
            discogsIdentity = restoreUserInfo(savedInstanceState, "DISCOGS_IDENTITY");
        }
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        Context context = requireContext();
        // The preference hierarchy must exist before the findPreference calls below, which
        // dereference their results without null checks.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // The intents in the XML name no package; they are aimed at this app's own activities.
        String packageName = context.getPackageName();
        // Every preference, including those nested in categories, is visited;
        // PreferenceFieldExtractor maps each to a value, preferences yielding null are skipped,
        // and only values accepted by ImplicitIntentPredicate get the package set.
        Stream.of(collectPreferences(getPreferenceScreen(), new ArrayList<Preference>()))
                .map(PreferenceFieldExtractor.INSTANCE)
                .withoutNulls()
                .filter(ImplicitIntentPredicate.INSTANCE)
                .forEach(intent -> ((Intent) intent).setPackage(packageName));

        // Night mode and crashlytics use shared stateless listener instances, while the
        // orientation listener is given this fragment.
        findPreference(getString(R.string.preference_appearance_default_night_mode_key))
                .setOnPreferenceChangeListener(ListPreferenceChangeListener.INSTANCE);
        findPreference(getString(R.string.preference_appearance_auto_rotate_key))
                .setOnPreferenceChangeListener(new OrientationPreferenceListener(this));
        findPreference(getString(R.string.preference_analytics_crashlytics_enable_key))
                .setOnPreferenceChangeListener(AnalyticsPreferenceListener.INSTANCE);
        // The developer-mode switch reports changes to onPreferenceChange of this fragment.
        findPreference(getString(R.string.preference_developer_mode_enable_key))
                .setOnPreferenceChangeListener(this);

        // Summaries of the comment author fields follow their values
        Stream authorKeys = Stream.of(new PreferenceKey[]{
                PreferenceKey.COMMENT_AUTHOR_NAME,
                PreferenceKey.COMMENT_AUTHOR_EMAIL});
        // Each PreferenceKey is mapped by ResourceKeyMapper to the key string used to look up its
        // EditTextPreference.
        Iterator authorPrefsKeys = new ObjMap<>(authorKeys.iterator(), new ResourceKeyMapper(context));
        while (authorPrefsKeys.hasNext()) {
            EditTextPreference preference = findPreference((String) authorPrefsKeys.next());
            preference.setOnPreferenceChangeListener(this);
            // Runs the change handler once with the stored text so the summary and icon tint are
            // correct before the user edits anything.
            onPreferenceChange(preference, preference.getText());
        }

        // Connecting and disconnecting the integrations
        findPreference(getString(R.string.preference_integration_lastfm_session_key_key))
                .setOnPreferenceClickListener(new LastFmConnectClickListener(this));
        findPreference(getString(R.string.preference_integration_discogs_access_token_key))
                .setOnPreferenceClickListener(new DiscogsConnectClickListener(this));
        findPreference(getString(R.string.preference_integration_spotify_access_token_key))
                .setOnPreferenceClickListener(new SpotifyConnectClickListener(this));

        // About and the privacy policy are opened by the listener
        PreferenceClickDelegate clickDelegate = new PreferenceClickDelegate(this);
        // Both keys are resolved to strings and the matching rows share one click delegate.
        Iterator miscellaneousKeys = IntStream.of(R.string.preference_miscellaneous_about_key,
                R.string.preference_miscellaneous_privacy_policy_key).mapToObj(new StringResourceProvider(this)).iterator();
        while (miscellaneousKeys.hasNext()) {
            findPreference((String) miscellaneousKeys.next()).setOnPreferenceClickListener(clickDelegate);
        }

        // The eviction row shows the cache sizes once they are summed
        startSizeTask();
    }

    /**
     * Adds the preferences of group and of every group within it to out, depth first.
     */
    public static List<Preference> collectPreferences(PreferenceGroup group, List<Preference> out) {
        // Iterates by index over the group's direct children, adding each before descending into
        // it, so a category appears in out ahead of its own preferences.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            out.add(preference);
            if (preference instanceof PreferenceGroup) {
                // Recursion depth equals the nesting depth of the preference groups; out is the
                // same list throughout and is also the return value.
                collectPreferences((PreferenceGroup) preference, out);
            }
        }
        return out;
    }

    /**
     * NumberPickerPreference has its own dialog; the other dialog preferences use the library's.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (!(preference instanceof NumberPickerPreference)) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        // A dialog already shown, e.g. restored after recreation, is not stacked again.
        if (fragmentManager.findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }

        // The dialog finds its preference through the "key" argument and reports back through the
        // target fragment set below.
        NumberPickerDialogFragment dialog = new NumberPickerDialogFragment();
        Bundle arguments = new Bundle(1);
        arguments.putString("key", preference.getKey());
        dialog.setArguments(arguments);
        // Request code 0 is passed; the dialog is tied to this fragment as its target.
        dialog.setTargetFragment(this, 0);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    //region Update UI from user_info tasks

    public final boolean updateDiscogsPreference(Context context, Object userIdentity) {
        // Shows the Discogs user name when userIdentity is a JSONObject with the required fields;
        // any other object shows the error summary. Always returns true.
        Preference preference = findPreference(context.getString(R.string.preference_integration_discogs_access_token_key));
        if (userIdentity instanceof JSONObject) {
            String username;
            try {
                JSONObject jsonObject = (JSONObject) userIdentity;

                // REQUIRED fields
                @SuppressWarnings("UnusedVariable") int userId = jsonObject.optInt("id");
                // username and consumer_name must be strings and resource_url must parse as an
                // HTTP or HTTPS URL; otherwise the method returns before touching the row.
                username = jsonObject.getString("username");
                // HttpUrl.get throws IllegalArgumentException for text it cannot parse, which is
                // caught below.
                HttpUrl resourceUrl = HttpUrl.get(jsonObject.optString("resource_url"));
                @SuppressWarnings("UnusedVariable") String consumerName = jsonObject.getString("consumer_name");
            } catch (JSONException ignore) {
                // A malformed identity leaves the row's title and summary as they were, e.g. the
                // verifying text.
                return true;
            } catch (IllegalArgumentException ignore) {
                return true;
            }

            if (preference != null) {
                // False re-enables dependent preferences, which onSharedPreferenceChanged disables
                // while the connection is unverified.
                preference.notifyDependencyChange(false);
                preference.setSummary(context.getString(R.string.preference_integration_discogs_access_token_summary_connected, username));
            }
        } else if (preference != null) {
            // Any non-JSON value, such as an error result from the request, also re-enables the
            // dependents but shows the error text.
            preference.notifyDependencyChange(false);
            preference.setSummary(context.getText(R.string.preference_integration_discogs_access_token_summary_error));
        }

        return true;
    }

    /**
     * Handles three cases: a JSONObject gives the connected summary with the user name, a
     * ScrobbleError either clears the session or shows the error summary, and anything else shows
     * the error summary. Always returns true.
     */
    public final boolean updateLastFmPreference(Context context, Object userInfo) {
        final String preferenceKey = context.getString(R.string.preference_integration_lastfm_session_key_key);
        if (userInfo instanceof JSONObject) {
            String username;
            try {
                // The user name is read from the nested user object's name field; if either is
                // missing the row is left unchanged.
                username = ((JSONObject) userInfo)
                        .getJSONObject("user")
                        .getString("name");
            } catch (JSONException ignored) {
                return true;
            }

            Preference preference = findPreference(preferenceKey);
            if (preference != null) {
                preference.notifyDependencyChange(false);
                preference.setSummary(context.getString(
                        R.string.preference_integration_lastfm_session_key_summary_connected,
                        username));
            }
        } else if (userInfo instanceof LastFmUtil.ScrobbleError) {
            LastFmUtil.ScrobbleError scrobbleError = (LastFmUtil.ScrobbleError) userInfo;

            // These Last.fm error codes make the stored session unusable, so it is cleared
            if (scrobbleError.source == LastFmUtil.ScrobbleError.ErrorSource.LASTFM) {
                int code = scrobbleError.code;
                // Only these three codes, and only when the error came from Last.fm itself, clear
                // the session; every other error keeps it and shows the error summary.
                if (code == 9 || code == 10 || code == 26) {
                    // Returns right after clearing, leaving the row's text to whatever the
                    // resulting preference change produces.
                    LastFmUtil.clearSession(context, getSharedPreferences(requireContext()));
                    return true;
                }
            }

            Preference preference = findPreference(preferenceKey);
            if (preference != null) {
                preference.notifyDependencyChange(false);
                preference.setSummary(context.getText(R.string.preference_integration_lastfm_session_key_summary_error));
            }
        } else {
            // Non-JSON, non-error values, including null, are treated as a failure.
            Preference preference = findPreference(preferenceKey);
            if (preference != null) {
                preference.notifyDependencyChange(false);
                preference.setSummary(context.getText(R.string.preference_integration_lastfm_session_key_summary_error));
            }
        }

        return true;
    }

    /**
     * Shows the Spotify display name when userProfile is a JSONObject with the required
     * user-profile fields; a SpotifyError from Spotify clears the stored tokens, and other values
     * show the error summary. Always returns true.
     */
    public final boolean updateSpotifyPreference(Context context, Object userProfile) {
        Preference preference = findPreference(context.getString(R.string.preference_integration_spotify_access_token_key));
        if (userProfile instanceof JSONObject) {
            String displayName;
            try {
                JSONObject jsonObject = (JSONObject) userProfile;

                // REQUIRED fields
                String userType = jsonObject.getString("type");
                // Only profiles whose type is the literal "user" are accepted.
                if (!"user".equals(userType)) {
                    throw new IllegalArgumentException("incorrect type");
                }
                // A JSON null display_name is allowed and is passed to the connected summary as
                // null.
                displayName = jsonObject.isNull("display_name")
                        ? null
                        : jsonObject.getString("display_name");
                // external_urls, href, id and uri must all be present; reading them here makes a
                // profile lacking any of them fail with a JSONException.
                Map<String, String> externalUrls = SpotifyAuth.JsonParsers.parseStringMap(
                        jsonObject.getJSONObject("external_urls"));
                externalUrls = Collections.unmodifiableMap(externalUrls);
                HttpUrl href = HttpUrl.get(jsonObject.getString("href"));
                @SuppressWarnings("UnusedVariable") String userId = jsonObject.getString("id");
                @SuppressWarnings("UnusedVariable") String uri = jsonObject.getString("uri");

                // OPTIONAL fields
                JSONObject followersFollowing = jsonObject.optJSONObject("followers");
                // followers is optional, but when present its total must be an int and a non-null
                // href must parse as a URL.
                if (followersFollowing != null) {
                    HttpUrl followersHref = followersFollowing.isNull("href")
                            ? null
                            : HttpUrl.get(followersFollowing.getString("href"));

                    @SuppressWarnings("UnusedVariable") int total = followersFollowing.getInt("total");
                }

                JSONArray images = jsonObject.optJSONArray("images");
                List<?> imagesList = images != null
                        ? Collections.unmodifiableList(SpotifyAuth.JsonParsers.parseImages(images))
                        : Collections.emptyList();
            } catch (JSONException ignore) {
                // A JSONException leaves the row unchanged.
                return true;
            }

            if (preference != null) {
                preference.notifyDependencyChange(false);
                preference.setSummary(context.getString(R.string.preference_integration_spotify_access_token_summary_connected, displayName));
            }
        } else if (userProfile instanceof SpotifyAuth.SpotifyError) {
            SpotifyAuth.SpotifyError err = (SpotifyAuth.SpotifyError) userProfile;
            // Errors raised by Spotify itself drop the stored tokens; errors from other sources
            // keep them and only show the error text.
            if (err.source == SpotifyAuth.SpotifyError.ErrorSource.SPOTIFY) {
                SpotifyAuth.clearStoredTokens(context, getSharedPreferences(context));
                return true;
            }

            if (preference != null) {
                preference.notifyDependencyChange(false);
                preference.setSummary(context.getText(R.string.preference_integration_spotify_access_token_summary_error));
            }
        } else {
            if (preference != null) {
                preference.notifyDependencyChange(false);
                preference.setSummary(context.getText(R.string.preference_integration_spotify_access_token_summary_error));
            }
        }

        return true;
    }

    //endregion

    public final void putUserInfo(Bundle outState, String key, @Nullable Object value) {
        // Only JSONObject and Parcelable values are written; any other type is silently skipped,
        // so restoreUserInfo later sees no entry and returns null.
        if (value instanceof JSONObject) {
            String serialized = value.toString();
            outState.putString(key, serialized);
        } else if (value instanceof Parcelable) {
            outState.putParcelable(key, (Parcelable) value);
        }
    }

    @Nullable
    public AsyncTask startSizeTask()
    {
        // After onDestroyView has canceled the signal no new task is started, and null is
        // returned.
        if (cancellationSignal.isCanceled()) {
            return null;
        }

        // Without an HTTP client there is nothing to size and no task is started.
        OkHttpClient httpClient = WFMUApplication.getHttpClient();
        if (httpClient == null) {
            return null;
        }

        SizeSummingTask sizeSummingTask = new SizeSummingTask(cancellationSignal);
        // The summed total arrives at uiHandler with the ON_SIZES_SUMMED ordinal as its message
        // code.
        sizeSummingTask.setCallback(uiHandler, PostExecuteAction.ON_SIZES_SUMMED.ordinal());
        // Both the HTTP client and the Glide cache directory are passed as parameters, so the
        // delivered total covers both; a null directory is dropped by the task.
        return sizeSummingTask.execute(httpClient, WFMUAppGlideModule.cacheDirectory);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending task results are discarded first, so none reaches the handler after the view is
        // gone.
        uiHandler.removeCallbacksAndMessages(null);
        // Canceling the shared signal affects every task started with it, and blocks new size
        // tasks.
        cancellationSignal.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to its host after detaching.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value is saved under the key that onCreate reads back.
        if (lastFmUserInfo != null) {
            putUserInfo(outState, "LASTFM_USER_INFO", lastFmUserInfo);
        }
        if (spotifyUserProfile != null) {
            putUserInfo(outState, "SPOTIFY_USER_PROFILE", spotifyUserProfile);
        }
        if (discogsIdentity != null) {
            putUserInfo(outState, "DISCOGS_IDENTITY", discogsIdentity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the replay below, since onSharedPreferenceChanged ignores calls while
        // isActive is false.
        isActive = true;

        Context context = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Surface preference section as needed
        final boolean developerModeSurfaced = prefs.getBoolean("_developer_mode_surfaced", false);
        Preference developPreferenceCategory = findPreference(getString(R.string.preference_category_develop_key));
        // The develop category is hidden unless the hidden surfaced flag has been set in the
        // default preferences.
        developPreferenceCategory.setVisible(developerModeSurfaced);

        String enableDeveloperModePreferenceKey = context.getString(R.string.preference_developer_mode_enable_key);
        // Developer mode counts as on only when its section is surfaced and its switch is on; e.g.
        // surfaced false with the switch stored as true gives false.
        boolean developerModeEnabled =
                developerModeSurfaced && prefs.getBoolean(enableDeveloperModePreferenceKey, false);
        TwoStatePreference developerModePreference = (SwitchPreferenceCompat) findPreference(enableDeveloperModePreferenceKey);
        developerModePreference.setChecked(developerModeEnabled);
        // Runs the change handler for the switch's shown value, as happens for the comment-author
        // rows.
        onPreferenceChange(developerModePreference, developerModeEnabled);

        SharedPreferences settingsPrefs = getSharedPreferences(context);
        // Registered on the same preferences that getSharedPreferences returns, which the
        // integration rows read.
        settingsPrefs.registerOnSharedPreferenceChangeListener(this);
        Stream preferenceKeys = Stream.of(new PreferenceKey[]{
                PreferenceKey.LASTFM_SESSION_KEY,
                PreferenceKey.DISCOGS_ACCESS_TOKEN,
                PreferenceKey.SPOTIFY_ACCESS_TOKEN});
        // ResourceLabelMapper maps each PreferenceKey to the key string passed to
        // onSharedPreferenceChanged.
        Iterator prefsKeys = new ObjMap<>(preferenceKeys.iterator(), new ResourceLabelMapper(context));
        while (prefsKeys.hasNext()) {
            // Replays a change for each integration key so their rows reflect the current
            // credentials and cached user info each time the fragment starts.
            onSharedPreferenceChanged(settingsPrefs, (String) prefsKeys.next());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here on, preference changes are ignored until the next onStart.
        isActive = false;
        Context context = requireContext();
        // Unregisters from the default shared preferences.
        PreferenceManager.getDefaultSharedPreferences(context).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Hierarchy state saved in onSaveInstanceState is restored before the adapter is created.
        super.onViewCreated(view, savedInstanceState);

        // Scroll to preference
        String initialPreferenceKey = getArguments().getString("INITIAL_PREFERENCE_KEY");
        if (initialPreferenceKey != null) {
            // Handles a key set through setInitialPreferenceKey before the view existed.
            scrollToPreference(initialPreferenceKey);
        }
    }

    /**
     * Scrolls to the preference with the given key: at once when the list exists, otherwise when
     * the view is created.
     */
    public final void setInitialPreferenceKey(String key) {
        // Stores the key in the arguments so it survives recreation and is applied by
        // onViewCreated.
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle(1);
            setArguments(arguments);
        }
        arguments.putString("INITIAL_PREFERENCE_KEY", key);
        // With a view present the list already exists, so the scroll happens now instead of
        // waiting for onViewCreated.
        if (getView() != null) {
            scrollToPreference(key);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // No context means the fragment is not attached, and the resources needed below cannot be
        // read.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Only react while started
        if (!isActive) {
            // Changes while stopped are skipped; onStart replays the integration keys to catch up.
            return;
        }

        // Keys that no PreferenceKey matches are ignored.
        PreferenceKey preferenceKey = PreferenceKey.findByKey(context, key);
        if (preferenceKey == null) {
            return;
        }

        AsyncTask<?,?,?> task = null;
        switch (preferenceKey) {
            // Last.fm row: with a session and cached info the row is filled at once; with a
            // session but no info a user-info request is started and the row shows verifying;
            // without a session the cache is cleared and the row shows disconnected.
            case LASTFM_SESSION_KEY: {
                Preference preference = findPreference(key);
                // configured also requires the row to exist; when it does not, the case does
                // nothing.
                boolean configured =
                        preference != null &&
                        LastFmUtil.hasSession(context, sharedPreferences);
                if (preference != null) {
                    validate: {
                        if (configured) {
                            if (lastFmUserInfo != null) {
                                updateLastFmPreference(context, lastFmUserInfo);
                                preference.setTitle(R.string.preference_integration_lastfm_session_key_connected_title);
                                // An unlabeled break leaves the whole switch, skipping the reset
                                // to defaults so the filled-in summary stays.
                                break;
                            } else {
                                // Validate user info asynchronously for feedback
                                CancellationSignal cancellationSignal = this.cancellationSignal;
                                Handler uiHandler = this.uiHandler;
                                // No request is started once the signal is canceled, which leaves
                                // task null and shows the disconnected summary.
                                if (cancellationSignal == null || !cancellationSignal.isCanceled()) {
                                    LastFmUtil.LastFmRequest lastFmRequest =
                                            new LastFmUtil.LastFmRequest(LastFmUtil.LastFmRequest.RequestMethod.USER_GET_INFO,
                                                    true, 1);
                                    try {
                                        lastFmRequest.signWithSession(context, sharedPreferences);
                                    } catch (IllegalStateException ignore) {
                                        // No usable session: show the default text
                                        break validate;
                                    }
                                    LastFmUtil.ScrobbleTask scrobbleTask =
                                            new LastFmUtil.ScrobbleTask(context, cancellationSignal, null);
                                    // Code 1 is the ordinal of
                                    // ON_POST_EXECUTE_LASTFM_GET_USER_INFO, so the result is
                                    // handled as Last.fm user info.
                                    scrobbleTask.setCallback(uiHandler, 1);
                                    // Runs on the thread pool; a non-null task makes the summary
                                    // below show the verifying text.
                                    task = scrobbleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastFmRequest);
                                }
                            }
                        } else {
                            // A cleared session also drops the cached user info so a later session
                            // is checked again.
                            lastFmUserInfo = null;
                        }
                    }

                    // Reset to defaults
                    int titleRes = !configured
                            ? R.string.preference_integration_lastfm_session_key_disconnected_title
                            : R.string.preference_integration_lastfm_session_key_connected_title;
                    // Title follows the session, while the summary follows whether a request was
                    // started; e.g. a session that cannot be signed gives the connected title with
                    // the disconnected summary.
                    preference.setTitle(titleRes);
                    // Despite its name, this holds either the disconnected or the verifying
                    // summary.
                    @StringRes int disconnectedSummaryRes =
                            task == null
                                    ? R.string.preference_integration_lastfm_session_key_summary_disconnected
                                    : R.string.preference_integration_lastfm_session_key_summary_verifying;
                    preference.setSummary(disconnectedSummaryRes);
                    // Dependents stay disabled until a verified result reaches
                    // updateLastFmPreference, which re-enables them.
                    preference.notifyDependencyChange(true);
                }
                break;
            }

            case DISCOGS_ACCESS_TOKEN: {
                Preference preference = findPreference(key);
                if (preference != null) {
                    // A stored access token counts as configured; whether it is still valid is
                    // settled by the identity request.
                    boolean configured = DiscogsRequests.loadAccessToken(context, sharedPreferences) != null;
                    if (configured) {
                        if (discogsIdentity != null) {
                            preference.setTitle(R.string.preference_integration_discogs_access_token_connected_title);
                            updateDiscogsPreference(context, discogsIdentity);
                            // Leaves the switch so the summary set by updateDiscogsPreference is
                            // kept.
                            break;
                        } else {
                            // Validate user info asynchronously for feedback
                            CancellationSignal cancellationSignal = this.cancellationSignal;
                            Handler uiHandler = this.uiHandler;
                            // The identity result arrives at uiHandler with the
                            // ON_POST_EXECUTE_DISCOGS_GET_IDENTITY ordinal; if this returns null
                            // the row falls back to the disconnected texts below.
                            task = DiscogsRequests.fetchIdentity(context, cancellationSignal,
                                    sharedPreferences, uiHandler, PostExecuteAction.ON_POST_EXECUTE_DISCOGS_GET_IDENTITY.ordinal(), null);
                        }
                    } else {
                        // Without a token the cached identity is dropped so a later token triggers
                        // a fresh request.
                        discogsIdentity = null;
                    }

                    // Reset to defaults
                    int titleRes = task == null
                            ? R.string.preference_integration_discogs_access_token_disconnected_title
                            : R.string.preference_integration_discogs_access_token_connected_title;
                    // Unlike the Last.fm row, both the title and summary here depend on whether a
                    // request is running, e.g. a token with a running request gives the connected
                    // title with the verifying summary.
                    preference.setTitle(titleRes);
                    @StringRes int disconnectedSummaryRes =
                            task == null
                            ? R.string.preference_integration_discogs_access_token_summary_disconnected
                            : R.string.preference_integration_discogs_access_token_summary_verifying;
                    preference.setSummary(disconnectedSummaryRes);
                    // Dependents stay disabled until updateDiscogsPreference re-enables them.
                    preference.notifyDependencyChange(true);
                }
                break;
            }

            case SPOTIFY_ACCESS_TOKEN: {
                Preference preference = findPreference(key);
                if (preference != null) {
                    // Stored tokens count as configured; the profile request checks whether they
                    // are accepted.
                    boolean configured = SpotifyAuth.loadTokens(context, sharedPreferences) != null;
                    if (configured) {
                        if (spotifyUserProfile != null) {
                            preference.setTitle(R.string.preference_integration_spotify_access_token_connected_title);
                            updateSpotifyPreference(context, spotifyUserProfile);
                            break;
                        } else {
                            // Validate user info asynchronously for feedback
                            CancellationSignal cancellationSignal = this.cancellationSignal;
                            Handler uiHandler = this.uiHandler;
                            // The profile arrives at uiHandler with the
                            // ON_POST_EXECUTE_SPOTIFY_GET_USER_PROFILE ordinal and is handled by
                            // updateSpotifyPreference.
                            task = SpotifyAuth.fetchCurrentUser(context, cancellationSignal,
                                    sharedPreferences, uiHandler, PostExecuteAction.ON_POST_EXECUTE_SPOTIFY_GET_USER_PROFILE.ordinal(), null);
                        }
                    } else {
                        spotifyUserProfile = null;
                    }

                    // Reset to defaults
                    int titleRes = task == null
                            ? R.string.preference_integration_spotify_access_token_disconnected_title
                            : R.string.preference_integration_spotify_access_token_connected_title;
                    preference.setTitle(titleRes);
                    @StringRes int disconnectedSummaryRes =
                            task == null
                                    ? R.string.preference_integration_spotify_access_token_summary_disconnected
                                    : R.string.preference_integration_spotify_access_token_summary_verifying;
                    preference.setSummary(disconnectedSummaryRes);
                    preference.notifyDependencyChange(true);
                }
                break;
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Unknown keys, and keys with no case below such as developer mode, accept the new value
        // without further work.
        PreferenceKey preferenceKey = PreferenceKey.findByKey(requireContext(), preference.getKey());
        if (preferenceKey == null) {
            return true;
        }
        switch (preferenceKey) {
            case COMMENT_AUTHOR_NAME:
                CharSequence authorName = (CharSequence) newValue;
                // An empty or missing name shows the unspecified text as the summary.
                CharSequence comboName = AppHelpers.valueOrDefault(authorName, getText(R.string.unspecified));
                preference.setSummary(comboName);
                // Tint the icon with a color derived from the name, if one is set
                preference.getIcon().setTintList(TextUtils.isEmpty(authorName)
                        ? null
                        : ColorStateList.valueOf(ColorUtils.colorForKey(newValue, ColorUtils.Palette.PRIMARY)));
                // The tint is cleared for an empty name, so the icon shows its own colors.
                break;
            case COMMENT_AUTHOR_EMAIL:
                CharSequence comboEmail = AppHelpers.valueOrDefault((CharSequence) newValue, getText(R.string.unspecified));
                preference.setSummary(comboEmail);
                break;
        }

        // Returning true always lets the new value be stored.
        return true;
    }
}
