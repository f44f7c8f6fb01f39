/*
 * Settings screen that hosts a SettingsFragment and reacts to intents, preference taps and
 * activity results. onCreate restores saved state, puts the SettingsFragment in the container and
 * hands the launching intent to handleIntent once that fragment is in place; onNewIntent repeats
 * only the last step. handleIntent finishes the Discogs and Last.fm OAuth callbacks on background
 * tasks and starts cache eviction, while onActivityResult handles the Spotify login result.
 * Background work shares the handler and cancellationSignal made in the constructor, and onDestroy
 * clears and cancels both. Spotify connection changes are watched through a preference listener
 * registered only between onStart and onStop.
 */
package com.dalrato.wfmu.activity;

import com.bumptech.glide.Glide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import app.constants.IntentKeys;
import dialog.DialogCallbacks;
import dialog.MessageDialogFragment;
import discogs.DiscogsRequests;
import app.json.LastFmUtil;
import app.json.SpotifyAuth;
import app.settings.AboutFragment;
import app.settings.SettingsFragment;
import task.ContextTask;
import app.ui.listeners.SettingsHandlerCallback;
import app.ui.listeners.SettingsIntentTask;
import app.ui.listeners.SettingsStringArrayFactory;
import app.ui.listeners.SettingsUpperCaseMapper;
import app.ui.listeners.ThemedActivity;
import app.util.AppHelpers;
import app.webview.WebFragment;

import com.bumptech.glide.util.Util;

import com.dalrato.wfmu.app.WFMUApplication;
import com.einzelcode.woofmoo.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.spotify.sdk.android.auth.LoginActivity;

import androidx.preference.PreferenceManager;

import androidx.core.view.ViewCompat;

import okhttp3.Cache;
import okhttp3.HttpUrl;

import com.annimon.stream.Stream;

import com.annimon.stream.function.ToIntFunction;

import androidx.fragment.app.FragmentManager;

import com.annimon.stream.operator.ObjMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import com.spotify.sdk.android.auth.AuthorizationResponse;

/**
 * Exposes user preferences, and processes various user actions.
 *
 * @see SettingsFragment
 */
