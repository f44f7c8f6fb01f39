/*
 * Backs a sticky-header list of Spotify track items, topped by a scrollable attribution header,
 * and keeps per-track UI state keyed by track id. That state records which rows show an expanded
 * image, which show an expanded property layout, and an explicit expanded flag. updateTracks
 * rebuilds the whole data set from a paged collection and sets the endless-load target to its
 * total, and onBindViewHolder asks the listener for the next page when the last row is bound. The
 * three state collections survive recreation through onSaveInstanceState and
 * onRestoreInstanceState.
 */
package app.spotify.search;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import app.detail.AttributionItem;
import app.detail.ItemDetailFragment;
import app.json.SpotifyAuth;
import app.spotify.loader.PagedLoader;
import app.ui.headers.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import com.annimon.stream.Collectors;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * Adapter for Spotify tracks
 */
public final class TrackListAdapter extends StickyHeaderAdapter<IFlexible<?>> {

    public static final String KEY_EXPANDED_IMAGE_TRACK_IDS = buildBundleKey("EXPANDED_IMAGE_TRACK_IDS");
    public static final String KEY_EXPANDED_PROPERTY_LAYOUT_TRACK_IDS = buildBundleKey("EXPANDED_PROPERTY_LAYOUT_TRACK_IDS");
    public static final String KEY_SAVED_TRACK_IDS = buildBundleKey("SAVED_TRACK_IDS");

    /**
     * expansionListener, propertyLayoutCallback and sectionCallback are the same child object cast
     * to three interfaces.
     */
    public final FlexibleAdapter.EndlessScrollListener expansionListener;
    public final ItemDetailFragment.ItemClickListener propertyLayoutCallback;
    public final ItemDetailFragment.ItemLongClickListener sectionCallback;

    public final ArraySet<String> expandedImageTrackIds;
    public final ArraySet<String> expandedPropertyLayoutTrackIds;
    /**
     * Maps a track id to its explicit expanded flag; an absent key means no flag was recorded,
     * which UnexpandedTrackFilter depends on.
     */
    public final ArrayMap<String, Boolean> expandedStates;

    public final boolean spotifyInstalled;

    /**
     * Page size of the last collection, used to turn a bound item's position into a page number; 0
     * disables next-page requests.
     */
    public int spanCount;

    public TrackListAdapter(List<SpotifyTrackItem> tracks, Object child, Context context) {
        super(null, child, false);

        expandedImageTrackIds = new ArraySet<>(0);
        expandedPropertyLayoutTrackIds = new ArraySet<>(0);
        expandedStates = new ArrayMap<>();

        // child must implement all three listener interfaces, or these casts throw
        // ClassCastException during construction.
        expansionListener = (FlexibleAdapter.EndlessScrollListener) child;
        propertyLayoutCallback = (ItemDetailFragment.ItemClickListener) child;
        sectionCallback = (ItemDetailFragment.ItemLongClickListener) child;
        spotifyInstalled = SpotifyAppRemote.isSpotifyInstalled(context);

        CharSequence attributionText = context.getText(R.string.attribution_search_spotify);
        // Annotation click support is optional; a child without AnnotationClickListener keeps the
        // plain attribution text.
        try {
            attributionText = ItemDetailFragment.addAnnotationClicks(attributionText, (ItemDetailFragment.AnnotationClickListener) child);
        } catch (ClassCastException e) {
            // listener does not handle annotation clicks
        }
        addScrollableHeader(new AttributionItem(attributionText));
    }

