/*
 * Click handler that toggles a result row between expanded and collapsed. It adds or removes the
 * row's release id in the adapter's expandedEntryIds set, then rebinds that row with an EXPANDED
 * or COLLAPSED payload for a partial update.
 */
package app.collection;

import android.view.View;
import discogs.DiscogsRequests;
import eu.davidea.flexibleadapter.Payload;
import java.util.EnumSet;

public final class ExpandToggleClickListener implements View.OnClickListener {
	public final DiscogsResultItem.ViewHolder holder;

	@Override
	public final void onClick(View v) {
		DiscogsResultItem.ViewHolder holder = this.holder;
		DiscogsResultsAdapter adapter = (DiscogsResultsAdapter) holder.getBindingAdapter();
		long releaseId = ((DiscogsResultItem) adapter.getItem(holder.getFlexibleAdapterPosition())).item.releaseId;
		boolean changed;
		Long key = releaseId;
		// The direction is read from the set before the set changes, and it drives both the set
		// update and the payload.
		boolean expand = !adapter.expandedEntryIds.contains(releaseId);
		if (expand) {
			changed = adapter.expandedEntryIds.add(key);
		} else {
			changed = adapter.expandedEntryIds.remove(key);
		}
		// If the set did not change, nothing is redrawn.
		if (changed) {
			// The row is looked up again across every release type rather than reusing the clicked
			// position. A result of -1 means the row is no longer listed.
			int position = adapter.findReleasePosition(releaseId, EnumSet.allOf(DiscogsRequests.ModelParsers.Release.ReleaseType.class));
			if (position !=  -1) {
				adapter.notifyItemChanged(position, expand ? Payload.EXPANDED : Payload.COLLAPSED);
			}
		}
	}

	public ExpandToggleClickListener(final DiscogsResultItem.ViewHolder holder) {
		super();
		this.holder = holder;
	}
}
