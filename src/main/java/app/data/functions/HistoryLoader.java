/*
 * Turns cursor rows of play history into list items for a sticky-header adapter, and can group
 * consecutive rows under shared headers either by episode or by local calendar day. The grouping
 * mode comes from an integer preference read through a weakly held context, falling back to a
 * default when the context is gone or the key is absent. setCursor builds the items, attaches
 * headers, records the earliest-to-latest play-time range and hands the list to the adapter.
 * setCurrentTime stores the reference time and refreshes all rows only when items show relative
 * dates.
 */
package app.data.functions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Range;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import com.einzelcode.woofmoo.R;

import app.ui.headers.StickyHeaderAdapter;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import eu.davidea.flexibleadapter.items.IFlexible;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.operator.ObjFilter;

public final class HistoryLoader extends StickyHeaderAdapter<IFlexible> {

    public static final Formatter FORMATTER = new Formatter(new StringBuilder(256), null);
    /**
     * Used when the context has been collected or the grouping preference has never been stored.
     */
    public static final GroupBy DEFAULT_GROUP_BY = GroupBy.DATE_PLAYED;

    /**
     * Passed as a payload to notifyItemRangeChanged so bound rows can refresh in place instead of
     * being rebound from scratch.
     */
    public enum UpdateReason {CHANGE_NOW, STATUS_TOKENS}

    /**
     * Held weakly so the adapter does not keep the context alive; once it is cleared, getGroupBy
     * returns the default.
     */
    public final WeakReference<Context> contextRef;
    public final boolean collapseHeaders;
    public Instant currentTime;
    /**
     * Spans the earliest to latest play time among the items built by the last setCursor call, and
     * is null when that call produced no items.
     */
    public Range<Instant> groupRange;

    public HistoryLoader(Object tagManager, Context context, boolean collapseHeaders) {
        super(null, tagManager, false);
        contextRef = new WeakReference<>(context);
        this.collapseHeaders = collapseHeaders;
        currentTime = Instant.now();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // setCurrentTime ignores an equal value, so this has an effect only when Instant.now() differs
        // from the stored time.
        setCurrentTime(Instant.now());
    }

    /**
     * Resolves in order: missing context or missing key gives the default, a stored index is
     * looked up in GroupBy.values(), and an out-of-range index gives null. With two constants,
     * stored 1 gives DATE_PLAYED and stored 2 gives null, which callers treat as no grouping with
     * relative dates.
     */
    public GroupBy getGroupBy() {
        Context context = contextRef.get();
        if (context == null)
            return DEFAULT_GROUP_BY;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!sharedPrefs.contains("_history_group_by"))
            return DEFAULT_GROUP_BY;

