/*
 * Represents one segment bookmark row as a list item. The constructor copies the columns in
 * COLUMNS from the cursor's current row into values, and every getter reads from values instead of
 * the cursor. Binding fills a SegmentViewHolder with the title, the artist, the artwork and one
 * subtitle line chosen by the SubheaderKind that SegmentGroupedList passes in, and it caches
 * formatted subtitles on the item. Identity is the _ID column, while change detection compares all
 * copied values. buildSegmentInfo turns the stored ids and URLs into an
 * ArchiveEpisodeLoader.Episode.
 */
package app.favorites2;

import static data.provider.SegmentBookmarkColumns.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import app.image.target.DrawableTarget;
import app.image.target.ProgressBarTarget;
import app.ui.headers.CharacterSubheaderItem;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import app.util2.CursorUtils;
import app.util2.DurationFormat;
import app.util2.ProgressBarUtils;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.widget.ProgressBarCompat;
import com.einzelcode.woofmoo.R;

import data.provider.SegmentBookmarkColumns;

import com.annimon.stream.Optional;

import com.annimon.stream.operator.ObjMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;
import app.image2.ImageRequestBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;
import util.ArrayUtils;

public final class SegmentItem extends AbstractSectionableItem {
    /**
     * Only these columns are copied into values, so a getter for any other column reads null.
     */
    public static final EnumSet<SegmentBookmarkColumns> COLUMNS = EnumSet.of(
            _ID,
            DATE_ADDED,
            START_OFFSET,
            SEGMENT_TITLE,
            SEGMENT_ARTIST,
            SEGMENT_ALBUM,
            SEGMENT_ART_URI,
            LABEL,
            YEAR,
            COMMENTS,
            NEW_RELEASE,
            ARCHIVE_ID,
            EPISODE_ID,
            SHOW_ID,
            SHOW_TITLE,
            SHOW_SUBTITLE,
            DATE_PUBLISHED,
            SEGMENTS_URL,
            INFO_URL,
            SOURCE_URL
    );
    /**
     * Every getter reads from this row data rather than from the cursor.
     */
    public final ContentValues values;
    public final SubheaderKind kind;

    // Cached values
    public CharSequence formattedDate;
    /**
     * Three states: null means not yet computed, empty means the row has no start offset, and a
     * value is the formatted offset. This way a missing offset is remembered and not looked up
     * again on every bind.
     */
    public Optional<String> offsetText;

    /**
     * The cursor must already be on a row. The names of COLUMNS, in EnumSet order, are gathered
     * into a String[], and those columns of the current row are read into values. kind decides the
     * subtitle that bindViewHolder shows.
     */
    public SegmentItem(CharacterSubheaderItem pseudoParent, Cursor cursor, SubheaderKind kind) {
        super(null);
        // Names of COLUMNS, as an array
        Stream columns = Stream.of(COLUMNS);
        Function<SegmentBookmarkColumns, String> toColumnName = SegmentBookmarkColumns::columnName;
        ObjMap names = new ObjMap<>(columns.iterator(), toColumnName);
        ArrayList list = new ArrayList<>();
        while (names.hasNext()) {
            list.add(names.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] array = new Object[0];
        try {
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError e) {
            Object[] resized = (Object[]) ArrayUtils.newArray(array, size);
            System.arraycopy(array, 0, resized, 0, Math.min(size, 0));
            array = resized;
        }
        Object[] filled = list.toArray(array);
        String[] columnNames = new String[size];
        System.arraycopy(filled, 0, columnNames, 0, size);
        this.values = CursorUtils.cursorToContentValues(cursor, columnNames);
        this.kind = kind;
    }

    /**
     * Parses the stored string; a missing or null column gives null, not an empty Uri.
     */
    public final Uri getUri(SegmentBookmarkColumns c) {
        String s = values.getAsString(c.columnName());
        return (s == null) ? null : Uri.parse(s);
    }

    public Instant getDateAdded() {
        return CursorUtils.getAsMillisTimestampOr(values, DATE_ADDED.columnName(), null);
    }

    public Instant getDatePublished() {
        return CursorUtils.getAsTimestampOr(values, DATE_PUBLISHED.columnName(), null);
    }

    public Integer getArchiveId() {
        return values.getAsInteger(ARCHIVE_ID.columnName());
    }

    public Integer getEpisodeId() {
        return values.getAsInteger(EPISODE_ID.columnName());
    }

    public String getShowTitle() {
        return values.getAsString(SHOW_TITLE.columnName());
    }

    public String getShowSubtitle() {
        return values.getAsString(SHOW_SUBTITLE.columnName());
    }

    public String getShowId() {
        return values.getAsString(SHOW_ID.columnName());
    }

    public String getSegmentTitle() {
        return values.getAsString(SEGMENT_TITLE.columnName());
    }

    public String getSegmentArtist() {
        return values.getAsString(SEGMENT_ARTIST.columnName());
    }

    public Uri getInfoUri() {
        Uri uri = getUri(INFO_URL);
        final Integer archiveId, episodeId;
        // The built playlist URL is used only when INFO_URL is empty and ProviderBatchOps.hasBothIds
        // accepts both ids; otherwise the result can be null.
        if (uri == null && ProviderBatchOps.hasBothIds(archiveId = getArchiveId(), episodeId = getEpisodeId())) {
            uri = Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(episodeId).build().toString());
        }
        return uri;
    }

