/*
 * Toggles a track's artwork between expanded and collapsed by adding or removing its ID in the
 * adapter's expandedImageTrackIds set. It then rebinds that row with an EXPANDED or COLLAPSED
 * payload.
 */
package app.spotify.search;

import android.view.View;

import androidx.collection.ArraySet;
import eu.davidea.flexibleadapter.Payload;

public final class ExpandToggleClickHandler implements View.OnClickListener {
    public final SpotifyTrackItem.ViewHolder holder;

    public ExpandToggleClickHandler(SpotifyTrackItem.ViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        final SpotifyTrackItem.ViewHolder holder = this.holder;
        final TrackListAdapter adapter = (TrackListAdapter) holder.getBindingAdapter();
        final String trackId = SpotifyTrackItem.class.cast(adapter.getItem(holder.getFlexibleAdapterPosition())).track.id;
        // expanded holds the state to switch to: it is true when the ID is absent now, and it must
        // be read before the set changes.
        final boolean expanded = adapter.expandedImageTrackIds.indexOf(trackId) < 0;
        final ArraySet<String> ids = adapter.expandedImageTrackIds;

        // Only notify the adapter if the set changed.
        if (((expanded) ? ids.add(trackId) : ids.remove(trackId))) {
            final int trackUriIndex = adapter.indexOfTrackUri(trackId);

            // indexOfTrackUri returns -1 when no row holds the track, and then no rebind is sent.
            if (trackUriIndex != -1) {
                adapter.notifyItemChanged(
                    trackUriIndex,
                    expanded ? Payload.EXPANDED : Payload.COLLAPSED
                );
            }
        }
    }
}
