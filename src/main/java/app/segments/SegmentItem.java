/*
 * Abstract list or grid row for one segment, bound through FlexibleAdapter. Subclasses provide
 * title, artist, album, image, start offset and set-break state. On a full rebind, bindHolder
 * draws the text, palette colours and artwork or progress icon. Subclasses then call updateViews
 * with durations and status tokens, which refreshes time, tokens, fonts, colours and progress
 * according to the payloads. SegmentViewHolder tells grid from list by the presence of the artwork
 * view and keeps the matching image target, which unbindViewHolder clears.
 */
package app.segments;

import android.app.assist.AssistContent;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;

import app.image.target.DrawableTarget;
import app.image.target.ProgressBarTarget;
import app.image2.ImageRequestBuilder;
import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;
import app.metadata.WfmuMetadataEntry;
import app.util2.ColorUtils;
import app.util2.DurationFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.util2.ProgressBarUtils;
import app.util2.ViewUtils2;
import app.util.AppHelpers;

import com.bumptech.glide.Priority;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.GlideException;
import com.dalrato.wfmu.widget.ForegroundImageView;
import com.dalrato.wfmu.widget.ProgressBarCompat;
import com.einzelcode.woofmoo.R;

import com.bumptech.glide.load.DataSource;

import androidx.core.content.res.ResourcesCompat;

import eu.davidea.viewholders.FlexibleViewHolder;

import com.bumptech.glide.request.RequestListener;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;

import com.annimon.stream.operator.ObjMap;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import signature.ObjectKey;

import com.annimon.stream.Stream;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

import org.threeten.bp.Duration;

import app.ui.headers.StickyHeaderAdapter;
import ui.statustoken.StatusToken;

import com.annimon.stream.function.Function;

import androidx.core.view.ViewCompat;

/**
 * {@link AbstractSectionableItem} holding information about a segment.
 */
