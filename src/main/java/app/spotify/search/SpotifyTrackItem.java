/*
 * Binds one track from a Spotify search to an expandable card in a FlexibleAdapter list. Display
 * values derived from the track (artist names, release date, full and small cover images) are
 * computed on first use and cached in Optional fields. In these fields, null means not yet
 * computed and an empty Optional means there is nothing to show. bindViewHolder reads the
 * TrackListAdapter's state: the installed flag, the per-track value from getExpandedState that
 * picks the favorite icon, and the id lists of tracks with expanded properties or an expanded
 * image. By payload, it rebinds every field or only the property rows or the cover, and cover
 * changes can animate through a transition, with the chosen image handed to an ApplyTintRunnable.
 * unbindViewHolder cancels pending work and undoes the holder's tint and image load when the view
 * is recycled.
 */
package app.spotify.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;

import com.dalrato.wfmu.widget.ForegroundImageView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import util.ArrayUtils;
import app.detail.ArtworkBinder;
import app.util.AppHelpers;
import app.json.SpotifyAuth.JsonParsers;
import app.nowplaying.info.SegmentLastfmFragment;
import ui.statustoken.StatusToken;
import app.util2.DurationFormat;
import app.util2.ViewUtils2;
import app.util2.ViewUtils;

import org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.threeten.bp.Duration;
import org.threeten.bp.format.FormatStyle;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.annimon.stream.internal.Compat;

