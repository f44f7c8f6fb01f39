/*
 * Turns a cursor of segment bookmarks into the flat item list of a sticky-header adapter, grouped
 * the way a stored preference picks. setCursor walks the rows once in cursor order, wraps each in
 * a SegmentItem and attaches it to a header. Title grouping uses one shared CharacterSubheaderItem
 * per leading character. Date-added and episode grouping compare each row with the previous one
 * and start a new SubheaderItem when they differ, so the cursor must already be sorted by that key
 * for each group to appear once. GroupBy links each mode to its header layout and to the subtitle
 * each row shows.
 */
package app.favorites2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import app.ui.headers.CharacterSubheaderItem;
import app.ui.headers.StickyHeaderAdapter;

import com.einzelcode.woofmoo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import androidx.collection.ArrayMap;
import androidx.preference.PreferenceManager;
import org.threeten.bp.LocalDate;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;

public final class SegmentGroupedList extends StickyHeaderAdapter<IFlexible> {
    /**
     * Held weakly so the adapter does not keep the context alive; once it is cleared, getGroupBy
     * falls back to SEGMENT_TITLE.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Passed as the first constructor argument to every header built in setCursor.
     */
    public final boolean showHeaders;

    public SegmentGroupedList(Object payload, Context context, boolean showHeaders) {
        super(null, payload, false);
        contextRef = new WeakReference<>(context);
        this.showHeaders = showHeaders;
    }

    /**
     * Reads the grouping as an ordinal, so reordering GroupBy changes what stored values mean. A
     * missing key gives 0, and an out-of-range index such as 5 keeps the SEGMENT_TITLE default.
     */
    public SegmentGroupedList.GroupBy getGroupBy() {
        SegmentGroupedList.GroupBy result = SegmentGroupedList.GroupBy.SEGMENT_TITLE;
        Context context = contextRef.get();
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int index = preferences.getInt("_segment_bookmark_group_by", 0);
            SegmentGroupedList.GroupBy[] groupings = GroupBy.values();
            if ((index >= 0) && (index < groupings.length)) {
                result = groupings[index];
            }
        }
        return result;
    }

    /**
     * Rebuilds the whole item list and hands it to updateDataSet with isFilter unchanged. A null
     * cursor, a count of 0 or a failed moveToFirst all give an empty list.
     */
    public void setCursor(Cursor cursor, boolean isFilter) {
        final int count = (cursor == null) ? 0 : cursor.getCount();
        final List<IFlexible> items;

        // Short-circuiting keeps a null cursor away from moveToFirst, because count is 0 in that
        // case.
        if (count != 0 && cursor.moveToFirst()) {
            final ArrayList<IFlexible> list = new ArrayList<>(count);
            items = list;
            final SegmentGroupedList.GroupBy groupBy = getGroupBy();

            // Keyed by code point so that all rows with the same first character share one header
            // object, even when they are not adjacent; it stays null for the other modes.
            ArrayMap<Integer, app.ui.headers.SubheaderItem> headers = null;
            if (groupBy == SegmentGroupedList.GroupBy.SEGMENT_TITLE) {
                headers = new ArrayMap<>(32);
            }
            final ZoneId timeZone = ZoneId.systemDefault();
            do {
                SegmentItem item = new SegmentItem(null, cursor, groupBy.subheaderKind);
                // The list holds only SegmentItems, so the last entry is the previous row; it is
                // null for the first row.
                SegmentItem previousSegment = list.isEmpty() ? null : (SegmentItem) list.get(list.size() - 1);
                switch (groupBy) {
                    case SEGMENT_TITLE: {
                        final String title = item.getSegmentTitle();
                        // An empty or null title maps to 0x10FFFF, the highest code point, so all
                        // untitled rows share one header. Every digit maps to one shared value, so
                        // "1999" and "7 Days" get the same header.
                        int codePoint = TextUtils.isEmpty(title) ? 0x10FFFF : title.codePointAt(0);
                        if (Character.isDigit(codePoint)) {
                            codePoint = CharacterSubheaderItem.DIGIT_CODE_POINT;
                        }
                        if (!headers.containsKey(codePoint)) {
                            app.ui.headers.SubheaderItem header = new CharacterSubheaderItem(showHeaders, codePoint, null);
                            header.topConstraint = R.id.guideline_start_content;
                            header.dividerStart = R.id.guideline_start_content;
                            header.setExpanded(true);
                            headers.put(codePoint, header);
                        }
                        item.setHeader((IHeader) headers.get(codePoint));
                        break;
                    }
                    case DATE_ADDED:
                    case EPISODE:
                        final boolean isNew;
                        if (previousSegment == null) {
                            isNew = true;
                        } else {
                            switch (groupBy) {
                                case DATE_ADDED: {
                                    // Both dates use the zone read before the loop, so bookmarks
                                    // added at 23:30 and 00:10 local time land in different
                                    // groups. A null date added throws here.
                                    LocalDate date0 = ZonedDateTime.ofInstant(Objects.requireNonNull(item.getDateAdded()), timeZone).toLocalDateTime().toLocalDate();
                                    LocalDate date1 = ZonedDateTime.ofInstant(Objects.requireNonNull(previousSegment.getDateAdded()), timeZone).toLocalDateTime().toLocalDate();
                                    isNew = !Objects.equals(date0, date1);
                                    break;
                                }
                                case EPISODE: {
                                    isNew = !Objects.equals(item.getShowId(), previousSegment.getShowId()) &&
                                            !Objects.equals(item.getShowTitle(), previousSegment.getShowTitle());
                                    break;
                                }
                                default:
                                    throw new IllegalStateException();
                            }
                        }
                        // A new group's header reads the current cursor row, so it shows that
                        // first row's data; the following rows reuse the previous item's header
                        // object.
                        item.setHeader(isNew ? new SubheaderItem(showHeaders, cursor, groupBy)
                                : (app.ui.headers.SubheaderItem) previousSegment.getHeader());
                        break;
                }
                list.add(item);
            } while (cursor.moveToNext());
        } else {
            items = Collections.emptyList();
        }

        updateDataSet(Collections.unmodifiableList(items), isFilter);
    }

    /**
     * Each mode names its header layout, a title resource id and the subtitle kind given to every
     * SegmentItem. SEGMENT_TITLE's layout 0 is never used for a header, because setCursor builds
     * CharacterSubheaderItem headers in that mode.
     */
    public enum GroupBy {
        SEGMENT_TITLE(0, R.id.group_by_title, SegmentItem.SubheaderKind.NONE),
        DATE_ADDED(R.layout.item_subheader_simple_double, R.id.group_by_date_added, SegmentItem.SubheaderKind.TIME_ADDED),
        EPISODE(R.layout.item_subheader_simple_double, R.id.group_by_episode, SegmentItem.SubheaderKind.START_OFFSET);

        public final int layoutId;
        public final int titleId;
        public final SegmentItem.SubheaderKind subheaderKind;

        GroupBy(int layoutId, int titleId, SegmentItem.SubheaderKind subheaderKind) {
            this.layoutId = layoutId;
            this.titleId = titleId;
            this.subheaderKind = subheaderKind;
        }
    }
}
