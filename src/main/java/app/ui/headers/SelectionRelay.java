/*
 * Sticky-header listener that relays each change notification to the adapter's listeners list.
 * When sticky handling is on, it also posts a StickyRefreshTask to the RecyclerView so the old and
 * new sticky headers rebind.
 */
package app.ui.headers;

import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class SelectionRelay implements FlexibleAdapter.OnStickyHeaderChangeListener {
	@Override
	public final void onStickyHeaderChange(final int fromPosition, final int toPosition) {
		// -1 means no header, so a change between two -1 positions posts nothing; the listeners
		// are still notified either way.
		if(adapter.stickyEnabled && (fromPosition != -1 || toPosition != -1)) {
			// refresh headers
			ViewGroup viewGroup = adapter.getRecyclerView();
			if(viewGroup != null) {
				viewGroup.post(new StickyRefreshTask(adapter, fromPosition, toPosition));
			}
		}
		
		// listeners is a CopyOnWriteArrayList, so removing a listener during this loop does not
		// disturb the iteration.
		for(Object listener : adapter.listeners) {
			((FlexibleAdapter.OnStickyHeaderChangeListener) listener).onStickyHeaderChange(fromPosition, toPosition);
		}
	}
	
	public final StickyHeaderAdapter adapter;
	
	public SelectionRelay(final StickyHeaderAdapter adapter) {
		this.adapter = adapter;
	}
}