public final class SpotifyTrackItem extends ArtworkBinder {
    /**
     * Release-date formatters chosen by the album's release date precision: the year alone, the
     * month name with the year, or the localized long date.
     */
    public static final DateTimeFormatter YEAR_FORMATTER = DateTimeFormatter.ofPattern("yyyy");
    public static final DateTimeFormatter MONTH_YEAR_FORMATTER = DateTimeFormatter.ofPattern("MMMM yyyy");
    public static final DateTimeFormatter FULL_DATE_FORMATTER = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG);

    public final int position;
    public final JsonParsers.Track track;

    /**
     * Cover for the collapsed card, picked with pickImage and 300 from the album's images; null
     * means not yet picked, and empty means nothing was found.
     */
    public Optional<JsonParsers.Image> smallCoverImage;

    public SpotifyTrackItem(JsonParsers.Track track, int position) {
        this.track = track;
        this.position = position;
    }

    /**
     * Returning false tells FlexibleAdapter that a matching new item needs no change notification.
     */
    @Override
    public boolean shouldNotifyChange(IFlexible item) { return false; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || SpotifyTrackItem.class != other.getClass())
            return false;

        SpotifyTrackItem that = (SpotifyTrackItem) other;
        // Items are equal only for the same class, the same position and an equal track, and track
        // must be non-null here; hashCode uses the same two fields, so equal items hash alike.
        return position == that.position && track.equals(that.track);
    }

    @Override
    public int hashCode() { return Objects.hash(track, position); }

    @Override
    public int getLayoutRes() { return R.layout.item_spotify_search_track; }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter, null);
    }

    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        // Cancel pending work and reset the views of the recycled holder.
        cancelSignal.cancel();
        // A fresh signal replaces the canceled one so that the next bind of this item starts with
        // an uncanceled signal.
        cancelSignal = new CancellationSignal();

        // Scrim and cover get back the tint list the holder captured at construction.
        Stream tintedViews = Stream.of(new View[]{holder.scrim, holder.coverImageView});
        while (tintedViews.iterator().hasNext()) {
            ((View) tintedViews.iterator().next()).setBackgroundTintList(holder.tintList);
        }

        final Context context = holder.getContentView().getContext();
        // Glide's load into the cover is cleared only while the activity is alive; with a
        // destroyed activity, the request manager is not touched.
        if (!AppHelpers.isActivityDestroyed(context))
            AppHelpers.getGlideRequestManager(context).clear(holder.coverImageView);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder,
                  int position, List payloads) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        final Optional empty = Optional.empty();
        final TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
        // An empty payload list or a CHANGE payload means a full bind; other payloads refresh only
        // the property or image parts below.
        final boolean rebind = payloads.isEmpty() || payloads.contains(Payload.CHANGE);
        final Context context = holder.getContentView().getContext();

        if (rebind) {
            // The cover view is shown and clickable only when the album has a cover image;
            // otherwise it is removed from layout with GONE.
            final boolean clickable = getCoverImage() != null;
            holder.coverImageView.setClickable(clickable);
            holder.coverImageView.setVisibility(clickable ? View.VISIBLE : View.GONE);

            ViewUtils2.setTextOrHide(holder.titleView, track.name);

            final ViewGroup artistGroup = holder.artistContainer;
            // The artist header uses the plural form for the number of artists, counted before
            // empty names are filtered.
            final CharSequence artistLabel = context.getResources().getQuantityText(R.plurals.header_artist,
                    track.artists.size());
            // Built once per item and reused on later full binds; for example, names A, an empty
            // string and B give "A, B".
            if (artistNames == null) {
                // Trimmed, non-empty artist names joined by commas.
                Stream artists = Stream.of(track.artists);
                ObjMap names = new ObjMap<>(artists.iterator(), SecondaryFieldExtractor.INSTANCE);
                Function trim = (Function<String, String>) AppHelpers::trimOrNull;
                ObjMap trimmedNames = new ObjMap<>(names, trim);
                Predicate isEmpty = (Predicate<String>) TextUtils::isEmpty;
                Predicate notEmpty = Predicate.Util.negate(isEmpty);
                ObjFilter nonEmptyNames = new ObjFilter<>(trimmedNames, notEmpty);
                ArrayList nameList = new ArrayList<>();
                while (nonEmptyNames.hasNext()) {
                    nameList.add(nonEmptyNames.next());
                }
                int size = nameList.size();
                // Rejects counts at or above the largest array size. The zero-length array is then
                // grown to size, with a Compat fallback when Arrays.copyOf is missing, for toArray
                // to fill.
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] array = new Object[0];
                try {
                    array = Arrays.copyOf(array, size);
                } catch (NoSuchMethodError e) {
                    Object[] resized = (Object[]) Compat.newArrayCompat(array, size);
                    System.arraycopy(array, 0, resized, 0, Math.min(size, 0));
                    array = resized;
                }
                Object[] filled = nameList.toArray(array);
                String[] nameArray = new String[size];
                System.arraycopy(filled, 0, nameArray, 0, size);
                String joined = TextUtils.join(", ", nameArray);
                // An empty join is stored as an empty Optional, so the row receives null rather
                // than an empty string.
                artistNames = Optional.ofNullable(TextUtils.isEmpty(joined) ? null : joined);
            }
            bindText(artistGroup, artistLabel, (String) artistNames.orElse(null));

            bindTitle(holder.albumContainer, R.string.header_album, track.album != null
                    ? track.album.name : null);

            // Formatted once and cached; a track without an album caches an empty Optional, and
            // the row gets null.
            if (releaseDate == null) {
                if (track.album == null) {
                    releaseDate = empty;
                } else {
                    final DateTimeFormatter dateTimeFormatter;
                    // Year precision prints only the year, month prints the month name and year,
                    // and day or any unrecognized value uses the localized long date.
                    switch (track.album.releaseDatePrecision) {
                        case "year":
                            dateTimeFormatter = YEAR_FORMATTER;
                            break;

                        case "month":
                            dateTimeFormatter = MONTH_YEAR_FORMATTER;
                            break;

                        case "day":
                        default:
                            dateTimeFormatter = FULL_DATE_FORMATTER;
                            break;
                    }

                    releaseDate = Optional.of(dateTimeFormatter.format(track.album.releaseDate));
                }
            }
            // The release date fills the second half of the type row, beside the type.
            bindTitle(holder.typeSecondContainer, R.string.header_release_date, (String) releaseDate.orElse(null));

            final AlbumType albumType;
            if (track.album == null) {
                albumType = null;
            } else {
                // Picks the first AlbumType constant accepted by an EqualsPredicate built from the
                // album's type string; when none matches, match stays empty.
                Optional match = empty;
                Stream types = Stream.of(AlbumType.values());
                EqualsPredicate matcher = new EqualsPredicate(track.album.albumType);
                ObjFilter matches = new ObjFilter<>(types.iterator(), matcher);
                if (matches.hasNext()) {
                    match = Optional.of(matches.next());
                }
                albumType = (AlbumType) match.orElse(null);
            }

            final CharSequence typeText;
            // Without a known AlbumType, the raw type is shown with its first character
            // title-cased, so appears_on becomes Appears_on; an empty type stays empty, and a
            // missing one gives null.
            if (albumType == null) {
                final String type = track.album != null ? track.album.albumType : null;
                typeText = type == null
                        ? null
                        : type.isEmpty()
                        ? ""
                        : Character.toTitleCase(type.charAt(0)) + type.substring(1);
            } else {
                // A known type takes its label from the constant's StatusToken.
                typeText = albumType.spotifyType.decorateLabel(context, 0, 0);
            }
            bindTitle(holder.typeFirstContainer, R.string.header_type, typeText);

            // The track number goes to the second half of the disc-and-track row and the disc
            // number to the first; String.valueOf always yields text, so neither value is null.
            bindTitle(holder.discNumberSecondContainer, R.string.header_track_number,
                    String.valueOf(track.trackNumber));
            bindTitle(holder.discNumberFirstContainer, R.string.header_disc_number,
                    String.valueOf(track.discNumber));

            final ViewGroup durationGroup = holder.durationFirstContainer;
            final DurationFormat.DurationStyle durationStyle = DurationFormat.DurationStyle.NUMERIC;
            final Duration duration = track.duration;
            final boolean noDuration = duration == null;
            // The duration half of the row is hidden when the track has no duration; otherwise its
            // text comes from ArrayUtils.formatDuration in the numeric style.
            durationGroup.setVisibility(noDuration ? View.GONE : View.VISIBLE);
            if (!noDuration) {
                final DateTimeFormatter dateTimeFormatter = SegmentLastfmFragment.dateFormat;
                final boolean unknown = duration == null;
                final Context durationContext = durationGroup.getContext();
                if (durationContext != null) {
                    final CharSequence durationText = unknown
                            ? durationContext.getText(android.R.string.unknownName)
                            : ArrayUtils.formatDuration(64, duration, durationStyle, durationContext);
                    SegmentLastfmFragment.setTextRow(durationGroup,
                            durationGroup.getContext().getText(R.string.header_duration), durationText,
                            !unknown);
                }
            }

            // The second half of that row shows the track's ISRC from externalIds.
            bindTitle(holder.durationSecondContainer, R.string.header_isrc,
                    track.externalIds.get("isrc"));

            // Play and queue are enabled only when the adapter reports Spotify as installed.
            final boolean menuEnabled = trackAdapter.spotifyInstalled;
            holder.playButton.setEnabled(menuEnabled);
            holder.queueButton.setEnabled(menuEnabled);

            // getExpandedState may return null. Objects.equals(true, …) treats null and false
            // alike, so only a stored true shows the filled favorite icon and the unlike
            // description.
            final boolean isExpanded = Objects.equals(true,
                    trackAdapter.getExpandedState(track.id));
            holder.likeButton.setImageResource(isExpanded
                    ? R.drawable.ic_favorite_black_24dp
                    : R.drawable.ic_favorite_border_black_24dp);
            holder.likeButton.setContentDescription(context.getText(isExpanded
                    ? R.string.description_spotify_unlike
                    : R.string.description_spotify_like));
        }

        // The property rows react to a full bind or to a PROPERTY_LAYOUT payload; a track id
        // listed in expandedPropertyLayoutTrackIds shows the extra properties with an up arrow.
        if (rebind || AppHelpers.containsAny(payloads, TrackListAdapter.ExpandedLayout.PROPERTY_LAYOUT)) {
            final boolean isExpanded = trackAdapter.expandedPropertyLayoutTrackIds.indexOf(track.id) >= 0;
            holder.expanderButton.setImageResource(isExpanded
                    ? R.drawable.ic_keyboard_arrow_up_black_24dp
                    : R.drawable.ic_keyboard_arrow_down_black_24dp);
            holder.propertiesExtraLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        }

        // EXPANDED or COLLAPSED payloads mean the cover is being toggled, so the change below runs
        // as a transition instead of an instant update.
        final boolean animate = AppHelpers.containsAny(payloads, Payload.EXPANDED, Payload.COLLAPSED);
        if (rebind || animate) {
            final boolean isExpanded = trackAdapter.expandedImageTrackIds.indexOf(track.id) >= 0;
            // An expanded card shows the full title, and a collapsed one clips it to two lines.
            holder.titleView.setMaxLines(isExpanded ? Integer.MAX_VALUE : 2);

            final JsonParsers.Image coverImage;
            // Expanded cards use the full cover from getCoverImage; collapsed cards use the
            // smaller image cached in smallCoverImage.
            if (isExpanded) {
                coverImage = getCoverImage();
            } else {
                if (smallCoverImage == null)
                    smallCoverImage = Optional.ofNullable(track.album != null
                            ? JsonParsers.pickImage(track.album.images, 300)
                            : null);

                coverImage = smallCoverImage.orElse(null);
            }

            // The runnable holds the chosen image and the holder. Below, it runs right away when
            // not animating; on the animated path, this method only passes it to the transition
            // listener.
            final ApplyTintRunnable runnable = new ApplyTintRunnable(this, coverImage, holder,
                    animate);

            if (animate) {
                final Transition spec = TransitionInflater.from(context)
                        .inflateTransition(isExpanded
                                ? R.transition.cover_art_expand
                                : R.transition.cover_art_collapse);

                spec.addListener(new OfflineFallbackCallback(this, context, runnable));

                // beginDelayedTransition has to come before the constraints below are applied, so
                // that the transition records the old layout and animates to the new one.
                TransitionManager.beginDelayedTransition(holder.cardView, spec);
            }

            final ConstraintSet constraintSet;
            if (isExpanded) {
                // Expanded layout: cover image on top, title below it, properties below the title.
                constraintSet = new ConstraintSet();
                // The expanded set is a clone, so holder.constraintSet keeps the layout as
                // inflated, and applying it again restores the collapsed card.
                constraintSet.clone(holder.constraintSet);

                final int coverArtResId = holder.coverImageView.getId();
                // A width of 0 is match-constraint, and the clamp evaluates to a percent width of
                // 1.0, so the cover fills the available width.
                constraintSet.constrainWidth(coverArtResId, 0);
                constraintSet.constrainPercentWidth(coverArtResId, Math.max(0.0F, Math.min(1.0F, 1.0F)));

                // 8 is View.GONE, which hides the divider in the expanded layout.
                constraintSet.setVisibility(R.id.divider, 8);

                // In ConstraintSet, sides 3, 4, 6 and 7 are top, bottom, start and end, and target
                // 0 is the parent. The scrim's top goes to the cover's bottom, and the cover's
                // start goes to the parent's start.
                constraintSet.connect(holder.scrim.getId(), 3, coverArtResId, 4);

                constraintSet.connect(coverArtResId, 6, 0, 6);

                final Resources resources = holder.itemView.getResources();
                final int titleViewId = holder.titleView.getId();
                // The title gets the normal top margin and no bottom or end margin, sits between
                // the cover's bottom and the properties' top, and ends at guideline_end.
                constraintSet.setMargin(titleViewId, 3,
                        resources.getDimensionPixelSize(R.dimen.margin_normal));
                constraintSet.setMargin(titleViewId, 4, 0);
                constraintSet.setMargin(titleViewId, 7, 0);
                constraintSet.connect(titleViewId, 4, holder.propertiesLayout.getId(), 3);
                constraintSet.connect(titleViewId, 7, R.id.guideline_end, 7);

                constraintSet.connect(titleViewId, 3, coverArtResId, 4);
            } else {
                // Collapsed cards reuse the holder's untouched set, which puts back the inflated
                // layout.
                constraintSet = holder.constraintSet;
            }

            constraintSet.applyTo(holder.contentLayout);

            // Without animation, the runnable runs immediately after the new constraints are
            // applied.
            if (!animate) {
                runnable.run();
            }
        }
    }

    /**
     * Caches the album's cover image on first call; a missing album or cover caches an empty
     * Optional, so later calls return null without asking the album again.
     */
    public final JsonParsers.Image getCoverImage() {
        if (coverImage == null)
            coverImage = Optional.ofNullable(track.album != null
                    ? track.album.getCoverImage()
                    : null);

        return coverImage.orElse(null);
    }
    public Optional<JsonParsers.Image> coverImage;

    /**
     * Like coverImage, artistNames and releaseDate are filled on the first full bind and reused on
     * later binds of this item.
     */
    public Optional<String> artistNames;

    public Optional<String> releaseDate;

    /**
     * Finds every view of the track card once, wires their click handlers, and records the
     * baseline tint and constraints that binding and unbinding restore.
     */
    public static final class ViewHolder extends FlexibleViewHolder {
        public final MaterialCardView cardView;
        public final ConstraintLayout contentLayout;
        public final TextView titleView;
        public final ViewGroup artistContainer;
        public final ViewGroup albumContainer;
        public final ViewGroup typeFirstContainer;
        public final ViewGroup typeSecondContainer;
        public final ViewGroup discNumberFirstContainer;
        public final ViewGroup discNumberSecondContainer;
        public final ViewGroup durationFirstContainer;
        public final ViewGroup durationSecondContainer;
        public final View scrim;
        public final ForegroundImageView coverImageView;
        public final LinearLayout propertiesLayout;
        public final LinearLayout propertiesExtraLayout;
        public final ImageButton expanderButton;
        public final MaterialButton playButton;
        public final MaterialButton queueButton;
        public final ImageButton likeButton;
        public final ImageButton addToPlaylistButton;
        public final ConstraintSet constraintSet;
        public final ColorStateList tintList;

        public ViewHolder(View view, FlexibleAdapter adapter, OfflineFallbackCallback callback) {
            super(view, adapter, false);

            this.cardView = (MaterialCardView) ViewCompat.requireViewById(view, R.id.card);
            // A card takes long-clickable from checkable, not from its layout: the context menu needs it.
            cardView.setLongClickable(true);
            this.contentLayout = (ConstraintLayout) ViewCompat.requireViewById(view, R.id.content);
            this.scrim = ViewCompat.requireViewById(view, R.id.scrim);
            this.coverImageView = (ForegroundImageView) ViewCompat.requireViewById(view, R.id.image);
            this.propertiesLayout = (LinearLayout) ViewCompat.requireViewById(view, R.id.properties);
            this.propertiesExtraLayout = (LinearLayout) ViewCompat.requireViewById(view, R.id.properties_extra);
            this.titleView = (TextView) ViewUtils.findDescendant(view, R.id.title);
            this.artistContainer = (ViewGroup) ViewUtils.findDescendant(view, R.id.artist);
            this.albumContainer = (ViewGroup) ViewUtils.findDescendant(view, R.id.album);
            // The type, release date, disc, track, duration and ISRC halves are each found with
            // findDescendant from a shared row id plus R.id.first or R.id.second.
            this.typeFirstContainer = (ViewGroup) ViewUtils.findDescendant(view, R.id.type_and_release_date,
                    R.id.first);
            this.typeSecondContainer = (ViewGroup) ViewUtils.findDescendant(view, R.id.type_and_release_date,
                    R.id.second);
            this.discNumberFirstContainer = (ViewGroup) ViewUtils.findDescendant(view,
                    R.id.disc_number_and_track_number, R.id.first);
            this.discNumberSecondContainer = (ViewGroup) ViewUtils.findDescendant(view,
                    R.id.disc_number_and_track_number, R.id.second);
            this.durationFirstContainer = (ViewGroup) ViewUtils.findDescendant(view, R.id.duration_and_isrc,
                    R.id.first);
            this.durationSecondContainer = (ViewGroup) ViewUtils.findDescendant(view, R.id.duration_and_isrc,
                    R.id.second);
            this.playButton = (MaterialButton) ViewCompat.requireViewById(view, R.id.play);
            this.queueButton = (MaterialButton) ViewCompat.requireViewById(view, R.id.queue);
            this.likeButton = (ImageButton) ViewCompat.requireViewById(view, R.id.like);
            this.addToPlaylistButton = (ImageButton) ViewCompat.requireViewById(view, R.id.add_to_playlist);
            this.expanderButton = (ImageButton) ViewCompat.requireViewById(view, R.id.expander_inline);

            // Clicks on the cover go to ExpandToggleClickHandler. Each of the five buttons gets
            // its own ItemClickHandler, and the like button also takes long clicks.
            coverImageView.setOnClickListener(new ExpandToggleClickHandler(this));
            Stream buttons = Stream.of(new View[]{playButton, queueButton, addToPlaylistButton, likeButton,
                    expanderButton});
            while (buttons.iterator().hasNext()) {
                ((View) buttons.iterator().next()).setOnClickListener(new ItemClickHandler(this));
            }
            likeButton.setOnLongClickListener(new ItemLongClickHandler(this));

            // Captured before any bind changes the tint, so unbindViewHolder can restore it.
            tintList = scrim.getBackgroundTintList();

            // Clones the constraints as inflated. This is the collapsed baseline that
            // bindViewHolder copies for the expanded layout and applies directly when collapsed.
            constraintSet = new ConstraintSet();
            constraintSet.clone(contentLayout);
        }
    }

    /**
     * Known album types: key is the type string, and spotifyType supplies the label shown for the
     * type.
     */
    public enum AlbumType {
        ALBUM("album", StatusToken.SPOTIFY_TYPE_ALBUM, R.color.spotify_type_album),
        SINGLE("single", StatusToken.SPOTIFY_TYPE_SINGLE, R.color.spotify_type_single),
        COMPILATION("compilation", StatusToken.SPOTIFY_TYPE_COMPILATION, R.color.spotify_type_compilation);

        public final String key;
        public final StatusToken spotifyType;

        AlbumType(String key, StatusToken spotifyType,
                  @SuppressWarnings("unused") int tintResId) {
            this.key = key;
            this.spotifyType = spotifyType;
        }
    }
}