    /**
     * Joins the class name and each part, after UppercaseMapper.INSTANCE, with dots, e.g.
     * "SAVED_TRACK_IDS" gives "app.spotify.search.TrackListAdapter." followed by the mapped part.
     */
    public static String buildBundleKey(String... parts) {
        Stream prefix = Stream.of(new String[]{TrackListAdapter.class.getName()});
        Stream suffix = Stream.of(parts);
        return TextUtils.join(".",
                Stream.concat(
                        prefix,
                        suffix.map(UppercaseMapper.INSTANCE)
                ).toArray(StringArrayFactory.INSTANCE)
        );
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both id sets are cleared before refilling, so restored ids replace whatever was held
        // before.
        expandedImageTrackIds.clear();
        expandedImageTrackIds.addAll(
                Stream.ofNullable(savedInstanceState.getStringArray(KEY_EXPANDED_IMAGE_TRACK_IDS))
                        .collect(Collectors.toUnmodifiableList())
        );
        expandedPropertyLayoutTrackIds.clear();
        expandedPropertyLayoutTrackIds.addAll(
                Stream.ofNullable(savedInstanceState.getStringArray(KEY_EXPANDED_PROPERTY_LAYOUT_TRACK_IDS))
                        .collect(Collectors.toUnmodifiableList())
        );
        // Holds one boolean per track id as written by onSaveInstanceState; its entries are put
        // into expandedStates on top of existing ones.
        Bundle expandedState = savedInstanceState.getBundle(KEY_SAVED_TRACK_IDS);
        for (String key : expandedState.keySet()) {
            expandedStates.put(key, expandedState.getBoolean(key));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(KEY_EXPANDED_IMAGE_TRACK_IDS, expandedImageTrackIds.toArray(new String[0]));
        outState.putStringArray(KEY_EXPANDED_PROPERTY_LAYOUT_TRACK_IDS, expandedPropertyLayoutTrackIds.toArray(new String[0]));
        // Flags go into a nested Bundle keyed by track id, e.g. {"a"→true} becomes boolean a=true
        // stored under KEY_SAVED_TRACK_IDS.
        Bundle expandedState = new Bundle(expandedStates.size());
        for (int index = 0, size = expandedStates.size(); index < size; ++index) {
            expandedState.putBoolean(expandedStates.keyAt(index), expandedStates.valueAt(index));
        }
        outState.putBundle(KEY_SAVED_TRACK_IDS, expandedState);
    }

    /**
     * Scans every item, header included, comparing only SpotifyTrackItem rows by track id;
     * NO_POSITION (-1) means no row matched.
     */
    public int indexOfTrackUri(String trackUri) {
        int size = getItemCount();
        for (int index = 0; index != size; ++index) {
            IFlexible<?> listItem = getItem(index);
            if (listItem instanceof SpotifyTrackItem) {
                if (trackUri.equals(((SpotifyTrackItem) listItem).track.id))
                    return index;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Returns null when no flag was ever recorded for the id, which differs from an explicit
     * false.
     */
    @Nullable
    public Boolean getExpandedState(String trackId) {
        return expandedStates.getOrDefault(trackId, null);
    }

    @Nullable
    public Boolean setExpandedState(String trackId, boolean state) {
        // The row refreshes only when the effective flag changes, with null counted as false. So
        // null→true and true→false refresh the row, while null→false and true→true do not. The
        // previous flag, or null, is returned.
        Boolean oldState = expandedStates.put(trackId, state);
        if (state != Objects.equals(true, oldState)) {
            int index = indexOfTrackUri(trackId);
            if (index != RecyclerView.NO_POSITION)
                notifyItemRangeChanged(index, 1, null);
        }
        return oldState;
    }

    public void updateTracks(@Nullable PagedLoader.PageCollection<SpotifyAuth.JsonParsers.TrackPage> collection, boolean resetLoader) {
        // A null collection clears the list: the endless target becomes 0, spanCount becomes 0,
        // and a null data set is passed on.
        setEndlessTargetCount(collection == null ? 0 : collection.getTotal());
        spanCount = collection == null ? 0 : collection.getPageSize();
        ArrayList<IFlexible<?>> items = null;
        if (collection != null) {
            // Sized to the collection total; trimToSize below releases slots for pages not yet
            // loaded.
            items = new ArrayList<>(collection.getTotal());
            for (int index = 0, size = collection.pages.size(); index != size; ++index) {
                final SpotifyAuth.JsonParsers.TrackPage trackPage = collection.pages.valueAt(index);
                for (SpotifyAuth.JsonParsers.Track track : trackPage.items) {
                    AbstractFlexibleItem spotifyTrackItem = new SpotifyTrackItem(track, trackPage.offset);
                    // expand the image of the first track that has album images
                    if (expandedImageTrackIds.isEmpty() && items.isEmpty() && isEmpty()) {
                        // The guard holds only for the first track of a pass, and only when no
                        // image is expanded yet and the adapter reports isEmpty(), so at most that
                        // one track is checked for album images.
                        SpotifyAuth.JsonParsers.Album album = track.album;
                        List<SpotifyAuth.JsonParsers.Image> images;
                        if (album == null) {
                            images = null;
                        } else {
                            images = album.images;
                        }
                        if (images != null && !images.isEmpty()) {
                            expandedImageTrackIds.add(track.id);
                        }
                    }
                    // A row is enabled only when the track has a non-null "spotify" entry among
                    // its external URLs.
                    spotifyTrackItem.setEnabled(track.externalUrls.get("spotify") != null);
                    items.add(spotifyTrackItem);
                }
            }
            items.trimToSize();
        }
        updateDataSet(items, resetLoader);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // request the next page once the last loaded item is bound
        if (expansionListener != null && spanCount > 0 && getMainItemCount() != getEndlessTargetCount() && position + 1 == getItemCount()) {
            // Binding continues only while the main item count is short of the endless target, so
            // loading stops once the total is reached. Class.cast requires the last row to be a
            // SpotifyTrackItem. Its position field divided by spanCount gives the page, e.g. 45
            // with spanCount 20 gives section 2.
            int section = SpotifyTrackItem.class.cast(getItem(position)).position / spanCount;
            expansionListener.onLoadMore(position, section);
        }
    }

    public enum ExpandedLayout {
        PROPERTY_LAYOUT
    }

}
