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
import jf.c_2;
import jf.e_2;
import jf.p_2;
import k1.k_2;
import model.ListItem2;
import v1.r_2;
import v1.u_2;

/**
 * Adapter whose items come from a history cursor, optionally grouped under sticky headers built
 * while the cursor is read.
 */
public final class HistoryLoader extends StickyHeaderAdapter<ListItem2> {

    public static final Formatter FORMATTER = new Formatter(new StringBuilder(256), null);
    public static final GroupBy DEFAULT_GROUP_BY = GroupBy.DATE_PLAYED;

    public enum UpdateReason {CHANGE_NOW, STATUS_TOKENS}

    /**
     * Held weakly so the adapter does not keep the context alive; getGroupBy falls back to
     * DEFAULT_GROUP_BY once it is cleared.
     */
    public final WeakReference<Context> contextRef;
    public final boolean collapseHeaders;
    public c_2 currentTime;
    public Range<c_2> groupRange;

    public HistoryLoader(Object tagManager, Context context, boolean collapseHeaders) {
        super(null, tagManager, false);
        contextRef = new WeakReference<>(context);
        this.collapseHeaders = collapseHeaders;
        currentTime = c_2.w();
    }

    @Override
    public void onDetachedFromRecyclerView() {
        super.onDetachedFromRecyclerView();

        // setCurrentTime ignores an equal value, so this has an effect only when c_2.w() differs
        // from the stored time.
        setCurrentTime(c_2.w());
    }

    public GroupBy getGroupBy() {
        Context context = contextRef.get();
        if (context == null)
            return DEFAULT_GROUP_BY;

        SharedPreferences sharedPrefs = context.getSharedPreferences(k_2.b(context), Context.MODE_PRIVATE);

        // A missing key gives the default, but a stored index outside GroupBy gives null, which
        // means no grouping at all.
        if (!sharedPrefs.contains("_history_group_by"))
            return DEFAULT_GROUP_BY;

        // The stored value is a GroupBy ordinal, so reordering the constants changes what saved
        // settings mean.
        int index = sharedPrefs.getInt("_history_group_by", /*invalid default*/ -1);
        GroupBy[] values = GroupBy.values();
        return (index < 0 || index >= values.length) ? null : values[index];
    }

    public boolean setCurrentTime(c_2 time) {
        if (currentTime.equals(time))
            return false;

        currentTime = time;

        // Only ungrouped items use DateStyle.RELATIVE, so only then is the new time passed on.
        if (getGroupBy() == null)
            b.d(0, f(), UpdateReason.CHANGE_NOW);

        return true;
    }

    /**
     * Returns the first SegmentItem whose id matches, or null if none does.
     */
    public SegmentItem findItemAt(long id) {
        u_2 stream = u_2.i0(getItems()).q0(SegmentItem.class);
        Iterator<?> iterator = new z1.u_2<>(stream.b, new IdEqualsPredicate(id));
        r_2 result;
        if (iterator.hasNext())
            result = new r_2<>(iterator.next());
        else
            result = r_2.b;
        return (SegmentItem) result.d(null);
    }

    /**
     * Builds the items from the cursor, attaching a header to each item when grouping is enabled,
     * and records the range of play times covered by the items.
     */
    public List<SegmentItem> setCursor(Cursor cursor, boolean animate) {
        int count = cursor == null ? 0 : cursor.getCount();

        List<SegmentItem> items;
        c_2 earliest;
        c_2 latest;

        // A null cursor, an empty one, or one that cannot move to its first row gives an empty
        // list and a null groupRange.
        if (count != 0 && cursor.moveToFirst()) {
            ArrayList<SegmentItem> list = new ArrayList<>(count);
            items = list;

            p_2 zone = p_2.v();
            GroupBy groupBy = getGroupBy();
            SegmentItem.DateStyle dateStyle = groupBy == null ? SegmentItem.DateStyle.RELATIVE : groupBy.dateStyle;

            earliest = null;
            latest = null;

            do {
                SegmentItem item = new SegmentItem(null, cursor, dateStyle);
                SegmentItem previous = list.isEmpty() ? null : list.get(list.size() - 1);

                if (groupBy != null) {
                    boolean newGroup;
                    // Only the immediately preceding row is compared, so the cursor must be sorted
                    // by the grouping key; otherwise one episode or one day gets several headers.
                    if (previous != null) {
                        switch (groupBy) {
                            case EPISODE:
                                newGroup = item.getEpisodeId() != previous.getEpisodeId();
                                break;
                            case DATE_PLAYED:
                                newGroup = !Objects.equals(e_2.H(item.getTimePlayed(), zone).b,
                                        e_2.H(previous.getTimePlayed(), zone).b);
                                break;
                            default:
                                // Every GroupBy constant needs a case here; a new one reaching
                                // this switch throws.
                                throw new IllegalStateException();
                        }
                    } else {
                        newGroup = true;
                    }

                    HistoryHeader header;
                    if (newGroup) {
                        // The header is built from the group's first row, and later rows of the
                        // same group share this one instance.
                        header = new HistoryHeader(collapseHeaders, cursor, groupBy);
                        header.showsEpisode = groupBy == GroupBy.EPISODE && header.getEpisode() != null;
                    } else {
                        header = (HistoryHeader) previous.header;
                    }
                    item.header = header;
                }

                list.add(item);

                c_2 time = item.getTimePlayed();
                // Tracked by compareTo rather than cursor order, so earliest never exceeds latest,
                // as Range.create requires.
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

        groupRange = earliest != null ? Range.create(earliest, latest) : null;
        setItems(items, animate);
        return items;
    }

    /**
     * Declaration order is the index stored under "_history_group_by"; each choice carries its
     * header layout, menu item and date style.
     */
    public enum GroupBy {
        EPISODE(R.layout.item_subheader_simple_double, R.id.group_by_episode, SegmentItem.DateStyle.RELATIVE),
        DATE_PLAYED(R.layout.item_subheader_simple_single, R.id.group_by_date_played, SegmentItem.DateStyle.ABSOLUTE);

        public final int headerLayout;
        public final int menuItemId;
        public final SegmentItem.DateStyle dateStyle;

        GroupBy(int headerLayout, int menuItemId, SegmentItem.DateStyle dateStyle) {
            this.headerLayout = headerLayout;
            this.menuItemId = menuItemId;
            this.dateStyle = dateStyle;
        }
    }
}
