/*
 * Tests the favourites update job from scheduling through one run to the notification it posts.
 * setUp starts the station and network stubs and clears the static lastRun, so no earlier run
 * blocks a start. The test stores a subscribed show and enables new-episode notifications. It then
 * schedules the job, starts the service with hand-built JobParameters and waits for jobFinished.
 * Finally it reads the show row back and inspects the posted notification and its content intent.
 */
package com.dalrato.wfmu.app.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import androidx.preference.PreferenceManager;

import com.dalrato.wfmu.activity.MainActivity;
import com.einzelcode.woofmoo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.threeten.bp.Instant;

import java.util.List;

import app.archive.segments.ProviderBatchOps;
import app.favorites.FavoritesJobScheduler;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;
import stubs.StubServers;

/**
 * The favourites update job is scheduled, and a run finds a new archived episode of a
 * subscribed show on the station stub, marks the show and posts the new-episodes notification,
 * which opens MainActivity on the archive.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFavoritesJobServiceTest {

    @Before
    public void setUp() throws Exception {
        StubServers.station();
        StubServers.online();
        // Static state shared across tests; a lastRun left from another test would make onStartJob
        // refuse to run.
        UpdateFavoritesJobService.lastRun = null;
    }

    /** JobParameters has no public constructor; this is the one the platform's scheduler uses. */
    private static JobParameters jobParameters(int jobId) {
        // The argument list has to match this platform class's hidden constructor exactly, or
        // callConstructor fails; only the job id and two empty bundles carry values.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId),
                ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()),
                ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    @Test
    public void runFindsANewEpisodeOfASubscribedShowAndNotifies() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // A subscribed show whose last known episode is the older of the two of MC's the stub archives
        // (a show with no known episode yet only gets its date recorded, nothing to flag).
        app.getContentResolver().insert(ProviderContract.ShowBookmarks.CONTENT_URI,
                ProviderBatchOps.ShowValuesTask.buildShowValues(app, "MC", "Morning Coffee", "Morning Coffee",
                        new String[]{"Ada Brooks"}, null, null, Instant.parse("2024-03-04T11:00:00Z"), true));
        // commit writes synchronously, so the setting is stored before the job runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_notifications_new_episodes_enable_key), true).commit();

        // Scheduled once; a second call finds it pending.
        final int jobId = FavoritesJobScheduler.JobType.UPDATE_FAVORITES.ordinal();
        // The job id used for the pending-job lookup is the enum constant's ordinal.
        assertEquals(JobScheduler.RESULT_SUCCESS, FavoritesJobScheduler.scheduleUpdateJob(app, FavoritesJobScheduler.JobType.UPDATE_FAVORITES));
        // Scheduling the same job type again returns 1 and leaves the job already pending in
        // place.
        assertEquals(1, FavoritesJobScheduler.scheduleUpdateJob(app, FavoritesJobScheduler.JobType.UPDATE_FAVORITES));
        // The pending job must name this service and repeat periodically.
        final JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(jobId);
        assertEquals(UpdateFavoritesJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        // The scheduler runs it.
        final UpdateFavoritesJobService service = Robolectric.setupService(UpdateFavoritesJobService.class);
        // true means the work goes on asynchronously; the shadow reports finished once jobFinished
        // is called, and reschedule must not be requested.
        assertTrue(service.onStartJob(jobParameters(jobId)));
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());

        // Reads the two columns by qualified name: the new-episodes flag must be 1 and the last
        // published date must be set.
        try (Cursor c = app.getContentResolver().query(ProviderContract.ShowBookmarks.CONTENT_URI,
                new String[]{ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.qualifiedName(),
                        ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.qualifiedName()}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertFalse(c.isNull(1));
        }

        // Exactly one notification; its content intent must open MainActivity on the archive item,
        // where the default 0 would mean the extra is missing.
        final List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        final Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertNotNull(open);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(R.id.nav_archive, open.getIntExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, 0));

        // A second start within the minimum interval is refused.
        assertFalse(service.onStartJob(jobParameters(jobId)));
    }
}