        int index = sharedPrefs.getInt("_history_group_by", /*invalid default*/ -1);
        GroupBy[] values = GroupBy.values();
        return (index < 0 || index >= values.length) ? null : values[index];
    }

    public boolean setCurrentTime(Instant time) {
        if (currentTime.equals(time))
            return false;

        currentTime = time;

        // Only items using DateStyle.RELATIVE depend on the current time, so only then is the new time passed on.
        GroupBy groupBy = getGroupBy();
        // A null grouping also means relative dates, because setCursor falls back to RELATIVE in
        // that case, so the rows must be refreshed then too.
        if (groupBy == null || groupBy.dateStyle == SegmentItem.TimeFormat.RELATIVE)
            notifyItemRangeChanged(0, getItemCount(), UpdateReason.CHANGE_NOW);

        return true;
    }

    /**
     * Scans every current item, keeps only SegmentItem instances, and returns the first one whose
     * id matches; the result is null when none does.
     */
    public SegmentItem findItemAt(long id) {
        Stream stream = Stream.of(getCurrentItems()).select(SegmentItem.class);
        Iterator<?> iterator = new ObjFilter<>(stream.iterator(), new IdEqualsPredicate(id));
        Optional result;
        if (iterator.hasNext())
            result = Optional.of(iterator.next());
        else
            result = Optional.empty();
        return (SegmentItem) result.orElse(null);
    }

    /**
     * Builds the items from the cursor, attaching a header to each item when grouping is enabled,
     * and records the range of play times covered by the items.
     */
    public List<SegmentItem> setCursor(Cursor cursor, boolean animate) {
        // A null cursor counts as zero rows, so it produces an empty list and a null groupRange.
        int count = cursor == null ? 0 : cursor.getCount();

        List<SegmentItem> items;
        Instant earliest;
        Instant latest;

        if (count != 0 && cursor.moveToFirst()) {
            ArrayList<SegmentItem> list = new ArrayList<>(count);
            items = list;

            // Day boundaries use the device's default zone, so plays at 23:30 and 00:10 local time
            // fall into separate date groups.
            ZoneId zone = ZoneId.systemDefault();
            GroupBy groupBy = getGroupBy();
            SegmentItem.TimeFormat dateStyle = groupBy == null ? SegmentItem.TimeFormat.RELATIVE : groupBy.dateStyle;

            earliest = null;
            latest = null;

            do {
                SegmentItem item = new SegmentItem(null, cursor, dateStyle);
                // Only the previous item is compared, so grouping follows cursor order: two
                // non-adjacent runs of the same episode get two separate headers.
                SegmentItem previous = list.isEmpty() ? null : list.get(list.size() - 1);

                if (groupBy != null) {
                    boolean newGroup;
                    if (previous != null) {
                        switch (groupBy) {
                            case EPISODE:
                                newGroup = item.getEpisodeId() != previous.getEpisodeId();
                                break;
                            case DATE_PLAYED:
                                newGroup = !Objects.equals(LocalDateTime.ofInstant(item.getDatePlayed(), zone).toLocalDate(),
                                        LocalDateTime.ofInstant(previous.getDatePlayed(), zone).toLocalDate());
                                break;
                            default:
                                // Every GroupBy constant must have a case here; adding a constant
                                // without one makes setCursor throw.
                                throw new IllegalStateException();
                        }
                    } else {
                        newGroup = true;
                    }

                    HistoryItem header;
                    if (newGroup) {
                        // The header is built from the cursor's current row, which is the first
                        // row of the new group.
                        header = new HistoryItem(collapseHeaders, cursor, groupBy);
                        header.showsEpisode = groupBy == GroupBy.EPISODE && header.getEpisode() != null;
                    } else {
                        // Reusing the previous item's header instance makes every item in a run
                        // share a single header.
                        header = (HistoryItem) previous.getHeader();
                    }
                    item.setHeader(header);
                }

                list.add(item);

                // Earliest and latest are compared explicitly, so the range is correct whatever
                // order the cursor returns rows in.
                Instant time = item.getDatePlayed();
                if (earliest == null || time.compareTo(earliest) < 0)
                    earliest = time;
                if (latest == null || time.compareTo(latest) > 0)
                    latest = time;
            } while (cursor.moveToNext());
        } else {
            items = Collections.emptyList();
            earliest = null;
            latest = null;
        }

        // With a single row, both ends of the range are the same instant.
        groupRange = earliest != null ? Range.create(earliest, latest) : null;
        // Raw cast because the adapter is typed to IFlexible while the list holds SegmentItem.
        updateDataSet((List) items, animate);
        return items;
    }

    /**
     * getGroupBy maps the stored preference index onto values(), so reordering these constants
     * changes the meaning of values already saved.
     */
    public enum GroupBy {
        EPISODE(R.layout.item_subheader_simple_double, R.id.group_by_episode, SegmentItem.TimeFormat.RELATIVE),
        DATE_PLAYED(R.layout.item_subheader_simple_single, R.id.group_by_date_played, SegmentItem.TimeFormat.ABSOLUTE);

        public final int headerLayout;
        public final int menuItemId;
        public final SegmentItem.TimeFormat dateStyle;

        GroupBy(int headerLayout, int menuItemId, SegmentItem.TimeFormat dateStyle) {
            this.headerLayout = headerLayout;
            this.menuItemId = menuItemId;
            this.dateStyle = dateStyle;
        }
    }
}
