/*
 * Builds the group header row for the play-history list from one cursor row copied into
 * ContentValues. The constructor gathers the distinct column names from the history and episode
 * column sets plus the title alias, copies those columns, and the getters read them back. bindText
 * fills the header either with the episode title and its published date or with the day it was
 * played, as displayMode chooses, and caches both texts across rebinds. getEpisode turns the
 * stored row into an ArchiveEpisodeLoader.Episode and builds any missing URLs from the episode id.
 */
package app.data.functions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.einzelcode.woofmoo.R;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import app.ui.headers.SubheaderItem;
import app.util2.CursorUtils;
import app.util2.ViewUtils2;

import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import okhttp3.HttpUrl;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

import com.annimon.stream.Stream;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjMap;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class HistoryItem extends SubheaderItem {
    /**
     * Columns read from the history segment side of the row; bindText reads DATE_PLAYED as epoch
     * milliseconds.
     */
    public static final EnumSet<HistorySegmentColumns> HISTORY_COLUMNS = EnumSet.of(
        HistorySegmentColumns.HISTORY_EPISODE_ID,
        HistorySegmentColumns.DATE_PLAYED
    );

    /**
     * Episode columns copied for the header; getPublishedInstant reads DATE_PUBLISHED as epoch
     * seconds, unlike DATE_PLAYED.
     */
    public static final EnumSet<HistoryEpisodeColumns> EPISODE_COLUMNS = EnumSet.of(
        HistoryEpisodeColumns.ARCHIVE_ID,
        HistoryEpisodeColumns.EPISODE_ID,
        HistoryEpisodeColumns.SHOW_ID,
        HistoryEpisodeColumns.DATE_PUBLISHED,
        HistoryEpisodeColumns.SUBTITLE,
        HistoryEpisodeColumns.SEGMENTS_URL,
        HistoryEpisodeColumns.INFO_URL
    );

    /**
     * Cached formatted publish date, computed in the EPISODE branch of bindText and never cleared
     * there, so it survives later rebinds.
     */
    public CharSequence publishedText;
    /**
     * Cached played-day text; a CHANGE_NOW payload clears it so it is recomputed against the
     * current date.
     */
    public CharSequence playedText;
    /**
     * Snapshot of the cursor row; every getter reads from here, so the cursor may move on after
     * construction.
     */
    public final ContentValues values;
    /**
     * Picks the header layout and which text bindText builds; a change in it is the only thing
     * shouldNotifyChange reports.
     */
    public final HistoryLoader.GroupBy displayMode;
    /**
     * Set by HistoryLoader when the header stands for an episode that getEpisode can build.
     */
    public boolean showsEpisode;

    public HistoryItem(boolean selectable, Cursor cursor, HistoryLoader.GroupBy displayMode) {
        super(selectable, R.drawable.ll_scrim_subheader, 0);

        // Collect the column names to read from the cursor
        final Stream[] columnStreams = new Stream[3];
        final Stream historyColumns = Stream.of(HISTORY_COLUMNS);
        final Function historyColumnName = (Function<HistorySegmentColumns, String>) HistorySegmentColumns::columnName;
        columnStreams[0] = historyColumns.map(historyColumnName);
        final Stream episodeColumns = Stream.of(EPISODE_COLUMNS);
        final Function episodeColumnName = (Function<HistoryEpisodeColumns, String>) HistoryEpisodeColumns::columnName;
        columnStreams[1] = episodeColumns.map(episodeColumnName);
        columnStreams[2] = Stream.of(new String[]{HistorySegmentsFragment.TITLE_ALIAS});
        final Stream allColumns = Stream.of(columnStreams);
        final Iterator columnIterator = new ObjDistinct<>(new ObjFlatMap(allColumns.iterator(), TagSetExtractor.INSTANCE));
        final ArrayList columnList = new ArrayList<>();
        while (columnIterator.hasNext()) {
            columnList.add(columnIterator.next());
        }
        // Counts at or above this bound are rejected before any array is sized.
        final int size = columnList.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        // Produces an Object array holding exactly size nulls, through Arrays.copyOf or, where
        // that method is absent, a reflective array of the same component type; the source is
        // empty, so nothing is copied.
        Object[] array = new Object[0];
        try {
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError e) {
            final Object[] sizedArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
            System.arraycopy(array, 0, sizedArray, 0, Math.min(size, 0));
            array = sizedArray;
        }
        // toArray fills the sized array in iteration order, and the copy into a String[] gives
        // cursorToContentValues the type it takes; for example, 10 names yield a 10-element
        // String[].
        final Object[] columnArray = columnList.toArray(array);
        final String[] columns = new String[size];
        System.arraycopy(columnArray, 0, columns, 0, size);

        // Only the listed columns are copied, so a lookup of any other column gets null from
        // ContentValues.
        values = CursorUtils.cursorToContentValues(cursor, columns);
        this.displayMode = displayMode;

        // Inherited layout hooks: the header's top and its divider both align to the content start
        // guideline.
        topConstraint = R.id.guideline_start_content;

        dividerStart = R.id.guideline_start_content;

        // Headers start expanded, so their sub-items show on first display.
        setExpanded(true);
    }

    @Override
    public int getLayoutRes() {
        return this.displayMode.headerLayout;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the superclass says so, or when the other object is exactly a HistoryItem
        // with the same history episode id; mode and cached texts are ignored.
        return super.equals(o) || (o != null && HistoryItem.class == o.getClass() && getHistoryEpisodeId() == ((HistoryItem) o).getHistoryEpisodeId());
    }

    @Override
    public int hashCode() {
        // Reduces the long id modulo Integer.MAX_VALUE so it fits an int; for example, id
        // 2147483650 gives 3. Equal ids give equal hashes, which matches equals.
        return (int) (getHistoryEpisodeId() % Integer.MAX_VALUE);
    }

    public final Integer getEpisodeId() {
       return this.values.getAsInteger(HistoryEpisodeColumns.EPISODE_ID.columnName());
    }

    public String getShowId() {
        return this.values.getAsString(HistoryEpisodeColumns.SHOW_ID.columnName());
    }

    /**
     * The stored Long is unboxed, so a row without HISTORY_EPISODE_ID throws NullPointerException
     * here and in equals and hashCode.
     */
    public final long getHistoryEpisodeId() {
        return this.values.getAsLong(HistorySegmentColumns.HISTORY_EPISODE_ID.columnName());
    }

    public final Instant getPublishedInstant() {
        // Treats DATE_PUBLISHED as whole seconds since the epoch, so a stored 60 becomes one
        // minute after the epoch. A missing value throws through unboxing.
        return Instant.ofEpochSecond(this.values.getAsLong(HistoryEpisodeColumns.DATE_PUBLISHED.columnName()));
    }

    public String getTitle() {
        // Reads the title alias column that the constructor adds, not a column from the enum sets.
        return this.values.getAsString(HistorySegmentsFragment.TITLE_ALIAS);
    }

    /**
     * The played episode, or null unless both the archive and the episode id are known. Missing
     * segments and info URLs are built from the episode id.
     */
    public ArchiveEpisodeLoader.Episode getEpisode() {
        // The stream URL needs both ids, so a null in either one returns null before any URL is
        // built.
        final Integer archiveId = this.values.getAsInteger(HistoryEpisodeColumns.ARCHIVE_ID.columnName());
        final Integer episodeId = getEpisodeId();
        if (archiveId == null || episodeId == null) {
            return null;
        }
        // The stream URL is built in M3U format from the two ids.
        final HttpUrl archiveUrl = ArchiveEpisodeLoader.archiveStreamBuilder(archiveId, episodeId, ArchiveEpisodeLoader.Format.M3U, null).build();
        final String segmentsUrl = this.values.getAsString(HistoryEpisodeColumns.SEGMENTS_URL.columnName());
        // A stored segments URL is used when present; otherwise a start-times request is built for
        // the episode id.
        final Uri segmentsUri = segmentsUrl == null
                ? Uri.parse(SegmentsParser.buildStarttimesRequest(episodeId).build().toString())
                : Uri.parse(segmentsUrl);
        final String infoUrl = this.values.getAsString(HistoryEpisodeColumns.INFO_URL.columnName());
        final Uri infoUri = infoUrl == null
                ? Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(episodeId).build().toString())
                : Uri.parse(infoUrl);
        // The publish instant goes into two argument positions, and the subtitle is passed as
        // read, which may be null.
        return new ArchiveEpisodeLoader.Episode(archiveId, episodeId, Uri.parse(archiveUrl.toString()),
                getPublishedInstant(), getTitle(), null,
                this.values.getAsString(HistoryEpisodeColumns.SUBTITLE.columnName()),
                segmentsUri, infoUri, getPublishedInstant());
    }

    @Override
    public boolean shouldNotifyChange(IFlexible filter) {
        // The cast assumes the adapter compares HistoryItems only with each other. Only a changed
        // displayMode asks for a rebind, so changed values under the same mode do not.
        final HistoryItem filter1 = (HistoryItem) filter;
        return !Objects.equals(displayMode, filter1.displayMode);
    }

    @Override
    public void bindText(FlexibleAdapter<IFlexible> adapter, SubheaderItem.SubheaderViewHolder holder, int position, List<Object> payloads) {
        final Context context = holder.itemView.getContext();
        // An empty payload list or Payload.CHANGE means a full rebind; CHANGE_NOW alone refreshes
        // only the time-dependent text.
        final boolean fullRebind = payloads.isEmpty() || payloads.contains(Payload.CHANGE);
        final boolean updateNow = payloads.contains(HistoryLoader.UpdateReason.CHANGE_NOW);

        CharSequence title = null;
        CharSequence timeText = null;

        // Dropping the cached played text makes the DATE_PLAYED branch recompute it against
        // today's date.
        if (updateNow)
            this.playedText = null;

        if (fullRebind || updateNow) {
            switch (this.displayMode) {
                case EPISODE: {
                    title = getTitle();
                    if (TextUtils.isEmpty(title))
                        title = holder.itemView.getResources().getText(R.string.title_unknown);

                    final Context context2 = holder.getContentView().getContext();

                    // The publish date is formatted once and cached; CHANGE_NOW does not clear it,
                    // and only its year flag depends on today.
                    if (null == this.publishedText) {
                        final ZoneId timeZone = ZoneId.systemDefault();
                        final LocalDateTime bucket = LocalDateTime.ofInstant(getPublishedInstant(), timeZone);
                        // show the year only when it differs from the current one
                        int flags = (LocalDate.now().getYear() != bucket.toLocalDate().getYear())
                                ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL
                                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        // The local date-time is converted back to epoch millis in the same zone
                        // for DateUtils. For example, an episode published last year shows its
                        // year, while one published this year shows only the abbreviated date.
                        this.publishedText = DateUtils.formatDateTime(context2, ZonedDateTime.of(bucket, timeZone).toInstant().toEpochMilli(), flags);
                    }

                    timeText = this.publishedText;
                    break;
                }

                case DATE_PLAYED: {
                    if (this.playedText == null) {
                        final ZoneId timeZone = ZoneId.systemDefault();
                        final LocalDate db = LocalDate.now();
                        // DATE_PLAYED is read as epoch milliseconds and reduced to a local
                        // calendar day for comparison.
                        Instant datePlayed = Instant.ofEpochMilli(this.values.getAsLong(HistorySegmentColumns.DATE_PLAYED.columnName()));
                        final LocalDate da = LocalDateTime.ofInstant(datePlayed, timeZone).toLocalDate();
                        // With the time equal to now, DateUtils yields its same-day phrase, and
                        // with now one day ahead it yields its previous-day phrase. Only calendar
                        // days are compared, so a play at 23:50 viewed at 00:10 the next day gets
                        // the previous-day text.
                        if (da.equals(db)) {
                            this.playedText = DateUtils.getRelativeTimeSpanString(0, 0, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY);
                        } else if (da.equals(db.minusDays(1))) {
                            this.playedText = DateUtils.getRelativeTimeSpanString(0, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY);
                        } else {
                            // Older days are formatted from the start of that local day, with
                            // weekday and date.
                            this.playedText = DateUtils.formatDateTime(context, ZonedDateTime.of(da.atStartOfDay(), timeZone).toInstant().toEpochMilli(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    // In this mode the played day becomes the title, and timeText stays null for
                    // the subtitle.
                    title = this.playedText;
                    break;
                }
                default:
                    // Any other mode is rejected.
                    throw new IllegalStateException();
            }
           ViewUtils2.setTextOrHide(holder.titleView, title);

            // Subtitle work runs only when the holder has a subtitle view.
            if (null != holder.subtitleView) {
                // The icon is the signal-tower drawable when ProviderBatchOps.hasOnlyFirstId
                // accepts the archive and episode ids, and the archive drawable otherwise.
                int icon = ProviderBatchOps.hasOnlyFirstId(this.values.getAsInteger(HistoryEpisodeColumns.ARCHIVE_ID.columnName()), getEpisodeId())
                        ? R.drawable.ic_ext_flaticon_signal_tower_709959_black_24dp
                        : R.drawable.ic_ext_mdi_archive_black_24dp;

                ViewUtils2.setTextOrHide(holder.subtitleView, timeText);
                holder.subtitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0);
                // Tinting comes after the drawable is set, so it applies the subtitle's text
                // colors to the icon just placed.
                ViewUtils2.tintCompoundDrawables(holder.subtitleView, holder.subtitleView.getTextColors());
            }
        }
    }
}
