/*
 * Binds one channel card: createViewHolder looks up views and caches a tiled background on the
 * adapter, bindViewHolder fills the logo, status tokens, titles, show name, segment text and art,
 * and unbindViewHolder cancels pending work and clears image targets. Bind reads the live segment
 * from the adapter's segmentsByChannel and the now-playing pair from nowPlayingChannelId and
 * nowPlayingUri, so the adapter state must be set before the item is rebound. Payloads narrow a
 * bind: Payload.CHANGE redoes everything, and CHANGE_LIVE_SEGMENT redoes everything but the logo.
 * The ViewHolder sends its button clicks and context menu to the adapter's listeners.
 */
package app.channels;

import app.carousel.LiveSegmentFragment;
import app.feed2.ChannelListParser;
import app.feed2.LiveShowLoader;
import app.image.target.DrawableTarget;
import app.image.target.ImageViewTintTarget;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import app.metadata.WfmuMetadataEntry;
import app.util.AppHelpers;
import app.util2.ViewUtils;
import app.util2.ViewUtils2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.FontRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import androidx.core.view.ViewCompat;

import ui.statustoken.StatusToken;
import com.annimon.stream.Collectors;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public final class ChannelItem extends AbstractFlexibleItem {
    @NonNull
    public final ChannelListParser.Channel channel;
    /**
     * Replaced on every unbind in unbindViewHolder(). The drawable future started in bindViewHolder() gets the signal that is
     * current then, so the next unbind cancels it.
     */
    public CancellationSignal cancelSignal = new CancellationSignal();

    /**
     * Rank of each status token, filled once by the static block and passed to
     * StatusToken.updateTokensSorted so the token row keeps a fixed order.
     */
    public static final ArrayMap<StatusToken, Integer> tokenIndices = new ArrayMap<>(2);

    static {
        final StatusToken[] tokens = new StatusToken[] {
                StatusToken.LIVE_ACTIVE,
                StatusToken.NOW_PLAYING,
                StatusToken.NOW_PLAYING_ACCENT };
        final Stream<StatusToken> stream = Stream.of(tokens);
        // forEachIndexed starts at Integer.MAX_VALUE and steps by -1, so LIVE_ACTIVE gets
        // MAX_VALUE, NOW_PLAYING MAX_VALUE - 1 and NOW_PLAYING_ACCENT MAX_VALUE - 2.
        stream.forEachIndexed(Integer.MAX_VALUE, -1, ChannelIndexConsumer.INSTANCE);
    }

    /**
     * Starts enabled and draggable; the enabled flag is what the adapter's isItemEnabled reads
     * before clicks and context menus are passed on.
     */
    public ChannelItem(@NonNull final ChannelListParser.Channel channel) {
        this.channel = channel;
        // Inherited item flags.
        mEnabled = true;
        mDraggable = true;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || ChannelItem.class != o.getClass()) {
            return false;
        } else {
            final ChannelItem item = (ChannelItem) o;
            // Identity is the channel alone, so two items wrapping equal channels count as the
            // same item to the adapter.
            return Objects.equals(channel, item.channel);
        }
    }

    @Override
    public int hashCode() {
        // Hashes by channelId only; this stays consistent with equals as long as equal channels
        // share a channelId.
        return channel.channelId;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_channel;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder createViewHolder(@NonNull final View view, @NonNull final FlexibleAdapter adapter) {
        final ViewHolder holder = new ViewHolder(view, adapter, null);
        // The adapter must be a ChannelListFragment. Any other adapter throws ClassCastException
        // here and in bindViewHolder().
        final ChannelListFragment fragment = (ChannelListFragment) adapter;
        // The plain ImageView wrapped by the Glide segment target, needed to set a view
        // background.
        final ImageView segmentView = (ImageView) holder.segmentImage.getView();

        // Create a background tile pattern for the "no segment image" case.
        if (fragment.tileDrawable == null) {
            Drawable drawable = null;
            Context context = fragment.contextRef.get();
            if (context != null) {
                drawable = AppCompatResources.getDrawable(context, R.drawable.ic_wfmu_tile_dog_cow_woof_moo_200dp);
            }
            if (drawable != null) {
                drawable.setTint(Color.BLACK);
                // With SRC_OUT the black tint is drawn only where the drawable is transparent, so
                // the artwork becomes a cut-out in a black field.
                drawable.setTintMode(PorterDuff.Mode.SRC_OUT);
                // context is non-null here, because the drawable can only be non-null when the
                // context was.
                fragment.tileDrawable = ViewUtils2.toRepeatingBitmapDrawable(drawable, context.getResources(), DecodeFormat.PREFER_ARGB_8888, Color.argb(0x92, 0x00, 0x00, 0x00), null);
            }
        }
        // Set even when tileDrawable is still null, which leaves the view with no background.
        segmentView.setBackground(fragment.tileDrawable);

        return holder;
    }

    @Override
    public void unbindViewHolder(@NonNull final FlexibleAdapter adapter,
                  @NonNull final RecyclerView.ViewHolder holder,
                  final int pos) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        // A cancelled CancellationSignal stays cancelled, so the old one is cancelled to stop the
        // last bind's drawable future and a fresh one is made for the next bind.
        cancelSignal.cancel();
        cancelSignal = new CancellationSignal();
        final View itemView = viewHolder.getContentView();
        final Context context = itemView.getContext();

        // Restores the card tint captured when the holder was created, undoing tint changes made
        // during bind.
        viewHolder.content.setBackgroundTintList(viewHolder.defaultTint);

        // Glide clears are skipped for a destroyed activity; otherwise both targets drop their
        // requests so a recycled card shows no stale image.
        if (!AppHelpers.isActivityDestroyed(context)) {
            AppHelpers.getGlideRequestManager(context).clear(viewHolder.channelImage);
            AppHelpers.getGlideRequestManager(context).clear(viewHolder.segmentImage);
        }
    }

    @Override
    public void bindViewHolder(@NonNull final FlexibleAdapter adapter,
                  @NonNull final RecyclerView.ViewHolder viewHolder,
                  final int position, @NonNull final List payloads) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        final ChannelListFragment fragment = (ChannelListFragment) adapter;
        final View itemView = holder.getContentView();
        final Context context = itemView.getContext();

        // Example: payloads [Payload.CHANGE] gives true; [] or [CHANGE_LIVE_SEGMENT] gives false.
        final boolean changePayload =
                !payloads.isEmpty() && payloads.contains(Payload.CHANGE);

        // Adding / updating channel logo
        if (payloads.isEmpty() || changePayload) {
            final ChannelListParser.Station station = ChannelListParser.Station.fromId(channel.channelId);
            // The logo URI is preferred over the art URI; an unknown station, or both URIs null,
            // gives a null model.
            final Object imageModel = station == null ? null : Stream.of(station.getLogoUri(), station.getArtUri())
                    .withoutNulls().findFirst().orElse(null);
            final ImageRequestManager requestManager = AppHelpers.getGlideRequestManager(context);

            // No logo: the image is cleared and the card tint animates back to its default.
            if (imageModel == null) {
                if (!AppHelpers.isActivityDestroyed(context)) {
                    requestManager.clear(holder.channelImage);
                }
                // Reset tint.
                ViewUtils.setBackgroundTintAnimated(holder.content, holder.defaultTint);
            } else {
                // Center-cropped with an error drawable, caching the decoded resource on disk.
                final ImageRequestBuilder builder = AppHelpers.applyModelToRequest(
                        requestManager.asDrawable(), imageModel
                ).centerCrop()
                        .error(R.drawable.ll_segment_live_default_24dp)
                        .applyTransformation(DiskCacheStrategy.RESOURCE);
                builder.setTransitionOptions(DrawableTransitionOptions.withCrossFade());
                // Bound to this bind's cancelSignal, so an unbind in unbindViewHolder() cancels it.
                builder.addListener(AppHelpers.createDrawableFuture(
                        holder.content, holder.defaultTint, true, cancelSignal, null
                ));
                // The drawable future added above is tied to this bind's cancelSignal.
                builder.into(holder.channelImage);
            }
        }

        // Updating live segment status token.
        if (!payloads.isEmpty() && !changePayload
                && !payloads.contains(ChannelListFragment.ChangeType.CHANGE_LIVE_SEGMENT)) {
            // Reached when payloads hold neither Payload.CHANGE nor CHANGE_LIVE_SEGMENT; such a
            // bind changes nothing past the logo step, which it also skipped.
            return;
        }

        final EnumSet<StatusToken> tokens = EnumSet.noneOf(StatusToken.class);
        final LiveShowLoader.LiveSegment segment = fragment.getSegmentForChannel(channel.channelId);
        // Same rule as LiveSegmentPredicate: a segment counts as live when it has an episodeId, or
        // on channel id 1 whenever a segment exists.
        final boolean segmentInfoShown = segment != null && (segment.episodeId != null || channel.channelId == 1);
        if (segmentInfoShown) {
            tokens.add(StatusToken.LIVE_ACTIVE);
        }
        // The Pair is read straight back, so this is just nowPlayingChannelId; a null id never
        // equals the boxed channel id, so nothing is marked as playing.
        final Integer nowPlayingChannelId = Pair.create(fragment.nowPlayingChannelId, fragment.nowPlayingUri).first;
        if (Objects.equals(channel.channelId, nowPlayingChannelId)) {
            tokens.add(StatusToken.NOW_PLAYING);
        }
        // tokenIndices supplies the order ranks for the tokens shown.
        StatusToken.updateTokensSorted(holder.statusTokens, tokens, tokenIndices);
        // The token row takes no space when no token applies.
        holder.statusTokens.setVisibility(tokens.isEmpty() ? View.GONE : View.VISIBLE);

        // Loading channel title.
        holder.channelTitle.setText(TextUtils.isEmpty(channel.title) ? context.getText(R.string.channel_unknown) : channel.title);

        // Loading base channel show name.
        final LiveShowLoader.LiveSegment currSegment = fragment.getSegmentForChannel(channel.channelId);
        // Same lookup as segment above; a null segment hides the show name and both segment lines.
        final boolean showActive = currSegment != null;
        // The show name appears only when LiveSegmentFragment.isSegmentInfoShown accepts the
        // segment for this channel.
        final boolean showVisible = showActive && LiveSegmentFragment.isSegmentInfoShown(currSegment, channel.channelId);
        final String showText = showVisible ? currSegment.rawShowName : null;
        ViewUtils2.setTextOrHide(holder.showName, showText);
        final boolean showNameVisible = holder.showName.getVisibility() != View.GONE;
        // Example: with a visible show name the title is clamped to 1 line and the show name may
        // use 2; without one the title may wrap to 2.
        holder.channelTitle.setMaxLines(showNameVisible ? 1 : 2);
        holder.showName.setMaxLines(showNameVisible ? 2 : 1);

        // Loading live segment or now playing.
        CharSequence title;
        final CharSequence artist;
        // Three cases: a segment with an artist shows title and artist, a segment without an
        // artist shows buildTitleLine as the artist line with no title, and no segment shows
        // neither.
        if (currSegment != null && !TextUtils.isEmpty(currSegment.artist)) {
            title = WfmuMetadataEntry.formatTitle(context, currSegment.title, currSegment.setBreak, true);
            // The SET_BREAK token is added only for a set break; otherwise the formatted title is
            // used unchanged.
            final EnumSet<StatusToken> segmentTokens = currSegment.setBreak ?
                    EnumSet.of(StatusToken.SET_BREAK) : EnumSet.noneOf(StatusToken.class);
            final CharSequence titleLine;
            if (!segmentTokens.isEmpty()) {
                // Token margin in pixels, used by TokenTextFunction to decorate each token label.
                final int marginPx = context.getResources().getDimensionPixelSize(R.dimen.margin_token_dp);
                final Stream titleStream = Stream.of(new CharSequence[] {title});
                final Stream tokenStream = Stream.of(segmentTokens).sorted();
                final TokenTextFunction tokenText = new TokenTextFunction(context, marginPx);
                // Title first, then each token label in enum declaration order, joined with a null
                // separator. Example: a set break gives [formatted title, SET_BREAK label].
                titleLine = AppHelpers.joinWithSeparator(null, (List) Stream.concat(titleStream,
                        tokenStream.map(tokenText)).collect(Collectors.toUnmodifiableList()));
            } else {
                titleLine = title;
            }
            title = titleLine;
            // Artist is trimmed, or null when trimOrNull returns null.
            artist = AppHelpers.trimOrNull(currSegment.artist);
        } else if (currSegment != null) {
            title = null;
            artist = LiveSegmentFragment.buildTitleLine(context, currSegment);
        } else {
            title = artist = null;
        }

        // Set segment-specific title, artist text views.
        ViewUtils2.setTextOrHide(holder.liveSegmentTitle, title);
        ViewUtils2.setTextOrHide(holder.liveSegmentArtist, artist);

        // Italic whenever the title view is not VISIBLE after setTextOrHide, regular otherwise.
        final @FontRes int artistFontRes = holder.liveSegmentTitle.getVisibility() != View.VISIBLE ?
                R.font.lato_regular_italic : R.font.lato_regular;
        // Loaded asynchronously; ChannelFontCallback applies the typeface when retrieval finishes,
        // and the null handler runs that callback on the main thread.
        ResourcesCompat.getFont(holder.liveSegmentArtist.getContext(), artistFontRes,
                new ChannelFontCallback(this, holder), null);

        final ImageRequestManager requestManager = AppHelpers.getGlideRequestManager(context);

        // Load corresponding segment or current track art image, if any.
        final Uri segmentArt = currSegment == null ? null : currSegment.imageUri;
        final Pair<Integer, Uri> playingEntry = Pair.create(fragment.nowPlayingChannelId, fragment.nowPlayingUri);
        // Now-playing art counts only when this card's channel is the one playing.
        final Uri nowPlayingArt = Objects.equals(playingEntry.first, channel.channelId) ? playingEntry.second : null;
        // Pick the dimension ratio for segment art, or else for now-playing episode art.
        @StringRes final int dimensionRes = segmentArt != null ? R.string.dimension_ratio_segment_art
                : nowPlayingArt != null ? R.string.dimension_ratio_episode_art : 0;

        // Update constraints to show or hide the segment image with its dimension ratio.
        final ImageView segmentImageView = (ImageView) holder.segmentImage.getView();
        final @IdRes int segImageRes = segmentImageView.getId();
        // A dimensionRes of 0 means there is no art, so dimensionRatio is null and the image is
        // set GONE. Example: a segment without imageUri on the playing channel with a now-playing
        // URI uses the episode art ratio.
        final String dimensionRatio = dimensionRes == 0 ? null : context.getString(dimensionRes);
        final ConstraintSet cnxtLyt = new ConstraintSet();
        // Cloning the current constraints means only the segment image's visibility and ratio
        // change when the set is applied.
        cnxtLyt.clone(holder.content);
        cnxtLyt.setVisibility(segImageRes, dimensionRatio != null ? View.VISIBLE : View.GONE);
        if (dimensionRatio != null) {
            cnxtLyt.setDimensionRatio(segImageRes, dimensionRatio);
            // The ratio changes the image's size, so the Glide target waits for the next layout
            // before measuring.
            holder.segmentImage.waitForLayout();
        }
        cnxtLyt.applyTo(holder.content);

        // Load the segment art, falling back to the now-playing art.
        final Object artModel = segmentArt != null ? segmentArt : nowPlayingArt;
        if (artModel == null) {
            if (!AppHelpers.isActivityDestroyed(context)) {
                AppHelpers.getGlideRequestManager(context).clear(holder.segmentImage);
            }
        } else {
            // Priority.LOW lets Glide run this request behind normal-priority ones such as the
            // logo.
            final ImageRequestBuilder builder = AppHelpers.applyModelToRequest(
                    requestManager.asDrawable(), artModel
            ).autoClone()
                    .applyRequestOptions(Priority.LOW)
                    .applyTransformation(DiskCacheStrategy.RESOURCE);
            builder.setTransitionOptions(DrawableTransitionOptions.withCrossFade());
            builder.into(holder.segmentImage);
        }

        // Enabled when the title or the artist has text; example: both null leaves the button
        // disabled and drawn at alpha 0.3.
        holder.segmentInfoButton.setEnabled(Stream.of(new CharSequence[] {title, artist})
                .anyMatch(NonEmptyTextPredicate.INSTANCE));
        holder.segmentInfoButton.setAlpha(holder.segmentInfoButton.isEnabled() ? 1f : 0.3f);
    }

    @Override
    public boolean shouldNotifyChange(final IFlexible item) {
        // Always true, so FlexibleAdapter treats this item as changed whenever it checks.
        return true;
    }

    /**
     * Looks up every child view once per holder; ViewCompat.requireViewById throws if the layout
     * lacks any of these ids.
     */
    public static final class ViewHolder extends FlexibleViewHolder {
         public final ConstraintLayout content;
         public final LinearLayout statusTokens;
         public final TextView channelTitle, showName;
         public final TextView liveSegmentTitle, liveSegmentArtist;
         public final MaterialButton listenButton;
         public final ImageButton refreshButton, segmentInfoButton;
         public final ColorStateList defaultTint;
         public final ImageViewTintTarget channelImage;
         public final DrawableImageViewTarget segmentImage;

        public ViewHolder(@NonNull final View view, @NonNull final FlexibleAdapter adapter,
                   final ChannelFontCallback artistFontCallback) {
            super(view, adapter, false);
            final MaterialCardView container =
                    (MaterialCardView) ViewCompat.requireViewById(view, R.id.container);
            content = (ConstraintLayout) ViewCompat.requireViewById(view, R.id.content);
            statusTokens = (LinearLayout) ViewCompat.requireViewById(view, R.id.status_tokens);
            channelTitle = (TextView) ViewCompat.requireViewById(view, R.id.channel_title);
            showName = (TextView) ViewCompat.requireViewById(view, R.id.show_name);
            liveSegmentTitle = (TextView) ViewCompat.requireViewById(view, R.id.live_segment_title);
            liveSegmentArtist = (TextView) ViewCompat.requireViewById(view, R.id.live_segment_artist);
            listenButton = (MaterialButton) ViewCompat.requireViewById(view, R.id.listen);
            refreshButton = (ImageButton) ViewCompat.requireViewById(view, R.id.refresh);
            segmentInfoButton = (ImageButton) ViewCompat.requireViewById(view, R.id.segment_info);
            // Captured before any bind changes the tint, so unbindViewHolder can restore it.
            defaultTint = content.getBackgroundTintList();
            channelImage =
                    new ImageViewTintTarget((ImageView) ViewCompat.requireViewById(view, R.id.channel_image));
            // The channel image is tinted for every DrawableTarget.DrawableState except RESOURCE.
            channelImage.tintStates = EnumSet.complementOf(EnumSet.of(DrawableTarget.DrawableState.RESOURCE));
            segmentImage =
                    new DrawableImageViewTarget((ImageView) ViewCompat.requireViewById(view, R.id.segment_image));
            final ViewHolderClickListener clickListener = new ViewHolderClickListener(this);

            // Stream.iterator() returns the stream's single underlying iterator, so each pass
            // moves on and all three buttons get the same click listener.
            final Stream clickableViews = Stream.of(new View[] {listenButton, refreshButton, segmentInfoButton});
            while (clickableViews.iterator().hasNext()) {
                ((View) clickableViews.iterator().next()).setOnClickListener(clickListener);
            }
            // Only the segment info button opens a context menu.
            segmentInfoButton.setOnCreateContextMenuListener(new ViewHolderContextMenuListener(this));
        }
    }
}
