/*
 * Drives SettingsActivity as a user does, then checks effects that reach past the settings screen.
 * These are the app-wide night mode, the playback service connector's seek steps, the About
 * screen, the HTTP cache and Glide's disk cache. choose opens a list preference's dialog and
 * clicks an entry, idling the main looper after each step. tearDown puts the process-wide night
 * mode back to following the system and unbinds the media service, so later tests start from the
 * default.
 */
package com.dalrato.wfmu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.bumptech.glide.Glide;
import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.settings.AboutFragment;
import app.settings.SettingsFragment;
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * Jobs 18 and 19: the settings screen applies the theme and the seek step, opens About and evicts
 * the caches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void tearDown() {
        // The default night mode is static, so a test that sets dark mode would otherwise leak it
        // into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        MediaServiceBinding.unbind();
    }

    private static SettingsFragment settings(SettingsActivity activity) {
        // The settings fragment sits in container_settings, the same container About replaces it
        // in.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_settings);
    }

    /** Picks an entry of a list preference in its dialog, as a user does. */
    private static void choose(SettingsFragment fragment, int keyResId, String value) {
        // Looks the preference up by its key string resource.
        final ListPreference preference = fragment.findPreference(fragment.getString(keyResId));
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment dialog = (DialogFragment)
                fragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        assertNotNull(dialog);
        // The list position of the entry whose value matches, used below as both position and id
        // of the click.
        final int index = preference.findIndexOfValue(value);
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, index, index);
        // Idles so the value change and whatever it triggers run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeThemeAndSeekStepAndSeeThemApplied() {
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();

            // Dark theme: the app's night mode, which the settings window itself takes on.
            choose(settings(controller.get()), R.string.preference_appearance_default_night_mode_key, "2");
            // The entry value "2" is expected to set MODE_NIGHT_YES.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            final SettingsActivity activity = controller.get();
            // The activity's own configuration must also carry night mode, read through
            // UI_MODE_NIGHT_MASK.
            assertEquals(Configuration.UI_MODE_NIGHT_YES,
                    activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

            // Seek back by 30 s: the playback service's rewind step.
            choose(settings(activity), R.string.preference_transport_seek_back_duration_key, "30");
            // bind returns the running service; "30" seconds becomes a rewind step of 30,000 ms,
            // while fast-forward keeps its 5,000 ms.
            final PlayerMediaBrowserService service = MediaServiceBinding.bind();
            assertEquals(30_000L, service.mediaSessionConnector.rewindIncrementMs);
            assertEquals(5_000L, service.mediaSessionConnector.fastForwardIncrementMs);
        }
    }

    @Test
    public void opensAbout() {
        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            final SettingsActivity activity = controller.get();
            // Clicking the About row replaces the settings fragment in the same container.
            final Preference about = settings(activity).findPreference(activity.getString(R.string.preference_miscellaneous_about_key));
            about.performClick();
            shadowOf(Looper.getMainLooper()).idle();

            final Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container_settings);
            assertTrue(shown instanceof AboutFragment);
            assertTrue(shown.isResumed());
            // The action bar shows the About title once the fragment is resumed.
            assertEquals(activity.getString(R.string.title_about), activity.getSupportActionBar().getTitle().toString());
            final TextView subtitle = shown.requireView().findViewById(R.id.subtitle);
            // The About subtitle must carry the app's version text.
            assertTrue(subtitle.getText().toString().contains("2.16.1"));
        }
    }

    @Test
    public void evictsTheCaches() throws Exception {
        StubServers.station();
        StubServers.online();
        // A page in the HTTP cache and an image in Glide's disk cache (Glide, made in an earlier test, starts anew).
        Glide.tearDown();
        // The shared HTTP client must have a disk cache for the eviction to clear.
        final Cache cache = WFMUApplication.getHttpClient().cache();
        assertNotNull(cache);
        final HttpUrl url = WFMUApplication.newWfmuUrlBuilder().addPathSegment("channels_feed.php")
                .addQueryParameter("xml", "1").build();
        try (Response response = WFMUApplication.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // The body is read to its end so the response is stored in the cache.
            response.body().string();
            // The station says no-cache; the client keeps the page as stale at once.
            assertEquals("max-age=0", response.header("Cache-Control"));
        }
        // At least one entry is now on disk.
        assertTrue(cache.size() > 0);
        // A load that takes a stale page (a loader's max-stale) reads it from the cache.
        try (Response response = WFMUApplication.getHttpClient().newCall(new Request.Builder().url(url)
                .cacheControl(new CacheControl.Builder().maxStale(1, TimeUnit.HOURS).build()).build()).execute()) {
            // networkResponse is null only when the cache answered alone, which shows the stale
            // page was stored and readable.
            response.body().string();
            assertNull(response.networkResponse());
        }
        // A 1024-byte file put into Glide's photo cache directory, so there is image data for
        // eviction to delete.
        final File images = Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication());
        try (FileOutputStream out = new FileOutputStream(new File(images, "image.0"))) {
            out.write(new byte[1024]);
        }

        try (ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            final SettingsActivity activity = controller.get();
            final Preference evict = settings(activity).findPreference(activity.getString(R.string.preference_application_evict_caches_key));
            // The row is enabled once the cache sizes are summed.
            StubServers.waitFor("the cache sizes", evict::isEnabled);

            // The click sends the evict action as a started activity, which the shadow records
            // instead of delivering.
            evict.performClick();
            final Intent intent = shadowOf(activity).getNextStartedActivity();
            // The intent is handed back to the same activity through newIntent, which carries out
            // the eviction.
            assertEquals("com.dalrato.wfmu.intent.action.PREFERENCE_EVICT_CACHES", intent.getAction());
            controller.newIntent(intent);

            // The row is disabled again once the caches are emptied, so that is what the test
            // waits for.
            StubServers.waitFor("the emptied caches", () -> !evict.isEnabled());
            assertEquals(0L, cache.size());
            final String[] left = images.list();
            // The image directory may be deleted outright or left empty; both count as cleared.
            assertTrue(left == null || left.length == 0);
            // With nothing left, the summary switches to its empty-cache text.
            assertEquals(activity.getString(R.string.preference_application_evict_caches_summary_empty), evict.getSummary().toString());
            assertFalse(evict.isEnabled());
        }
    }
}
