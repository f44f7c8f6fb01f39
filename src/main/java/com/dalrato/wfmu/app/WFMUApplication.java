/*
 * Sets up process-wide state when the app starts: base URLs chosen at class load, a shared
 * OkHttpClient, and a series of background tasks launched from onCreate. The static block fixes
 * the station and asset base URLs and raises a FlexibleAdapter default. onCreate then applies
 * night mode, optional crash reporting, the HTTP client, a disk cache built on its own
 * HandlerThread, download cleanup, history pruning, a favorites check and a notification channel.
 * Other code reads the client through getHttpClient, which waits on initLatch, and builds request
 * URLs from copies of the two base URLs.
 */
package com.dalrato.wfmu.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.einzelcode.woofmoo.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dialog2.AboutFragment;
import download.DownloadHelper;

import app.favorites.FavoritesJobScheduler;

import app.notification.ChannelType;

import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;


import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import androidx.preference.PreferenceManager;

import app.archive.segments.ProviderBatchOps;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import app.history.RemoveOldEntriesTask;

import app.settings.SettingsFragment;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import task.ContextTask;

import interceptors.UserAgentInterceptor;

/**
 * Custom Application class that initializes global state.
 */
public final class WFMUApplication extends Application {
    public static final HttpUrl wfmuUrl;
    public static final HttpUrl developerUrl;

    /**
     * Set at the start of onCreate; while it is null, getHttpClient returns null without waiting.
     */
    public static WFMUApplication instance = null;
    public static OkHttpClient httpClient = null;

    /**
     * Starts at one, so getHttpClient blocks until some caller counts it down once.
     */
    public final CountDownLatch initLatch = new CountDownLatch(1);

    public HandlerThread cacheThread;
    public Handler cacheHandler;

