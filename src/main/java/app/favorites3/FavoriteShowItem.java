/*
 * Wraps one show-bookmark cursor row as a list item: the constructor copies a fixed projection of
 * columns into a ContentValues snapshot, and every later getter and bind step reads from that
 * snapshot rather than the cursor. createViewHolder builds the shared art placeholder once per
 * adapter and sets static header texts; bindViewHolder fills a recycled holder and lazily caches
 * the status tokens, published date and linkified description on the item. Art loading is tied to
 * cancellationSignal, which unbindViewHolder cancels and replaces, so binding and unbinding must
 * alternate for each view.
 */
package app.favorites3;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.playlist4.PlaylistFragment;

import ui.statustoken.StatusToken;

import app.ui.headers.CharacterSubheaderItem;

import app.util2.ColorUtils;
import app.util2.CursorUtils;
import app.util2.ViewUtils;
import app.util2.ViewUtils2;

import data.provider.PlaylistColumns;
import data.provider.ShowBookmarkColumns;

import app.util.AppHelpers;

import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * List item for one show bookmark row.
 */
public final class FavoriteShowItem extends AbstractSectionableItem {

    /**
     * Medium localized date style, used only for the latest-episode date shown on the card.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);

    /**
     * Show bookmark columns copied from each row into values; any column read through values later
     * must be listed here or in PLAYLIST_COLUMNS.
     */
    public static final EnumSet<ShowBookmarkColumns> SHOW_COLUMNS = EnumSet.of(
        ShowBookmarkColumns._ID, 
        ShowBookmarkColumns.TITLE, 
        ShowBookmarkColumns.SORT_TITLE, 
        ShowBookmarkColumns.DJ_NAMES, 
        ShowBookmarkColumns.SHOW_ID, 
        ShowBookmarkColumns.DESCRIPTION, 
        ShowBookmarkColumns.ART_URI,
        ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED,
        ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES,
        ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES,
        ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID
    );

    /**
     * Playlist columns added to the projection after the show columns.
     */
    public static final EnumSet<PlaylistColumns> PLAYLIST_COLUMNS = EnumSet.of(
        PlaylistColumns.AUTO_DOWNLOAD
    );

    /**
     * Snapshot of the projected columns for this row; equality checks and shouldNotifyChange
     * compare against it.
     */
    public final ContentValues values;
    /**
     * Formatted date cached on first bind; null means not yet computed.
     */
    public CharSequence lastPublished;
    /**
     * Status tokens computed on first bind and reused afterwards; swapCursor creates new items, so
     * changed rows get a fresh cache.
     */
    public EnumSet<StatusToken> statusTokens;
    /**
     * Null means not computed yet, while Optional.empty() means the row has no description, so an
     * absent description is not re-read on every bind.
     */
    public Optional<CharSequence> cachedDescription;

    /**
     * Handed to the art-loading listener in bindViewHolder; replaced after each cancel so it is
     * never reused once cancelled.
     */
    public CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * The values are taken from the cursor as the caller has positioned it, so swapCursor moves to
     * each row before constructing an item.
     */
    public FavoriteShowItem(CharacterSubheaderItem header, Cursor cursor) {
        super(null);

        // projection: show bookmark columns, playlist columns and the enqueue playlist title
        final Stream[] columnStreams = new Stream[3];
        // Show columns come first, then the playlist column, then the enqueue playlist title
        // column, in that order.
        final Stream showColumns = Stream.of(SHOW_COLUMNS);
        final Function showColumnName = (Function<ShowBookmarkColumns, String>) ShowBookmarkColumns::columnName;
        columnStreams[0] = showColumns.map(showColumnName);
        final Stream playlistColumns = Stream.of(PLAYLIST_COLUMNS);
        final Function playlistColumnName = (Function<PlaylistColumns, String>) PlaylistColumns::columnName;
        columnStreams[1] = playlistColumns.map(playlistColumnName);
        columnStreams[2] = Stream.of(new String[] {FavoriteShowsFragment.TITLE_COLUMN});
        final Stream allStreams = Stream.of(columnStreams);
        final Function<Stream, Stream> flatten = stream -> stream;
        // Flattens the three name streams into one iterator and drops repeated names, so a column
        // shared by two sources is projected once: up to 13 names in, fewer out if any repeat.
        final Iterator iterator = new ObjDistinct<>(new ObjFlatMap(allStreams.iterator(), flatten));
        final ArrayList columnNames = new ArrayList<>();
        while (iterator.hasNext()) {
            columnNames.add(iterator.next());
        }
        final int size = columnNames.size();
        // Guards against a column count at or beyond the largest array size the JVM allows before
        // an array of that length is allocated.
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        // Sizes an Object array to the number of distinct names, with a reflective fallback that
        // builds an array of the same component type when copyOf is unavailable.
        Object[] array = new Object[0];
        try {
            array = Arrays.copyOf(array, size);
        } catch (NoSuchMethodError e) {
            Object[] copy = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
            System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
            array = copy;
        }
        // toArray fills the sized array in iteration order, and the names are then copied into a
        // String array for the projection.
        final Object[] filled = columnNames.toArray(array);
        final String[] projection = new String[size];
        System.arraycopy(filled, 0, projection, 0, size);

        // Reads each projected column from the current row into a ContentValues keyed by column
        // name.
        final ContentValues values = CursorUtils.cursorToContentValues(
            cursor,
            projection
        );
        this.values = values;
    }

