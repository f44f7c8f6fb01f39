/*
 * Builds the list row for one played segment of the history from a cursor row copied into
 * ContentValues. The constructor gathers the distinct segment and episode column names plus two
 * aliases, and every getter reads that snapshot. bindViewHolder draws the title, artist, art,
 * status tokens and played time, rebinding parts according to the payloads; it casts the adapter
 * to HistoryLoader and, in RELATIVE mode, reads its currentTime. toPlaybackItem and toPlaylistItem
 * turn the row into a segment builder or an episode, and filter matches a search query against
 * title and artist.
 */
package app.data.functions;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.widget.ProgressBarCompat;
import com.einzelcode.woofmoo.R;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.image.target.DrawableTarget;
import app.image.target.ProgressBarTarget;
import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import app.util2.CursorUtils;
import app.util2.DurationFormat;
import app.util2.ProgressBarUtils;
import app.util2.ViewUtils2;
import ui.statustoken.StatusToken;

import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;

import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFilterable;

import com.annimon.stream.Stream;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjMap;
import app.image2.ImageRequestBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class SegmentItem extends AbstractSectionableItem implements IFilterable {
    /**
     * Segment-side columns; getDatePlayed and getStartOffset read DATE_PLAYED and START_OFFSET as
     * milliseconds.
     */
    public static final EnumSet<HistorySegmentColumns> SEGMENT_COLUMNS = EnumSet.of(
            HistorySegmentColumns._ID,
            HistorySegmentColumns.HISTORY_EPISODE_ID,
            HistorySegmentColumns.DATE_PLAYED,
            HistorySegmentColumns.START_OFFSET,
            HistorySegmentColumns.TITLE,
            HistorySegmentColumns.ARTIST,
            HistorySegmentColumns.ALBUM,
            HistorySegmentColumns.ART_URI
    );

    /**
     * Episode-side columns; only toPlaybackItem reads ART_URL.
     */
    public static final EnumSet<HistoryEpisodeColumns> EPISODE_COLUMNS = EnumSet.of(
            HistoryEpisodeColumns.ARCHIVE_ID,
            HistoryEpisodeColumns.EPISODE_ID,
            HistoryEpisodeColumns.SHOW_ID,
            HistoryEpisodeColumns.INFO_URL,
            HistoryEpisodeColumns.DATE_PUBLISHED,
            HistoryEpisodeColumns.SUBTITLE,
            HistoryEpisodeColumns.SEGMENTS_URL,
            HistoryEpisodeColumns.ART_URL
    );

    /**
     * Short localized time-of-day pattern for ABSOLUTE mode, using the default locale.
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);

    public enum TimeFormat {
        /** Time-of-day of the segment's date played. */
        ABSOLUTE,

        /** Time elapsed since the segment's date played. */
        RELATIVE
    }

    /**
     * Cached time text, built on first bind and rebuilt only after a CHANGE_NOW payload clears it.
     */
    public String timeText;
    public final ContentValues values;
    /**
     * Selects which time text bindViewHolder builds; a different mode makes shouldNotifyChange
     * report a change.
     */
    public final TimeFormat mode;

    public SegmentItem(HistoryItem folder, Cursor cursor, TimeFormat timeFormat) {
        // No header is attached at construction.
        super(null);

        // Collect the column names to read from the cursor
        final Stream[] columnStreams = new Stream[3];
        final Stream segmentColumns = Stream.of(SEGMENT_COLUMNS);
        final Function segmentColumnName = (Function<HistorySegmentColumns, String>) HistorySegmentColumns::columnName;
        columnStreams[0] = segmentColumns.map(segmentColumnName);
        final Stream episodeColumns = Stream.of(EPISODE_COLUMNS);
        final Function episodeColumnName = (Function<HistoryEpisodeColumns, String>) HistoryEpisodeColumns::columnName;
        columnStreams[1] = episodeColumns.map(episodeColumnName);
        // The title alias and the local id alias follow the enum columns. Flattening goes through
        // KeySetExtractor, and ObjDistinct keeps only the first occurrence of each name.
        columnStreams[2] = Stream.of(new String[]{HistorySegmentsFragment.TITLE_ALIAS, HistorySegmentsFragment.ID_ALIAS});
        final Stream allColumns = Stream.of(columnStreams);
        final Iterator columnIterator = new ObjDistinct<>(new ObjFlatMap(allColumns.iterator(), KeySetExtractor.INSTANCE));
        final ArrayList columnList = new ArrayList<>();
        while (columnIterator.hasNext()) {
            columnList.add(columnIterator.next());
        }
        // Counts at or above this bound are rejected before sizing.
        final int size = columnList.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        // Produces an Object array of exactly size nulls, through Arrays.copyOf or a reflective
        // fallback when that method is absent; the source is empty, so nothing is copied.
        Object[] array = new Object[0];
        try {
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError e) {
            final Object[] sizedArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
            System.arraycopy(array, 0, sizedArray, 0, Math.min(size, 0));
            array = sizedArray;
        }
        // The filled array is copied into a String[] for cursorToContentValues.
        final Object[] columnArray = columnList.toArray(array);
        final String[] columns = new String[size];
        System.arraycopy(columnArray, 0, columns, 0, size);

        // After this copy the item no longer depends on the cursor position.
        this.values = CursorUtils.cursorToContentValues(cursor, columns);
        this.mode = timeFormat;

        // Inherited item flag, set only when the segment has a title
        mEnabled = getTitle() != null;

        cursor.getPosition();
    }

    public long getId() {
        // Unboxes _ID; a row without it throws NullPointerException here and in equals and
        // hashCode.
        return this.values.getAsLong(HistorySegmentColumns._ID.columnName());
    }

    public long getHistoryEpisodeId() {
        return this.values.getAsLong(HistorySegmentColumns.HISTORY_EPISODE_ID.columnName());
    }

    public Integer getEpisodeId() {
        return this.values.getAsInteger(HistoryEpisodeColumns.EPISODE_ID.columnName());
    }

    public Instant getDatePlayed() {
        // DATE_PLAYED as epoch milliseconds, or null when absent.
        return CursorUtils.getAsMillisTimestampOr(this.values, HistorySegmentColumns.DATE_PLAYED.columnName(), null);
    }

    public Duration getStartOffset() {
        // START_OFFSET as a millisecond duration, or null when absent.
        return CursorUtils.getAsMillisDurationOr(this.values, HistorySegmentColumns.START_OFFSET.columnName(), null);
    }

    public Instant getDatePublished() {
        // Reads DATE_PUBLISHED through getAsTimestampOr, not the millisecond variant used for
        // DATE_PLAYED; returns null when absent.
        return CursorUtils.getAsTimestampOr(this.values, HistoryEpisodeColumns.DATE_PUBLISHED.columnName(), null);
    }

    public String getSubtitle() {
        return this.values.getAsString(HistoryEpisodeColumns.SUBTITLE.columnName());
    }

    public String getShowId() {
        return this.values.getAsString(HistoryEpisodeColumns.SHOW_ID.columnName());
    }

    public String getRecordKey() {
        // Reads the title alias column; toPlaybackItem uses it as showTitle, and toPlaylistItem
        // passes it in the episode title position.
        return this.values.getAsString(HistorySegmentsFragment.TITLE_ALIAS);
    }

    public String getTitle() {
        return this.values.getAsString(HistorySegmentColumns.TITLE.columnName());
    }

    public String getArtist() {
        return this.values.getAsString(HistorySegmentColumns.ARTIST.columnName());
    }

    public String getAlbum() {
        return this.values.getAsString(HistorySegmentColumns.ALBUM.columnName());
    }

    public Uri getArtUri() {
        return CursorUtils.getAsUriOr(this.values, HistorySegmentColumns.ART_URI.columnName(), null);
    }

    public Uri getInfoUrl() {
        // A stored INFO_URL is used as is. Otherwise a show playlist URL is built from the episode
        // id, and with neither present the result is null.
        String url = this.values.getAsString(HistoryEpisodeColumns.INFO_URL.columnName());

        if (null == url) {
            final Integer episodeId = getEpisodeId();
            if (null == episodeId)
                return null;

            url = ArchiveEpisodeLoader.showPlaylistBuilder(episodeId).build().toString();
        }

        return Uri.parse(url);
    }

    public final Uri getSegmentsUrl() {
        // Follows the same fallback rule as getInfoUrl, building a start-times request from the
        // episode id.
        String url = this.values.getAsString(HistoryEpisodeColumns.SEGMENTS_URL.columnName());
        if (null == url) {
            final Integer episodeId = getEpisodeId();
            if (null == episodeId)
                return null;

            url = SegmentsParser.buildStarttimesRequest(episodeId).build().toString();
        }
        return Uri.parse(url);
    }

    public Integer getArchiveId() {
        return this.values.getAsInteger(HistoryEpisodeColumns.ARCHIVE_ID.columnName());
    }

    public Long getLocalId() {
        // The ID_ALIAS value; when it is non-null, bindViewHolder shows the FAVORITE_ACCENT token.
        return this.values.getAsLong(HistorySegmentsFragment.ID_ALIAS);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the segment _ID alone, so two items for the same row are equal even when
        // mode or values differ; shouldNotifyChange then decides whether to rebind.
        return this == obj ||
                (obj != null && SegmentItem.class == obj.getClass() && getId() == ((SegmentItem) obj).getId());
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits of the id; for example, 4294967297 hashes to 1. Equal ids give
        // equal hashes.
        return (int) getId();
    }

    @Override
    public boolean shouldNotifyChange(IFlexible item) {
        final SegmentItem item1 = (SegmentItem) item;
        // Rebinds when the time format changed or any copied column differs, compared through
        // ContentValues.equals.
        return !Objects.equals(this.mode, item1.mode) || !Objects.equals(this.values, item1.values);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_segment_list;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return (adapter instanceof HistoryLoader)
                ? new ViewHolder(view, (HistoryLoader) adapter)
                : new ViewHolder(view, adapter);
    }

    @Override
    public boolean filter(Serializable serializable) {
        // The search query arrives as a Serializable and is cast to String; a null query matches
        // nothing.
        final String query = (String) serializable;
        if (null != query) {
            final String lowercaseQuery = query.toLowerCase();
            // Title and artist are lowercased with the default locale, and null fields are
            // skipped. The first field that ContainsStringPredicate accepts for the lowercased
            // query returns true.
            final Stream<String> fields = Stream.of(new String[]{this.getTitle(), this.getArtist()}).withoutNulls();
            final Function<String, String> toLowerCase = String::toLowerCase;
            final Iterator<String> lowercaseFields = new ObjMap<>(fields.iterator(), toLowerCase);
            final ContainsStringPredicate predicate = new ContainsStringPredicate(lowercaseQuery);
            while (lowercaseFields.hasNext()) {
                if (predicate.test(lowercaseFields.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        // Clears the art request on the holder's target so a recycled row stops its pending load;
        // this is skipped once the activity is destroyed.
        final ViewHolder holder = (ViewHolder) viewHolder;
        final Context context = holder.getContentView().getContext();
        if (!AppHelpers.isActivityDestroyed(context)) {
            AppHelpers.getGlideRequestManager(context).clear(holder.imageLoader);
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        // bindViewHolder requires a HistoryLoader adapter; any other adapter fails this cast.
        final HistoryLoader adapter2 = (HistoryLoader) adapter;
        // An empty payload list or Payload.CHANGE rebinds text, colors, art and height; other
        // payloads update only the tokens or the time.
        final boolean bindTexts = payloads.isEmpty() || payloads.contains(Payload.CHANGE);

        int minHeight;

        if (bindTexts) {
            final boolean szNullFallback;
            CharSequence text = this.getTitle();
            // An empty or null title falls back to the unknown-title string and selects the italic
            // font. ResourcesCompat loads that font asynchronously, and TypefaceCallback applies
            // it; the null handler means the callback runs on the UI thread.
            szNullFallback = TextUtils.isEmpty(text);
            if (szNullFallback) {
                text = holder.getContentView().getContext().getText(R.string.title_unknown);
            }
            holder.titleView.setText(text);

            // Load theme font
            ResourcesCompat.getFont(holder.titleView.getContext(), szNullFallback ? R.font.lato_regular_italic : R.font.lato_regular,
                    new TypefaceCallback(this, holder), null);

            // Set theme colors
            holder.progressBar.setForegroundTintListCompat(ColorStateList.valueOf(
                    ColorUtils.colorForKey(text, ColorUtils.Palette.PRIMARY)));
            // Both progress-bar tints are keyed on the displayed text, so for untitled rows the
            // fallback string is the key. The foreground uses the primary palette and the
            // secondary background layer uses the light palette.
            ProgressBarUtils.tintLayer(holder.progressBar, R.id.secondary_background,
                    ColorStateList.valueOf(ColorUtils.colorForKey(text, ColorUtils.Palette.LIGHT)));

            // Load artist
            ViewUtils2.setTextOrHide(holder.artistView, getArtist());

            // Load album art
            final Context context = holder.getContentView().getContext();
            final Uri artUri = this.getArtUri();
            // Art loads at low priority with caching, a cross-fade, center crop and a music-note
            // error drawable, into the progress-bar target.
            final ImageRequestBuilder request = AppHelpers.applyModelToRequest(AppHelpers.getGlideRequestManager(context).asDrawable(), artUri)
                    .applyRequestOptions(Priority.LOW)
                    .useCache();
            request.setTransitionOptions(DrawableTransitionOptions.withCrossFade());
            request.centerCrop()
                    .error(R.drawable.ic_music_note_black_24dp)
                    .into(holder.imageLoader);

            // Item height depends on whether the artist line is shown
            final int primaryRes = holder.artistView.getVisibility() == View.GONE
                    ? R.dimen.list_one_line_with_avatar_height
                    : R.dimen.list_two_line_height;

            // This step reads artistView's visibility, so it must run after the artist text is
            // set. For example, an artist binding that leaves the view GONE selects the one-line
            // avatar height.
            minHeight = holder.itemView.getResources().getDimensionPixelSize(primaryRes);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // Layout params are reassigned only when the height changes, which avoids a new layout
            // request on every bind.
            if (params.height != minHeight) {
                params.height = minHeight;
                holder.itemView.setLayoutParams(params);
            }
        }

        /*
         *  Update status views
         */
        if (bindTexts || payloads.contains(HistoryLoader.UpdateReason.STATUS_TOKENS)) {
            // Tokens rebind on a full bind or a STATUS_TOKENS payload; a local id shows the
            // favorite accent, and no local id shows nothing.
            final EnumSet<StatusToken> tokenSet;
            if (this.getLocalId() == null) {
                tokenSet = EnumSet.noneOf(StatusToken.class);
            } else {
                tokenSet = EnumSet.of(StatusToken.FAVORITE_ACCENT);
            }
            StatusToken.updateTokens(holder.tokensLayout, tokenSet);
            // With no tokens the layout is GONE, so it takes no space.
            holder.tokensLayout.setVisibility(tokenSet.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /*
         *  Compose the time string for this segment
         */
        final boolean updateTime = payloads.contains(HistoryLoader.UpdateReason.CHANGE_NOW);
        // CHANGE_NOW drops the cached time text so it is rebuilt against the adapter's current
        // time.
        if (bindTexts || updateTime) {
            final Context context = holder.timeView.getContext();
            if (updateTime) timeText = null;
            if (null == this.timeText) {
                // getDatePlayed must be non-null here, because a missing DATE_PLAYED makes both
                // branches throw.
                final Instant playDate = getDatePlayed();
                switch (mode) {
                    case ABSOLUTE: {
                        // ABSOLUTE shows the local time of day in the system zone; for example, a
                        // play at 14:05 local time gives the short localized form of 14:05.
                        final LocalDateTime bucket = LocalDateTime.ofInstant(playDate, ZoneId.systemDefault());
                        this.timeText = TIME_FORMATTER.format(bucket);
                        break;
                    }
                    case RELATIVE: {
                        // RELATIVE measures from the play to HistoryLoader.currentTime rather than
                        // the system clock, so every row shares one reference. For example, a play
                        // at 10:00 with currentTime 10:05 gives five minutes in the SHORT style.
                        Duration duration = Duration.between(playDate, adapter2.currentTime);
                        // Negative durations are shown as zero
                        if (duration.isNegative()) duration = Duration.ZERO;
                        final StringBuilder builder = new StringBuilder(64);
                        DurationFormat.appendDuration(builder, duration, DurationFormat.DurationStyle.SHORT, context);
                        this.timeText = builder.toString();
                        break;
                    }
                    default:
                        // Any other TimeFormat is rejected.
                        throw new IllegalStateException();
                }
            }
            holder.timeView.setText(timeText);
        }
    }

    /**
     * @see #toPlaylistItem()
     */
    public ProviderBatchOps.InsertSegmentsTask.SegmentBuilder toPlaybackItem() {
        final Integer archiveId = this.getArchiveId();
        final Integer episodeId = this.getEpisodeId();
        Uri sourceUrl;
        // sourceUrl is the M3U stream URL only when ProviderBatchOps.hasBothIds accepts the ids;
        // otherwise it is null.
        if (ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
            sourceUrl = Uri.parse(ArchiveEpisodeLoader.archiveStreamBuilder(archiveId.intValue(), episodeId.intValue(),
                    ArchiveEpisodeLoader.Format.M3U, null).build().toString());
        } else {
            sourceUrl = null;
        }
        final ProviderBatchOps.InsertSegmentsTask.SegmentBuilder builder =
                new ProviderBatchOps.InsertSegmentsTask.SegmentBuilder();
        builder.startOffset = this.getStartOffset();
        builder.segmentTitle = this.getTitle();
        builder.segmentArtist = this.getArtist();
        builder.segmentAlbum = this.getAlbum();
        builder.segmentArtUri = this.getArtUri();
        // Label, year, comments and newRelease have no source in the history row and are left
        // null.
        builder.label = null;
        builder.year = null;
        builder.comments = null;
        builder.newRelease = null;
        builder.archiveId = archiveId;
        builder.episodeId = episodeId;
        builder.showId = this.getShowId();
        // The title alias serves as the show title; the URL getters may build fallbacks from the
        // episode id.
        builder.showTitle = this.getRecordKey();
        builder.showSubtitle = this.getSubtitle();
        builder.datePublished = this.getDatePublished();
        builder.segmentsUrl = this.getSegmentsUrl();
        builder.infoUrl = this.getInfoUrl();
        // ART_URL has no getter, so it is read here directly and is null when absent.
        builder.episodeArtUrl = CursorUtils.getAsUriOr(this.values, HistoryEpisodeColumns.ART_URL.columnName(), null);
        builder.sourceUrl = sourceUrl;
        return builder;
    }

    /**
     * @see #toPlaybackItem()
     */
    public ArchiveEpisodeLoader.Episode toPlaylistItem() {
        final ArchiveEpisodeLoader.Episode playlistItem;
        final Integer archiveId = this.getArchiveId();
        final Integer episodeId = this.getEpisodeId();
        // Returns null unless hasBothIds accepts the ids, since the stream URL needs both.
        if (!ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
            playlistItem = null;
        } else {
            final Uri sourceUrl = Uri.parse(ArchiveEpisodeLoader
                    .archiveStreamBuilder(archiveId, episodeId, ArchiveEpisodeLoader.Format.M3U, null)
                    .build().toString());
            Instant datePublished = this.getDatePublished();
            // The argument order matches HistoryItem.getEpisode: the publish instant appears
            // twice, and the title alias fills the title position.
            playlistItem = new ArchiveEpisodeLoader.Episode(
                    archiveId.intValue(),
                    episodeId.intValue(),
                    sourceUrl,
                    this.getDatePublished(),
                    this.getRecordKey(),
                    null,
                    this.getSubtitle(),
                    this.getSegmentsUrl(),
                    this.getInfoUrl(),
                    datePublished);
        }
        return playlistItem;
    }

    public static class ViewHolder extends FlexibleViewHolder {
        public final ProgressBarCompat progressBar;
        public final TextView titleView;
        public final TextView artistView;
        public final LinearLayout tokensLayout;
        public final TextView timeView;

        /**
         * Image target built on the progress bar; unbindViewHolder clears it.
         */
        public final ProgressBarTarget imageLoader;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, false);

            // requireViewById throws if the layout lacks any of these ids, so item_segment_list
            // must contain all five.
            progressBar = ViewCompat.requireViewById(view, R.id.progress_bar);
            titleView = ViewCompat.requireViewById(view, R.id.title);
            artistView = ViewCompat.requireViewById(view, R.id.artist);
            tokensLayout = ViewCompat.requireViewById(view, R.id.layout_tokens);
            timeView = ViewCompat.requireViewById(view, R.id.time);

            imageLoader = new ProgressBarTarget(progressBar);
            // The image is inset by the extra-dense margin and tinted in every DrawableState
            // except RESOURCE.
            imageLoader.inset = view.getResources().getDimensionPixelOffset(R.dimen.margin_extra_dense);
            imageLoader.tintStates = EnumSet.complementOf(EnumSet.of(DrawableTarget.DrawableState.RESOURCE));
        }
    }
}
