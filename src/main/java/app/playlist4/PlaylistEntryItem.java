/*
 * Represents one playlist row in a FlexibleAdapter list. The constructor copies a fixed set of
 * columns from the cursor's current row into a ContentValues, and the getters read typed values
 * back out of it. Download state lives in public mutable fields outside that snapshot;
 * shouldNotifyChange compares both to decide whether a replacement item differs. bindViewHolder
 * draws the row in four payload-driven passes: content and art, the date/duration line with media
 * progress, status tokens with title font, and the download bar. A partial update therefore
 * redraws only its part. Identity is the row _ID, and filter matches a query against title and
 * subtitle.
 */
package app.playlist4;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ChannelListParser;
import app.image.target.DrawableTarget;
import app.image.target.ProgressBarTarget;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import app.util2.CursorUtils;
import app.util2.DurationFormat;
import app.util2.ProgressBarUtils;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.widget.ProgressBarCompat;
import com.einzelcode.woofmoo.R;

import data.provider.PlaylistEntryColumns;

import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import androidx.appcompat.view.ContextThemeWrapper;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import androidx.core.view.ViewCompat;

import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;

import org.threeten.bp.temporal.ChronoUnit;

import eu.davidea.viewholders.FlexibleViewHolder;

import com.bumptech.glide.load.Key;

import androidx.collection.ArrayMap;

import util.ArrayUtils;

import ui.statustoken.StatusToken;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.SelectableAdapter;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.annimon.stream.function.Function;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;

