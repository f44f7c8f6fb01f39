/*
 * Exercises SortChannelsDialog.loadSortedChannels and saveSortOrder against the app's default
 * shared preferences. Channels differ only by id, and results are compared as id lists. The single
 * test changes the stored order step by step, either through saveSortOrder or by writing the
 * "_CHANNEL_SORT_IDS" string directly, so each assertion depends on the write just before it.
 */
package channel.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.feed2.ChannelListParser;

/**
 * The saved channel order: saved channels first in saved order, the rest in feed order; a damaged
 * entry costs only itself; no saved order leaves the feed order.
 */
@RunWith(RobolectricTestRunner.class)
public class SortChannelsDialogTest {

    private static ChannelListParser.Channel channel(int id) {
        // Only channelId matters here; the name is "C" plus the id, and the URIs and stream list
        // are empty.
        return new ChannelListParser.Channel(id, "C" + id, Uri.EMPTY, Uri.EMPTY,
                Collections.<ChannelListParser.Channel.Stream>emptyList());
    }

    private static List<Integer> sorted(Context context, int... ids) {
        final List<ChannelListParser.Channel> channels = new ArrayList<>();
        for (int id : ids) {
            channels.add(channel(id));
        }
        final List<Integer> result = new ArrayList<>();
        // Passes the channels as a Stream in the given order, which stands for the feed order.
        for (ChannelListParser.Channel c : SortChannelsDialog.loadSortedChannels(context, Stream.of(channels))
                .collect(Collectors.toList())) {
            result.add(c.channelId);
        }
        return result;
    }

    @Test
    public void savedOrderGoesFirstAndTheRestKeepFeedOrder() {
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With nothing saved yet, the feed order comes back unchanged.
        assertEquals(List.of(2, 9, 7, 4), sorted(context, 2, 9, 7, 4));

        // commit writes synchronously, so the read below already sees the ids joined with "|".
        SortChannelsDialog.saveSortOrder(prefs.edit(), new int[] {7, 2}).commit();
        assertEquals("7|2", prefs.getString("_CHANNEL_SORT_IDS", null));
        assertEquals(List.of(7, 2, 9, 4), sorted(context, 2, 9, 7, 4));

        // "x" is not a number and is dropped; the order becomes 4 and 9 from the saved list, then
        // 2 and 7 in feed order.
        prefs.edit().putString("_CHANNEL_SORT_IDS", "4|x|9").commit();
        assertEquals(List.of(4, 9, 2, 7), sorted(context, 2, 9, 7, 4));

        // An empty order removes the key rather than storing an empty string.
        SortChannelsDialog.saveSortOrder(prefs.edit(), new int[0]).commit();
        assertNull(prefs.getString("_CHANNEL_SORT_IDS", null));
    }
}
