/*
 * Represents one play-history row in a FlexibleAdapter list. The constructor builds a list of
 * column names and reads them from a Cursor into values; every getter, equals, change check and
 * bind reads only from that map. bindViewHolder fills a card with the title, an icon, a
 * title-based tint, the show id badge, artwork with a station or archive fallback, the published
 * date, a favorite token from the adapter's selection and, in RELATIVE mode, the time since the
 * row was played. buildStreamInfo turns the same values into an ArchiveEpisodeLoader.Episode when
 * both ids and a segments URL are present.
 */
package app.playback3;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ChannelListParser;
import app.image2.ImageRequestBuilder;
import ui.statustoken.StatusToken;
import app.util.AppHelpers;
import app.util2.ColorUtils;
import app.util2.CursorUtils;
import app.util2.DurationFormat;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.widget.ForegroundImageView;
import com.google.android.material.card.MaterialCardView;

import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import util.ArrayUtils;
import okhttp3.HttpUrl;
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
import com.annimon.stream.Stream;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Two items are equal, and hash alike, when their _ID matches, whatever their other columns;
 * shouldNotifyChange then decides whether the row needs rebinding.
 */
public final class HistoryEpisodeItem extends AbstractFlexibleItem {
    /**
     * NONE leaves the played-time line empty; RELATIVE fills it with the time between DATE_PLAYED
     * and the model's date.
     */
    public enum ActionMode {
        NONE, RELATIVE
    }

    public final ActionMode actionMode;
    /**
     * Keyed by column name, plus TITLE_ALIAS for the title.
     */
    public final ContentValues values;
    /**
     * Cache of the formatted published date, filled on the first bind and reused by later binds of
     * the same item.
     */
    public String title;

    /**
     * Segment columns read from the cursor: the row id, its episode link and the play time.
     */
    public static final EnumSet<HistorySegmentColumns> identityColumns = EnumSet.of(
            HistorySegmentColumns._ID,
            HistorySegmentColumns.HISTORY_EPISODE_ID,
            HistorySegmentColumns.DATE_PLAYED
    );

    /**
     * Episode columns read by this item.
     */
    public static final EnumSet<HistoryEpisodeColumns> mediaColumns = EnumSet.of(
            HistoryEpisodeColumns.ARCHIVE_ID,
            HistoryEpisodeColumns.EPISODE_ID,
            HistoryEpisodeColumns.SHOW_ID,
            HistoryEpisodeColumns.INFO_URL,
            HistoryEpisodeColumns.ART_URL,
            HistoryEpisodeColumns.SUBTITLE,
            HistoryEpisodeColumns.DATE_PUBLISHED,
            HistoryEpisodeColumns.SEGMENTS_URL
    );

    /**
     * Long localized date style; the zone is the system default captured when the class loads.
     */
    public static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(
            FormatStyle.LONG).withZone(ZoneId.systemDefault());

    /**
     * Map {@link StatusToken} to sort index.
     */
    public static final ArrayMap<StatusToken, Integer> flagMap = new ArrayMap<>(2);
    static {
        // Indices start at Integer.MIN_VALUE and step by 1, so FAVORITE_ACCENT gets -2147483648,
        // STREAM -2147483647 and LIVE_ACTIVE -2147483646; the array order sets their relative
        // order.
        Stream.of(new StatusToken[]{StatusToken.FAVORITE_ACCENT, StatusToken.STREAM, StatusToken.LIVE_ACTIVE})
                .forEachIndexed(Integer.MIN_VALUE, 1,
                        ItemIndexWriter.INSTANCE
                );
    }