    public Duration getStartOffset() {
        return CursorUtils.getAsMillisDurationOr(values, START_OFFSET.columnName(), null);
    }

    /**
     * Unboxes the stored Long, so a row without _ID throws NullPointerException.
     */
    public long getId() {
        return values.getAsLong(_ID.columnName());
    }

    /**
     * Only _ID counts, so two items for the same row are equal even when their other values
     * differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SegmentItem that = (SegmentItem) o;
        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits, so ids 1 and 4294967297 share a hash code; equal ids
        // always hash alike.
        return (int) getId();
    }

    /**
     * Asks for a rebind when the subtitle kind or any copied column differs, even though equals
     * already treats both items as the same row.
     */
    @Override
    public boolean shouldNotifyChange(IFlexible newItem) {
        SegmentItem o = (SegmentItem) newItem;
        return !(Objects.equals(kind, o.kind) && Objects.equals(values, o.values));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_segment_list;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        final boolean isGrouped = adapter instanceof SegmentGroupedList;
        final SegmentViewHolder holder = new SegmentViewHolder(view, adapter);

        final ProgressBar progressBar = holder.progressBar;
        // Progress 1 out of a maximum of 1 leaves the bar fully filled; SegmentViewHolder also
        // draws the artwork through this bar.
        progressBar.setProgress(1);
        progressBar.setMax(progressBar.getProgress());
        return holder;
    }

    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        SegmentViewHolder holder = (SegmentViewHolder) viewHolder;
        Context context = holder.getContentView().getContext();
        // Clears any artwork request on this holder so a recycled view does not receive a stale
        // image. The step is skipped once the activity is destroyed, because Glide will not create
        // a request manager for a destroyed activity.
        if (!AppHelpers.isActivityDestroyed(context)) {
            AppHelpers.getGlideRequestManager(context).clear(holder.artwork);
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        SegmentViewHolder holder = (SegmentViewHolder) viewHolder;
        Context context = holder.getContentView().getContext();
        final SegmentGroupedList adapter1 = (SegmentGroupedList) adapter;
        // Work is done only for a full bind or a CHANGE payload; any other payload leaves the
        // views as they are.
        if (payloads.isEmpty() || payloads.contains(Payload.CHANGE)) {
            // Change
            // Main title
            final Context context0 = holder.getContentView().getContext();
            CharSequence title = getSegmentTitle();
            // The fallback text is also the colour key below, so all untitled rows get the same
            // tints.
            if (TextUtils.isEmpty(title)) {
                title = context0.getText(R.string.title_unknown);
            }
            holder.title.setText(title);
            // Italic marks the fallback title. The font may arrive later, and TypefaceCallback
            // then applies it to this holder.
            ResourcesCompat.getFont(holder.title.getContext(),
                    TextUtils.isEmpty(getSegmentTitle()) ? R.font.lato_regular_italic : R.font.lato_regular,
                    new TypefaceCallback(this, holder), null);
            // Both the foreground tint and the secondary background layer are keyed on the
            // displayed title, using different palettes.
            holder.progressBar.setForegroundTintListCompat(ColorStateList.valueOf(
                    ColorUtils.colorForKey(title, ColorUtils.Palette.PRIMARY)));
            ProgressBarUtils.tintLayer(holder.progressBar, R.id.secondary_background,
                    ColorStateList.valueOf(ColorUtils.colorForKey(title, ColorUtils.Palette.LIGHT)));

            // Artist
            final CharSequence artist = getSegmentArtist();
            ViewUtils2.setTextOrHide(holder.artist, artist);

            // Artwork
            {
                // A null art Uri is passed on to applyModelToRequest as is; on error the view
                // falls back to the music note drawable.
                ImageRequestBuilder request = AppHelpers.applyModelToRequest(AppHelpers.getGlideRequestManager(holder.getContentView().getContext())
                                .asDrawable(),
                        getUri(SEGMENT_ART_URI))
                        .applyRequestOptions(Priority.LOW)
                        .applyTransformation(DiskCacheStrategy.RESOURCE)
                        .useCache();
                request.setTransitionOptions(DrawableTransitionOptions.withCrossFade());

                request.centerCrop()
                        .error(R.drawable.ic_music_note_black_24dp)
                        .into(holder.artwork);
            }

            // Subtitle
            final CharSequence sub;
            // Any kind added to SubheaderKind without a case here throws at bind time.
            switch (kind) {
                default:
                    throw new IllegalStateException();
                case NONE:
                    sub = null;
                    break;
                case TIME_ADDED:
                    // Only the time of day is formatted, because under DATE_ADDED grouping the day
                    // already shows in the header. A null date added throws here.
                    if (formattedDate == null) {
                        formattedDate = DateUtils.formatDateTime(context, getDateAdded().toEpochMilli(), DateUtils.FORMAT_SHOW_TIME);
                    }
                    sub = formattedDate;
                    break;
                case START_OFFSET:
                    if (offsetText == null) {
                        Duration offset = getStartOffset();
                        if (offset == null) {
                            offsetText = Optional.empty();
                        } else {
                            StringBuilder builder = new StringBuilder(64);
                            DurationFormat.appendDuration(builder, offset,
                                    DurationFormat.DurationStyle.NUMERIC, context);
                            offsetText = Optional.of(builder.toString());
                        }
                    }
                    sub = offsetText.orElse(null);
                    break;
            }
            ViewUtils2.setTextOrHide(holder.time, sub);

            // Layout params
            final Resources resources = holder.itemView.getResources();
            // Row height follows the artist line: one-line-with-avatar height when the artist view
            // is GONE, two-line height otherwise. The params are set again only when the height
            // differs, so an unchanged row does not request a new layout.
            final int diff = resources.getDimensionPixelSize((holder.artist.getVisibility() == View.GONE)
                    ? R.dimen.list_one_line_with_avatar_height : R.dimen.list_two_line_height);
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (p.height != diff) {
                p.height = diff;
                holder.itemView.setLayoutParams(p);
            }
        }
    }