public abstract class SegmentItem extends AbstractSectionableItem
        implements IFilterable, FragmentCallbacks
{
    // Sort priorities of status tokens
    public static final ArrayMap<StatusToken, Integer> statePriorities =
            new ArrayMap<>(2);

    /**
     * Selects both the layout and the view type; only LIST_SEGMENT and GRID_SEGMENT are valid
     * here, header kinds make getLayoutRes and bindHolder throw.
     */
    public final SegmentAdapter.ItemKind segmentType;

    /**
     * Creates a segment item in the specified header.
     *
     * @param header the parent header
     * @param type the segment kind; {@link SegmentAdapter.ItemKind#LIST_SEGMENT}
     *             or {@link SegmentAdapter.ItemKind#GRID_SEGMENT}
     */
    public SegmentItem(@Nullable SubheaderItem header,
                       SegmentAdapter.ItemKind type)
    {
        super(header);
        this.segmentType = type;
    }

    static
    {
        // Favorite accent gets the highest value and set break the one below it; updateViews hands
        // this map to StatusToken.updateTokensSorted to order the tokens.
        statePriorities.put(StatusToken.SET_BREAK, Integer.MAX_VALUE - 1);
        statePriorities.put(StatusToken.FAVORITE_ACCENT, Integer.MAX_VALUE);
    }

    @Override
    public int getLayoutRes()
    {
        switch (segmentType) {
            case LIST_SEGMENT:
                return R.layout.item_segment_list;
            case GRID_SEGMENT:
                return R.layout.item_segment_grid;
            default:
                // Header kinds have no segment layout.
                throw new IllegalStateException();
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Base equality looks only at the concrete class and segment kind; subclasses such as
        // TrackSegmentItem add their own content check on top.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            final SegmentItem that = (SegmentItem) o;
            return segmentType == that.segmentType;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes only the kind, consistent with the base equals.
        return Objects.hash(segmentType);
    }

    @Override
    public final int getItemViewType()
    {
        // The ordinal equals the adapter view type, which the spacing decoration in SegmentAdapter
        // compares with GRID_SEGMENT.
        return segmentType.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view,
                                                    FlexibleAdapter adapter)
    {
        // Delegates to createHolder so subclasses can return their own holder.
        return createHolder(view, adapter);
    }

    public SegmentViewHolder createHolder(View view,
                                          FlexibleAdapter adapter)
    {
        return new SegmentViewHolder(view, adapter);
    }

    /**
     * Matches the lower-cased title and artist against the query.
     */
    @Override
    public boolean filter(final Serializable constraint)
    {
        // A null query matches nothing. The query is compared as given, while title and artist are
        // lower-cased, so "train" matches the title "Blue Train".
        final String query = (String) constraint;
        boolean matches = false;
        if (query != null) {
            // Null texts are dropped before conversion, so a missing artist does not stop a title
            // match.
            final Stream texts = Stream.of(new CharSequence[] {
                    getTitle(), getArtistName()
            }).withoutNulls();
            final ObjMap strings =
                    new ObjMap(texts.iterator(), ToStringFunction.INSTANCE);
            final ObjMap lowerCased = new ObjMap(strings,
                    (Function<String, String>) String::toLowerCase);
            // Stops at the first text containing the query.
            while (lowerCased.hasNext()) {
                if (((String) lowerCased.next()).contains(query)) {
                    matches = true;
                    break;
                }
            }
        }
        return matches;
    }

    @Override
    public void unbindViewHolder(FlexibleAdapter adapter,
                                 RecyclerView.ViewHolder holder,
                                 int position)
    {
        // The holder must be a SegmentViewHolder, as created by createHolder.
        final SegmentViewHolder segmentHolder = (SegmentViewHolder) holder;
        final View view = segmentHolder.getContentView();
        final Context context = view.getContext();
        // Nothing is cleared once AppHelpers reports the activity destroyed.
        if (AppHelpers.isActivityDestroyed(context)) {
            return;
        }

        // Free loader resources
        final Target[] targets = new Target[] {
                segmentHolder.progressStyler, segmentHolder.artworkTarget
        };
        for (final Target target : targets) {
            if (target != null) {
                AppHelpers.getGlideRequestManager(context).clear(target);
            }
        }
    }

    /**
     * Narrows the raw holder and payload types and forwards to bindHolder.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter,
                               RecyclerView.ViewHolder holder,
                               int position,
                               List payloads)
    {
        //noinspection unchecked
        bindHolder(adapter,
                (SegmentViewHolder) holder,
                position,
                (List<Object>) payloads);
    }

    @Override
    public void onSaveState(final Bundle outState)
    {
        // Forwards the saved-state callback to FragmentCallbacksKt.dispatchCreate with the
        // outgoing bundle.
        FragmentCallbacksKt.dispatchCreate(this, outState);
    }

    /**
     * Expensive operations that only need to run when changes are present.
     */
    public void bindHolder(final FlexibleAdapter<IFlexible> adapter,
                           final SegmentViewHolder holder,
                           final int position,
                           final List<Object> payloads)
    {
        // No payload, or a CHANGE payload, means a full rebind. A payload list holding only
        // PartialUpdate values skips everything here and leaves those views to updateViews.
        final boolean fullUpdate = payloads.isEmpty()
                || payloads.contains(Payload.CHANGE);

        if (fullUpdate) {
            final Context context = holder.getContentView().getContext();
            final boolean setBreak = isSetBreak();

            // Texts
            final CharSequence title = WfmuMetadataEntry.formatTitle(context,
                    AppHelpers.toStringOrNull(getTitle()), setBreak, false);
            holder.titleView.setText(title);

            final CharSequence artist = getArtistName();
            // The artist view is handed to ViewUtils2.setTextOrHide with the artist text, which
            // may be null.
            ViewUtils2.setTextOrHide(holder.artistView, artist);

            // Progress styling and artwork
            final Uri imageUri = getImageUri();
            // Base image request: low priority, automatic disk caching and cache use; each branch
            // below adds its placeholder and target.
            ImageRequestBuilder loaderBuilder =
                    AppHelpers.getGlideRequestManager(context)
                            .loadUri(imageUri)
                            .applyTransformation(DiskCacheStrategy.AUTOMATIC)
                            .applyRequestOptions(Priority.LOW)
                            .useCache();
            // A signature is only added for a non-null URI, and only when AppHelpers returns one.
            if (imageUri != null) {
                final ObjectKey signature =
                        AppHelpers.getLastModifiedSignature(context, imageUri);
                if (signature != null) {
                    loaderBuilder = loaderBuilder.applyDecodeOptions(signature);
                }
            }

            // Colours are keyed by the formatted title, so rows with the same title share the same
            // primary and light colours.
            final ColorStateList primaryPalette =
                    ColorStateList.valueOf(ColorUtils.colorForKey(title,
                            ColorUtils.Palette.PRIMARY));
            final ColorStateList lightPalette =
                    ColorStateList.valueOf(ColorUtils.colorForKey(title,
                            ColorUtils.Palette.LIGHT));
            switch (segmentType) {
                case GRID_SEGMENT:
                    // A grid holder always has artworkTarget, because the art view is what makes
                    // the holder treat the layout as a grid.
                    final ForegroundImageView artworkView =
                            (ForegroundImageView) holder.artworkTarget.getView();
                    // Set breaks never count as having an album; albumPresent picks between the
                    // record_12 and record_7 drawables for both the foreground label and the
                    // placeholder.
                    final boolean albumPresent = !setBreak
                            && !TextUtils.isEmpty(getAlbumName());

                    // Set breaks use the light palette and a speech bubble foreground. Tracks use
                    // the primary palette and a record label foreground, which imageListener
                    // removes once artwork loads.
                    artworkView.setForegroundTintListCompat(setBreak
                            ? lightPalette
                            : primaryPalette);
                    artworkView.setForegroundResourceCompat(setBreak
                            ? R.drawable.ic_ext_flaticon_speech_bubble_2503158_24dp
                            : (albumPresent
                                    ? R.drawable.ic_ext_record_12_label_24dp
                                    : R.drawable.ic_ext_record_7_label_24dp));

                    // Set breaks get no placeholder in grid mode, leaving only the foreground
                    // icon.
                    if (!setBreak) {
                        loaderBuilder = loaderBuilder.placeholder(albumPresent
                                ? R.drawable.ic_ext_record_12_vinyl_24dp
                                : R.drawable.ic_ext_record_7_vinyl_24dp);
                    }

                    final ImageRequestBuilder artworkRequest =
                            loaderBuilder.useCrossFade();
                    // The listener is attached before into starts the load, so it sees this
                    // request's result.
                    artworkRequest.addListener(imageListener);
                    artworkRequest.into(holder.artworkTarget);
                    break;
                case LIST_SEGMENT:
                    // List holders draw the artwork into the progress bar through progressStyler,
                    // and the bar's foreground takes the primary colour.
                    final ProgressBarCompat progressBar =
                            (ProgressBarCompat) holder.progressStyler.getView();
                    progressBar.setForegroundTintListCompat(primaryPalette);
                    // Only tinted when the bar has a layer with the secondary_background id.
                    final Drawable secondaryBg =
                            ProgressBarUtils.findLayerDrawable(progressBar,
                                    R.id.secondary_background);
                    if (secondaryBg != null) {
                        secondaryBg.setTintList(lightPalette);
                    }

                    // Chained straight into the target: a chat icon placeholder for set breaks, a
                    // music note otherwise, center-cropped.
                    loaderBuilder.placeholder(setBreak
                            ? R.drawable.ic_ext_mdi_chat_processing_outline_24dp
                            : R.drawable.ic_music_note_black_24dp)
                            .centerCrop()
                            .into(holder.progressStyler);
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Used by grid requests; it reaches the view through the target, so the same instance serves
     * any holder.
     */
    public final RequestListener<Drawable> imageListener =
            new RequestListener<Drawable>()
    {
        // When artwork arrives, the foreground label icon is cleared so it does not cover the
        // image. Returning false lets Glide still place the drawable into the target.
        @Override
        public boolean onResourceReady(
                final Drawable resource,
                final Object model,
                final Target<Drawable> target,
                final DataSource dataSource,
                final boolean isFirstResource)
        {
            ((ForegroundImageView) ((ViewTarget) target).getView())
                    .setForegroundCompat(null);
            return false;
        }

        // On failure the foreground icon stays, and returning false leaves handling to Glide.
        @Override
        public boolean onLoadFailed(
                final GlideException e,
                final Object model,
                final Target<Drawable> target,
                final boolean isFirstResource)
        {
            return false;
        }
    };

    /**
     * Updates time, status tokens and progress views.
     */
    public void updateViews(final SegmentViewHolder holder,
                            final List<Object> payloads,
                            final Duration segmentDuration,
                            final Duration elapsedDuration,
                            final Duration remainingDuration,
                            @Nullable final Duration startOffset,
                            final EnumSet<StatusToken> statusTokens)
    {
        // Same rule as bindHolder: full refresh on no payload or CHANGE, while PROGRESS_VALUES and
        // STATUS_TOKENS each refresh only their own group of views.
        final boolean fullUpdate = payloads.isEmpty()
                || payloads.contains(Payload.CHANGE);

        final Context context = holder.getContentView().getContext();
        if (fullUpdate) {
            final String timeText;
            // A null offset gives null time text; otherwise the offset is formatted in the numeric
            // duration style.
            if (startOffset == null) {
                timeText = null;
            } else {
                final StringBuilder builder = new StringBuilder(64);
                DurationFormat.appendDuration(builder,
                        startOffset,
                        DurationFormat.DurationStyle.NUMERIC,
                        context);
                timeText = builder.toString();
            }
            ViewUtils2.setTextOrHide(holder.timeView, timeText);
        }

        if (fullUpdate
                || payloads.contains(SegmentAdapter.PartialUpdate.STATUS_TOKENS)) {
            // Tokens are laid out in the order given by statePriorities, and the token row is
            // hidden when the set is empty.
            StatusToken.updateTokensSorted(
                    holder.tokenLayout, statusTokens, statePriorities);
            holder.tokenLayout.setVisibility(statusTokens.isEmpty()
                    ? View.GONE
                    : View.VISIBLE);

            // Either now-playing token counts as playing.
            final boolean nowPlaying =
                    statusTokens.contains(StatusToken.NOW_PLAYING)
                            || statusTokens.contains(
                                    StatusToken.NOW_PLAYING_ACCENT);

            // Bold font when now playing
            final int fontRes;
            // Only tracks, not breaks, with an empty title get the italic variants. A playing
            // track with no title uses lato_bold_italic; a playing break with no title uses
            // lato_bold.
            if (!isSetBreak() && TextUtils.isEmpty(getTitle())) {
                // Italic styling for missing text.
                fontRes = nowPlaying
                        ? R.font.lato_bold_italic
                        : R.font.lato_regular_italic;
            } else {
                fontRes = nowPlaying
                        ? R.font.lato_bold
                        : R.font.lato_regular;
            }
            // The font may arrive asynchronously. The callback applies it to both title and
            // artist, and a failed load keeps the current typeface. The null handler makes the
            // callback run on the UI thread.
            ResourcesCompat.getFont(holder.titleView.getContext(), fontRes,
                    new ResourcesCompat.FontCallback()
            {
                @Override
                public void onFontRetrieved(final Typeface typeface)
                {
                    holder.titleView.setTypeface(typeface);
                    holder.artistView.setTypeface(typeface);
                }

                @Override
                public void onFontRetrievalFailed(final int reason)
                {
                }
            }, null);

            // Only subclasses returning true from useThemeTextColor get theme colours. Playing
            // items and positive durations use primary text; zero or negative durations use
            // secondary text.
            if (useThemeTextColor()) {
                final int defaultColorAttr;
                if (nowPlaying
                        || segmentDuration.compareTo(Duration.ZERO) > 0)
                {
                    defaultColorAttr = android.R.attr.textColorPrimary;
                } else {
                    defaultColorAttr = android.R.attr.textColorSecondary;
                }

                // The TypedArray is recycled in finally even if reading the colour throws.
                final TypedArray attrs =
                        context.obtainStyledAttributes(new int[] {
                                defaultColorAttr
                        });
                final ColorStateList colors;
                try {
                    colors = attrs.getColorStateList(0);
                } finally {
                    attrs.recycle();
                }
                holder.titleView.setTextColor(colors);
                holder.artistView.setTextColor(colors);
            }
        }

        if (fullUpdate
                || payloads.contains(SegmentAdapter.PartialUpdate.PROGRESS_VALUES)) {
            // Durations are passed as whole seconds, so sub-second parts are dropped.
            ProgressBarUtils.updateProgress(holder.progressBar,
                    segmentDuration.getSeconds(),
                    elapsedDuration.getSeconds(),
                    remainingDuration.getSeconds(),
                    false);

            final ProgressBar progressBar = holder.progressBar;
            // Accessibility text shows the completed fraction as a truncated whole percent: a
            // fraction of 0.427 becomes 42.
            progressBar.setContentDescription(context.getString(
                    R.string.description_format_percent_segment_complete,
                    (int) (100f * ProgressBarUtils.getProgressFraction(
                            progressBar))));
        }
    }

    /**
     * Data hooks for subclasses. A null start offset makes createM3uFile return null and gives
     * updateViews a null time text.
     */
    public abstract boolean isSetBreak();
    public abstract CharSequence getTitle();
    public abstract CharSequence getArtistName();
    public abstract CharSequence getAlbumName();
    public abstract Uri getImageUri();
    public abstract Duration getStartOffset();

    public static final class SegmentViewHolder extends FlexibleViewHolder
    {
        /**
         * requireViewById throws if title, tokens, time, artist or progress bar is missing. The
         * art view is optional, and its presence selects grid handling.
         */
        public SegmentViewHolder(final View view,
                                 final FlexibleAdapter adapter)
        {
            super(view, adapter, false);

            this.titleView = (TextView) ViewCompat.requireViewById(view, R.id.title);
            this.tokenLayout = (LinearLayout) ViewCompat.requireViewById(view, R.id.layout_tokens);
            this.timeView = (TextView) ViewCompat.requireViewById(view, R.id.time);
            this.artistView = (TextView) ViewCompat.requireViewById(view, R.id.artist);
            this.progressBar = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress_bar);

            final ForegroundImageView artwork =
                    view.findViewById(R.id.art);
            // Art view present: a grid layout, loading artwork straight into the image view.
            if (artwork != null) {
                // Grid layout
                this.artworkTarget = new DrawableImageViewTarget(artwork);
                this.progressStyler = null;
            } else {
                // List layout
                this.artworkTarget = null;
                // A plain ProgressBar in a list layout gets no styler target.
                if (progressBar instanceof ProgressBarCompat) {
                    this.progressStyler = new ProgressBarTarget(
                            (ProgressBarCompat) progressBar);
                    // Artwork in the bar is inset by the extra dense margin, and tintStates holds
                    // every DrawableState except RESOURCE.
                    this.progressStyler.inset = view.getResources()
                            .getDimensionPixelOffset(R.dimen.margin_extra_dense);
                    this.progressStyler.tintStates = EnumSet.complementOf(
                            EnumSet.of(DrawableTarget.DrawableState.RESOURCE));
                } else {
                    this.progressStyler = null;
                }

                // Taps on the list progress bar go through RowClickListener only when the adapter
                // implements HeaderClickListener.
                if (adapter instanceof StickyHeaderAdapter.HeaderClickListener) {
                    this.progressBar.setOnClickListener(
                            new RowClickListener(this));
                }
            }
        }

        public static final int DEFAULT_TYPE = 0;

        public final TextView titleView;
        public final LinearLayout tokenLayout;
        public final TextView timeView;
        public final TextView artistView;
        public final ProgressBar progressBar;
        public final DrawableImageViewTarget artworkTarget;

        /**
         * Sets artwork and progress bar styling target in List mode. Not used
         * in Grid mode.
         */
        public final ProgressBarTarget progressStyler;
    }

    /**
     * Defaults to false; subclasses returning true turn on the theme text colours in updateViews.
     */
    public boolean useThemeTextColor()
    {
        return false;
    }

    public void setViewsEnabled(final SegmentViewHolder holder,
                                final boolean enabled)
    {
        // Collects text, time, progress and grid artwork views. In a list layout artworkTarget is
        // null, and that entry is dropped before the array is built.
        final View[] views = (View[]) Stream.of(new View[] {
                holder.titleView,
                holder.artistView,
                holder.timeView,
                holder.timeView,
                holder.progressBar,
                (holder.artworkTarget == null)
                        ? null
                        : holder.artworkTarget.getView()
        })
                .withoutNulls()
                .toArray(ViewArrayFactory.INSTANCE);
        for (final View view : views) {
            view.setEnabled(enabled);
        }
    }

    @Override
    public void onProvideAssistContent(final AssistContent assistContent)
    {
        // Title, artist, album and image go into a schema.org MusicRecording JSON string. org.json
        // removes a key when its value is null, so a missing artist or album leaves out byArtist
        // or inAlbum.
        final CharSequence albumName = getAlbumName();
        final Uri imageUri = getImageUri();
        final CharSequence artistName = getArtistName();

        // A JSONException leaves the assist content without structured data.
        try {
            assistContent.setStructuredData(new JSONObject()
                    .put("@context", "http://schema.org")
                    .put("@type", "MusicRecording")
                    .put("name", getTitle())
                    .put("image", getImageUri())
                    .put("byArtist", (artistName == null) ? null :
                            new JSONObject()
                                    .put("@type", "MusicGroup")
                                    .put("name", artistName))
                    .put("inAlbum", (albumName == null) ? null :
                            new JSONObject()
                                    .put("@type", "MusicAlbum")
                                    .put("name", albumName)
                                    .put("image", imageUri))
                    .toString());
        } catch (final JSONException ignored) { }
    }
}
