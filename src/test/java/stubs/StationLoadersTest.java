/*
 * Runs the app's loaders directly against the station server started from this package and checks
 * what they parse from its default data. The server starts once for the class, before any test.
 * Before each test, the device gets a connected network, and when the test application is not
 * WFMUApplication, the static instance and HTTP client the loaders use are set by hand. Each test
 * calls loadInBackground on the test thread, so the request runs synchronously and no loader
 * manager or looper is involved.
 */
package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ChannelListParser;
import app.feed2.NewsFeedLoader;
import app.feed2.ScheduleLoader;

import com.dalrato.wfmu.app.WFMUApplication;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own loaders against the station stand-in (stubs/server). WFMUApplication reads
 * woofmoo.station.url once, when it loads, so the stub starts before any test touches it.
 */
@RunWith(RobolectricTestRunner.class)
public class StationLoadersTest {
    @BeforeClass
    public static void startStub() throws IOException {
        StubServers.station();
    }

    @Before
    public void httpClient() {
        // Repeated before every test, because the network set by a previous test does not carry
        // over.
        StubServers.online();
        // Without WFMUApplication as the test application, the loaders' client is set here.
        if (WFMUApplication.instance == null) {
            WFMUApplication.instance = new WFMUApplication();
            // Counting the latch down by hand lets code that waits on initLatch go on, although no
            // real initialisation has run.
            WFMUApplication.instance.initLatch.countDown();
        }
        // Checked apart from instance, so a client already set by an earlier test or by the
        // application is kept.
        if (WFMUApplication.httpClient == null) {
            WFMUApplication.httpClient = new OkHttpClient();
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void channelListHoldsTheDataSetChannels() {
        // The call runs synchronously on the test thread; the cast is unchecked.
        final List<ChannelListParser.Channel> channels = (List<ChannelListParser.Channel>) new ChannelListParser(context(), true).loadInBackground();
        assertEquals(3, channels.size());
        assertEquals(1, channels.get(0).channelId);
        assertEquals("WFMU", channels.get(0).title);
        assertEquals(2, channels.get(0).streams.size());
    }

    @Test
    public void scheduleHoldsTodaysSlotsAndAnUnknownChannelGivesNone() {
        final List<ScheduleLoader.Slot> slots = (List<ScheduleLoader.Slot>) new ScheduleLoader(context(), 1).loadInBackground();
        assertEquals(4, slots.size());
        assertEquals("MC", slots.get(1).show.showId);
        assertEquals("Marathon special", slots.get(3).specialTitle);
        assertTrue(slots.get(3).specials.contains(ScheduleLoader.Slot.Special.PREEMPTION));
        // Channel 99 is not in the data set, and for it the loader answers null rather than an
        // empty list.
        assertNull(new ScheduleLoader(context(), 99).loadInBackground());
    }

    @Test
    public void archiveFeedListsTheShowsEpisodesNewestFirst() {
        // The show id is passed in lower case here, while the schedule slot above reports MC.
        final List<ArchiveEpisodeLoader.Episode> episodes = (List<ArchiveEpisodeLoader.Episode>) new ArchiveEpisodeLoader(context(), "mc").loadInBackground();
        assertEquals(2, episodes.size());
        assertEquals(8102, episodes.get(0).archiveId);
        assertEquals(6102, episodes.get(0).episodeId);
        assertEquals("Ada Brooks", episodes.get(0).djName);
    }

    @Test
    public void newsFeedHoldsTheDataSetItems() {
        final List<NewsFeedLoader.NewsItem> items = new NewsFeedLoader(context()).loadInBackground();
        assertEquals(3, items.size());
        assertEquals("Record fair on Saturday", items.get(0).headline);
        // The second news item has no image in the data set, which shows up as null.
        assertNull(items.get(1).image);
    }
}