public final class PlaylistEntryItem extends AbstractSectionableItem<PlaylistEntryItem.ViewHolder, SectionHeaderItem>
        implements IFilterable<String> {

    /**
     * Columns read in the constructor. An EnumSet iterates in the enum's declaration order, so the
     * projection follows PlaylistEntryColumns rather than the order written here.
     */
    public static final EnumSet<PlaylistEntryColumns> PROJECTION_COLUMNS;
    /**
     * Shared by every item and passed to StatusToken.updateTokensSorted on each status bind. The
     * static block walks two token groups with indices before any bind runs.
     */
    public static final ArrayMap<StatusToken, Integer> TOKEN_CACHE;
    /**
     * Set from outside the row data. When the download status is 4 (paused), a priority equal to 4
     * swaps in the fast pending icon.
     */
    public Integer downloadPriority;
    /**
     * Downloaded amount, drawn against fileSize as the download bar's progress.
     */
    public long downloadProgress;
    /**
     * Changed through setDownloadSucceeded, which reports whether the value moved. It takes part
     * in deciding both the DOWNLOAD_SUCCEEDED token and the file-size caption.
     */
    public boolean downloadSucceeded;
    /**
     * Snapshot of the cursor row keyed by column name. Every getter reads from it, and its
     * contents are compared in shouldNotifyChange.
     */
    public final ContentValues values;
    // download status code: 1 pending, 2 running, 4 paused, 16 failed
    public int downloadStatus = 8;
    /**
     * Download size, -1 until set. The download bar clamps it to at least 0, and the size caption
     * appears only when it is above 0.
     */
    public long fileSize = -1;

    static {
        PROJECTION_COLUMNS = EnumSet.of(PlaylistEntryColumns._ID, PlaylistEntryColumns.ARCHIVE_ID, PlaylistEntryColumns.EPISODE_ID, PlaylistEntryColumns.PLAYLIST_ID, PlaylistEntryColumns.SHOW_ID, PlaylistEntryColumns.INFO_URL, PlaylistEntryColumns.SEGMENTS_URL, PlaylistEntryColumns.TITLE, PlaylistEntryColumns.SUBTITLE, PlaylistEntryColumns.DESCRIPTION, PlaylistEntryColumns.MEDIA_POSITION, PlaylistEntryColumns.MEDIA_DURATION, PlaylistEntryColumns.DATE_PUBLISHED, PlaylistEntryColumns.DATE_PLAYED, PlaylistEntryColumns.DOWNLOAD_ID, PlaylistEntryColumns.LOCAL_URI, PlaylistEntryColumns.ART_URI, PlaylistEntryColumns.WARNING_MESSAGE, PlaylistEntryColumns.SOURCE_URL);
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        ArrayMap<StatusToken, Integer> arrayMap2 = new ArrayMap<>(8);
        TOKEN_CACHE = arrayMap2;
        // The consumer receives UNPLAYED with index Integer.MIN_VALUE, NOW_PLAYING with MIN_VALUE
        // + 1, and so on upward in this array's order.
        StatusToken[] statusTokenArr = {StatusToken.UNPLAYED, StatusToken.NOW_PLAYING, StatusToken.NOW_PLAYING_ACCENT, StatusToken.LIVE, StatusToken.STREAM, StatusToken.STREAM_ACCENT, StatusToken.LIVE_ACTIVE};
        Stream.of(statusTokenArr).forEachIndexed(Integer.MIN_VALUE, 1, ItemIndexRecorder.INSTANCE);
        // TEXT_INVERTED alone gets Integer.MAX_VALUE, the far end from the group above. The -1
        // step has no effect with a single element.
        Stream.of(new StatusToken[]{StatusToken.TEXT_INVERTED}).forEachIndexed(Integer.MAX_VALUE, -1, ItemIndexCollector.INSTANCE);
    }

    public PlaylistEntryItem(SectionHeaderItem parent, Cursor cursor) {
        super(parent);
        // Turns the column enum set into a list of column-name strings. With the 19 columns above,
        // both the list and the final projection hold 19 names.
        Stream columns = Stream.of(PROJECTION_COLUMNS);
        Function<PlaylistEntryColumns, String> columnName = PlaylistEntryColumns::columnName;
        ObjMap names = new ObjMap<>(columns.iterator(), columnName);
        ArrayList<Object> list = new ArrayList<>();
        while (names.hasNext()) {
            list.add(names.next());
        }
        int size = list.size();
        // 2147483639 is Integer.MAX_VALUE minus 8, so larger sizes are rejected before any array
        // is allocated.
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] array = new Object[0];
        try {
            // Copying the empty array to size yields a size-length Object array of nulls.
            // List.toArray below can then fill that array in place instead of allocating its own.
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError e) {
            // fallback when Arrays.copyOf is unavailable
            Object[] copy = (Object[]) ArrayUtils.newArray(array, size);
            System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
            array = copy;
        }
        Object[] filled = list.toArray(array);
        // CursorUtils takes the names as a String[], so the Object[] is copied element by element
        // into one of the same length.
        String[] projection = new String[size];
        System.arraycopy(filled, 0, projection, 0, size);
        // Only the projection's columns are read into values. The item keeps no reference to the
        // cursor itself.
        this.values = CursorUtils.cursorToContentValues(cursor, projection);
        // Rows accept clicks and drag-and-drop. The drag handle's touch listener is attached in
        // ViewHolder.
        setEnabled(true);
        setDraggable(true);
    }

    public String getDescription() {
        return this.values.getAsString(PlaylistEntryColumns.DESCRIPTION.columnName());
    }

    public final Long getDownloadId() {
        return this.values.getAsLong(PlaylistEntryColumns.DOWNLOAD_ID.columnName());
    }

    public final Integer getEpisodeId() {
        return this.values.getAsInteger(PlaylistEntryColumns.EPISODE_ID.columnName());
    }

    /**
     * Unboxes the _ID value, so a row without an _ID throws NullPointerException here. equals and
     * hashCode both depend on this value.
     */
    public final long getId() {
        return this.values.getAsLong(PlaylistEntryColumns._ID.columnName());
    }

    /**
     * Parses INFO_URL on every call and returns null when the column is null.
     */
    public final Uri getInfoUri() {
        String asString = this.values.getAsString(PlaylistEntryColumns.INFO_URL.columnName());
        return asString == null ? null : Uri.parse(asString);
    }

    public final Uri getLocalUri() {
        String asString = this.values.getAsString(PlaylistEntryColumns.LOCAL_URI.columnName());
        return asString == null ? null : Uri.parse(asString);
    }

    public final Long getMediaDuration() {
        return this.values.getAsLong(PlaylistEntryColumns.MEDIA_DURATION.columnName());
    }

    public final Long getMediaPosition() {
        return this.values.getAsLong(PlaylistEntryColumns.MEDIA_POSITION.columnName());
    }

    public final String getShowId() {
        return this.values.getAsString(PlaylistEntryColumns.SHOW_ID.columnName());
    }

    public final CharSequence getSubtitle() {
        return this.values.getAsString(PlaylistEntryColumns.SUBTITLE.columnName());
    }

    public final String getTitle() {
        return this.values.getAsString(PlaylistEntryColumns.TITLE.columnName());
    }

    /**
     * Whether an entry is a stream is decided only from its archive and episode id pair. Streams
     * skip the date/duration line and use dark-theme colors in bindViewHolder.
     */
    public final boolean isStream() {
        return ProviderBatchOps.hasOnlyFirstId(getArchiveId(), getEpisodeId());
    }

    /**
     * Returns true only when the flag actually changes, for example from false to true. Setting
     * the same value again returns false and leaves the item untouched.
     */
    public boolean setDownloadSucceeded(boolean succeeded) {
        if (this.downloadSucceeded == succeeded) {
            return false;
        }
        this.downloadSucceeded = succeeded;
        return true;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Two items are equal when they are the same class with the same _ID, whatever their
        // title, progress or download state. Content differences are left to shouldNotifyChange.
        if (other != null && getClass() == other.getClass()) {
            return getId() == ((PlaylistEntryItem) other).getId();
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Keeps only the low 32 bits of the id, so 4294967297 hashes to 1. Equal ids always give
        // equal hashes, which keeps this consistent with equals.
        return (int) getId();
    }

    @Override
    public final boolean shouldNotifyChange(IFlexible other) {
        // The cast requires the other item to be a PlaylistEntryItem. Returns true when any
        // download field, the priority or the row values differ; for example, downloadProgress
        // alone moving from 100 to 200 is enough.
        PlaylistEntryItem that = (PlaylistEntryItem) other;
        return !(this.downloadStatus == that.downloadStatus && this.downloadProgress == that.downloadProgress && this.fileSize == that.fileSize && this.downloadSucceeded == that.downloadSucceeded && Objects.equals(this.downloadPriority, that.downloadPriority) && Objects.equals(this.values, that.values));
    }

    @Override
    public final ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        boolean z = adapter instanceof PlaylistDataSource;
        return new ViewHolder(view, adapter);
    }

    @Override
    public final boolean filter(String data) {
        String query = (String) data;
        // A null query matches nothing. Otherwise the query and both texts are lowercased with the
        // default locale, so "Jazz" matches the title "Late Night JAZZ".
        if (query != null) {
            String query2 = query.toLowerCase();
            // Title and subtitle are the only searchable fields. Null ones are dropped before
            // mapping, so toString is never called on null.
            Stream texts = Stream.of(new CharSequence[]{getTitle(), getSubtitle()}).withoutNulls();
            Function<CharSequence, String> toText = CharSequence::toString;
            ObjMap strings = new ObjMap<>(texts.iterator(), toText);
            Function<String, String> toLowerCase = String::toLowerCase;
            ObjMap lowerStrings = new ObjMap<>(strings, toLowerCase);
            ContainsStringPredicate containsQuery = new ContainsStringPredicate(query2);
            // Returns at the first match, so the subtitle is tested only when the title does not
            // contain the query.
            while (lowerStrings.hasNext()) {
                if (containsQuery.test((String) lowerStrings.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void unbindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Context context = viewHolder.itemView.getContext();
        // Glide.with rejects a destroyed activity, so clearing is skipped once the host activity
        // is gone.
        if (AppHelpers.isActivityDestroyed(context)) {
            return;
        }
        // Clears the art request loaded into progressHelper, so a recycled holder does not receive
        // a previous row's image.
        Glide.with(context).clear(viewHolder.progressHelper);
    }

    @Override
    public final void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        ViewHolder viewHolder = (ViewHolder) holder;
        PlaylistDataSource.ChangeKind downloadChange = PlaylistDataSource.ChangeKind.CHANGE_DOWNLOAD;
        PlaylistDataSource adapter2 = (PlaylistDataSource) adapter;
        Context context = viewHolder.itemView.getContext();
        // With no payloads, or with the generic CHANGE payload, every section below runs.
        // Otherwise only the sections matching the payload kinds run.
        boolean rebind = payloads.isEmpty() || payloads.contains(Payload.CHANGE);
        if (rebind) {
            CharSequence title = getTitle();
            // An empty or null title falls back to the unknown-title string. That fallback text is
            // also the key for the colors below.
            if (TextUtils.isEmpty(title)) {
                title = context.getText(R.string.title_unknown);
            }
            viewHolder.titleView.setText(title);
            ViewUtils2.setTextOrHide(viewHolder.subtitleView, getSubtitle());
            // The handle is visible (0, View.VISIBLE) only while the adapter allows handle
            // dragging, and gone (8, View.GONE) otherwise.
            viewHolder.dragHandle.setVisibility(adapter2.isHandleDragEnabled() ? 0 : 8);
            ColorStateList textStates = null;
            ColorStateList backgroundStates = null;
            // Streams take their colors from the dark AppCompat overlay's theme attributes. The
            // TypedArray is recycled in finally even if a lookup throws.
            if (isStream()) {
                ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark);
                int[] textTints = {R.attr.colorPrimary, android.R.attr.textColorSecondary};
                TypedArray ta = themedContext.obtainStyledAttributes(textTints);
                try {
                    textStates = ta.getColorStateList(0);
                    backgroundStates = ta.getColorStateList(1);
                } finally {
                    ta.recycle();
                }
            } else {
                // Other entries get colors keyed on the title, so rows with the same title share
                // the same light and primary pair.
                textStates = ColorStateList.valueOf(ColorUtils.colorForKey(title, ColorUtils.Palette.LIGHT));
                backgroundStates = ColorStateList.valueOf(ColorUtils.colorForKey(title, ColorUtils.Palette.PRIMARY));
            }
            ProgressBarCompat progressBarCompat = viewHolder.mediaProgress;
            // backgroundStates tints the progress bar's foreground, and textStates tints its
            // secondary background layer.
            progressBarCompat.setForegroundTintListCompat(backgroundStates);
            ProgressBarUtils.tintLayer(progressBarCompat, R.id.secondary_background, textStates);
            ProgressBarTarget progressHelper = viewHolder.progressHelper;
            Object artUri = getArtUri();
            boolean isStream = isStream();
            // streams without their own art fall back to the station's art
            if (artUri == null && isStream) {
                // The station is looked up from ProviderBatchOps.ifEqual applied to the archive
                // and episode ids. An unknown station leaves artUri null.
                ChannelListParser.Station station = ChannelListParser.Station.fromId(ProviderBatchOps.ifEqual(getArchiveId(), getEpisodeId()));
                if (station != null) {
                    artUri = station.getArtUri();
                }
            }
            // Builds a low-priority drawable request with automatic disk caching, center crop and
            // the generic entry icon as placeholder. It loads into the media progress bar through
            // progressHelper.
            ImageRequestBuilder omitSignature = AppHelpers.applyModelToRequest(((ImageRequestManager) Glide.with(context)).asDrawable(), artUri).applyTransformation(DiskCacheStrategy.AUTOMATIC).applyRequestOptions(Priority.LOW).useCache().centerCrop().placeholder(R.drawable.ic_playlist_entry_black_24dp);
            // A signature key is attached only when AppHelpers returns one for the art URI.
            // Without it, the request goes ahead unsigned.
            Key signature2 = artUri != null ? AppHelpers.getLastModifiedSignature(context, artUri) : null;
            if (signature2 != null) {
                omitSignature = omitSignature.applyDecodeOptions(signature2);
            }
            omitSignature.into(progressHelper);
        }
        SpannableStringBuilder charSequence = null;
        // The date/duration line and the media progress bar also refresh on progress-only
        // payloads.
        if (rebind || payloads.contains(PlaylistDataSource.ChangeKind.CHANGE_MEDIA_PROGRESS_VALUES)) {
            TextView textView = viewHolder.tertiaryView;
            // Streams get no tertiary text; the null is passed on to setTextOrHide.
            if (isStream()) {
                charSequence = null;
            } else {
                Instant datePublished = getDatePublished();
                Long mediaPosition = getMediaPosition();
                Long mediaDuration = getMediaDuration();
                Object duration;
                // With both values present there are three cases. The unknown-duration marker
                // shows nothing, a finished entry shows the completed text, and any other entry
                // shows the remaining time.
                if (mediaPosition != null && mediaDuration != null) {
                    if (mediaDuration.longValue() == -9223372036854775807L) {
                        duration = null;
                    } else if (isCompleted(mediaPosition.longValue(), mediaDuration.longValue())) {
                        SpannableString completeText = new SpannableString(context.getText(R.string.time_remaining_completed));
                        int at = completeText.length();
                        // The span covers only the final character of the completed text, coloring
                        // it with the success color.
                        completeText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.success)), at - 1, at, 33);
                        duration = completeText;
                    } else {
                        // Remaining time is duration minus position. For example, 3600000 ms minus
                        // 600000 ms leaves 3000000 ms, which is 50 minutes; a zero result shows no
                        // duration.
                        Duration remaining = Duration.ofMillis(mediaDuration.longValue());
                        long positionMillis = mediaPosition.longValue();
                        ChronoUnit millis = ChronoUnit.MILLIS;
                        long amount;
                        // subtract the position without negating Long.MIN_VALUE
                        if (positionMillis == Long.MIN_VALUE) {
                            remaining = remaining.plus(Long.MAX_VALUE, millis);
                            amount = 1L;
                        } else {
                            amount = -positionMillis;
                        }
                        Duration adjusted = remaining.plus(amount, millis);
                        if (!adjusted.isZero()) {
                            duration = ArrayUtils.formatDuration(64, adjusted, DurationFormat.DurationStyle.NUMERIC_REMAINING, context);
                        } else {
                            duration = null;
                        }
                    }
                } else {
                    Duration atDuration;
                    // With only one value known, a non-negative duration is shown as a total;
                    // failing that, a nonzero position is shown. A position of 0 or Long.MIN_VALUE
                    // shows nothing.
                    if (mediaDuration != null && mediaDuration.longValue() >= 0L) {
                        atDuration = Duration.ofMillis(mediaDuration.longValue());
                    } else if (mediaPosition != null && mediaPosition.longValue() != Long.MIN_VALUE && mediaPosition.longValue() != 0L) {
                        atDuration = Duration.ofMillis(mediaPosition.longValue());
                    } else {
                        atDuration = null;
                    }
                    if (atDuration != null) {
                        duration = ArrayUtils.formatDuration(64, atDuration, DurationFormat.DurationStyle.NUMERIC, null);
                    } else {
                        duration = null;
                    }
                }
                // A non-stream entry needs DATE_PUBLISHED here, because a null instant makes
                // LocalDateTime.ofInstant throw.
                ZoneId timeZone = ZoneId.systemDefault();
                // The publish date is bucketed in the device's time zone first.
                String datePublishedFormat = DateUtils.formatDateTime(context, ZonedDateTime.of(LocalDateTime.ofInstant(datePublished, timeZone), timeZone).toInstant().toEpochMilli(), DateUtils.FORMAT_SHOW_DATE);
                // The formatted date and the possibly null duration are handed to
                // joinWithSeparatorVarargs with the thin-space en-dash delimiter.
                charSequence = AppHelpers.joinWithSeparatorVarargs(context.getText(R.string.delimiter_thin_space_en_dash_thin_space), datePublishedFormat, duration);
            }
            ViewUtils2.setTextOrHide(textView, charSequence);
            ProgressBar progressView = viewHolder.mediaProgress;
            Long mediaPosition2 = getMediaPosition();
            Long mediaDuration2 = getMediaDuration();
            // The defaults draw progress 0 of Integer.MAX_VALUE, an empty bar. They apply whenever
            // either value is missing or the duration is the unknown marker.
            long max = Integer.MAX_VALUE;
            long progress = 0L;
            if (mediaPosition2 != null && mediaDuration2 != null && mediaDuration2.longValue() != -9223372036854775807L) {
                // A Long.MIN_VALUE position, which isCompleted treats as finished, fills the bar
                // completely.
                if (mediaPosition2.longValue() == Long.MIN_VALUE) {
                    progress = Integer.MAX_VALUE;
                    max = Integer.MAX_VALUE;
                } else {
                    progress = mediaPosition2.longValue();
                    max = mediaDuration2.longValue();
                }
            }
            ProgressBarUtils.updateProgress(progressView, progress, null, max, false);
            // The accessibility text uses the bar's fraction truncated to a whole percent, so
            // 0.257 becomes 25.
            progressView.setContentDescription(context.getString(R.string.description_format_percent_session_complete, Integer.valueOf((int) (ProgressBarUtils.getProgressFraction(progressView) * 100.0f))));
        }
        // Status tokens and the title font refresh on a full rebind, a status-token change or a
        // download change.
        boolean update = rebind || AppHelpers.containsAny(payloads, PlaylistDataSource.ChangeKind.CHANGE_STATUS_TOKENS, downloadChange);
        if (update) {
            // Tokens are computed only while the adapter's mode is IDLE. In any other mode the
            // empty set is passed on as it stands.
            boolean bindStatus = adapter2.getMode() == SelectableAdapter.Mode.IDLE;
            EnumSet<StatusToken> state = EnumSet.noneOf(StatusToken.class);
            if (bindStatus) {
                long id = getId();
                // lastItemId marks the current entry and currentItemId the one playing. A current
                // entry that is playing while autoRefresh is off gets the accent variant.
                boolean isCurrent = id == adapter2.lastItemId;
                boolean isPlaying = id == adapter2.currentItemId;
                boolean forceHide = adapter2.autoRefresh;
                if (isCurrent) {
                    state.add((isPlaying && !forceHide) ? StatusToken.NOW_PLAYING_ACCENT : StatusToken.NOW_PLAYING);
                }
                if (isCurrent && isStream()) {
                    state.add(StatusToken.STREAM);
                }
                // 16 is the failed code listed on downloadStatus.
                if (this.downloadStatus == 16) {
                    state.add(StatusToken.DOWNLOAD_FAILED);
                }
                if (getLocalUri() != null && !this.downloadSucceeded) {
                    state.add(StatusToken.DOWNLOAD_SUCCEEDED);
                }
                // An entry with neither a position nor a duration counts as unplayed.
                if (getMediaPosition() == null && getMediaDuration() == null) {
                    state.add(StatusToken.UNPLAYED);
                }
                if (this.values.getAsString(PlaylistEntryColumns.WARNING_MESSAGE.columnName()) != null) {
                    state.add(StatusToken.PLAYBACK_WARNING);
                }
                Integer aId = getArchiveId();
                Integer eId = getEpisodeId();
                // The favorite accent needs ids accepted by hasBothIds and an adapter status token
                // for that pair, the same test EntryRangeFunction applies.
                if (ProviderBatchOps.hasBothIds(aId, eId) && adapter2.hasStatusToken(aId, eId)) {
                    state.add(StatusToken.FAVORITE_ACCENT);
                }
            }
            StatusToken textMode = StatusToken.TEXT_INVERTED;
            if (bindStatus) {
                // Drops every token the adapter has not enabled. TEXT_INVERTED is added after this
                // filter, so the size caption does not depend on enabledStates.
                state.retainAll(adapter2.enabledStates);
                // The caption needs a positive size and a local URI, with neither the
                // DOWNLOAD_SUCCEEDED token nor the downloadSucceeded flag set.
                if (this.fileSize > 0 && !state.contains(StatusToken.DOWNLOAD_SUCCEEDED) && !this.downloadSucceeded && getLocalUri() != null) {
                    state.add(textMode);
                }
            }
            StatusToken.updateTokensSorted(viewHolder.statusLayout, state, TOKEN_CACHE);
            if (state.contains(textMode)) {
                // The size text comes from Formatter.formatShortFileSize for the context's locale.
                String captionText = Formatter.formatShortFileSize(context, this.fileSize);
                ViewGroup captionContainer = viewHolder.statusLayout;
                int childCount = captionContainer.getChildCount();
                int captionIndex = -1;
                // Finds the child tagged with the TEXT_INVERTED token. The cast and setText below
                // expect updateTokensSorted to have produced that child as a TextView.
                for (int i = 0; i < childCount; i++) {
                    if (textMode.equals(captionContainer.getChildAt(i).getTag(R.id.tag_status_token))) {
                        captionIndex = i;
                        break;
                    }
                }
                TextView captionView2 = (TextView) (captionIndex == -1 ? null : captionContainer.getChildAt(captionIndex));
                captionView2.setText(captionText);
            }
            boolean isCurrent2 = getId() == adapter2.lastItemId;
            TitleTypefaceCallback callback = new TitleTypefaceCallback(this, viewHolder);
            // The font loads asynchronously. TitleTypefaceCallback applies bold for the current
            // entry and regular otherwise, once the font is ready.
            ResourcesCompat.getFont(context, isCurrent2 ? R.font.lato_bold : R.font.lato_regular, callback, null);
        }
        // The download bar refreshes on a full rebind or a download payload.
        boolean updateDownload = rebind || payloads.contains(downloadChange);
        if (updateDownload) {
            Long downloadId = getDownloadId();
            int downloadStatus = this.downloadStatus;
            boolean isDownloadPending = downloadStatus == 1;
            // The bar shows only for an entry with a download id whose status is pending (1),
            // running (2) or paused (4). Failed or any other code hides it.
            boolean isDownloadRunning = downloadId != null && (isDownloadPending || downloadStatus == 4 || downloadStatus == 2);
            ProgressBarCompat downloadProgressHelper = viewHolder.downloadBar;
            downloadProgressHelper.setVisibility(isDownloadRunning ? 0 : 8);
            if (isDownloadRunning) {
                // Indeterminate only while pending, since progress is meaningless then; set first,
                // as an indeterminate bar takes no progress.
                downloadProgressHelper.setIndeterminate(isDownloadPending);
                // A fileSize of -1 clamps the bar's maximum to 0.
                ProgressBarUtils.updateProgress(downloadProgressHelper, this.downloadProgress, null, Math.max(0L, this.fileSize), false);
                // SRC_IN applies the tint over the pending bar's background, while DST keeps the
                // background as drawn so the tint has no effect.
                downloadProgressHelper.setBackgroundTintMode(isDownloadPending ? PorterDuff.Mode.SRC_IN : PorterDuff.Mode.DST);
                CharSequence contentDescription;
                // The description names pending or paused, or gives the downloaded percent while
                // running, truncated like the media bar's.
                if (isDownloadPending) {
                    contentDescription = context.getText(R.string.download_manager_status_pending);
                } else if (downloadStatus == 4) {
                    contentDescription = context.getText(R.string.download_manager_status_paused);
                } else if (downloadStatus == 2) {
                    contentDescription = context.getString(R.string.description_format_percent_downloaded, Integer.valueOf((int) (ProgressBarUtils.getProgressFraction(downloadProgressHelper) * 100.0f)));
                } else {
                    contentDescription = null;
                }
                downloadProgressHelper.setContentDescription(contentDescription);
                // Pending keeps the pending icon and running switches to the running icon. Paused
                // keeps the pending icon, or uses its fast variant when downloadPriority equals 4.
                int downloadImageRes = R.drawable.avd_file_download_pending;
                if (downloadStatus != 1) {
                    if (downloadStatus != 2) {
                        if (downloadStatus != 4) {
                            throw new IllegalStateException();
                        }
                        if (Objects.equals(4, this.downloadPriority)) {
                            downloadImageRes = R.drawable.avd_file_download_pending_fast;
                        }
                    } else {
                        downloadImageRes = R.drawable.avd_file_download_running;
                    }
                }
                Drawable foregroundCompat = null;
                if (downloadImageRes != 0) {
                    foregroundCompat = AppCompatResources.getDrawable(context, downloadImageRes);
                }
                downloadProgressHelper.setForegroundCompat(foregroundCompat);
                // Animated vector icons are started as soon as they are set, so the animation
                // plays immediately.
                if (foregroundCompat instanceof Animatable) {
                    ((Animatable) foregroundCompat).start();
                }
            }
        }
        // Runs after every bind, since subtitle visibility chooses the two-line or three-line
        // height. setLayoutParams is called only when the height changes, avoiding needless layout
        // requests.
        int heightResId = viewHolder.subtitleView.getVisibility() == View.GONE ? R.dimen.list_two_line_height : R.dimen.list_three_line_height;
        Resources resources2 = context.getResources();
        int height = resources2.getDimensionPixelSize(heightResId);
        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        if (param.height != height) {
            param.height = height;
            viewHolder.itemView.setLayoutParams(param);
        }
    }

    @Override
    public final int getLayoutRes() {
        return R.layout.item_playlist_entry;
    }

    public final Integer getArchiveId() {
        return this.values.getAsInteger(PlaylistEntryColumns.ARCHIVE_ID.columnName());
    }

    public final Uri getArtUri() {
        ContentValues contentValues = this.values;
        PlaylistEntryColumns column = PlaylistEntryColumns.ART_URI;
        return CursorUtils.getAsUriOr(contentValues, column.columnName(), null);
    }

    public final Instant getDatePublished() {
        ContentValues contentValues = this.values;
        PlaylistEntryColumns column = PlaylistEntryColumns.DATE_PUBLISHED;
        return CursorUtils.getAsTimestampOr(contentValues, column.columnName(), null);
    }

    public final Instant getDatePlayed() {
        ContentValues contentValues = this.values;
        PlaylistEntryColumns column = PlaylistEntryColumns.DATE_PLAYED;
        return CursorUtils.getAsMillisTimestampOr(contentValues, column.columnName(), null);
    }

    /**
     * Example: an end of 1000 with a start of 1000 leaves 0 and counts as complete, while a start
     * of 400 leaves 600 and does not. A Long.MIN_VALUE start counts as complete unless the end is
     * the unknown marker.
     */
    public static boolean isCompleted(long startOffset, long endOffset) {
        // -9223372036854775807L marks an unknown duration
        if (endOffset == -9223372036854775807L) {
            return false;
        }
        if (startOffset != Long.MIN_VALUE) {
            long remainingDuration = endOffset - startOffset;
            return remainingDuration <= 0;
        }
        return true;
    }

    /**
     * Looks up the row's views once per inflated layout. Each requireViewById throws if the layout
     * lacks that id.
     */
    public static class ViewHolder extends FlexibleViewHolder {
        public final View.OnClickListener clickListener;
        public final ProgressBarCompat downloadBar;
        public final ImageButton dragHandle;
        public final ProgressBarCompat mediaProgress;
        public final LinearLayout statusLayout;
        public final TextView subtitleView;
        public final TextView tertiaryView;
        public final TextView titleView;
        public final ProgressBarTarget progressHelper;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, false);
            // This listener is attached only to the media progress bar, below.
            this.clickListener = new DownloadItemClickListener(this);
            this.mediaProgress = (ProgressBarCompat) ViewCompat.requireViewById(view, R.id.media_progress);
            this.titleView = (TextView) ViewCompat.requireViewById(view, R.id.title);
            this.subtitleView = (TextView) ViewCompat.requireViewById(view, R.id.subtitle);
            this.statusLayout = (LinearLayout) ViewCompat.requireViewById(view, R.id.layout_status);
            this.tertiaryView = (TextView) ViewCompat.requireViewById(view, R.id.tertiary);
            this.downloadBar = (ProgressBarCompat) ViewCompat.requireViewById(view, R.id.download_progress);
            this.dragHandle = (ImageButton) ViewCompat.requireViewById(view, R.id.drag_handle);
            this.mediaProgress.setOnClickListener(this.clickListener);
            // Wraps the media progress bar as the target that the art request loads into, inset by
            // the extra-dense margin. Its tintStates is set to every DrawableState except
            // RESOURCE.
            this.progressHelper = new ProgressBarTarget(this.mediaProgress);
            Resources resources = view.getResources();
            this.progressHelper.inset = resources.getDimensionPixelOffset(R.dimen.margin_extra_dense);
            ProgressBarTarget progressBarTarget = this.progressHelper;
            progressBarTarget.tintStates = EnumSet.complementOf(EnumSet.of(DrawableTarget.DrawableState.RESOURCE));
            if (this.dragHandle != null) {
                // FlexibleViewHolder receives touches on the handle, which is how a drag starts
                // from it.
                this.dragHandle.setOnTouchListener(this);
            }
        }
    }
}