    public HistoryEpisodeItem(Cursor cursor, ActionMode actionMode) {
        // Three name sources: the 3 identity columns, the 8 media columns and the title alias, 12
        // names before duplicates are dropped.
        Stream[] streams = new Stream[3];
        // Unique key fields.
        Stream identityStream = Stream.of(identityColumns);
        Function identityNames = (Function<HistorySegmentColumns, String>) HistorySegmentColumns::columnName;
        streams[0] = identityStream.map(identityNames);
        Stream mediaStream = Stream.of(mediaColumns);
        Function mediaNames = (Function<HistoryEpisodeColumns, String>) HistoryEpisodeColumns::columnName;
        streams[1] = mediaStream.map(mediaNames);
        streams[2] = Stream.of(new String[]{HistoryEpisodesFragment.TITLE_ALIAS});
        Stream allStreams = Stream.of(streams);

        // Flatten all column names into one array.
        ObjFlatMap flattened = new ObjFlatMap<>(allStreams.iterator(), ItemIdentityMapper.INSTANCE);
        // ObjDistinct keeps the first occurrence of each name and skips later repeats.
        Iterator iterator = new ObjDistinct<>(flattened);
        ArrayList list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        int size = list.size();
        // Rejects sizes from Integer.MAX_VALUE - 8 upward, the max array size named in the
        // message.
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] template = new Object[0];
        try {
            // Arrays.copyOf of the empty template yields a null-filled Object array of the right
            // length; the fallback builds the same array reflectively, and Math.min(size, 0)
            // copies nothing from the empty source.
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            Object[] resized = (Object[]) Array.newInstance(template.getClass().getComponentType(), size);
            System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
            template = resized;
        }
        // The presized array is large enough, so toArray fills it in place in list order.
        Object[] collected = list.toArray(template);
        final String[] columns = new String[size];
        // arraycopy into a String array checks each element's type; every entry here is a
        // column-name string.
        System.arraycopy(collected, 0, columns, 0, size);

