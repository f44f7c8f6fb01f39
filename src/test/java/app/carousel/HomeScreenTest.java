/*
 * Runs MainActivity's home screen under Robolectric against the station server, checking its
 * pages, carousel, channels, news and the Spotify station picks. setUp prepares the server and
 * media service before every test, and each test reaches HomeFragment through openHome before
 * touching its adapters. Pages, carousel, channels and news all load asynchronously, so every
 * check first waits with waitFor on a count or a bound view. The show expected on each channel is
 * fetched live from the server's currentliveshows feed by showOnAir, so the assertion follows
 * whatever the server reports.
 */
package app.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServers.waitFor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.activity.MainActivity;
import com.einzelcode.woofmoo.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import app.detail.TrackDetailsApisTest;
import app.feed2.ChannelListParser;
import app.news.NewsArticleItem;
import app.news.NewsFeedFragment;
import app.playback.SpotifyPlaylistFragment;
import start.MediaServiceBinding;
import stubs.StubServers;

/**
 * The home screen, MainActivity's default navigation item, against the station stub.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() throws IOException {
        // Runs before every test, so each activity is built with the server started, the media
        // service bound and the network online.
        StubServers.station();
        MediaServiceBinding.bind();
        StubServers.online();
    }

    @Test
    public void homeShowsTheConfiguredPagesWhatEachChannelPlaysAndTheNews() throws Exception {
        // No intent is passed, so MainActivity opens on its default navigation item, which
        // openHome expects to be HomeFragment.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            final HomeFragment home = openHome(controller.get());

            // The pages that home/config.json lists for every language.
            waitFor("the home pages", () -> home.homePagesAdapter.getCount() == 4);
            final List<String> titles = new ArrayList<>();
            for (int i = 0; i < home.homePagesAdapter.getCount(); i++) {
                titles.add(home.homePagesAdapter.getPageTitle(i).toString());
            }
            // Titles are compared in pager order; the first one is the news page that newsPage
            // reads.
            assertEquals(Arrays.asList("News", "Station home page", "Station picks", "The station"), titles);
            assertEquals(4, home.homeTabs.getTabCount());

            // The carousel picked out of the station's home page with the config's selectors: two
            // news images and two videos.
            waitFor("the carousel", () -> home.carouselAdapter.getCount() == 4);

            // One page per channel, each with the show on air now.
            waitFor("the channels", () -> home.liveSegmentsAdapter.getCount() == 3);
            // Each channel page is selected in turn without smooth scrolling so the pager creates
            // its fragment; the wait covers the model loading and the views being inflated.
            for (int i = 0; i < home.liveSegmentsAdapter.getCount(); i++) {
                final ChannelListParser.Channel channel = home.liveSegmentsAdapter.getChannel(i);
                home.liveSegmentsPager.setCurrentItem(i, false);
                // The lambda below needs an effectively final copy of the loop index.
                final int position = i;
                waitFor("the live segment of channel " + channel.channelId, () -> {
                    final LiveSegmentFragment page = (LiveSegmentFragment) home.liveSegmentsAdapter.getFragment(position);
                    return page != null && page.model != null && page.showNameView != null;
                });
                final LiveSegmentFragment page = (LiveSegmentFragment) home.liveSegmentsAdapter.getFragment(i);
                // The expected show name comes from the server's own live feed through showOnAir,
                // not from a fixed string.
                assertEquals(showOnAir(channel.channelId), page.showNameView.getText().toString());
                assertEquals(channel.title, page.channelTitleView.getText().toString());
            }

            // The news page comes first and lists the station's news.
            final NewsFeedFragment news = newsPage(home);
            assertEquals(Arrays.asList("Record fair on Saturday", "New show: Bottle Tops", "Drummer Radio turns ten"),
                    headlines(news));
        }
    }

    @Test
    public void stationPicksListTheSpotifyPlaylistsTracks() throws Exception {
        // The music API servers and a Spotify connection for the user jules must exist before the
        // activity loads the station picks.
        StubServers.musicApis();
        TrackDetailsApisTest.connectSpotify(RuntimeEnvironment.getApplication(), "jules");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            final HomeFragment home = openHome(controller.get());
            waitFor("the home pages", () -> home.homePagesAdapter.getCount() == 4);
            // Tab 2 is Station picks in the order asserted by the first test; performClick returns
            // true when the tab handled the click.
            assertTrue(home.homeTabs.getTabAt(2).view.performClick());
            waitFor("the station picks", () -> home.homePagesAdapter.getFragment(2) instanceof SpotifyPlaylistFragment
                && ((SpotifyPlaylistFragment) home.homePagesAdapter.getFragment(2)).recyclerView != null);
            final RecyclerView list = ((SpotifyPlaylistFragment) home.homePagesAdapter.getFragment(2)).recyclerView;
            // The playlist's two tracks (stubs/server/data/spotify/playlists.txt).
            waitFor("the playlist's tracks", () -> titles(list).equals(Arrays.asList("Sunrise Shuffle", "Fresh Pot")));

            // A tap on the attribution's service name opens Spotify's site in a browser; the row stays disabled.
            final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
            // Registers an activity that answers https VIEW intents, so the link's intent has an
            // activity to resolve to.
            final IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("https");
            final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packages.addActivityIfNotPresent(browser);
            packages.addIntentFilterForActivity(browser, web);
            final View row = list.getChildAt(0);
            final TextView attribution = row.findViewById(android.R.id.text1);
            // The row itself is disabled, so only the link inside the attribution text reacts to
            // the touch.
            assertFalse(row.isEnabled());
            final Layout layout = attribution.getLayout();
            // Aims two characters into the word Spotify, inside the link rather than at its edge.
            final int offset = attribution.getText().toString().indexOf("Spotify") + 2;
            // x is that character's horizontal position plus the left padding. y is one pixel
            // above the line's baseline plus the top padding, so the point falls within the line's
            // glyphs.
            final float x = attribution.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
            final float y = attribution.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 1;
            // A down and an up at the same point, 50 ms apart, form a tap that the text view's
            // link handling can treat as a click.
            final long downTime = SystemClock.uptimeMillis();
            attribution.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
            attribution.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
            // The shadow application records the started intent, so its data string can be
            // checked.
            final Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("the Spotify site", opened);
            assertEquals("https://www.spotify.com/", opened.getDataString());
        }
    }

    @Test
    public void newsItemOpensWithItsText() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            final NewsFeedFragment news = newsPage(openHome(controller.get()));
            // Waits until the first news row is laid out before its holder is cast and clicked.
            waitFor("the news list", () -> news.recyclerView.findViewHolderForAdapterPosition(0) != null);

            final NewsArticleItem.ArticleViewHolder row =
                    (NewsArticleItem.ArticleViewHolder) news.recyclerView.findViewHolderForAdapterPosition(0);
            // Tapping the headline expands the item in place into an article row with a web view.
            assertTrue(row.headline.performClick());
            waitFor("the article", () -> articleRow(news.recyclerView).webView != null);

            // The HTML handed to loadDataWithBaseURL is read back from the WebView's shadow.
            final String page = shadowOf(articleRow(news.recyclerView).webView).getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("Crates, coffee and a live set in the lobby from noon."));
            // expandedId holds the id of the opened article, 301 for the first news item.
            assertEquals(Integer.valueOf(301), news.adapter.expandedId);
        }
    }

    /** The titles of the track rows drawn. */
    private static List<String> titles(RecyclerView list) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView title = list.getChildAt(i).findViewById(R.id.title);
            // Rows without a title view are skipped, so only track rows are counted.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static NewsArticleItem.ArticleViewHolder articleRow(RecyclerView list) {
        // After the tap, position 0 holds the expanded article row.
        return (NewsArticleItem.ArticleViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    private static HomeFragment openHome(MainActivity activity) throws InterruptedException {
        // The fragment must be current and its view created before its adapters, pagers and tabs
        // are used.
        waitFor("the home screen", () -> activity.getCurrentFragment() instanceof HomeFragment
                && activity.getCurrentFragment().getView() != null);
        return (HomeFragment) activity.getCurrentFragment();
    }

    private static NewsFeedFragment newsPage(HomeFragment home) throws InterruptedException {
        // The first home page is the news page, and it counts as ready once its adapter holds all
        // three items.
        waitFor("the news page", () -> home.homePagesAdapter.getFragment(0) instanceof NewsFeedFragment
                && ((NewsFeedFragment) home.homePagesAdapter.getFragment(0)).adapter.getItemCount() == 3);
        return (NewsFeedFragment) home.homePagesAdapter.getFragment(0);
    }

    private static List<String> headlines(NewsFeedFragment news) {
        final List<String> headlines = new ArrayList<>();
        for (int i = 0; i < news.adapter.getItemCount(); i++) {
            // Each adapter item is cast to NewsArticleItem, so any other item kind fails the test
            // here.
            headlines.add(((NewsArticleItem) news.adapter.getItem(i)).item.headline);
        }
        return headlines;
    }

    /** The show that the station's live feed names for the channel. */
    private static String showOnAir(int channelId) throws IOException {
        // The base URL comes from the woofmoo.station.url system property; the query asks for the
        // XML form for one channel.
        final URL url = new URL(System.getProperty("woofmoo.station.url") + "currentliveshows.php?xml=1&c=" + channelId);
        try (InputStream in = url.openStream()) {
            // The non-greedy group takes the text of the first show element only.
            final Matcher m = Pattern.compile("<show>(.*?)</show>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            // Only the &amp; entity is turned back into an ampersand; any other entity stays as
            // written.
            return m.group(1).replace("&amp;", "&");
        }
    }
}