    /**
     * Returns null unless ProviderBatchOps.hasBothIds accepts the ids and all three URLs resolve.
     * Each URL prefers its stored column and is built from the ids only when that column is empty.
     */
    public ArchiveEpisodeLoader.Episode buildSegmentInfo() {
        Integer archiveId, episodeId;
        if (!ProviderBatchOps.hasBothIds(archiveId = getArchiveId(), episodeId = getEpisodeId())) return null;

        // The fallback start-times request is built from the episode id alone.
        Uri segmentsUrl = getUri(SegmentBookmarkColumns.SEGMENTS_URL);
        if (segmentsUrl == null && ProviderBatchOps.hasBothIds(archiveId = getArchiveId(), episodeId = getEpisodeId())) {
            segmentsUrl = Uri.parse(SegmentsParser.buildStarttimesRequest(episodeId).build().toString());
        }

        Uri playlistUrl = getInfoUri();

        // The fallback stream is an M3U URL built from both ids.
        Uri streamUrl = getUri(SegmentBookmarkColumns.SOURCE_URL);
        if (streamUrl == null && ProviderBatchOps.hasBothIds(archiveId = getArchiveId(), episodeId = getEpisodeId())) {
            streamUrl = Uri.parse(ArchiveEpisodeLoader.archiveStreamBuilder(archiveId, episodeId,
                    ArchiveEpisodeLoader.Format.M3U, null).build().toString());
        }

        return (segmentsUrl != null && playlistUrl != null && streamUrl != null) ?
                new ArchiveEpisodeLoader.Episode(archiveId, episodeId, streamUrl, getDatePublished(),
                        getShowTitle(), null, getShowSubtitle(),
                        segmentsUrl, playlistUrl, getDatePublished()) : null;
    }

    /**
     * Selects the subtitle line of a row: none, the time the bookmark was added, or the segment's
     * start offset.
     */
    public enum SubheaderKind {
        NONE,
        TIME_ADDED,
        START_OFFSET
    }

    /**
     * Looks up its views once, and requireViewById throws if the layout lacks any of them. Artwork
     * is drawn through the progress bar with an inset, and every drawable state except RESOURCE is
     * tinted.
     */
    public static final class SegmentViewHolder extends FlexibleViewHolder {
        public final ProgressBarCompat progressBar;
        public final TextView title;
        public final TextView artist;
        public final TextView time;
        public final ProgressBarTarget artwork;

        public SegmentViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, false);

            this.progressBar = ViewCompat.requireViewById(view, R.id.progress_bar);
            this.title = ViewCompat.requireViewById(view, R.id.title);
            this.artist = ViewCompat.requireViewById(view, R.id.artist);
            this.time = ViewCompat.requireViewById(view, R.id.time);

            Resources resources = view.getResources();
            this.artwork = new ProgressBarTarget(progressBar);
            this.artwork.inset = resources.getDimensionPixelOffset(R.dimen.margin_extra_dense);
            this.artwork.tintStates = EnumSet.complementOf(EnumSet.of(DrawableTarget.DrawableState.RESOURCE));
        }
    }
}
