package app.discogs.handler;

import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.await;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.Instant;

import app.data.functions.HistorySegmentsFragment;
import app.data.functions.SegmentItem;
import app.feed2.ArchiveEpisodeLoader;
import app.episode.MediaSessionCallback;
import app.playback3.HistoryEpisodesFragment;
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * Job 10: an episode and one of its tracks are played (the history the playback path writes),
 * both are found in the History screen's tabs, and clearing the history empties them.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryNavigationTest {

    @Before
    public void setUp() throws Exception {
        StubServers.station();
        StubServers.online();
        MediaServiceBinding.bind();
    }

    private static Fragment page(NavigationHistoryFragment history, int position) {
        history.viewPager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        return history.getCurrentFragment();
    }

    @Test
    public void playedEpisodeAndTrackShowInHistoryUntilItIsCleared() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The service records the archived episode whose segment it publishes.
        final Bundle extras = new Bundle();
        extras.putInt(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID, 1001);
        extras.putInt(MediaSessionCallback.DESCRIPTION_EPISODE_ID, 2001);
        extras.putString(MediaSessionCallback.DESCRIPTION_SHOW_ID, "MC");
        extras.putLong(MediaSessionCallback.DESCRIPTION_DATE_PUBLISHED, Instant.parse("2024-05-06T10:00:00Z").getEpochSecond());
        extras.putParcelable(MediaSessionCallback.DESCRIPTION_INFO_URL, Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(2001).build().toString()));
        final MediaDescriptionCompat episode = new MediaDescriptionCompat.Builder()
                .setMediaId("1").setTitle("Morning Coffee").setSubtitle("Ada Brooks").setExtras(extras).build();
        final MediaMetadataCompat segment = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Sunrise")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "The Early Birds").build();
        Robolectric.setupService(PlayerMediaBrowserService.class).recordHistory(episode, segment);

        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_history);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            final NavigationHistoryFragment history = (NavigationHistoryFragment) controller.get().getCurrentFragment();

            final HistoryEpisodesFragment episodes = (HistoryEpisodesFragment) page(history, NavigationPagerAdapter.Tab.EPISODES.ordinal());
            await(() -> episodes.adapter != null && episodes.adapter.getItemCount() > 0
                    && episodes.adapter.getItem(0) != null && "MC".equals(episodes.adapter.getItem(0).getShowId()));

            final HistorySegmentsFragment tracks = (HistorySegmentsFragment) page(history, NavigationPagerAdapter.Tab.SEGMENTS.ordinal());
            await(() -> tracks.adapter != null && tracks.adapter.getCurrentItems().stream()
                    .anyMatch(i -> i instanceof SegmentItem && "Sunrise".equals(((SegmentItem) i).getTitle())));

            // The clear-history dialog's "all" choice.
            history.onPeriodSelected(new ClearHistoryDialogFragment(), null);
            await(() -> tracks.adapter.getCurrentItems().stream().noneMatch(i -> i instanceof SegmentItem));
            page(history, NavigationPagerAdapter.Tab.EPISODES.ordinal());
            await(() -> episodes.adapter.getItemCount() == 0);
        }
    }
}