    static {
        // The system properties woofmoo.station.url and woofmoo.assets.url point the app at other
        // servers, e.g. the local stand-ins in stubs/server.
        final String stationUrl = System.getProperty("woofmoo.station.url");
        // HttpUrl.get throws IllegalArgumentException on a malformed property value, which would
        // make loading this class fail.
        wfmuUrl = stationUrl != null ? HttpUrl.get(stationUrl) : new HttpUrl.Builder()
                .scheme("https")
                .host("wfmu.org")
                .build();
        final String assetsUrl = System.getProperty("woofmoo.assets.url");
        developerUrl = assetsUrl != null ? HttpUrl.get(assetsUrl) : new HttpUrl.Builder()
                .scheme("https")
                .host("www.appdeveloper.example")
                .build();

        // Runs once, when the class is loaded, before any instance exists.
        // FlexibleAdapter copies this static default into each new adapter; the released library
        // keeps the field private, so it is written through reflection.
        try {
            // If the field is missing or cannot be written, the exception is swallowed and the
            // library keeps its own default.
            final Field animateToLimit = FlexibleAdapter.class.getDeclaredField("ANIMATE_TO_LIMIT");
            animateToLimit.setAccessible(true);
            animateToLimit.setInt(null, Integer.MAX_VALUE);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Returns the initialized HTTP client.
     */
    @Nullable
    public static OkHttpClient getHttpClient() {
        // Read once into a local so the null check and the latch wait act on the same instance.
        final WFMUApplication app = instance;
        if (app == null) return null;

        // Block until initialized
        try {
            // An interrupt ends the wait early; the method then returns whatever httpClient holds,
            // which may still be null.
            app.initLatch.await();
        } catch (InterruptedException ignored) {
        }

        return httpClient;
    }

    /**
     * Returns an {@link HttpUrl.Builder} containing the WFMU base URL.
     */
    @NonNull
    public static HttpUrl.Builder newWfmuUrlBuilder() {
        // Returns a fresh builder each time, so callers can add paths and queries without touching
        // the shared base URL.
        return wfmuUrl.newBuilder();
    }

    /**
     * Returns an {@link HttpUrl.Builder} containing the developer's base URL.
     */
    @NonNull
    public static HttpUrl.Builder newDeveloperUrlBuilder() {
        return developerUrl.newBuilder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other setup so getHttpClient can find the instance and wait on its
        // latch.
        instance = this;
        final Context context = getBaseContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                this);

        // Ensure night mode is set appropriately
        final String defaultKey =
                getString(R.string.preference_appearance_default_night_mode_key);
        // Yields null when the user has never chosen a mode; that null is passed as is to
        // parseNightMode.
        final String defaultNightModeString = prefs.getString(defaultKey, null);
        final int defaultNightMode =
                SettingsFragment.parseNightMode(this, defaultNightModeString);
        AppCompatDelegate.setDefaultNightMode(defaultNightMode);

        // Initialize HTTP cache on non-ui thread
        cacheThread = new HandlerThread("OkHttpCacheInitializationThread");
        cacheThread.start();
        Looper looper = cacheThread.getLooper();
        // Messages posted to this handler run on the cache thread and are handled by the
        // AboutFragment callback built with this application.
        cacheHandler = new Handler(looper, new AboutFragment(this));

        // Do not track the user if they have opted out of analytics.
        if (prefs.getBoolean(
                getString(R.string.preference_analytics_crashlytics_enable_key),
                Boolean.parseBoolean(getString(R.string.preference_analytics_crashlytics_enable_default_value)))) {
            // Collection is switched on only here; when the preference is false nothing is called.
            // The default comes from a resource string, and Boolean.parseBoolean treats anything
            // but a case-insensitive "true" as false.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

        // Runs before the Instant and Duration calls below.
        AndroidThreeTen.init(this);

        // Initialize HTTP client
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor(context);
        // The interceptor's user-agent list is emptied and refilled, so only these two entries are
        // used.
        userAgentInterceptor.userAgents.clear();
        userAgentInterceptor.userAgents.addAll(Arrays.asList("AndroidDevice", "iphone"));
        builder.interceptors().add(userAgentInterceptor);
        httpClient = builder.build();

        // Initialize our cache ASAP
        CacheInitTask cacheInitTask = new CacheInitTask(this, "http", 50L * 1024 * 1024);
        // The built cache, or null, is delivered through the cache thread's handler together with
        // the value 0.
        cacheInitTask.setCallback(cacheHandler, 0);
        cacheInitTask.execute();

        DownloadHelper.CleanupDownloadsTask task =
                new DownloadHelper.CleanupDownloadsTask(this, null);
        task.execute();

        // Remove old history entries on startup
        RemoveOldEntriesTask deleteOldEntriesTask = new RemoveOldEntriesTask(context, null, null);

        Instant start = Instant.EPOCH;
        Instant now = Instant.now();
        final Resources res = context.getResources();
        long maxHistoryDays =
                res.getInteger(R.integer.max_history_segments_days);
        // Maximum history age: days converted to seconds
        Duration maxHistoryDuration = Duration.ofDays(maxHistoryDays);
        Objects.requireNonNull(now);
        // For example, with a 30-day limit the cutoff falls exactly 30 days (2,592,000 seconds)
        // before now.
        Instant stop = (Instant) maxHistoryDuration.subtractFrom(now);

        // The epoch-to-cutoff range is passed only when the cutoff lies after the epoch; otherwise
        // the task runs with no arguments.
        if (start.compareTo(stop) < 0) {
            deleteOldEntriesTask.execute(start, stop);
        } else {
            deleteOldEntriesTask.execute();
        }

        FavoritesUpdateTask updateTask = new FavoritesUpdateTask(context);
        updateTask.execute();

        // Initialize notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26 (O) on, so older devices skip this.
            ChannelType.NEW_EPISODES.createChannel(this);
        }
    }

    public static final class CacheInitTask extends ContextTask<Void, Void, Void> {
        public final String cacheName;
        public final long maxSize;

        public CacheInitTask(Context context, String cacheName, long maxSize) {
            super(context, null, null);
            this.cacheName = cacheName;
            this.maxSize = maxSize;
        }

        @Override
        public Void doInBackground(Void... voids) {
            Cache cache = null;
            final Context context = getContext();
            if (context != null) {
                // When getContext returns null, this is skipped and a null cache is delivered.
                final File cacheDirectory = new File(context.getCacheDir(), cacheName);
                cache = new Cache(cacheDirectory, maxSize);
                try {
                    cache.initialize();
                } catch (IOException e) {
                    // A failed initialize discards the cache, so receivers get null rather than a
                    // half-opened cache.
                    cache = null;
                }
            }

            deliverResult(cache);
            return null;
        }
    }

    public static final class FavoritesUpdateTask extends ProviderBatchOps.IdsFetchTask {
        public FavoritesUpdateTask(Context context) {
            super(context, null);
        }

        @Override
        public long[] doInBackground(Void... params) {
            final long[] result = super.doInBackground(params);
            // A null result counts as empty, so no job is scheduled.
            final int length = result != null ? result.length : 0;
            if (length > 0) {
                final Context context = getContext();
                if (context != null) {
                    // Scheduled only when at least one ID came back and the context is still
                    // available; the result is returned unchanged either way.
                    FavoritesJobScheduler.scheduleUpdateJob(
                            context, FavoritesJobScheduler.JobType.UPDATE_FAVORITES);
                }
            }
            return result;
        }
    }
}
