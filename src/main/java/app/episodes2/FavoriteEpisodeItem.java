/*
 * Models one bookmarked episode as a list item. The constructor copies the current cursor row,
 * limited to the columns in COLUMNS, into a ContentValues, and every getter reads that copy, so
 * the item no longer depends on the cursor. Identity is the _ID column alone, while
 * shouldNotifyChange compares all copied values, so a row with the same id but changed data is
 * rebound. bindViewHolder fills the card with a title-derived tint, show-id avatar, artwork, date
 * and description, caching the formatted date and parsed HTML. toPlayerItem builds an
 * ArchiveEpisodeLoader.Episode from the same values and derives missing info and segments URIs
 * from the episode id.
 */
package app.episodes2;

import com.bumptech.glide.RequestBuilder;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import app.ui.headers.CharacterSubheaderItem;
import app.util2.ColorUtils;
import app.util2.CursorUtils;
import app.util2.ViewUtils2;
import app.util.AppHelpers;

import com.dalrato.wfmu.widget.ForegroundImageView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.card.MaterialCardView;

import data.provider.EpisodeBookmarkColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

import androidx.core.view.ViewCompat;

import eu.davidea.flexibleadapter.items.IFlexible;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;
import org.threeten.bp.Instant;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import com.annimon.stream.function.Function;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.viewholders.FlexibleViewHolder;
import util.ArrayUtils;

public final  class FavoriteEpisodeItem extends AbstractSectionableItem {

    /**
     * These are the only columns copied from the cursor; a getter for a column outside this set
     * finds no key in values.
     */
    public static final EnumSet<EpisodeBookmarkColumns> COLUMNS = EnumSet.of(EpisodeBookmarkColumns._ID, EpisodeBookmarkColumns.ARCHIVE_ID, EpisodeBookmarkColumns.EPISODE_ID, EpisodeBookmarkColumns.LINK_URI, EpisodeBookmarkColumns.DATE_PUBLISHED, EpisodeBookmarkColumns.PROGRAM_TITLE, EpisodeBookmarkColumns.DESCRIPTION, EpisodeBookmarkColumns.DJ_NAMES, EpisodeBookmarkColumns.SHOW_ID, EpisodeBookmarkColumns.INFO_URI, EpisodeBookmarkColumns.SEGMENTS_URI, EpisodeBookmarkColumns.ART_URI);

    /**
     * Shared by every item: a long localized date, such as a spelled-out month, in the device's
     * default time zone.
     */
    public static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withZone(ZoneId.systemDefault());

    public final ContentValues values;
    /**
     * Stays null until the first bind computes it; after that, each bind reuses the cached text.
     */
    public String cachedDateText;
    /**
     * Null means the description has not been parsed yet; an empty Optional means the column held
     * null, so parsing is not retried.
     */
    public Optional<CharSequence> cachedDescription;

