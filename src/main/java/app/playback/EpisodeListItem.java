package app.playback;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import app.json.SpotifyRequests;
import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;
import app.util.AppHelpers;
import app.util2.ImageTransform;
import app.util2.ViewUtils2;
import common.ArrayUtils;
import me.a;
import o2.y_2;
import v1.r_2;
import z1.a0_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * List row for one track at a given position.
 */
public final class EpisodeListItem extends a {
    public final SpotifyRequests.JsonParsers.Track episode;
    public r_2<String> artistNames;
    public r_2<SpotifyRequests.JsonParsers.Image> artworkUrl;
    public final int position;

    public EpisodeListItem(final SpotifyRequests.JsonParsers.Track episode, final int position) {
        this.episode = episode;
        this.position = position;
    }

    /**
     * Equality and hash use both track and position, so the same track at two positions counts as
     * two distinct items.
     */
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
    public boolean i(final me.f_2 listItem2) {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder l(final View view, final je.c_2 flexibleAdapter) {
        return new EpisodeViewHolder(view, flexibleAdapter);
    }

    /**
     * The Glide request manager is fetched only while the context's activity is not destroyed.
     */
    @Override
    public void s(final je.c_2 flexibleAdapter, final RecyclerView.ViewHolder viewHolder, final int n) {
        final EpisodeViewHolder episodeViewHolder = (EpisodeViewHolder) viewHolder;
        final Context context = episodeViewHolder.D().getContext();
        if (!AppHelpers.isActivityDestroyed(context)) {
            AppHelpers.getGlideRequestManager(context).k(episodeViewHolder.artworkView);
        }
    }

    @Override
    public void t(final je.c_2 flexibleAdapter, final RecyclerView.ViewHolder viewHolder, final int n, final List list) {
        final EpisodeViewHolder episodeViewHolder = (EpisodeViewHolder) viewHolder;
        final PlaylistQueueAdapter playlistQueueAdapter = (PlaylistQueueAdapter) flexibleAdapter;
        // An empty payload list or a CHANGE payload means a full bind; any other payload leaves
        // the row as it is.
        final boolean fullBind = list.isEmpty() || list.contains(je.f_2.CHANGE);
        final Context context = episodeViewHolder.D().getContext();
        if (fullBind) {
            // The artwork image is chosen from the album's images once and cached on the item;
            // later binds reuse it. A track without an album caches no image.
            if (this.artworkUrl == null) {
                final SpotifyRequests.JsonParsers.Album album = this.episode.album;
                this.artworkUrl = r_2.c(album == null ? null : SpotifyRequests.JsonParsers.pickImage(album.images, 300));
            }
            final SpotifyRequests.JsonParsers.Image image = this.artworkUrl.d(null);
            Uri parse;
            // With no image the request gets a null Uri and does not fail.
            if (image == null) {
                parse = null;
            }
            else {
                parse = Uri.parse(image.details.url);
            }
            ((ImageRequestBuilder) ((ImageRequestManager) a2.c_2.d(context)).v(parse).V().k(R.drawable.ic_ext_mdi_image_frame_filled_square_24dp).Y(ImageTransform.CENTER_CROP).E(new y_2(context.getResources().getDimensionPixelSize(R.dimen.margin_extra_extra_dense)), true)).O(episodeViewHolder.artworkView);
            episodeViewHolder.titleView.setText(this.episode.name);
            final TextView artistView = episodeViewHolder.artistView;
            // Artist names are joined once and cached, so a rebind does not rebuild the list.
            if (this.artistNames == null) {
                // Join the artists' names, dropping the ones that are empty after normalizing
                final v1.u_2 artistStream = v1.u_2.i0(this.episode.artists);
                final ItemIdExtractor artistNameMapper = ItemIdExtractor.INSTANCE;
                final a0_2 artistNameIterator = new a0_2<>(artistStream.b, artistNameMapper);
                final w1.i_2 normalizer = (w1.i_2<String, String>) AppHelpers::normalizeText;
                final a0_2 normalizedIterator = new a0_2<>(artistNameIterator, normalizer);
                final w1.a0_2 emptyCheck = (w1.a0_2<String>) TextUtils::isEmpty;
                final w1.y_2 notEmpty = new w1.y_2(emptyCheck);
                final z1.u_2 nonEmptyIterator = new z1.u_2<>(normalizedIterator, notEmpty);
                final ArrayList<Object> collected = new ArrayList<>();
                while (nonEmptyIterator.hasNext()) {
                    collected.add(nonEmptyIterator.next());
                }
                final int size = collected.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] template = new Object[0];
                try {
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError e) {
                    final Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
                    System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
                    template = resized;
                }
                final Object[] source = collected.toArray(template);
                // Copied into a String[] for TextUtils.join; e.g. names "Ann", "", "Bo" give "Ann,
                // Bo".
                final String[] names = new String[size];
                System.arraycopy(source, 0, names, 0, size);
                final String joined = TextUtils.join(", ", names);
                // An empty join is stored as null, not as an empty string.
                this.artistNames = r_2.c(TextUtils.isEmpty(joined) ? null : joined);
            }
            ViewUtils2.setTextOrHide(artistView, this.artistNames.d(null));
        }
    }

    @Override
    public int d() {
        return R.layout.item_spotify_playlist_track;
    }

    /**
     * Looks up the image, title and artist views by id once, when the holder is created.
     */
    public static final class EpisodeViewHolder extends oe.c_2
    {
        public final ImageView artworkView;
        public final TextView artistView;
        public final TextView titleView;

        public EpisodeViewHolder(final View view, final je.c_2 flexibleAdapter) {
            super(view, flexibleAdapter, false);
            this.artworkView = (ImageView) m0.n_2.o(view, R.id.image);
            this.titleView = (TextView) m0.n_2.o(view, R.id.title);
            this.artistView = (TextView) m0.n_2.o(view, R.id.artist);
        }
    }
}