        // Every getter below reads one of these column names as a key from the result.
        this.values = CursorUtils.cursorToContentValues(cursor, columns);
        this.actionMode = actionMode;
    }

    /**
     * getAsInteger gives null when the column is absent or its value cannot be read as an integer;
     * FavoriteFilter and buildStreamInfo treat that as missing.
     */
    public Integer getArchiveId() {
        return values.getAsInteger(HistoryEpisodeColumns.ARCHIVE_ID.columnName());
    }

    public Integer getEpisodeId() {
        return values.getAsInteger(HistoryEpisodeColumns.EPISODE_ID.columnName());
    }

    public Uri getInfoUrl() {
        return CursorUtils.getAsUriOr(this.values, HistoryEpisodeColumns.INFO_URL.columnName(),
                null);
    }

    public Instant getDatePublished() {
        return CursorUtils.getAsTimestampOr(this.values,
                HistoryEpisodeColumns.DATE_PUBLISHED.columnName(), null);
    }

    /**
     * Unboxing the Long throws NullPointerException if _ID is missing, so every item needs an id
     * before equals or hashCode is used.
     */
    public long getId() {
        return this.values.getAsLong(HistorySegmentColumns._ID.columnName());
    }

    public String getShowId() {
        return this.values.getAsString(HistoryEpisodeColumns.SHOW_ID.columnName());
    }

    public String getSubtitle() {
        return this.values.getAsString(HistoryEpisodeColumns.SUBTITLE.columnName());
    }

    public String getTitleText() {
        return this.values.getAsString(HistoryEpisodesFragment.TITLE_ALIAS);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || HistoryEpisodeItem.class != o.getClass()) return false;
        final HistoryEpisodeItem that = (HistoryEpisodeItem) o;
        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // Narrows the long id to int; equal ids still hash alike, and for example id 4294967297
        // hashes to 1, the same as id 1.
        return (int) getId();
    }

    @Override
    public int getLayoutRes() {
        return com.einzelcode.woofmoo.R.layout.item_history_episode;
    }

    /**
     * Builds a HistoryViewHolder and makes its card accept long clicks.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        final RecyclerView.ViewHolder result;
        RecyclerView.ViewHolder holder;

        holder = new HistoryViewHolder(view, adapter);

        final MaterialCardView card = ((HistoryViewHolder) holder).card;
        card.setLongClickable(true);

        result = holder;
        return result;
    }

    /**
     * Returns true when the action mode differs or any stored column value differs; the cast
     * assumes the other item is also a HistoryEpisodeItem.
     */
    @Override
    public boolean shouldNotifyChange(IFlexible other) {
        final boolean changed;

        final HistoryEpisodeItem that = (HistoryEpisodeItem) other;
        boolean modeDiffers = !Objects.equals(actionMode, that.actionMode);
        boolean valuesDiffer;
        if (modeDiffers) {
            changed = true;
            return changed;
        }
        valuesDiffer = !Objects.equals(values, that.values);
        changed = valuesDiffer;
        return changed;
    }

    /**
     * Requires the adapter to be a PlayHistoryModel, whose selection and date drive the favorite
     * token and the played time.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List
            payloads) {
        final HistoryViewHolder viewHolder = (HistoryViewHolder) holder;

        final View itemView = viewHolder.getContentView();
        final Context context = itemView.getContext();
        final Context contextThemeWrapper = context;

        final PlayHistoryModel model = (PlayHistoryModel) adapter;

        final String titleText = getTitleText();

        ViewUtils2.setTextOrHide(viewHolder.programTitle, titleText);

        final int iconId;
        // Signal tower icon when ProviderBatchOps.hasOnlyFirstId reports true for the two ids,
        // archive icon otherwise.
        if (ProviderBatchOps.hasOnlyFirstId(getArchiveId(), getEpisodeId())) {
            iconId = com.einzelcode.woofmoo.R.drawable.ic_ext_flaticon_signal_tower_709959_black_24dp;
        } else {
            iconId = com.einzelcode.woofmoo.R.drawable.ic_ext_mdi_archive_black_24dp;
        }
        viewHolder.icon.setImageResource(iconId);

        // The card is tinted with a color derived from the title.
        ColorStateList background;
        // An empty or null title clears any tint left from the previous binding of this recycled
        // view.
        if (TextUtils.isEmpty(titleText)) {
            background = null;
        } else {
            final int color = ColorUtils.colorForKey(titleText, ColorUtils.Palette.PRIMARY);
            background = ColorStateList.valueOf(color);
        }
        viewHolder.card.setBackgroundTintList(background);

        final String showId = getShowId();

        ViewUtils2.setTextOrHide(viewHolder.avatar, showId);

        // The show id badge is recolored only when it is visible and a tint exists: its text takes
        // the card color and its background the LIGHT palette color for the same title.
        if (viewHolder.avatar.getVisibility() == View.VISIBLE && background != null) {
            viewHolder.avatar.setTextColor(background.getDefaultColor());
            final int color = ColorUtils.colorForKey(titleText, ColorUtils.Palette.LIGHT);
            viewHolder.avatar.setBackgroundTintList(ColorStateList.valueOf(color));
        }

        // Artwork is requested on a full bind or a CHANGE payload; other partial rebinds keep the
        // image already shown.
        if (payloads.isEmpty() || payloads.contains(Payload.CHANGE)) {
            final RequestOptions requestOptions =
                    ((RequestOptions) new RequestOptions().priority(Priority.LOW).dontAnimate()).transform(
                            new CenterCrop());
            final Object artUri;

            // Rows with a show id skip station art and fall back to the archive image.
            if (getShowId() != null) {
                artUri = null;
            } else {
                final ChannelListParser.Station station;

                // A null from ifEqual, or no matching Station, leaves artUri null.
                final Integer channelId = ProviderBatchOps.ifEqual(getArchiveId(), getEpisodeId());
                if (channelId == null) {
                    station = null;
                } else {
                    station = ChannelListParser.Station.fromId(channelId);
                }

                if (station != null) {
                    artUri = station.getArtUri();
                } else {
                    artUri = null;
                }
            }

            // Station art when found, otherwise the archive image, used as the thumbnail request.
            final Object artSource = (artUri == null) ? ArchiveEpisodeLoader.ARCHIVE_URI : artUri;

            final ImageRequestBuilder thumbnailRequest = AppHelpers.applyModelToRequest(
                    AppHelpers.getGlideRequestManager(context).asDrawable(), artSource)
                    .applyTransformation(DiskCacheStrategy.RESOURCE)
                    .applyOptions(requestOptions);

            final Uri artUrl = CursorUtils.getAsUriOr(values,
                    HistoryEpisodeColumns.ART_URL.columnName(), null);
            final RequestBuilder imageRequest = AppHelpers.getGlideRequestManager(context)
                    .loadUri(artUrl)
                    .applyOptions(requestOptions)
                    .applyTransformation(DiskCacheStrategy.RESOURCE);

            // The ART_URL image is the main request and the station or archive art its thumbnail;
            // both go to iconTarget, which applies the background opacity before showing the
            // drawable.
            imageRequest.thumbnail(thumbnailRequest);
            imageRequest.into(viewHolder.iconTarget);
        }

        ViewUtils2.setTextOrHide(viewHolder.djNames, getSubtitle());

        // Formatting runs once per item and needs DATE_PUBLISHED, since a null Instant makes
        // ofInstant throw; the time is dropped, so only the calendar day in the system zone is
        // formatted.
        if (title == null) {
            final LocalDateTime localDate = LocalDateTime.ofInstant(getDatePublished(), ZoneId.systemDefault()).toLocalDate().atStartOfDay();
            title = dateFormatter.format(localDate);
        }
        viewHolder.datePublished.setText(title);
        // Screen readers get a relative span such as 3 days ago instead of the absolute date.
        viewHolder.datePublished.setContentDescription(DateUtils.getRelativeTimeSpanString(
                getDatePublished().toEpochMilli()));

        // Build the tokens set.
        final EnumSet<StatusToken> tokens = EnumSet.noneOf(StatusToken.class);

        final Integer channelId = getArchiveId();
        final Integer episodeId = getEpisodeId();
        // Same key check as FavoriteFilter: both ids present and (archiveId, episodeId) in the
        // model's selection.
        if (ProviderBatchOps.hasBothIds(channelId, episodeId)
                && model.selection.contains(Pair.create(
                channelId,
                episodeId))) {
            tokens.add(StatusToken.FAVORITE_ACCENT);
        }

        // flagMap supplies each token's sort index for ordering inside tokensEnd.
        StatusToken.updateTokensSorted(viewHolder.tokensEnd, tokens, flagMap);

        // Hide empty linear layout.
        viewHolder.tokensEnd.setVisibility(tokens.isEmpty() ? View.GONE : View.VISIBLE);

        final StringBuilder downloadText;

        // A null actionMode makes this switch throw NullPointerException.
        switch (actionMode) {
            case NONE:
                downloadText = null;
                break;
            case RELATIVE:
                // DATE_PLAYED is read with the millisecond timestamp helper; a null result makes
                // the next line throw.
                final Instant datePlayed = CursorUtils.getAsMillisTimestampOr(values,
                        HistorySegmentColumns.DATE_PLAYED.columnName(), null);
                viewHolder.datePlayed.setContentDescription(DateUtils.getRelativeTimeSpanString(
                        datePlayed.toEpochMilli()));

                // Elapsed time runs from play time to model.date; a row played 2 hours 30 minutes
                // before that date gives PT2H30M before SHORT formatting.
                final Duration duration = Duration.between(datePlayed, model.date);
                final DurationFormat.DurationStyle style = DurationFormat.DurationStyle.SHORT;
                downloadText = ArrayUtils.formatDuration(
                        64,
                        duration,
                        style,
                        contextThemeWrapper);
                break;
            default:
                throw new IllegalStateException();
        }

        // A null text, as in NONE mode, hides the played-time view.
        ViewUtils2.setTextOrHide(viewHolder.datePlayed, downloadText);
    }

    /**
     * Returns null unless both ids and a SEGMENTS_URL are stored.
     */
    public ArchiveEpisodeLoader.Episode buildStreamInfo() {
        final Integer channelId = getArchiveId();
        final Integer episodeId = getEpisodeId();
        if (!ProviderBatchOps.hasBothIds(channelId, episodeId)) {
            return null;
        }

        final Uri playlistUri = CursorUtils.getAsUriOr(values,
                HistoryEpisodeColumns.SEGMENTS_URL.columnName(), null);
        if (playlistUri == null) {
            return null;
        }

        final Uri infoUri = getInfoUrl();
        final Uri scheduleUri;
        // Without an INFO_URL the schedule link is built from the episode id alone.
        if (infoUri == null) {
            final HttpUrl scheduleUrl;
            scheduleUrl = ArchiveEpisodeLoader.showPlaylistBuilder(episodeId)
                    .build();
            scheduleUri = Uri.parse(scheduleUrl.toString());
        } else {
            scheduleUri = infoUri;
        }

        // The playable stream is the M3U archive URL for the two ids.
        final HttpUrl url = ArchiveEpisodeLoader.archiveStreamBuilder(
                channelId,
                episodeId,
                ArchiveEpisodeLoader.Format.M3U,
                null)
                .build();

        final Instant date = getDatePublished();

        return new ArchiveEpisodeLoader.Episode(channelId, episodeId,
                Uri.parse(url.toString()),
                getDatePublished(), getTitleText(),
                null, getSubtitle(), playlistUri, scheduleUri,
                date);
    }

    /**
     * requireViewById throws IllegalArgumentException when an id is absent from the layout, so a
     * layout mismatch fails as soon as the holder is created.
     */
    public static final class HistoryViewHolder extends FlexibleViewHolder {
        public final MaterialCardView card;
        public final TextView datePublished;
        public final ImageView icon;
        public final LinearLayout tokensEnd;
        public final TextView avatar;
        public final TextView djNames;
        public final TextView datePlayed;
        public final TextView programTitle;
        public final DrawableImageViewTarget iconTarget;

        public HistoryViewHolder(View view, FlexibleAdapter adapter) {
            // The third argument marks the holder as not a sticky header.
            super(view, adapter, false);
            card = (MaterialCardView) ViewCompat.requireViewById(view,
                    com.einzelcode.woofmoo.R.id.card);
            datePublished = (TextView) ViewCompat.requireViewById(view,
                    com.einzelcode.woofmoo.R.id.date_published);
            icon = (ImageView) ViewCompat.requireViewById(view, com.einzelcode.woofmoo.R.id.icon);
            tokensEnd = (LinearLayout) ViewCompat.requireViewById(view,
                    com.einzelcode.woofmoo.R.id.layout_tokens_end);
            avatar = (TextView) ViewCompat.requireViewById(view, com.einzelcode.woofmoo.R.id.avatar);
            datePlayed = (TextView) ViewCompat.requireViewById(view,
                    com.einzelcode.woofmoo.R.id.date_played);
            djNames = (TextView) ViewCompat.requireViewById(view, com.einzelcode.woofmoo.R.id.dj_names);
            programTitle = (TextView) ViewCompat.requireViewById(view,
                    com.einzelcode.woofmoo.R.id.program_title);
            // Artwork is drawn into the view with id android.R.id.background, not into icon.
            final ForegroundImageView background = (ForegroundImageView) ViewCompat.requireViewById(view,
                    android.R.id
                            .background);

            // Apply the background opacity from dimens to the loaded drawable.
            iconTarget = new DrawableImageViewTarget(background) {
                @Override
                public void onResourceReady(Drawable resource, Transition transition) {
                    final Drawable drawable = (Drawable) resource;
                    Resources resources = HistoryViewHolder.this.getContentView().getResources();
                    int alpha;
                    float opacity = ResourcesCompat.getFloat(resources, com.einzelcode.woofmoo.R.dimen.opacity_episode_bookmark_background);
                    // Opacity from 0 to 1 is scaled to an alpha from 0 to 255 and truncated, so
                    // 0.25 gives 63.
                    alpha = (int) (opacity * 255.0f);

                    // Prevent changing other items.
                    drawable.mutate().setAlpha(alpha);

                    // The faded drawable is then set on the background view by
                    // DrawableImageViewTarget.
                    super.onResourceReady(drawable, transition);
                }
            };
        }
    }
}