public final class SettingsActivity
        extends ThemedActivity
        implements SettingsFragment.SettingsListener, FragmentManager.OnBackStackChangedListener, MessageDialogFragment.Listener,
                   SharedPreferences.OnSharedPreferenceChangeListener
{
    /*
     * Constants/types
     */

    public static final HttpUrl privacyPolicyConfig;

    /**
     * Intent extra naming the preference that should gain initial focus.
     */
    public static final String preferenceKeyPrefix;

    static
    {
        // The segments are appended after whatever path the developer URL builder already holds,
        // so the URL ends in assets/woofmoo/privacy.html.
        final HttpUrl.Builder urlBuilder = WFMUApplication.newDeveloperUrlBuilder();
        urlBuilder.addPathSegment("assets");
        urlBuilder.addPathSegment("woofmoo");
        urlBuilder.addPathSegment("privacy.html");
        privacyPolicyConfig = urlBuilder.build();

        // the key prefix followed by the mapped "PREFERENCE_KEY", joined with "."
        final String[] keyParts = {"PREFERENCE_KEY"};
        final Stream prefixStream = Stream.of(new String[]{IntentKeys.extraKey});
        final Stream keyStream = Stream.of(keyParts);
        final SettingsUpperCaseMapper mapper = SettingsUpperCaseMapper.INSTANCE;
        // Stream.concat keeps order, so IntentKeys.extraKey comes first and the mapped
        // "PREFERENCE_KEY" second, with one "." between them.
        preferenceKeyPrefix = TextUtils.join(".", Stream.concat(prefixStream, keyStream.map(mapper))
                .toArray(SettingsStringArrayFactory.INSTANCE));
    }

    /*
     * Variables
     */

    public final CancellationSignal cancellationSignal;
    /**
     * The handler is handed to background tasks through setCallback, and cancellationSignal goes
     * to the Discogs, Spotify and cache tasks; both are final because they are created in the
     * constructor, before any lifecycle call.
     */
    public final Handler handler;

    /**
     * Snackbar anchor, set in onCreate and nulled in onDestroy; every snackbar call checks it for
     * null for that reason.
     */
    public CoordinatorLayout coordinator;

    /**
     * Set by the fragment through onSettingChanged and kept across recreation through
     * onSaveInstanceState and onCreate, so a Discogs callback arriving after a restart can still
     * be completed.
     */
    public @Nullable String discogsRequestTokenSecret;
    /**
     * Last known Spotify state; onSharedPreferenceChanged compares against it so the "connected"
     * snackbar shows only on a change from disconnected to connected.
     */
    public boolean spotifyConnected;

    /**
     * Default shared preferences, held from onCreate to onDestroy; handleIntent's VIEW branch and
     * onActivityResult do nothing while it is null.
     */
    public SharedPreferences preferences;

    /**
     * @param savedInstanceState Unused.
     * @see R.style#AppTheme_Settings
     */
    @Override
    public void applyTheme(Bundle savedInstanceState)
    {
        setTheme(R.style.AppTheme_Settings);
    }

    /**
     * Called to handle an initial {@link Intent} or a new {@link Intent}, to initiate various
     * user actions.
     *
     * @param intent The client intent.
     */
    public final void handleIntent(Intent intent)
    {
        final String intentAction = intent.getAction();
        final FragmentManager fm = getSupportFragmentManager();
        // The container may hold the SettingsFragment, an AboutFragment or the privacy
        // WebFragment, so the code below checks the type before using it.
        Fragment fragment = fm.findFragmentById(R.id.container_settings);

        // The focus key reaches the fragment only when the settings list is showing; if About or
        // the privacy page is in the container, the extra is dropped.
        if (intent.hasExtra(preferenceKeyPrefix) && fragment != null && fragment instanceof SettingsFragment)
        {
            String keyToFind = intent.getStringExtra(preferenceKeyPrefix);
            if (keyToFind != null)
                ((SettingsFragment) fragment).setInitialPreferenceKey(keyToFind);
        }

        if (Intent.ACTION_VIEW.equals(intentAction))
        {
            Uri uri;
            if ((uri = intent.getData()) != null && preferences != null)
            {
                // The query is stripped before comparing, so a callback carrying
                // oauth_token=a&oauth_verifier=b still matches the bare callback URI.
                if (uri.buildUpon().clearQuery().build().equals(DiscogsRequests.callbackUriBuilder().build()))
                {
                    // With no request token secret from onSettingChanged, the callback is dropped,
                    // before the "connecting" snackbar is shown.
                    if (TextUtils.isEmpty(discogsRequestTokenSecret))
                        return;

                    if (coordinator != null)
                        Snackbar.make(coordinator, coordinator.getResources().getText(R.string.snackbar_integration_discogs_connecting), Snackbar.LENGTH_LONG).show();

                    final String oauthToken = uri.getQueryParameter("oauth_token");
                    final String oauthVerifier = uri.getQueryParameter("oauth_verifier");

                    // skipped when either parameter is empty
                    if (!Stream.of(new String[]{oauthToken, oauthVerifier}).anyMatch(TextUtils::isEmpty))
                    {
                        // Callback id 2 is the position of
                        // ON_POST_EXECUTE_DISCOGS_GET_ACCESS_TOKEN in PendingAction; the task also
                        // gets the shared cancellationSignal.
                        final DiscogsRequests.AccessTokenTask task = new DiscogsRequests.AccessTokenTask(this, cancellationSignal, null);
                        task.setCallback(handler, 2);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new DiscogsRequests.AccessTokenTask.Request[]{new DiscogsRequests.AccessTokenTask.Request(oauthToken, discogsRequestTokenSecret, oauthVerifier, null)});
                    }
                }
                else if (uri.buildUpon().clearQuery().build().equals(LastFmUtil.buildAuthUri().build()))
                {
                    // The "connecting" snackbar shows even when the token turns out to be empty
                    // and no request is sent.
                    if (coordinator != null)
                        Snackbar.make(coordinator, coordinator.getResources().getText(R.string.snackbar_integration_lastfm_connecting), Snackbar.LENGTH_LONG).show();

                    final String token = uri.getQueryParameter("token");
                    if (!TextUtils.isEmpty(token))
                    {
                        // The token is exchanged for a session key through a signed request; id 1
                        // passed to setCallback below is the position of
                        // ON_POST_EXECUTE_REQUEST_LASTFM_SESSION_KEY.
                        final LastFmUtil.LastFmRequest request = new LastFmUtil.LastFmRequest(LastFmUtil.LastFmRequest.RequestMethod.AUTH_GET_SESSION, true, 1);
                        request.put("token", token);
                        request.signed = true;

                        final LastFmUtil.ScrobbleTask task = new LastFmUtil.ScrobbleTask(this, null, null);
                        task.setCallback(handler, 1);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LastFmUtil.LastFmRequest[]{request});
                    }
                }
            }
        }
        else if ("com.dalrato.wfmu.intent.action.PREFERENCE_EVICT_CACHES".equals(intentAction))
        {
            // an activity context may fail to supply the WebView resources; fall back to the application context
            WebView webView;
            try
            {
                webView = new WebView(this);
            }
            catch (Resources.NotFoundException e)
            {
                webView = new WebView(getApplicationContext());
            }

            // Passing true also deletes the WebView's disk cache files, not only its in-memory
            // cache.
            webView.clearCache(true);

            final OkHttpClient httpClient = WFMUApplication.getHttpClient();
            final Context appContext = getApplicationContext();
            // Without an HTTP client the background task is never started, so only the WebView
            // cache is cleared.
            if (httpClient != null && appContext != null)
            {
                // Id 0 is the position of ON_CACHES_EVICTED in PendingAction; execute uses
                // AsyncTask's default executor, unlike the OAuth tasks, which use the thread pool.
                final ClearCacheTask task = new ClearCacheTask(cancellationSignal);
                task.setCallback(handler, 0);
                // Glide is passed into the task because clearing its disk cache must run off the
                // main thread, which doInBackground enforces.
                task.execute(httpClient, Glide.get(appContext));
            }
        }
        else if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intentAction))
        {
            // When the settings list is not the visible fragment, the network-usage request is
            // ignored.
            if (fragment instanceof SettingsFragment)
                ((SettingsFragment) fragment).setInitialPreferenceKey(getString(R.string.preference_category_network_key));
        }
        else if ("com.dalrato.wfmu.intent.action.PREFERENCE_VIEW_ABOUT".equals(intentAction))
        {
            // This is the same tag onPreferenceClicked gives the About page, so an About page
            // opened either way is not added a second time.
            final String tag = "ABOUT";
            if (fm.findFragmentByTag(tag) != null)
                return;

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(R.string.title_about);

            final AboutFragment aboutFragment = new AboutFragment();
            final FragmentTransaction ft = fm.beginTransaction();
            // This replace is not added to the back stack, so Back does not return to the settings
            // list, unlike the same page opened from onPreferenceClicked.
            ft.replace(R.id.container_settings, aboutFragment, tag);
            ft.setPrimaryNavigationFragment(aboutFragment);
            ft.commit();
        }
    }

    /**
     * Takes no action for the dialog tagged "DIALOG".
     */
    @Override
    public void onPositiveClick(MessageDialogFragment messageDialog)
    {
        "DIALOG".equals(messageDialog.getTag());
    }

    @Override
    public void onNeutralClick(MessageDialogFragment messageDialog)
    {
        DialogCallbacks.notifyNegative(this, messageDialog);
    }

    @Override
    public void onNegativeClick(MessageDialogFragment messageDialog)
    {
        DialogCallbacks.notifyPositive(this, messageDialog);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackStackChanged()
    {
        // Runs on each back stack change. Once getSupportFragmentManager().getBackStackEntryCount() reaches zero the subtitle that
        // onSaveInstanceState stores under SUBTITLE is cleared.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setSubtitle(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSettingChanged(SettingsFragment fragment, String requestTokenSecret)
    {
        // The secret is kept here until the Discogs callback intent arrives in handleIntent.
        discogsRequestTokenSecret = requestTokenSecret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SharedPreferences getPreferences()
    {
        return preferences;
    }

    /**
     * Listens for user selection of the &quot;About&quot; and &quot;Privacy Policy&quot; items.
     */
    @Override
    public boolean onPreferenceClicked(SettingsFragment fragment, Preference preference)
    {
        final String preferenceKey = preference.getKey();

        final @StringRes int actionBarTitleResId;

        String newFragTag;
        Fragment newFrag;

        final FragmentManager fm = getSupportFragmentManager();

        // Only the About and Privacy Policy keys are handled; any other key returns false so the
        // caller can handle the click itself.
        if (getString(R.string.preference_miscellaneous_about_key).equals(preferenceKey))
        {
            actionBarTitleResId = R.string.title_about;
            newFrag = new AboutFragment();
            newFragTag = "ABOUT";
        }
        else if (getString(R.string.preference_miscellaneous_privacy_policy_key).equals(preferenceKey))
        {
            actionBarTitleResId = R.string.preference_miscellaneous_privacy_policy_title;

            // 13 is only an initial capacity hint for the Bundle; it holds just the "URI" entry.
            final Bundle arguments = new Bundle(13);
            // The OkHttp HttpUrl goes through its string form because the fragment argument must
            // be an android Uri.
            arguments.putParcelable("URI", Uri.parse(privacyPolicyConfig.toString()));
            newFrag = new WebFragment();
            newFrag.setArguments(arguments);

            newFragTag = "PRIVACY_POLICY";
        }
        else
            return false;

        // A tap while the same page is already shown returns false instead of stacking a second
        // copy.
        if (fm.findFragmentByTag(newFragTag) != null)
            return false;

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(actionBarTitleResId);

        final FragmentTransaction ft = fm.beginTransaction();

        // add to the back stack without a name
        ft.addToBackStack(null);

        // TRANSIT_FRAGMENT_OPEN
        ft.setTransition(4097);

        ft.replace(R.id.container_settings, newFrag, newFragTag);
        ft.setPrimaryNavigationFragment(newFrag);

        // commit returns the back stack entry id, which is non-negative here because
        // addToBackStack was called.
        return ft.commit() >= 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is passed to super first; only request code 1337 is handled here.
        super.onActivityResult(requestCode, resultCode, data);

        // result of the Spotify login
        if (requestCode == 1337 && preferences != null)
        {
            AuthorizationResponse response;

            // A cancelled login or a missing response becomes an EMPTY response, so the code below
            // always has a non-null type to branch on.
            if (resultCode == Activity.RESULT_OK && LoginActivity.getResponseFromIntent(data) != null)
                response = LoginActivity.getResponseFromIntent(data);
            else
                response = new AuthorizationResponse.Builder().setType(AuthorizationResponse.Type.EMPTY).build();

            final AuthorizationResponse.Type type = response.getType();
            // Ordinal 0 carries the authorization code in response.getCode(), which is exchanged for
            // tokens on a worker thread.
            if (type.ordinal() == 0)
            {
                final String code = response.getCode();
                // An empty code starts no token request, but the "connecting" snackbar in the else
                // branch below still shows.
                if (!TextUtils.isEmpty(code))
                    new SpotifyAuth.TokenRequestTask(this, cancellationSignal, preferences)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{code});
            }

            final int ordinal = type.ordinal();
            if (ordinal != 0)
            {
                // Ordinals 1 and 2 show an error dialog with response.getCode() and response.getError(); other
                // non-zero ordinals are ignored.
                if (ordinal == 1 || ordinal == 2)
                {
                    final FragmentManager fm = getSupportFragmentManager();
                    final FragmentTransaction ft = fm.beginTransaction();

                    // Any earlier "DIALOG" fragment is removed in the same transaction, so only
                    // one error dialog is on screen.
                    Fragment frag = fm.findFragmentByTag("DIALOG");
                    if (frag != null)
                        ft.remove(frag);

                    // The code slot falls back to the R.string.undefined text through
                    // AppHelpers.valueOrDefault, and the error text fills the second slot.
                    final String message = getString(R.string.message_error_code_with_message, AppHelpers.valueOrDefault(response.getCode(), getText(R.string.undefined)), response.getError());
                    MessageDialogFragment.newInstanceWithButtons(getText(R.string.error_spotify_title), message, null, null, null, null).showAllowingStateLoss(ft, "DIALOG");
                }
            }
            else
            {
                if (coordinator != null)
                {
                    // 10 seconds gives 10000 ms, cast to int because Snackbar takes its duration
                    // as an int.
                    final int duration = (int) TimeUnit.SECONDS.toMillis(10L);
                    Snackbar.make(coordinator, coordinator.getResources().getText(R.string.snackbar_integration_spotify_connecting), duration).show();
                }
            }
        }
    }

    /*
     * Contructor/lifecycle
     */

    public SettingsActivity()
    {
        this.cancellationSignal = new CancellationSignal();
        // The handler's callback holds this activity; onDestroy removes its pending messages.
        this.handler = new Handler(new SettingsHandlerCallback(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The secret is restored before any intent is handled, so a Discogs callback that arrives
        // during recreation can find it.
        if (savedInstanceState != null)
            discogsRequestTokenSecret = savedInstanceState.getString("DISCOGS_REQUEST_TOKEN_SECRET");

        // Auto-rotate defaults to true, which leaves orientation to the system; turning it off
        // locks the screen to portrait.
        setRequestedOrientation(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.preference_appearance_auto_rotate_key), true)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_settings);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The initial connection state comes from the stored tokens, so a change recorded before
        // this point does not trigger the "connected" snackbar.
        spotifyConnected = preferences != null && SpotifyAuth.loadTokens(this, preferences) != null;

        // requireViewById throws if the layout lacks a view, so the casts below never see null.
        final CoordinatorLayout coordinator = this.coordinator = (CoordinatorLayout) ActivityCompat.requireViewById(this, R.id.coordinator);
        final AppBarLayout appBarLayout = (AppBarLayout) ViewCompat.requireViewById(coordinator, R.id.app_bar);
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) ViewCompat.requireViewById(appBarLayout, R.id.collapsing_toolbar);
        final Toolbar toolbar = (Toolbar) ViewCompat.requireViewById(collapsingToolbarLayout, R.id.toolbar);

        // With readAgain false, the XML defaults are written only the first time; values the user
        // changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar was just given a toolbar, so the action bar is dereferenced without
        // a null check.
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState != null)
            actionBar.setSubtitle(savedInstanceState.getCharSequence("SUBTITLE"));

        // register as back stack listener
        final FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this);

        final Intent intent = getIntent();
        // The same task either runs after the commit below or runs at once, so each intent is
        // handled exactly once per onCreate.
        final SettingsIntentTask intentTask = new SettingsIntentTask(this, intent);

        // After recreation the fragment manager restores the container's fragment, so a new
        // SettingsFragment is added only on first creation.
        if (fm.findFragmentById(R.id.container_settings) == null)
        {
            // A network-usage launch passes the focus key through arguments as well, so the
            // fragment has it from its first creation.
            final String initialPreferenceKey = intent != null && Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intent.getAction())
                    ? getString(R.string.preference_category_network_key)
                    : null;

            final Bundle arguments = new Bundle(1);
            if (initialPreferenceKey != null)
                arguments.putString("INITIAL_PREFERENCE_KEY", initialPreferenceKey);

            final Fragment newFrag = new SettingsFragment();
            newFrag.setArguments(arguments);

            final FragmentTransaction ft = fm.beginTransaction();
            // The root settings list is kept off the back stack, so it cannot be popped and leave
            // the container empty.
            ft.disallowAddToBackStack();
            ft.replace(R.id.container_settings, newFrag, null);

            // Intent handling waits for the commit so that the SettingsFragment is already in the
            // container when handleIntent looks for it.
            if (intent != null)
                ft.runOnCommit(intentTask);

            ft.commit();
        }
        else if (intent != null)
            intentTask.run();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The listener was added in onCreate; it is removed here so the destroyed activity gets no
        // further back stack calls.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        // A null token removes every pending callback and message, so task results posted after
        // this point are never handled.
        handler.removeCallbacksAndMessages(null);
        // Tasks holding the shared signal see the cancellation and stop; the cache task then
        // returns without delivering a result.
        cancellationSignal.cancel();

        coordinator = null;
        preferences = null;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The secret is saved only when present; onCreate's getString then yields null for a
        // missing key, which is the same value.
        if (discogsRequestTokenSecret != null)
            outState.putString("DISCOGS_REQUEST_TOKEN_SECRET", discogsRequestTokenSecret);

        final ActionBar actionBar = getSupportActionBar();
        // The subtitle is saved even when null; onCreate restores it as is.
        if (actionBar != null)
            outState.putCharSequence("SUBTITLE", actionBar.getSubtitle());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String preferenceKey)
    {
        // Keys unknown to SettingsFragment.PreferenceKey give null and are ignored.
        final SettingsFragment.PreferenceKey key = SettingsFragment.PreferenceKey.findByKey(this, preferenceKey);
        if (key == null)
            return;

        // the Spotify tokens preference
        if (key.ordinal() == 23)
        {
            // The state is read from the preferences passed in, which are the ones being changed.
            final boolean newSpotifyConnected = SpotifyAuth.loadTokens(this, sharedPreferences) != null;

            // The snackbar shows only on a change from disconnected to connected; a disconnect
            // updates the field silently.
            if (newSpotifyConnected && !spotifyConnected)
            {
                if (coordinator != null)
                    Snackbar.make(coordinator, R.string.snackbar_integration_spotify_connected, Snackbar.LENGTH_LONG).show();
            }

            spotifyConnected = newSpotifyConnected;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registration is tied to onStart and onStop, so changes made while the activity is
        // stopped are not reported; onCreate's initial load covers the state it starts with.
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /*
     * Subclasses/interfaces
     */

    public enum PendingAction
    {
        /**
         * The ordinals 0, 1 and 2 equal the callback ids handleIntent passes to setCallback for
         * the cache, Last.fm and Discogs tasks.
         */
        ON_CACHES_EVICTED,
        ON_POST_EXECUTE_REQUEST_LASTFM_SESSION_KEY,
        ON_POST_EXECUTE_DISCOGS_GET_ACCESS_TOKEN,
    }

    /**
     * Clears the caches passed as arguments on a background thread and reports how many it cleared
     * through deliverResult.
     */
    public static final class ClearCacheTask
            extends ContextTask
    {
        /*
         * Constructors
         */

        public ClearCacheTask(@NonNull CancellationSignal handle)
        {
            // No Context is given to the base task; only the cancellation handle is kept.
            super(null, handle);
        }

        /**
         * Counts each file or directory that was actually deleted: a directory with two deletable
         * files gives 1 + 1 for the files, then 1 more for the now-empty directory, for 3.
         */
        public static int deleteRecursively(File root)
        {
            int deletedItems = 0;

            if(root.isDirectory())
            {
                // listFiles returns null when the directory cannot be read; ofNullable then gives
                // an empty stream, and only the directory itself is tried.
                final Stream children = Stream.ofNullable(root.listFiles());
                final ToIntFunction deleteChild = (ToIntFunction<File>) ClearCacheTask::deleteRecursively;
                final Iterator iterator = children.iterator();

                // items deleted below root
                int childItems = 0;
                while (iterator.hasNext())
                    childItems += deleteChild.applyAsInt(iterator.next());

                deletedItems = childItems;
            }

            // A directory whose children were not all removed cannot be deleted, so it adds
            // nothing, but its deleted children are still counted.
            return root.delete()
                    ? deletedItems + 1
                    : deletedItems;
        }

        /*
         * AsyncTask methods
         */

        @Override
        public Object doInBackground(Object[] args)
        {
            int deletedItems;

            try
            {
                deletedItems = 0;

                // Each argument is handled by type: an OkHttpClient, a Glide instance, a File, or
                // null, which is skipped; any other type throws.
                for (Object arg : args)
                {
                    if (arg instanceof OkHttpClient)
                    {
                        final Cache cache = ((OkHttpClient) arg).cache();
                        // A client with no cache configured is skipped without being counted.
                        if (cache == null)
                            continue;

                        try
                        {
                            cache.evictAll();
                            // A cache counts only after evictAll() returns; an IOException leaves the
                            // count unchanged.
                            deletedItems++;
                        }
                        catch (IOException e)
                        {
                            // a failed eviction is not counted
                        }
                    }
                    else if (arg instanceof Glide)
                    {
                        final Glide imageCache = (Glide) arg;
                        // Glide's disk cache may only be cleared off the main thread; running this
                        // task on the UI thread throws here.
                        if (!Util.isOnBackgroundThread())
                            throw new IllegalArgumentException("You must call this method on a background thread");

                        imageCache.clearDiskCache();
                        deletedItems++;
                    }
                    else if (arg instanceof File)
                    {
                        // A File counts as one item, however many entries deleteRecursively
                        // removed beneath it.
                        deleteRecursively((File) arg);
                        deletedItems++;
                    }
                    else if (arg != null)
                        throw new IllegalArgumentException();

                    // Cancellation is checked after each argument, so work already done stays done
                    // while the remaining arguments are skipped.
                    throwIfCanceled();
                }
            }
            catch (OperationCanceledException e)
            {
                return null;
            }

            // Reached only without cancellation: handleIntent's client plus Glide pair gives 2
            // when the client has a cache, or 1 when it does not.
            deliverResult(null, deletedItems, 0);

            return null;
        }
    }
}