    public boolean isSubscribed() {
        // Reads the subscription flag from the snapshot, not the cursor, so it reflects the row as
        // it was when the item was built.
        return values.getAsBoolean(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName());
    }

    @Override
    public boolean equals(Object o) {
        // Exact class match rather than instanceof, so a subclass instance never equals a
        // FavoriteShowItem.
        Class<? extends Object> klass = o == null ? null : o.getClass();

        // Two items are equal when they share the bookmark row ID, even if their other column
        // values differ; content changes are detected by shouldNotifyChange instead.
        return  this == o || 
                (klass == FavoriteShowItem.class && 
                    this.getId() == ((FavoriteShowItem)o).getId()
                );
    }

    @Override
    public int hashCode() {
        // Narrows the long row ID to int, e.g. ID 5 hashes to 5; IDs that are equal always give
        // equal hashes, which keeps it consistent with equals.
        return (int)getId();
    }

    @Override
    public boolean shouldNotifyChange(IFlexible other) {
        // Another item with the same ID but any differing column value triggers a rebind;
        // identical snapshots skip it.
        final FavoriteShowItem otherItem = (FavoriteShowItem)other;
        return !Objects.equals(this.values, otherItem.values);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_favorite_show;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(
        View parentView, 
        FlexibleAdapter adapter
    ) {
        final FavoriteShowAdapter shows = (FavoriteShowAdapter)adapter;
        // The holder wires its button click listener during construction.
        final ViewHolder holder = new ViewHolder(parentView, shows);

        // the art placeholder is built once and shared by the adapter
        if (shows.placeholderDrawable == null) {
            // The context is held weakly by the adapter; if it has been cleared, no placeholder is
            // made now and the next holder creation tries again.
            final Context context = shows.contextRef.get();
            final Drawable drawable = context == null ? 
                null :
                AppCompatResources.getDrawable(context, R.drawable.ic_wfmu_tile_dog_cow_woof_moo_200dp);
            if (drawable != null) {
                // Black tint with SRC_OUT fills the areas where the drawable is transparent, so
                // the shape appears cut out of black.
                drawable.setTint(Color.BLACK);
                drawable.setTintMode(PorterDuff.Mode.SRC_OUT);
                // Turns the tinted drawable into a repeating bitmap background, with a translucent
                // black (alpha 146 of 255) colour argument.
                shows.placeholderDrawable = ViewUtils2.toRepeatingBitmapDrawable(
                    drawable,
                    context.getResources(),
                    DecodeFormat.PREFER_ARGB_8888,
                    Color.argb(146, 0, 0, 0),
                    null
                );
            }
        }
        // Set as the art view background, so the placeholder shows behind or instead of the loaded
        // art.
        holder.artImage.setBackground(shows.placeholderDrawable);

        // Header labels never change per item, so they are set once here rather than on every
        // bind.
        holder.lastPublishedHeaderText.setText(R.string.title_latest_episode);
        holder.playlistHeaderText.setText(R.string.title_auto_enqueue);

        return holder;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list) {

        final ViewHolder vh = (ViewHolder)holder;

        final Context c = vh.getContentView().getContext();

        final FavoriteShowAdapter shows = (FavoriteShowAdapter)adapter;

        final String title = values.getAsString(ShowBookmarkColumns.TITLE.columnName());
        // An empty or missing title falls back to the unknown-title string.
        vh.titleText.setText(TextUtils.isEmpty(title) ? c.getText(R.string.title_unknown) : title);
        final String djNames = values.getAsString(ShowBookmarkColumns.DJ_NAMES.columnName());
        ViewUtils2.setTextOrHide(vh.djNamesText, djNames);

        if (statusTokens == null) {
            final var statuses = EnumSet.noneOf(StatusToken.class);
            // NEW_TEXT is shown only when the show is subscribed and the subscription reports new
            // episodes.
            if (isSubscribed() && values.getAsBoolean(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName())) {
                statuses.add(StatusToken.NEW_TEXT);
            }
            statusTokens = statuses;
        }
        final var statuses = statusTokens;
        StatusToken.updateTokens(vh.tokensLayout, statuses);
        // The token row is hidden entirely when no token applies, so it takes no space.
        vh.tokensLayout.setVisibility(statuses.isEmpty() ? View.GONE : View.VISIBLE);

        ViewUtils2.setTextOrHide(vh.descriptionText, getDescription());

        final String showId = getShowId();
        vh.showIdText.setText(showId);

        // The palette key falls back to the show ID when the title is empty, so untitled shows
        // still get a stable colour; for example an empty title with show ID "abc" colours by
        // "abc".
        final String paletteKey = TextUtils.isEmpty(title) ? showId : title;
        vh.showIdText.setBackgroundTintList(ColorStateList.valueOf(
            ColorUtils.colorForKey(paletteKey, ColorUtils.Palette.LIGHT)));
        final int paletteColor = ColorUtils.colorForKey(paletteKey, ColorUtils.Palette.PRIMARY);
        vh.showIdText.setTextColor(paletteColor);

        // The primary palette colour doubles as the content background tint used with or without
        // art.
        ColorStateList backgroundTint = ColorStateList.valueOf(paletteColor);

        final Uri artUri = CursorUtils.getAsUriOr(values, ShowBookmarkColumns.ART_URI.columnName(), null);

        final int artViewId = vh.artImage.getId();

        // Cloning the current constraints and applying only a visibility change hides the art view
        // when there is no URI and lets the constrained layout reflow around it.
        final ConstraintSet tileConstraintSet = new ConstraintSet();
        tileConstraintSet.clone(vh.contentLayout);
        tileConstraintSet.setVisibility(artViewId, artUri == null ? View.GONE : View.VISIBLE);
        tileConstraintSet.applyTo(vh.contentLayout);

        final ImageRequestManager imageManager = AppHelpers.getGlideRequestManager(c);
        // A recycled holder may still have a pending or displayed image, so the request on the art
        // view is cleared unless the activity is already destroyed.
        if (artUri == null) {
            ViewUtils.setBackgroundTintAnimated(vh.contentLayout, backgroundTint);
            if (!AppHelpers.isActivityDestroyed(c)) imageManager.clear(vh.artImage);
        }
        else {
            // Art is loaded as a drawable with resource disk caching, low priority and a
            // cross-fade.
            RequestBuilder request = imageManager.asDrawable();

            request.load(artUri);

            ImageRequestBuilder requestBuilder = ((ImageRequestBuilder) request)
                .applyTransformation(DiskCacheStrategy.RESOURCE)
                .applyRequestOptions(Priority.LOW)
                .useCache().useDefaults();
            requestBuilder.setTransitionOptions(DrawableTransitionOptions.withCrossFade());
            // Receives the item's cancellationSignal, so unbindViewHolder() can stop this work when the view is
            // recycled.
            requestBuilder.addListener(
                AppHelpers.createDrawableFuture(
                    vh.contentLayout,
                    backgroundTint,
                    true,
                    cancellationSignal,
                    new androidx.palette.graphics.Target[] {
                        androidx.palette.graphics.Target.LIGHT_VIBRANT,
                        androidx.palette.graphics.Target.VIBRANT,
                        androidx.palette.graphics.Target.LIGHT_MUTED,
                        androidx.palette.graphics.Target.MUTED
                    }
                )
            );

            requestBuilder.into(vh.artImage);
        }

        // Formatted once in the system's default time zone; a missing timestamp shows the
        // platform's unknown-name string.
        if (null == lastPublished) {
            final Instant publishedAt = 
                CursorUtils.getAsTimestampOr(values, ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName(), null);
            lastPublished = publishedAt == null ? 
                        c.getText(android.R.string.unknownName) : 
                        DATE_FORMAT.format(LocalDateTime.ofInstant(publishedAt, ZoneId.systemDefault()));
        }
        vh.lastPublishedValueText.setText(lastPublished);

        final boolean isSubscribed = isSubscribed();
        final Long enqueuePlaylistId = getEnqueuePlaylistId();
        // Auto-enqueue counts as active only when the show is subscribed and a playlist is set.
        boolean autoEnqueue = isSubscribed && enqueuePlaylistId != null;

        vh.playlistValueText.setEnabled(autoEnqueue);

        final String playlistTitle = values.getAsString(FavoriteShowsFragment.TITLE_COLUMN);
        // Chooses the playlist text in order: unsubscribed, then no playlist, then the ad hoc
        // title for the playlist ID when no title was joined; for example a subscribed show with
        // playlist 7 and a null title shows adHocPlaylistTitle for 7.
        final CharSequence autoEnqueueDescription =
            !isSubscribed ?
                c.getText(R.string.description_unsubscribed) :
                enqueuePlaylistId == null ?
                    c.getText(R.string.title_not_enabled) :
                    playlistTitle == null ?
                        PlaylistFragment.adHocPlaylistTitle(c.getResources(), enqueuePlaylistId) :
                        playlistTitle;
        ViewUtils2.setTextOrHide(vh.playlistValueText, autoEnqueueDescription);

        vh.subscribeButton.setText(isSubscribed ?
            R.string.description_subscribed : 
            R.string.action_subscribe
        );
        vh.subscribeButton.setContentDescription(c.getText(isSubscribed ?
            R.string.description_subscribed : 
            R.string.description_unsubscribed
        ));
        vh.subscribeButton.setIconResource(isSubscribed ?
            R.drawable.ic_notifications_active_black_24dp : 
            R.drawable.ic_notifications_none_black_24dp
        );
        // button tint: ?colorButtonNormal when subscribed, else ?colorAccent
        TypedArray a = vh.subscribeButton.getContext().obtainStyledAttributes((int[]) new int[] {
            isSubscribed ? android.R.attr.colorButtonNormal : R.attr.colorAccent,
            android.R.attr.textColorPrimary
        });
        try {
            vh.subscribeButton.setBackgroundTintList(a.getColorStateList(0));
            // Subscribed buttons use the primary text colour for icon and text; unsubscribed ones
            // use the light background colour against the accent fill.
            final ColorStateList colorStateList = isSubscribed ?
                a.getColorStateList(1) :
                ContextCompat.getColorStateList(vh.subscribeButton.getContext(), android.R.color.background_light);
            vh.subscribeButton.setIconTint(colorStateList);
            vh.subscribeButton.setTextColor(colorStateList);
        }
        finally { a.recycle(); }

        // The auto-enqueue button is usable only while subscribed, matching the disabled playlist
        // text when not.
        vh.autoEnqueueButton.setEnabled(isSubscribed);
    }
    
    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        final ViewHolder vh = (ViewHolder)holder;

        // Cancelling stops the palette work started for this view; a fresh signal is created right
        // after so the next bind does not get an already-cancelled one.
        cancellationSignal.cancel();
        cancellationSignal = new CancellationSignal();

        final Context c = vh.getContentView().getContext();
        // Clearing the request frees the view for reuse by another item; it is skipped once the
        // activity is destroyed.
        if (!AppHelpers.isActivityDestroyed(c)) AppHelpers.getGlideRequestManager(c).clear(vh.artImage);
    }

