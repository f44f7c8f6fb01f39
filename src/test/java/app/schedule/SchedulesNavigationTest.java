/*
 * Opens MainActivity on the Schedules screen under Robolectric and checks it end to end in one
 * test. It covers the channel tabs, each channel's slots for today with the current slot's live
 * token, the go-to-now action, bookmarking from a long-press menu, and leaving for the Archive.
 * Loading is asynchronous, so every step polls with StubServers.waitFor and reads adapter contents
 * through slots, showIds and positionOf. Touch is simulated by hold, which dispatches a down
 * event, advances the looper past the long-press timeout, then dispatches an up event.
 * StubServers.station runs once per class; bind and online run inside the test.
 */
package app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.activity.MainActivity;
import com.einzelcode.woofmoo.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.threeten.bp.Instant;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed2.ChannelListParser;
import eu.davidea.flexibleadapter.items.IFlexible;
import schedule.ui.ScheduleFragment;
import schedule.ui.SlotItem;
import start.MediaServiceBinding;
import stubs.StubServers;
import ui.statustoken.StatusToken;

/**
 * The schedules from MainActivity's navigation against the station's stand-in server: each
 * channel's shows for today with the one on now marked, going to now, and bookmarking a show.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesNavigationTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServers.station();
    }

    @Test
    public void channelSchedulesShowTodayMarkNowAndBookmark() throws Exception {
        MediaServiceBinding.bind();
        StubServers.online();
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, R.id.nav_schedules);
        // setup drives the activity through create, start and resume, so the fragment chosen by
        // the intent can be checked right away.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            final Fragment screen = controller.get().getCurrentFragment();
            assertTrue(screen instanceof NavigationSchedulesFragment);
            final NavigationSchedulesFragment schedules = (NavigationSchedulesFragment) screen;

            // One tab per channel of the channel feed, in the feed's order.
            StubServers.waitFor("the channels", () -> schedules.tabsAdapter.getCount() == 3);
            // Ids are gathered in tab order, so one list comparison checks both the set of
            // channels and their order.
            final List<Integer> channelIds = new ArrayList<>();
            for (ChannelListParser.Channel channel : schedules.tabsAdapter.channels) {
                channelIds.add(channel.channelId);
            }
            assertEquals(Arrays.asList(1, 4, 6), channelIds);

            // Each channel's page lists that channel's shows for today, and marks the one on now.
            final List<List<String>> expected = Arrays.asList(
                    Arrays.asList("LN", "MC", "BT", "LN"), Arrays.asList("DR", "DR"), Arrays.asList("RS"));
            // The first page's list begins and ends with LN and the second repeats DR, so both
            // duplicates and order count in the comparison.
            for (int i = 0; i < 3; i++) {
                // The loop index is copied into a final local so the waitFor lambdas can capture
                // it.
                final int page = i;
                schedules.viewPager.setCurrentItem(page, false);
                // Waiting on the slot count first means the id comparison runs only once the page
                // has fully loaded.
                StubServers.waitFor("the schedule of page " + page, () -> slots(schedules, page).size() == expected.get(page).size());
                final ScheduleFragment fragment = (ScheduleFragment) schedules.tabsAdapter.getFragment(page);
                assertEquals(expected.get(page), showIds(slots(schedules, page)));

                // findCurrentSlot must return a slot whose time range contains Instant.now, so the
                // test needs the clock to fall inside the loaded schedule.
                final SlotItem now = fragment.adapter.findCurrentSlot();
                assertNotNull(now);
                assertTrue(now.slotModel.timeRange.contains(Instant.now()));
                // The adapter's global position is what the RecyclerView lookup takes; the row may
                // not be laid out yet, so its holder is awaited.
                final int position = fragment.adapter.getGlobalPositionOf(now);
                StubServers.waitFor("the row on now", () -> fragment.recyclerView.findViewHolderForAdapterPosition(position) != null);
                final SlotItem.SlotViewHolder holder =
                        (SlotItem.SlotViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(position);
                // The token container must be visible and hold a child tagged LIVE_ACTIVE, which
                // hasToken looks for.
                assertEquals(View.VISIBLE, holder.layoutTokens.getVisibility());
                assertTrue(hasToken(holder, StatusToken.LIVE_ACTIVE));
            }

            // Go to now brings the slot on now into view.
            schedules.viewPager.setCurrentItem(0, false);
            // Page 0 must show its four slots again before the menu action is sent to its
            // fragment.
            StubServers.waitFor("the first page", () -> slots(schedules, 0).size() == 4);
            final ScheduleFragment first = (ScheduleFragment) schedules.tabsAdapter.getFragment(0);
            // A RoboMenuItem with goto_now goes straight to onOptionsItemSelected, which must
            // report it handled; no toolbar click is involved.
            assertTrue(first.onOptionsItemSelected(new RoboMenuItem(R.id.goto_now)));
            // The wait ends only once no layout is pending, so the visible range read below is
            // settled.
            StubServers.waitFor("layout", () -> !first.recyclerView.isLayoutRequested());
            final int nowPosition = first.adapter.getGlobalPositionOf(first.adapter.findCurrentSlot());
            final LinearLayoutManager layoutManager = (LinearLayoutManager) first.recyclerView.getLayoutManager();
            // The current slot counts as in view when its position lies between the first and last
            // visible positions, both inclusive.
            assertTrue(layoutManager.findFirstVisibleItemPosition() <= nowPosition
                    && nowPosition <= layoutManager.findLastVisibleItemPosition());

            // Bookmarking a show from its context menu stores it, and the schedule learns of it.
            final int showPosition = positionOf(first, "BT");
            StubServers.waitFor("the show's row", () -> first.recyclerView.findViewHolderForAdapterPosition(showPosition) != null);
            final View row = first.recyclerView.findViewHolderForAdapterPosition(showPosition).itemView;
            hold(row);
            // The long press opens the row's menu as a ListPopupWindow, which Robolectric's shadow
            // hands back as the latest one.
            final ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
            assertNotNull(menu);
            final ListView items = menu.getListView();
            // The entry is found by scanning menu item ids until the first one equal to
            // add_show_to_bookmarks, not by a fixed place.
            int addPosition = 0;
            while (((MenuItem) items.getItemAtPosition(addPosition)).getItemId() != R.id.add_show_to_bookmarks) {
                addPosition++;
            }
            // performItemClick with a null view still runs the list's item click listener for that
            // position.
            items.performItemClick(null, addPosition, 0);
            // getValuesFor("BT") becomes non-null once the adapter has learned of the stored
            // bookmark.
            StubServers.waitFor("the bookmark", () -> first.adapter.getValuesFor("BT") != null);

            // Another screen from the drawer: the gone pages' current-time updates stop, and a minute on nothing throws.
            assertTrue(controller.get().navigationView.getMenu().performIdentifierAction(R.id.nav_archive, 0));
            // Ninety seconds is longer than one minute, so any per-minute update still scheduled
            // would fire during the idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
            assertEquals(R.id.nav_archive, controller.get().navigationItemId);
        }
    }

    /** A finger held on the middle of the view past the long-press timeout, then lifted. */
    private static void hold(View view) {
        final int[] at = new int[2];
        // getLocationInWindow gives the view's top-left corner in window coordinates, which
        // dispatch through the root view expects; half the width and height reach the centre.
        view.getLocationInWindow(at);
        final float x = at[0] + view.getWidth() / 2f;
        final float y = at[1] + view.getHeight() / 2f;
        // Both events share downTime, which marks them as one gesture.
        final long downTime = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twice the long-press timeout passes between down and up, so the long-press check posted
        // on down fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        view.getRootView().dispatchTouchEvent(
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Collects only SlotItem entries; a page not yet made, not a ScheduleFragment, or without an
     * adapter gives an empty list, so waitFor can poll it without throwing.
     */
    private static List<SlotItem> slots(NavigationSchedulesFragment schedules, int page) {
        final List<SlotItem> slots = new ArrayList<>();
        final Fragment fragment = schedules.tabsAdapter.getFragment(page);
        if (fragment instanceof ScheduleFragment && ((ScheduleFragment) fragment).adapter != null) {
            for (IFlexible item : ((ScheduleFragment) fragment).adapter.getCurrentItems()) {
                if (item instanceof SlotItem) {
                    slots.add((SlotItem) item);
                }
            }
        }
        return slots;
    }

    /**
     * Maps each slot to its show id, keeping the order and any duplicates.
     */
    private static List<String> showIds(List<SlotItem> slots) {
        final List<String> ids = new ArrayList<>();
        for (SlotItem slot : slots) {
            ids.add(slot.slotModel.show.showId);
        }
        return ids;
    }

    /**
     * Returns the first adapter position whose slot has the show, or RecyclerView.NO_POSITION (-1)
     * when none does.
     */
    private static int positionOf(ScheduleFragment fragment, String showId) {
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            final IFlexible item = fragment.adapter.getItem(i);
            if (item instanceof SlotItem && showId.equals(((SlotItem) item).slotModel.show.showId)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Token views are identified by the StatusToken stored under tag_status_token, compared with
     * equals; children with another tag or none are skipped.
     */
    private static boolean hasToken(SlotItem.SlotViewHolder holder, StatusToken token) {
        for (int i = 0; i < holder.layoutTokens.getChildCount(); i++) {
            if (token.equals(holder.layoutTokens.getChildAt(i).getTag(R.id.tag_status_token))) {
                return true;
            }
        }
        return false;
    }
}