    public FavoriteEpisodeItem(CharacterSubheaderItem header, Cursor cursor) {
        // The adapter passes null for the header and attaches the real one afterwards with
        // setHeader.
        super(null);
        // Collect the names of all bookmark columns into a String array
        EnumSet<EpisodeBookmarkColumns> set = COLUMNS;
        Stream stream = Stream.of(set);
        Function<EpisodeBookmarkColumns, String> mapping = (Function<EpisodeBookmarkColumns, String>) EpisodeBookmarkColumns::columnName;
        ObjMap iterator = new ObjMap<>(stream.iterator(), mapping);
        ArrayList list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        // With the current COLUMNS this size is 12, and the String[] built below has exactly that
        // many entries.
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] array = new Object[0];
        try {
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError e) {
            Object[] copy = (Object[]) ArrayUtils.newArray(array, size);
            System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
            array = copy;
        }
        // toArray fills the presized Object[] with the column names, which are then copied into a
        // String[] for the cursor read.
        Object[] items = list.toArray(array);
        String[] columns = new String[size];
        System.arraycopy(items, 0, columns, 0, size);
        // Only the columns named in columns are copied, taken from whatever row the cursor
        // currently points at.
        ContentValues values = CursorUtils.cursorToContentValues(cursor, columns);
        this.values = values;
    }

    public final  int getEpisodeId() {
        ContentValues values = this.values;
        EpisodeBookmarkColumns column = EpisodeBookmarkColumns.EPISODE_ID;
        // getAsInteger yields null when the key is absent, and unboxing that null to int would
        // throw a NullPointerException.
        return values.getAsInteger(column.columnName());
    }

    public final long getId() {
        // Like getEpisodeId, this unboxes directly, so _ID must be present in the copied row.
        return values.getAsLong(EpisodeBookmarkColumns._ID.columnName());
    }

    public final  Uri getInfoUri() {
        ContentValues values = this.values;
        EpisodeBookmarkColumns column = EpisodeBookmarkColumns.INFO_URI;
        Uri uri = CursorUtils.getAsUriOr(values, column.columnName(), null);
        // When INFO_URI is absent or null, a playlist URI is built from the episode id instead.
        if (uri == null) {
            int episodeId = getEpisodeId();
            uri = Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(episodeId).build().toString());
        }
        return uri;
    }

    public final  String getProgramTitle() {
        ContentValues values = this.values;
        EpisodeBookmarkColumns column = EpisodeBookmarkColumns.PROGRAM_TITLE;
        return values.getAsString(column.columnName());
    }

    public final  String getShowId() {
        ContentValues values = this.values;
        EpisodeBookmarkColumns column = EpisodeBookmarkColumns.SHOW_ID;
        return values.getAsString(column.columnName());
    }

    @Override
    public final  boolean equals(Object obj) {
        FavoriteEpisodeItem item;
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj != null) {
            Class<?> otherClass = obj.getClass();
            if (FavoriteEpisodeItem.class == otherClass) {
                item = (FavoriteEpisodeItem) obj;
                long thisId = this.getId();
                long thatId = item.getId();
                // Only _ID is compared, so two items from different loads of the same bookmark are
                // equal even if other columns changed.
                result = thisId == thatId;
            }
        }
        return result;
    }

    @Override
    public final  int hashCode() {
        // Truncates the long id to int; equal ids still give equal hashes, which keeps this
        // consistent with equals.
        return (int) getId();
    }

    @Override
    public final  boolean shouldNotifyChange(IFlexible other) {
        // Assumes the other item is also a FavoriteEpisodeItem; the cast throws otherwise.
        FavoriteEpisodeItem item = (FavoriteEpisodeItem) other;
        ContentValues first = values;
        ContentValues second = item.values;
        // Returns true when any copied column differs, which tells FlexibleAdapter to rebind this
        // row.
        boolean result = !Objects.equals(first, second);
        return result;
    }

    @Override
    public final  RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        EpisodeViewHolder viewHolder = new EpisodeViewHolder(view, adapter);
        MaterialCardView card = viewHolder.card;
        card.setLongClickable(true);
        return viewHolder;
    }

    @Override
    public final void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        EpisodeViewHolder viewHolder0 = (EpisodeViewHolder) viewHolder;
        Context context = viewHolder0.getContentView().getContext();
        // Returns early when the hosting activity is destroyed, so no request manager is fetched
        // for it.
        if (AppHelpers.isActivityDestroyed(context)) return;
        ImageRequestManager requestManager = AppHelpers.getGlideRequestManager(context);
        DrawableImageViewTarget target = viewHolder0.artworkTarget;
        // Clears the artwork target so a recycled holder drops a pending or finished load for this
        // item.
        requestManager.clear(target);
    }

    @Override
    public final  void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        EpisodeViewHolder viewHolder0 = (EpisodeViewHolder) viewHolder;
        View itemView = viewHolder0.getContentView();
        Context context = itemView.getContext();
        String programTitle = getProgramTitle();
        String result = programTitle;
        boolean empty = TextUtils.isEmpty(result);
        // Treats an empty title as null, so the card then gets a null tint list and no avatar
        // coloring.
        if (empty) {
            result = null;
        }
        ColorStateList background = null;
        if (result != null) {
            ColorUtils.Palette palette = ColorUtils.Palette.PRIMARY;
            // The title is the key, so items that share a title are passed the same key and the
            // same palette.
            int color = ColorUtils.colorForKey(result, palette);
            background = ColorStateList.valueOf(color);
        }
        MaterialCardView card = viewHolder0.card;
        card.setBackgroundTintList(background);
        String showId = getShowId();
        TextView avatarView = viewHolder0.avatarView;
        ViewUtils2.setTextOrHide(avatarView, showId);
        avatarView = viewHolder0.avatarView;
        int visibility = avatarView.getVisibility();
        // Visibility 0 is VISIBLE. The avatar is recolored only when a show id made it visible and
        // a tint exists: its text takes the primary color and its background the light color for
        // the same title.
        if (visibility == 0 && background != null) {
            int color = background.getDefaultColor();
            avatarView = viewHolder0.avatarView;
            avatarView.setTextColor(color);
            ColorUtils.Palette palette = ColorUtils.Palette.LIGHT;
            int light = ColorUtils.colorForKey(result, palette);
            ColorStateList tinting = ColorStateList.valueOf(light);
            avatarView = viewHolder0.avatarView;
            avatarView.setBackgroundTintList(tinting);
        }
        boolean empty2 = payloads.isEmpty();
        // Artwork is loaded on a full bind or a CHANGE payload; other partial payloads keep the
        // image already shown.
        if (empty2 || payloads.contains(Payload.CHANGE)) {
            RequestOptions build = ((RequestOptions) new RequestOptions().priority(Priority.LOW).dontAnimate()).transform(new CenterCrop());

            ImageRequestManager requestManager = AppHelpers.getGlideRequestManager(context);
            ImageRequestBuilder<Drawable> request = requestManager.asDrawable();
            // The thumbnail request loads ARCHIVE_URI with the same low-priority, center-crop
            // options and is shown until the episode's own ART_URI image arrives.
            Uri artUri = ArchiveEpisodeLoader.ARCHIVE_URI;
            request.load(artUri);
            ImageRequestBuilder<Drawable> thumbnailRequest = request.applyTransformation(DiskCacheStrategy.RESOURCE).applyOptions(build);

            requestManager = AppHelpers.getGlideRequestManager(context);
            ContentValues values = this.values;
            EpisodeBookmarkColumns artUriColumn = EpisodeBookmarkColumns.ART_URI;
            Uri episodeArtUri = CursorUtils.getAsUriOr(values, artUriColumn.columnName(), null);
            RequestBuilder fullRequest = requestManager.loadUri(episodeArtUri)
                    .applyOptions(build)
                    .applyTransformation(DiskCacheStrategy.RESOURCE);
            fullRequest.thumbnail(thumbnailRequest);
            DrawableImageViewTarget target = viewHolder0.artworkTarget;
            fullRequest.into(target);
        }

        String djNames = getDjNames();
        TextView djNamesView = viewHolder0.djNamesView;
        ViewUtils2.setTextOrHide(djNamesView, djNames);

        programTitle = getProgramTitle();
        TextView programTitleView = viewHolder0.programTitleView;
        ViewUtils2.setTextOrHide(programTitleView, programTitle);

        TextView datePublishedView = viewHolder0.datePublishedView;
        // Formatted once per item: the published instant becomes a local date at start of day in
        // the default zone. DATE_PUBLISHED must be present here, since both this and toEpochMilli
        // below need a non-null instant.
        if (cachedDateText == null) {
            Instant datePublished = getDatePublished();
            LocalDateTime date = LocalDateTime.ofInstant(datePublished, ZoneId.systemDefault()).toLocalDate().atStartOfDay();
            cachedDateText = dateFormatter.format(date);
        }
        datePublishedView.setText(cachedDateText);
        Instant datePublished = getDatePublished();
        long time = datePublished.toEpochMilli();
        // Sets a relative phrase such as "3 days ago" as the content description. It is recomputed
        // on every bind rather than cached, so it follows the current time.
        CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(time);
        datePublishedView.setContentDescription(relativeTimeSpanString);

        CharSequence telCharSequence = getDescription();
        TextView descriptionView = viewHolder0.descriptionView;
        ViewUtils2.setTextOrHide(descriptionView, telCharSequence);
    }

    @Override
    public final  int getLayoutRes() {
        return R.layout.item_favorite_episode;
    }

    public final  ArchiveEpisodeLoader.Episode toPlayerItem() {
        ContentValues values = this.values;
        EpisodeBookmarkColumns archiveIdColumn = EpisodeBookmarkColumns.ARCHIVE_ID;
        // ARCHIVE_ID is unboxed directly, so it must be present in the copied row.
        int i = values.getAsInteger(archiveIdColumn.columnName());
        int episodeId = this.getEpisodeId();
        EpisodeBookmarkColumns linkUriColumn = EpisodeBookmarkColumns.LINK_URI;
        Uri linkUri = CursorUtils.getAsUriOr(values, linkUriColumn.columnName(), null);
        Instant datePublished = this.getDatePublished();
        String programTitle = this.getProgramTitle();
        CharSequence description = this.getDescription();
        // The parsed description, not the raw HTML, is what gets converted to a String.
        String s = AppHelpers.toStringOrNull(description);
        String djNames = this.getDjNames();
        EpisodeBookmarkColumns segmentsUriColumn = EpisodeBookmarkColumns.SEGMENTS_URI;
        Uri segmentsUri = CursorUtils.getAsUriOr(values, segmentsUriColumn.columnName(), null);
        // When SEGMENTS_URI is missing, a start-times request URI is built from the episode id.
        if (segmentsUri == null) {
            int segmentsEpisodeId = this.getEpisodeId();
            segmentsUri = Uri.parse(SegmentsParser.buildStarttimesRequest(segmentsEpisodeId).build().toString());
        }
        Uri uri = this.getInfoUri();
        // The published instant is passed in two positions of the Episode constructor.
        ArchiveEpisodeLoader.Episode episode = new ArchiveEpisodeLoader.Episode(i, episodeId, linkUri, datePublished, programTitle, s, djNames, segmentsUri, uri, this.getDatePublished());
        return episode;
    }

    public final  Instant getDatePublished() {
        ContentValues values = this.values;
        EpisodeBookmarkColumns column = EpisodeBookmarkColumns.DATE_PUBLISHED;
        // Returns null when DATE_PUBLISHED is missing.
        return CursorUtils.getAsTimestampOr(values, column.columnName(), null);
    }

    public final  CharSequence getDescription() {
        // Only the first call parses the HTML; later calls return the cached result, including a
        // cached absence.
        if (this.cachedDescription == null) {
            Optional emptyOptional;
            ContentValues values = this.values;
            EpisodeBookmarkColumns column = EpisodeBookmarkColumns.DESCRIPTION;
            String html = values.getAsString(column.columnName());
            Spanned spanned = null;
            if (html == null) {
                emptyOptional = Optional.empty();
            } else {
                int option = 0;
                // Flag 0 is HtmlCompat's legacy mode.
                spanned = HtmlCompat.fromHtml(html, option);
                emptyOptional = Optional.of(spanned);
            }
            cachedDescription = emptyOptional;
        }
        // Returns null when the column held no description.
        return cachedDescription.orElse(null);
    }

    public final  String getDjNames() {
        ContentValues values = this.values;
        EpisodeBookmarkColumns column = EpisodeBookmarkColumns.DJ_NAMES;
        return values.getAsString(column.columnName());
    }

    /**
     * Looks up each child view once when the holder is created; requireViewById throws if the
     * layout lacks any of these ids.
     */
    public static final class EpisodeViewHolder extends FlexibleViewHolder {

        public final MaterialCardView card;

        public final TextView avatarView;

        public final TextView djNamesView;

        public final TextView programTitleView;

        public final TextView datePublishedView;

        public final TextView descriptionView;

        public final DrawableImageViewTarget artworkTarget;

        public EpisodeViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter, false);
            int viewId = R.id.card;
            View view = ViewCompat.requireViewById(itemView, viewId);
            card = (MaterialCardView) view;
            viewId = R.id.dj_names;
            view = ViewCompat.requireViewById(itemView, viewId);
            djNamesView = (TextView) view;
            viewId = R.id.avatar;
            view = ViewCompat.requireViewById(itemView, viewId);
            avatarView = (TextView) view;
            viewId = R.id.program_title;
            view = ViewCompat.requireViewById(itemView, viewId);
            programTitleView = (TextView) view;
            viewId = R.id.date_published;
            view = ViewCompat.requireViewById(itemView, viewId);
            datePublishedView = (TextView) view;
            viewId = R.id.description;
            view = ViewCompat.requireViewById(itemView, viewId);
            descriptionView = (TextView) view;
            viewId = android.R.id.background;
            view = ViewCompat.requireViewById(itemView, viewId);
            ForegroundImageView imageView = (ForegroundImageView) view;
            artworkTarget = new DrawableImageViewTarget(imageView) {
                // Dims the loaded artwork to the configured background opacity before showing it.
                @Override
                public  void onResourceReady(Drawable resource, Transition transition) {
                    Drawable drawable = (Drawable) resource;
                    View itemView = EpisodeViewHolder.this.getContentView();
                    Resources resources = itemView.getResources();
                    int i = R.dimen.opacity_episode_bookmark_background;
                    float alpha = ResourcesCompat.getFloat(resources, i);
                    // The float opacity is scaled to 0–255 and truncated; for example, 0.25 gives
                    // 63.
                    int transparency = (int) (alpha * 255f);
                    // Mutating first gives this drawable its own state, so the alpha change does
                    // not affect other users of the same cached drawable.
                    Drawable newDrawable = drawable.mutate();
                    newDrawable.setAlpha(transparency);
                    super.onResourceReady(drawable, transition);
                }
            };
        }
    }
}