    public CharSequence getDescription() {
        if (cachedDescription == null) {
            String description = values.getAsString(ShowBookmarkColumns.DESCRIPTION.columnName());
            if (description == null) 
                cachedDescription = Optional.empty();
            else {
                SpannableString result = new SpannableString(description);
                // Mask 3 combines the Linkify web URL and email address flags, and the result is
                // passed through linkifyUrls before it is cached.
                LinkifyCompat.addLinks(result, 3);
                cachedDescription = Optional.of(AppHelpers.linkifyUrls(result));
            }
        }
        // Returns null when the row has no description, which the caller uses to hide the
        // description text.
        return cachedDescription.orElse(null);
    }

    /**
     * Playlist that new episodes of this show are enqueued to.
     * @return null if there is none, otherwise non-null
     */
    public Long getEnqueuePlaylistId() {
        // Returns null when the column is null in the row, and bindViewHolder treats that as no
        // auto-enqueue playlist.
        return values.getAsLong(ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID.columnName());
    }

    /** Returns the row ID of this show bookmark */
    public long getId() {
        // Used by equals and hashCode as the item's identity.
        return values.getAsLong(ShowBookmarkColumns._ID.columnName());
    }

    /** Returns {@link ShowBookmarkColumns#SHOW_ID} of this show bookmark */
    public String getShowId() {
        return values.getAsString(ShowBookmarkColumns.SHOW_ID.columnName());
    }

