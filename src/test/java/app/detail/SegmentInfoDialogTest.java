/*
 * Opens MainActivity on the channels screen with the station and music-API stub servers running
 * and a Last.fm session stored. The test picks the first channel whose live segment is not a set
 * break and opens its Last.fm details through the fragment's navigation dialog. It then checks the
 * title row, the tag chips, the cover-art toggle, and a love, unlove, love cycle on the toolbar
 * menu whose unlove reaches the log. Every lookup goes through the local waitFor, which runs the
 * main looper between polls.
 */
package app.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.activity.MainActivity;
import com.einzelcode.woofmoo.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.channels.ChannelItem;
import app.channels.NavigationChannelsFragment;
import app.feed2.LiveShowLoader;
import app.nowplaying.info.SegmentLastfmFragment;
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * Track details from the channels screen: a channel's segment information opens the
 * details dialog on its Last.fm page, which shows the live track; signed in to Last.fm, the dialog
 * loves and unloves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentInfoDialogTest {

    /**
     * Runs before every test: both stub servers, the online state and a bound player service.
     */
    @Before
    public void setUp() throws Exception {
        StubServers.station();
        StubServers.musicApis();
        StubServers.online();
        MediaServiceBinding.bind();
    }

    /** Runs the main looper until the call gives a non-null value, for at most 20 seconds. */
    private static <T> T waitFor(Callable<T> call) throws Exception {
        // A wall-clock deadline: at most about 400 tries at 50 ms each, and fewer if the idle or
        // the call is slow.
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the main-looper work that is due before each try, so results posted to the main
            // thread are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            T value;
            try {
                value = call.call();
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                value = null;
            }
            // On timeout the result is null, and each caller's assertNotNull turns that into a
            // failure with its own message.
            if (value != null || System.currentTimeMillis() > end)
                return value;
            Thread.sleep(50);
        }
    }

    @Test
    public void segmentInformationOpensTheLastfmPageOfTheLiveTrack() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // This user name is the one the unlove log line is checked for at the end.
        TrackDetailsApisTest.connectLastFm(context, "ivan");
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_channels);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            // If another fragment is current, the cast throws ClassCastException, which waitFor
            // does not catch.
            final NavigationChannelsFragment channels = waitFor(() ->
                    (NavigationChannelsFragment) controller.get().getCurrentFragment());
            assertNotNull(channels);
            // A channel playing a track, not a set break, whatever the hour: Last.fm knows each track.
            final ChannelItem first = waitFor(() -> {
                for (int i = 0; i < channels.adapter.getItemCount(); i++) {
                    final ChannelItem item = (ChannelItem) channels.adapter.getItem(i);
                    final LiveShowLoader.LiveSegment segment = channels.adapter.getSegmentForChannel(item.channel.channelId);
                    if (segment != null && !segment.setBreak)
                        return item;
                }
                return null;
            });
            assertNotNull("a channel with its live track", first);
            // Its title and artist are what the page and the log must show.
            final LiveShowLoader.LiveSegment live = channels.adapter.getSegmentForChannel(first.channel.channelId);

            assertTrue(channels.showNavigationDialog(first, SegmentPagerAdapter.Segment.LASTFM));
            final SegmentInfoDialog dialog = waitFor(() -> {
                // Needs the dialog's view as well as the dialog itself, so that its current page
                // can be asked for.
                final SegmentInfoDialog d = (SegmentInfoDialog) channels.getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG");
                return d != null && d.getView() != null ? d : null;
            });
            assertNotNull("the track details dialog", dialog);

            // Any page other than a SegmentLastfmFragment with a view gives null, and the wait
            // goes on.
            final Fragment page = waitFor(() -> dialog.getCurrentFragment() instanceof SegmentLastfmFragment
                    && dialog.getCurrentFragment().getView() != null ? dialog.getCurrentFragment() : null);
            assertNotNull("the Last.fm page", page);
            final String title = waitFor(() -> {
                // The value text in the container row must contain the live title, not equal it.
                final TextView value = page.requireView().findViewById(R.id.container).findViewById(R.id.value);
                final String text = value.getText().toString();
                return text.contains(live.title.toString()) ? text : null;
            });
            assertNotNull("the title row shows " + live.title, title);

            // The track's tags are chips to read, not to press.
            final ViewGroup tags = waitFor(() -> {
                // The chips are children of the value group in the lastfm_tags row; none yet means
                // the tags are still loading.
                final ViewGroup chips = page.requireView().findViewById(R.id.lastfm_tags).findViewById(R.id.value);
                return chips.getChildCount() > 0 ? chips : null;
            });
            assertNotNull("the tags row", tags);
            assertFalse(tags.getChildAt(0).isClickable());
            // A tap on the cover art expands or collapses it.
            final SegmentLastfmFragment lastfm = (SegmentLastfmFragment) page;
            // The state before the tap is recorded, so the check holds whichever way the image
            // starts.
            final boolean expanded = lastfm.imageExpanded;
            page.requireView().findViewById(R.id.image).performClick();
            assertEquals(!expanded, lastfm.imageExpanded);

            // Signed in to Last.fm, the details love the track, then unlove it.
            final android.view.Menu menu = dialog.toolbar.getMenu();
            // Waiting on each item's visibility sets the order: unlove comes only after the love
            // shows as done, and love again only after the unlove.
            assertNotNull("love", waitFor(() -> menu.findItem(R.id.lastfm_love_segment).isVisible() ? menu : null));
            assertTrue(menu.performIdentifierAction(R.id.lastfm_love_segment, 0));
            assertNotNull("unlove", waitFor(() -> menu.findItem(R.id.lastfm_unlove_segment).isVisible() ? menu : null));
            assertTrue(menu.performIdentifierAction(R.id.lastfm_unlove_segment, 0));
            assertNotNull("love again", waitFor(() -> menu.findItem(R.id.lastfm_love_segment).isVisible() ? menu : null));
            // The log line holds the user, then artist, a dash, and the title.
            assertTrue(TrackDetailsApisTest.log().contains("lastfm unlove ivan " + live.artist + " - " + live.title));
        }
    }
}
