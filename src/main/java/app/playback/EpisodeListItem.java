/*
 * Wraps one playlist track as a row of a FlexibleAdapter list and fills the row's artwork, title
 * and artist views when the adapter binds it. The adapter calls createViewHolder once per row
 * view, then bindViewHolder each time the item is shown in it, and unbindViewHolder when the view
 * is recycled. The chosen artwork image and the joined artist names are worked out on the first
 * full bind and kept in the item's own fields. Later binds of the same item reuse them instead of
 * recomputing.
 */
package app.playback;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import app.json.SpotifyAuth;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import app.util.AppHelpers;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.util2.ViewUtils2;
import util.ArrayUtils;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.annimon.stream.Optional;
import com.annimon.stream.operator.ObjMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.bumptech.glide.Glide;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;
import com.annimon.stream.internal.Compat;

public final class EpisodeListItem extends AbstractFlexibleItem {
    public final SpotifyAuth.JsonParsers.Track episode;
    /**
     * Null until the first full bind; after it, empty when no artist name survives filtering, else
     * the comma-joined names.
     */
    public Optional<String> artistNames;
    /**
     * Same lazy rule as artistNames: null means not yet worked out, empty means the track has no
     * album or pickImage returned null.
     */
    public Optional<SpotifyAuth.JsonParsers.Image> artworkUrl;
    /**
     * Part of equals and hashCode, so the same track listed at two positions gives two unequal
     * items.
     */
    public final int position;

    public EpisodeListItem(final SpotifyAuth.JsonParsers.Track episode, final int position) {
        this.episode = episode;
        this.position = position;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other != null && EpisodeListItem.class == other.getClass()) {
            final EpisodeListItem item = (EpisodeListItem) other;
            return this.position == item.position && this.episode.equals(item.episode);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.episode, this.position);
    }

    @Override
    public boolean shouldNotifyChange(final IFlexible listItem2) {
        // The adapter asks this when an equal item replaces this one during an update; false means
        // no change notification is sent for the row.
        return false;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final View view, final FlexibleAdapter flexibleAdapter) {
        return new EpisodeViewHolder(view, flexibleAdapter);
    }

    @Override
    public void unbindViewHolder(final FlexibleAdapter flexibleAdapter, final RecyclerView.ViewHolder viewHolder, final int n) {
        final EpisodeViewHolder episodeViewHolder = (EpisodeViewHolder) viewHolder;
        final Context context = episodeViewHolder.getContentView().getContext();
        // Clearing the artwork target cancels a pending load so a recycled view does not later
        // receive this item's image; it is skipped once the context's activity is destroyed.
        if (!AppHelpers.isActivityDestroyed(context)) {
            AppHelpers.getGlideRequestManager(context).clear(episodeViewHolder.artworkView);
        }
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter flexibleAdapter, final RecyclerView.ViewHolder viewHolder, final int n, final List list) {
        final EpisodeViewHolder episodeViewHolder = (EpisodeViewHolder) viewHolder;
        final PlaylistQueueAdapter playlistQueueAdapter = (PlaylistQueueAdapter) flexibleAdapter;
        // An empty payload list means a full bind, and a list holding Payload.CHANGE is treated
        // the same; any other payloads leave the row untouched.
        final boolean fullBind = list.isEmpty() || list.contains(Payload.CHANGE);
        final Context context = episodeViewHolder.getContentView().getContext();
        if (fullBind) {
            // Runs on the first full bind only: passes the album's images and 300 to pickImage and
            // caches the result, wrapping null as empty.
            if (this.artworkUrl == null) {
                final SpotifyAuth.JsonParsers.Album album = this.episode.album;
                this.artworkUrl = Optional.ofNullable(album == null ? null : SpotifyAuth.JsonParsers.pickImage(album.images, 300));
            }
            final SpotifyAuth.JsonParsers.Image image = this.artworkUrl.orElse(null);
            Uri parse;
            // A null Uri is still passed on, so the request runs with no model and falls to its
            // error drawable.
            if (image == null) {
                parse = null;
            }
            else {
                parse = Uri.parse(image.url.toString());
            }
            ((ImageRequestBuilder) ((ImageRequestManager) Glide.with(context)).loadUri(parse).useDefaults().error(R.drawable.ic_ext_mdi_image_frame_filled_square_24dp).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).transform(new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.margin_extra_extra_dense)))).into(episodeViewHolder.artworkView);
            episodeViewHolder.titleView.setText(this.episode.name);
            final TextView artistView = episodeViewHolder.artistView;
            // Computed once per item; the Optional caches even the no-names case so later binds
            // skip this pipeline.
            if (this.artistNames == null) {
                // Join the artists' names, dropping the ones that are empty after normalizing
                final Stream artistStream = Stream.of(this.episode.artists);
                final ItemIdExtractor artistNameMapper = ItemIdExtractor.INSTANCE;
                final ObjMap artistNameIterator = new ObjMap<>(artistStream.iterator(), artistNameMapper);
                final Function normalizer = (Function<String, String>) AppHelpers::trimOrNull;
                final ObjMap normalizedIterator = new ObjMap<>(artistNameIterator, normalizer);
                final Predicate emptyCheck = (Predicate<String>) TextUtils::isEmpty;
                final Predicate notEmpty = Predicate.Util.negate(emptyCheck);
                // Chained iterators: each artist goes through ItemIdExtractor, then trimOrNull,
                // and the filter drops null or empty results, e.g. normalized values "Ann", null,
                // "" and "Bo" leave only "Ann" and "Bo".
                final ObjFilter nonEmptyIterator = new ObjFilter<>(normalizedIterator, notEmpty);
                final ArrayList<Object> collected = new ArrayList<>();
                while (nonEmptyIterator.hasNext()) {
                    collected.add(nonEmptyIterator.next());
                }
                final int size = collected.size();
                // Rejects a count at or above the array size limit named in the message before any
                // array is allocated.
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] template = new Object[0];
                try {
                    // Makes an Object array of exactly size slots; the catch path builds the same
                    // through Compat when Arrays.copyOf is missing at run time, copying nothing
                    // because the template holds no elements.
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError e) {
                    final Object[] resized = (Object[]) Compat.newArrayCompat(template, size);
                    System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
                    template = resized;
                }
                // The template already has room for every element, so toArray fills it in place;
                // the elements are then copied into a String array for TextUtils.join, giving
                // "Ann, Bo" for the example above.
                final Object[] source = collected.toArray(template);
                final String[] names = new String[size];
                System.arraycopy(source, 0, names, 0, size);
                final String joined = TextUtils.join(", ", names);
                // An empty join, as when no names survive, is stored as an empty Optional so
                // setTextOrHide receives null.
                this.artistNames = Optional.ofNullable(TextUtils.isEmpty(joined) ? null : joined);
            }
            ViewUtils2.setTextOrHide(artistView, this.artistNames.orElse(null));
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_spotify_playlist_track;
    }

    public static final class EpisodeViewHolder extends FlexibleViewHolder
    {
        public final ImageView artworkView;
        public final TextView artistView;
        public final TextView titleView;

        public EpisodeViewHolder(final View view, final FlexibleAdapter flexibleAdapter) {
            super(view, flexibleAdapter, false);
            // requireViewById throws if the layout lacks any of these ids, so
            // item_spotify_playlist_track must define image, title and artist.
            this.artworkView = (ImageView) ViewCompat.requireViewById(view, R.id.image);
            this.titleView = (TextView) ViewCompat.requireViewById(view, R.id.title);
            this.artistView = (TextView) ViewCompat.requireViewById(view, R.id.artist);
        }
    }
}
