/*
 * Header row for bookmarks grouped by date added or by episode, built by SegmentGroupedList from
 * the first row of each group. The constructor copies a few columns of the cursor's current row
 * into values. bindText later turns them into a title and a subtitle chosen by groupBy, caching
 * the formatted dates on the item. The layout comes from groupBy, and identity is the _ID of the
 * row that opened the group.
 */
package app.favorites2;

import static data.provider.SegmentBookmarkColumns.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import app.archive.segments.ProviderBatchOps;

import app.util2.CursorUtils;
import app.util2.ViewUtils2;

import com.einzelcode.woofmoo.R;

import data.provider.SegmentBookmarkColumns;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjDistinct;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class SubheaderItem extends app.ui.headers.SubheaderItem {
    /**
     * {@link SegmentBookmarkColumns} - allowed columns in "values" property.
     */
    public static final EnumSet<SegmentBookmarkColumns> COLUMNS = EnumSet.of(
            _ID,
            DATE_ADDED,
            DATE_PUBLISHED,
            ARCHIVE_ID, EPISODE_ID,
            SHOW_TITLE
    );

    /**
     * Cached DATE_ADDED label built on first bind; null means not built yet.
     */
    public CharSequence relativeDate;
    /**
     * Cached EPISODE subtitle formatted from DATE_PUBLISHED on first bind; null means not built
     * yet.
     */
    public String publishedDate;
    public final ContentValues values;
    public final SegmentGroupedList.GroupBy groupBy;

    /**
     * The cursor must be on the group's first row. The stream steps collect the names of COLUMNS,
     * with duplicates dropped, into a String[], and those columns are then read into values. The
     * header starts expanded so its rows show below it.
     */
    public SubheaderItem(boolean isEnabled, Cursor cursor, SegmentGroupedList.GroupBy groupBy) {
        super(isEnabled, R.drawable.ll_scrim_subheader, 0);
        // Names of COLUMNS, as an array
        Stream[] streams = new Stream[1];
        Stream columns = Stream.of(COLUMNS);
        Function<SegmentBookmarkColumns, String> toColumnName = SegmentBookmarkColumns::columnName;
        streams[0] = columns.map(toColumnName);
        Stream joined = Stream.of(streams);
        Function<Stream, Stream> flatten = stream -> stream;
        ObjFlatMap flattened = new ObjFlatMap(joined.iterator(), flatten);
        Iterator iterator = new ObjDistinct<>(flattened);
        ArrayList list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] array = new Object[0];
        try {
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError e) {
            Object[] resized = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
            System.arraycopy(array, 0, resized, 0, Math.min(size, 0));
            array = resized;
        }
        Object[] filled = list.toArray(array);
        String[] columnNames = new String[size];
        System.arraycopy(filled, 0, columnNames, 0, size);
        this.values = CursorUtils.cursorToContentValues(cursor, columnNames);
        this.groupBy = groupBy;
        this.topConstraint = R.id.guideline_start_content;
        this.dividerStart = R.id.guideline_start_content;
        this.setExpanded(true);
    }

    /**
     * Unboxes _ID, so a header built from a row without it throws NullPointerException.
     */
    public final long getId() {
        return values.getAsLong(_ID.columnName());
    }

    @Override
    public int getLayoutRes() {
        return groupBy.layoutId;
    }

    @Override
    public boolean equals(Object o) {
        // Apart from super.equals, two headers are equal when they are the same class and their
        // opening rows share an _ID.
        if (super.equals(o)) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubheaderItem that = (SubheaderItem) o;
        return (getId() == that.getId());
    }

    @Override
    public int hashCode() {
        // The modulo brings non-negative ids into int range before the cast, for example
        // 2147483648 % 2147483647 = 1; equal ids always give equal hashes.
        return (int) (getId() % Integer.MAX_VALUE);
    }

    @Override
    public boolean shouldNotifyChange(IFlexible newItem) {
        SubheaderItem that = (SubheaderItem) newItem;
        // Only a change of grouping asks for a rebind. A different show title or date under the
        // same groupBy keeps the old text and the cached dates.
        return !Objects.equals(groupBy, that.groupBy);
    }

    @Override
    public void bindText(FlexibleAdapter<IFlexible> adapter, app.ui.headers.SubheaderItem.SubheaderViewHolder holder, int position,
                     List<Object> payloads) {
        // Acts only on a full bind or a CHANGE payload.
        if (payloads.isEmpty() || payloads.contains(Payload.CHANGE)) {
            final CharSequence title;
            final CharSequence sub;
            switch (groupBy) {
                default:
                    throw new IllegalStateException();
                // Title grouping uses CharacterSubheaderItem headers, so both texts stay null
                // here.
                case SEGMENT_TITLE:
                    title = null;
                    sub = null;
                    break;
                case DATE_ADDED: {
                    final Context context = holder.itemView.getContext();
                    if (relativeDate == null) {
                        final ZoneId timeZone = ZoneId.systemDefault();
                        final LocalDate today = LocalDate.now();
                        final LocalDate dateAdded = LocalDateTime
                                .ofInstant(CursorUtils.getAsMillisTimestampOr(values, DATE_ADDED.columnName(), null), timeZone).toLocalDate();
                        // Today and yesterday get relative labels. A time of 0 against a now of 0
                        // is a 0 ms gap, and against a now of one day it is 86,400,000 ms, exactly
                        // one DAY_IN_MILLIS in the past. Older days show their date and weekday,
                        // taken at local midnight.
                        if (dateAdded.equals(today)) {
                            relativeDate = DateUtils
                                    .getRelativeTimeSpanString(0L, 0L, DateUtils.DAY_IN_MILLIS,
                                            DateUtils.FORMAT_SHOW_WEEKDAY);
                        } else if (dateAdded.equals(today.minusDays(1))) {
                            relativeDate = DateUtils
                                    .getRelativeTimeSpanString(0L, TimeUnit.DAYS.toMillis(1), DateUtils.DAY_IN_MILLIS,
                                            DateUtils.FORMAT_SHOW_WEEKDAY);
                        } else {
                            final long date = ZonedDateTime.of(dateAdded.atStartOfDay(), timeZone)
                                    .toInstant().toEpochMilli();
                            relativeDate = DateUtils.formatDateTime(context, date,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
                        }
                    }
                    title = relativeDate;
                    sub = null;
                    break;
                }
                case EPISODE: {
                    final Context context = holder.itemView.getContext();
                    CharSequence showTitle = values.getAsString(SHOW_TITLE.columnName());
                    // A row without a show title gets the platform's generic unknown-name string.
                    if (showTitle == null) {
                        showTitle = context.getText(android.R.string.unknownName);
                    }
                    title = showTitle;
                    if (publishedDate == null) {
                        // A null DATE_PUBLISHED throws on toEpochMilli below.
                        final Instant pubDate = CursorUtils.getAsTimestampOr(values, DATE_PUBLISHED.columnName(), null);
                        publishedDate = DateUtils.formatDateTime(context, pubDate.toEpochMilli(),
                                (DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                    }
                    sub = publishedDate;
                    break;
                }
            }

            ViewUtils2.setTextOrHide(holder.titleView, title);
            // Some header layouts have no subtitle view. The icon is chosen by
            // ProviderBatchOps.hasOnlyFirstId and tinted with the text colours so it follows the
            // text's state.
            if (holder.subtitleView != null) {
                int drawableId = ProviderBatchOps.hasOnlyFirstId(values.getAsInteger(ARCHIVE_ID.columnName()),
                        values.getAsInteger(EPISODE_ID.columnName()))
                        ? R.drawable.ic_ext_flaticon_signal_tower_709959_black_24dp
                        : R.drawable.ic_ext_mdi_archive_black_24dp;
                ViewUtils2.setTextOrHide(holder.subtitleView, sub);
                holder.subtitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableId, 0);
                ViewUtils2.tintCompoundDrawables(holder.subtitleView, holder.subtitleView.getTextColors());
            }
        }
    }
}
