package settings;

import android.content.Context;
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
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.glide.module.WFMUAppGlideModule;
import com.einzelcode.woofmoo.R;

import json.DiscogsRequests;
import app.json.LastFmUtil;
import json.SpotifyRequests;

import app.util.AppHelpers;

import app.util2.ColorUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import task.ContextTask;

/**
 * Settings screen. Besides showing preferences, it checks the Last.fm, Discogs and Spotify
 * connections, keeps each reply across state saves, and sums cache sizes off the main thread.
 */
public final class SettingsFragment extends k1.g_2 implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String DIALOG_TAG = SettingsFragment.class.getSimpleName() + ".DIALOG";

    /**
     * The ordinals of these constants serve as message codes on uiHandler, so their order is part
     * of the contract with the handler. The Last.fm request passes the literal 1 instead of
     * calling ordinal().
     */
    public enum PostExecuteAction
    {
        ON_SIZES_SUMMED,
        ON_POST_EXECUTE_LASTFM_GET_USER_INFO,
        ON_POST_EXECUTE_SPOTIFY_GET_USER_PROFILE,
        ON_POST_EXECUTE_DISCOGS_GET_IDENTITY,
        ON_POST_EXECUTE_DISCOGS_GET_REQUEST_TOKEN,
    }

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
         * Keys live in string resources, so a constant maps to its key only through a Context.
         */
        public final int keyResId;

        PreferenceKey(@StringRes int keyResId) {
            this.keyResId = keyResId;
        }

        public String getKey(Context context) {
            return context.getString(keyResId);
        }

        /**
         * Scans every constant, resolving each key through resources, and returns the first match,
         * or null when none matches.
         */
        public static @Nullable PreferenceKey findByKey(Context context, String key) {
            v1.u_2 keys = v1.u_2.l0(values());
            z1.u_2 matching = new z1.u_2<>(keys.b, new PreferenceKeyMatcher(key, context));
            v1.r_2 optional;
            if (matching.hasNext()) {
                Object found = matching.next();
                optional = new v1.r_2<>(found);
            } else {
                optional = v1.r_2.b;
            }
            return (PreferenceKey) optional.d(null);
        }
    }

    public interface SettingsListener
    {
        boolean onPreferenceClicked(SettingsFragment fragment, Preference preference);

        void onSettingChanged(SettingsFragment fragment, String key);

        SharedPreferences getPreferences();
    }

    /**
     * Sums cache sizes on a background thread. On cancellation it returns without publishing, so a
     * partial total never reaches the UI.
     */
    public static final class SizeSummingTask extends ContextTask
    {
        public SizeSummingTask(CancellationSignal cancellationSignal) {
            super(null, cancellationSignal);
        }

        @Override
        public Object doInBackground(@Nullable Object[] params) {
            long total;
            try {
                v1.u_2 nonNullParams = v1.u_2.l0(params).z0();
                z1.d0_2 sizes = new z1.d0_2<>(nonNullParams.b, new CacheSizeCalculator(this));
                total = 0L;
                while (sizes.hasNext()) {
                    total += sizes.a();
                }
            } catch (OperationCanceledException ignore) {
                return null;
            }
            publishTotal(total);
            return null;
        }
    }

    /**
     * The stored value is honoured only while developer mode is on; otherwise defaultValue is
     * returned even if a value is stored. Example: developer mode off, stored true, default false
     * returns false.
     */
    public static boolean getBooleanPreference(Context context, PreferenceKey preferenceKey, boolean defaultValue) {
        String prefsName = k1.k_2.b(context);
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String developModeKey = context.getString(R.string.preference_developer_mode_enable_key);
        boolean developerMode = prefs.getBoolean(developModeKey, false);
        if (developerMode) {
            String key = context.getString(preferenceKey.keyResId);
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Any non-numeric string, including null, falls back to the default resource. That resource
     * must itself parse, or NumberFormatException escapes.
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

    public @Nullable SettingsListener listener;
    public boolean isActive;
    public @Nullable Object lastFmUserInfo;
    public @Nullable Object spotifyUserProfile;
    public @Nullable Object discogsIdentity;

    public final CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Receives background results, keyed by PostExecuteAction ordinals.
     */
    public final Handler uiHandler = new Handler(new SettingsMessageHandler(this));

    @Override
    public void I4(Context context) {
        super.I4(context);

        v1.u_2 objects = v1.u_2.l0(new Object[]{v, c4()});
        listener = (SettingsListener) objects.q0(SettingsListener.class).B().d(null);
    }

    /**
     * Candidates are in priority order: the listener's preferences first, then the app's named
     * file.
     */
    public final SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences[] candidates = new SharedPreferences[2];
        SettingsListener listener = this.listener;
        candidates[0] = listener != null ? listener.getPreferences() : null;
        candidates[1] = context.getSharedPreferences(k1.k_2.b(context), Context.MODE_PRIVATE);
        return (SharedPreferences) v1.u_2.l0(candidates)
                .z0()
                .B()
                .e();
    }

    /**
     * Reverses putUserInfo: JSON travels as a String and is parsed back. An unparsable string, or
     * a value of any other type, restores as null.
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
            userInfo = rawInfo instanceof Parcelable ? rawInfo : null;
        }
        return userInfo;
    }

    @Override
    public void L4(@Nullable Bundle savedInstanceState) {
        super.L4(savedInstanceState);

        // Get previously-fetched user info
        if (savedInstanceState != null) {
            // These keys must match the ones written in g5.
            lastFmUserInfo = restoreUserInfo(savedInstanceState, "LASTFM_USER_INFO");
            spotifyUserProfile = restoreUserInfo(savedInstanceState, "SPOTIFY_USER_PROFILE");
            discogsIdentity = restoreUserInfo(savedInstanceState, "DISCOGS_IDENTITY");
        }
    }

    //region Update UI from user_info tasks

    public final boolean updateDiscogsPreference(Context context, Object userIdentity) {
        Preference preference = b1(context.getString(R.string.preference_integration_discogs_access_token_key));
        if (userIdentity instanceof JSONObject) {
            String username;
            try {
                JSONObject jsonObject = (JSONObject) userIdentity;

                // REQUIRED fields
                @SuppressWarnings("UnusedVariable") int userId = jsonObject.optInt("id");
                username = jsonObject.getString("username");
                qe.w_2 resourceUrl = qe.w_2.j(jsonObject.optString("resource_url"));
                @SuppressWarnings("UnusedVariable") String consumerName = jsonObject.getString("consumer_name");
            } catch (JSONException ignore) {
                return true;
            } catch (IllegalArgumentException ignore) {
                return true;
            }

            if (preference != null) {
                preference.u(false);
                preference.setSummary(context.getString(R.string.preference_integration_discogs_access_token_summary_connected, username));
            }
        } else if (preference != null) {
            preference.u(false);
            preference.setSummary(context.getText(R.string.preference_integration_discogs_access_token_summary_error));
        }

        return true;
    }

    /**
     * Always returns true. A JSON reply must contain user.name, or the row is left unchanged. Any
     * other value, including an error from another source, shows the error summary.
     */
    public final boolean updateLastFmPreference(Context context, Object userInfo) {
        final String preferenceKey = context.getString(R.string.preference_integration_lastfm_session_key_key);
        if (userInfo instanceof JSONObject) {
            String username;
            try {
                username = ((JSONObject) userInfo)
                        .getJSONObject("user")
                        .getString("name");
            } catch (JSONException ignored) {
                return true;
            }

            Preference preference = b1(preferenceKey);
            if (preference != null) {
                preference.u(false);
                preference.setSummary(context.getString(
                        R.string.preference_integration_lastfm_session_key_summary_connected,
                        username));
            }
        } else if (userInfo instanceof LastFmUtil.ScrobbleError) {
            LastFmUtil.ScrobbleError scrobbleError = (LastFmUtil.ScrobbleError) userInfo;

            // These Last.fm error codes make the stored session unusable, so it is cleared
            if (scrobbleError.source == LastFmUtil.ScrobbleError.Source.LASTFM) {
                int code = scrobbleError.code;
                // For these Last.fm codes the stored session is cleared and the row is not touched
                // here.
                if (code == 9 || code == 10 || code == 26) {
                    LastFmUtil.clearSession(context, getSharedPreferences(q5()));
                    return true;
                }
            }

            Preference preference = b1(preferenceKey);
            if (preference != null) {
                preference.u(false);
                preference.setSummary(context.getText(R.string.preference_integration_lastfm_session_key_summary_error));
            }
        } else {
            Preference preference = b1(preferenceKey);
            if (preference != null) {
                preference.u(false);
                preference.setSummary(context.getText(R.string.preference_integration_lastfm_session_key_summary_error));
            }
        }

        return true;
    }

    public final boolean updateSpotifyPreference(Context context, Object userProfile) {
        Preference preference = b1(context.getString(R.string.preference_integration_spotify_access_token_key));
        if (userProfile instanceof JSONObject) {
            String displayName;
            try {
                JSONObject jsonObject = (JSONObject) userProfile;

                // REQUIRED fields
                String userType = jsonObject.getString("type");
                if (!"user".equals(userType)) {
                    throw new IllegalArgumentException("incorrect type");
                }
                displayName = jsonObject.isNull("display_name")
                        ? null
                        : jsonObject.getString("display_name");
                // The parsed map, URLs and list are not kept; parsing them only checks the
                // profile's shape. Any JSONException leaves the row unchanged.
                Map<String, String> externalUrls = SpotifyRequests.JsonParsers.parseStringMap(
                        jsonObject.getJSONObject("external_urls"));
                externalUrls = Collections.unmodifiableMap(externalUrls);
                qe.w_2 href = qe.w_2.j(jsonObject.getString("href"));
                @SuppressWarnings("UnusedVariable") String userId = jsonObject.getString("id");
                @SuppressWarnings("UnusedVariable") String uri = jsonObject.getString("uri");

                // OPTIONAL fields
                JSONObject followersFollowing = jsonObject.optJSONObject("followers");
                if (followersFollowing != null) {
                    qe.w_2 followersHref = followersFollowing.isNull("href")
                            ? null
                            : qe.w_2.j(followersFollowing.getString("href"));

                    @SuppressWarnings("UnusedVariable") int total = followersFollowing.getInt("total");
                }

                JSONArray images = jsonObject.optJSONArray("images");
                List<?> imagesList = images != null
                        ? Collections.unmodifiableList(SpotifyRequests.JsonParsers.parseImages(images))
                        : Collections.emptyList();
            } catch (JSONException ignore) {
                return true;
            }

            if (preference != null) {
                preference.u(false);
                preference.setSummary(context.getString(R.string.preference_integration_spotify_access_token_summary_connected, displayName));
            }
        } else if (userProfile instanceof SpotifyRequests.SpotifyError) {
            SpotifyRequests.SpotifyError err = (SpotifyRequests.SpotifyError) userProfile;
            // An error reported by Spotify itself clears the stored tokens without touching the
            // row. Errors from other sources show the error summary.
            if (err.source == SpotifyRequests.SpotifyError.Source.SPOTIFY) {
                SpotifyRequests.clearStoredTokens(context, getSharedPreferences(context));
                return true;
            }

            if (preference != null) {
                preference.u(false);
                preference.setSummary(context.getText(R.string.preference_integration_spotify_access_token_summary_error));
            }
        } else {
            if (preference != null) {
                preference.u(false);
                preference.setSummary(context.getText(R.string.preference_integration_spotify_access_token_summary_error));
            }
        }

        return true;
    }

    //endregion

    public final void putUserInfo(Bundle outState, String key, @Nullable Object value) {
        if (value instanceof JSONObject) {
            String serialized = value.toString();
            outState.putString(key, serialized);
        } else if (value instanceof Parcelable) {
            outState.putParcelable(key, (Parcelable) value);
        }
    }

    /**
     * Returns null when the fragment's signal is cancelled or no HTTP client exists. Otherwise the
     * total arrives on uiHandler under ON_SIZES_SUMMED.
     */
    @Nullable
    public AsyncTask startSizeTask()
    {
        if (cancellationSignal.isCanceled()) {
            return null;
        }

        qe.a0_2 httpClient = WFMUApplication.getHttpClient();
        if (httpClient == null) {
            return null;
        }

        SizeSummingTask sizeSummingTask = new SizeSummingTask(cancellationSignal);
        sizeSummingTask.setCallbackHandler(uiHandler, PostExecuteAction.ON_SIZES_SUMMED.ordinal());
        return sizeSummingTask.execute(httpClient, WFMUAppGlideModule.cacheDirectory);
    }

    @Override
    public void R4() {
        d0.removeCallbacks(e0);
        d0.removeMessages(1);
        if (Y) {
            PreferenceGroup prefScreen = W.h;
            if (prefScreen != null) {
                prefScreen.onDetached();
            }
        }
        X = null;
        E = true;
        // Pending results are dropped before the signal is cancelled, so nothing is delivered into
        // a destroyed view. The signal is never reset: afterwards startSizeTask returns null and
        // no new Last.fm request starts.
        uiHandler.removeCallbacksAndMessages(null);
        cancellationSignal.cancel();
    }

    @Override
    public void S4() {
        E = true;
        listener = null;
    }

    @Override
    public void g5(Bundle outState) {
        PreferenceGroup prefScreen = W.h;
        if (prefScreen != null) {
            Bundle container = new Bundle();
            prefScreen.saveHierarchyState(container);
            outState.putBundle("android:preferences", container);
        }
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

    /**
     * On start: becomes the manager's listener, applies the developer section's visibility, then
     * refreshes the integration rows.
     */
    @Override
    public void h5() {
        E = true;
        k1.k_2 preferenceManager = W;
        preferenceManager.i = this;
        preferenceManager.j = this;
        // isActive must be set before the replay at the end of this method, because
        // onSharedPreferenceChanged returns early while it is false.
        isActive = true;

        Context context = q5();
        SharedPreferences prefs = context.getSharedPreferences(k1.k_2.b(context), Context.MODE_PRIVATE);

        // Surface preference section as needed
        final boolean developerModeSurfaced = prefs.getBoolean("_developer_mode_surfaced", false);
        Preference developPreferenceCategory = b1(u4(R.string.preference_category_develop_key));
        // The adapter's lists are updated only when the visibility actually changes.
        if (developPreferenceCategory.mVisible != developerModeSurfaced) {
            developPreferenceCategory.mVisible = developerModeSurfaced;
            Preference.OnPreferenceChangeInternalListener changeListener = developPreferenceCategory.mListener;
            if (changeListener != null) {
                // Insert or remove the category in the adapter's list of visible preferences
                k1.i_2 adapter = (k1.i_2) changeListener;
                if (adapter.f.contains(developPreferenceCategory)) {
                    k1.b_2 groupController = adapter.j;
                    boolean handled;
                    // Unless this is a non-group preference with the controller flag clear, the
                    // adapter's pending rebuild is replaced by a freshly posted one. Otherwise the
                    // visible list is edited in place below.
                    if (!(developPreferenceCategory instanceof PreferenceGroup) && !groupController.c) {
                        handled = false;
                    } else {
                        k1.i_2 controllerAdapter = groupController.a_4;
                        controllerAdapter.i.removeCallbacks(controllerAdapter.k);
                        controllerAdapter.i.post(controllerAdapter.k);
                        handled = true;
                    }
                    if (!handled) {
                        if (developPreferenceCategory.mVisible) {
                            // index counts the visible preferences that come before the category
                            // in the full list f, which gives the category's slot in the visible
                            // list e. Example: A visible, B hidden, C visible before it gives
                            // index 1, so it is inserted at 2.
                            int index = -1;
                            for (Preference preference : adapter.f) {
                                if (developPreferenceCategory.equals(preference)) {
                                    break;
                                }
                                if (preference.mVisible) {
                                    index++;
                                }
                            }
                            List<Preference> visiblePreferences = adapter.e;
                            int insertAt = index + 1;
                            visiblePreferences.add(insertAt, developPreferenceCategory);
                            adapter.b.e(insertAt, 1);
                        } else {
                            // Walks the visible list and removes the first entry equal to the
                            // category. When nothing matches, the loop stops at the last index
                            // without removing anything.
                            int size = adapter.e.size();
                            int index = 0;
                            while (true) {
                                if (index >= size || developPreferenceCategory.equals(adapter.e.get(index))) {
                                    adapter.e.remove(index);
                                    adapter.k(index);
                                    break;
                                }
                                if (index == size - 1) {
                                    break;
                                }
                                index++;
                            }
                        }
                    }
                }
            }
        }

        String enableDeveloperModePreferenceKey = context.getString(R.string.preference_developer_mode_enable_key);
        boolean developerModeEnabled =
                developerModeSurfaced && prefs.getBoolean(enableDeveloperModePreferenceKey, false);
        TwoStatePreference developerModePreference = (SwitchPreferenceCompat) b1(enableDeveloperModePreferenceKey);
        // setChecked also persists the value when the preference is persistent, so the stored flag
        // is rewritten to match.
        developerModePreference.setChecked(developerModeEnabled);
        // setChecked does not call change listeners, so the callback is invoked directly to keep
        // the two in step.
        onPreferenceChange(developerModePreference, developerModeEnabled);

        SharedPreferences settingsPrefs = getSharedPreferences(context);
        // Registered on the same preferences the integration rows read, which may be the
        // listener's.
        settingsPrefs.registerOnSharedPreferenceChangeListener(this);
        v1.u_2 preferenceKeys = v1.u_2.l0(new PreferenceKey[]{
                PreferenceKey.LASTFM_SESSION_KEY,
                PreferenceKey.DISCOGS_ACCESS_TOKEN,
                PreferenceKey.SPOTIFY_ACCESS_TOKEN});
        // Replays a change for each integration key, so those rows get their title and summary as
        // soon as the screen starts.
        Iterator prefsKeys = new z1.a0_2<>(preferenceKeys.b, new ResourceLabelMapper(context));
        while (prefsKeys.hasNext()) {
            onSharedPreferenceChanged(settingsPrefs, (String) prefsKeys.next());
        }
    }

    @Override
    public void i5() {
        E = true;
        k1.k_2 preferenceManager = W;
        preferenceManager.i = null;
        preferenceManager.j = null;
        // Cleared so that changes arriving after stop are ignored.
        isActive = false;
        Context context = q5();
        context.getSharedPreferences(k1.k_2.b(context), Context.MODE_PRIVATE).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void j5(View view, @Nullable Bundle savedInstanceState) {
        // Hierarchy state saved in g5 is restored before the adapter is created.
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState.getBundle("android:preferences");
            if (container != null) {
                PreferenceGroup prefScreen = W.h;
                if (prefScreen != null) {
                    prefScreen.restoreHierarchyState(container);
                }
            }
        }

        if (Y) {
            PreferenceGroup prefScreen = W.h;
            if (prefScreen != null) {
                X.setAdapter(new k1.i_2(prefScreen));
                prefScreen.onAttached();
            }
            Runnable pendingAction = f0;
            if (pendingAction != null) {
                pendingAction.run();
                f0 = null;
            }
        }

        // Scroll to preference
        Z = true;
        String initialPreferenceKey = g.getString("INITIAL_PREFERENCE_KEY");
        if (initialPreferenceKey != null) {
            H5(initialPreferenceKey);
        }
    }

    /**
     * Acts only on the three integration keys, and only while attached and started; other known
     * keys fall through the switch.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Context context = f4();
        if (context == null) {
            return;
        }

        // Only react while started
        if (!isActive) {
            return;
        }

        PreferenceKey preferenceKey = PreferenceKey.findByKey(context, key);
        if (preferenceKey == null) {
            return;
        }

        AsyncTask<?,?,?> task = null;
        switch (preferenceKey) {
            case LASTFM_SESSION_KEY: {
                Preference preference = b1(key);
                boolean configured =
                        preference != null &&
                        LastFmUtil.hasSession(context, sharedPreferences);
                if (preference != null) {
                    validate: {
                        if (configured) {
                            if (lastFmUserInfo != null) {
                                updateLastFmPreference(context, lastFmUserInfo);
                                preference.setTitle(R.string.preference_integration_lastfm_session_key_connected_title);
                                // An unlabeled break leaves the whole switch, not the validate
                                // block, so cached user info skips the reset-to-defaults code
                                // below.
                                break;
                            } else {
                                // Validate user info asynchronously for feedback
                                CancellationSignal cancellationSignal = this.cancellationSignal;
                                Handler uiHandler = this.uiHandler;
                                // When the signal is already cancelled no request starts, task
                                // stays null and the row shows the disconnected summary.
                                if (cancellationSignal == null || !cancellationSignal.isCanceled()) {
                                    LastFmUtil.LastFmRequest lastFmRequest =
                                            new LastFmUtil.LastFmRequest(LastFmUtil.LastFmRequest.RequestMethod.USER_GET_INFO,
                                                    true, 1);
                                    try {
                                        // If signing throws, break validate jumps to the defaults
                                        // with task still null. The row then shows the connected
                                        // title with the disconnected summary.
                                        lastFmRequest.signWithSession(context, sharedPreferences);
                                    } catch (IllegalStateException ignore) {
                                        // No usable session: show the default text
                                        break validate;
                                    }
                                    LastFmUtil.ScrobbleTask scrobbleTask =
                                            new LastFmUtil.ScrobbleTask(context, cancellationSignal, null);
                                    // The literal 1 must equal
                                    // ON_POST_EXECUTE_LASTFM_GET_USER_INFO.ordinal(), that
                                    // constant's position in PostExecuteAction. Reordering the
                                    // enum would send the Last.fm reply to a different action.
                                    scrobbleTask.setCallbackHandler(uiHandler, 1);
                                    task = scrobbleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastFmRequest);
                                }
                            }
                        } else {
                            // Dropping the cached info on disconnect makes the next connection
                            // fetch fresh details.
                            lastFmUserInfo = null;
                        }
                    }

                    // Reset to defaults
                    int titleRes = !configured
                            ? R.string.preference_integration_lastfm_session_key_disconnected_title
                            : R.string.preference_integration_lastfm_session_key_connected_title;
                    preference.setTitle(titleRes);
                    @StringRes int disconnectedSummaryRes =
                            task == null
                                    ? R.string.preference_integration_lastfm_session_key_summary_disconnected
                                    : R.string.preference_integration_lastfm_session_key_summary_verifying;
                    preference.setSummary(disconnectedSummaryRes);
                    preference.u(true);
                }
                break;
            }

            case DISCOGS_ACCESS_TOKEN: {
                Preference preference = b1(key);
                if (preference != null) {
                    boolean configured = DiscogsRequests.loadAccessToken(context, sharedPreferences) != null;
                    if (configured) {
                        if (discogsIdentity != null) {
                            preference.setTitle(R.string.preference_integration_discogs_access_token_connected_title);
                            updateDiscogsPreference(context, discogsIdentity);
                            break;
                        } else {
                            // Validate user info asynchronously for feedback
                            CancellationSignal cancellationSignal = this.cancellationSignal;
                            Handler uiHandler = this.uiHandler;
                            task = DiscogsRequests.fetchIdentity(context, cancellationSignal,
                                    sharedPreferences, uiHandler, PostExecuteAction.ON_POST_EXECUTE_DISCOGS_GET_IDENTITY.ordinal(), null);
                        }
                    } else {
                        discogsIdentity = null;
                    }

                    // Reset to defaults
                    int titleRes = task == null
                            ? R.string.preference_integration_discogs_access_token_disconnected_title
                            : R.string.preference_integration_discogs_access_token_connected_title;
                    preference.setTitle(titleRes);
                    @StringRes int disconnectedSummaryRes =
                            task == null
                            ? R.string.preference_integration_discogs_access_token_summary_disconnected
                            : R.string.preference_integration_discogs_access_token_summary_verifying;
                    preference.setSummary(disconnectedSummaryRes);
                    preference.u(true);
                }
                break;
            }

            case SPOTIFY_ACCESS_TOKEN: {
                Preference preference = b1(key);
                if (preference != null) {
                    boolean configured = SpotifyRequests.loadTokens(context, sharedPreferences) != null;
                    if (configured) {
                        if (spotifyUserProfile != null) {
                            preference.setTitle(R.string.preference_integration_spotify_access_token_connected_title);
                            updateSpotifyPreference(context, spotifyUserProfile);
                            break;
                        } else {
                            // Validate user info asynchronously for feedback
                            CancellationSignal cancellationSignal = this.cancellationSignal;
                            Handler uiHandler = this.uiHandler;
                            task = SpotifyRequests.fetchCurrentUser(context, cancellationSignal,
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
                    preference.u(true);
                }
                break;
            }
        }
    }

    /**
     * Every change is accepted. Only the comment author name and email update their summaries
     * here.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        PreferenceKey preferenceKey = PreferenceKey.findByKey(q5(), preference.getKey());
        if (preferenceKey == null) {
            return true;
        }
        switch (preferenceKey) {
            case COMMENT_AUTHOR_NAME:
                // For these keys newValue must be a CharSequence, or the cast throws.
                CharSequence authorName = (CharSequence) newValue;
                CharSequence comboName = AppHelpers.valueOrDefault(authorName, x4(R.string.unspecified));
                preference.setSummary(comboName);
                // Tint the icon with a color derived from the name, if one is set
                preference.getIcon().setTintList(TextUtils.isEmpty(authorName)
                        ? null
                        : ColorStateList.valueOf(ColorUtils.generateColor(newValue, ColorUtils.Shade.PRIMARY)));
                break;
            case COMMENT_AUTHOR_EMAIL:
                CharSequence comboEmail = AppHelpers.valueOrDefault((CharSequence) newValue, x4(R.string.unspecified));
                preference.setSummary(comboEmail);
                break;
        }

        return true;
    }
}