    /**
     * Looks up every child view once per holder, so binds only set values.
     */
    public static final class ViewHolder extends FlexibleViewHolder {
        public final ConstraintLayout contentLayout;
        public final ImageView artImage;
        public final TextView titleText;
        public final TextView djNamesText;
        public final LinearLayout tokensLayout;
        public final TextView descriptionText;
        public final TextView showIdText;
        public final TextView lastPublishedHeaderText;
        public final TextView lastPublishedValueText;
        public final TextView playlistHeaderText;
        public final TextView playlistValueText;
        public final MaterialButton autoEnqueueButton;
        public final MaterialButton subscribeButton;

        public ViewHolder(View view, FavoriteShowAdapter adapter) {
            super(view, adapter, false);
            // requireViewById throws if an ID is absent from the layout, so layout changes show up
            // as errors when the holder is created.
            MaterialCardView root = ViewCompat.requireViewById(view, R.id.container); 
            // A card takes long-clickable from checkable, not from its layout: the context menu needs it.
            root.setLongClickable(true);
            contentLayout = ViewCompat.requireViewById(view, R.id.content);
            showIdText = ViewCompat.requireViewById(view, R.id.show_id);
            titleText = ViewCompat.requireViewById(view, R.id.title);
            djNamesText = ViewCompat.requireViewById(view, R.id.dj_names);
            tokensLayout = ViewCompat.requireViewById(view, R.id.layout_tokens);
            descriptionText = ViewCompat.requireViewById(view, R.id.description);

            artImage = ViewCompat.requireViewById(view, R.id.art);

            // The two header and value pairs share IDs inside the same container, so each lookup
            // goes through the container and then the first or second child to find the right
            // view.
            lastPublishedHeaderText = ViewUtils.findDescendant(
                view, R.id.last_published_and_playlist_title, R.id.first, R.id.header);
            lastPublishedValueText = ViewUtils.findDescendant(
                view, R.id.last_published_and_playlist_title, R.id.first, R.id.value);
            playlistHeaderText = ViewUtils.findDescendant(
                view, R.id.last_published_and_playlist_title, R.id.second, R.id.header);
            playlistValueText = ViewUtils.findDescendant(
                view, R.id.last_published_and_playlist_title, R.id.second, R.id.value);

            autoEnqueueButton = ViewCompat.requireViewById(view, R.id.auto_enqueue);
            subscribeButton = ViewCompat.requireViewById(view, R.id.subscribe);

            // One listener instance serves both buttons and is bound to this holder.
            final FavoriteShowClickListener listener = new FavoriteShowClickListener(this);

            autoEnqueueButton.setOnClickListener(listener);
            subscribeButton.setOnClickListener(listener);
        }
    }
}
