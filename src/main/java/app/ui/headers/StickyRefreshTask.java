/*
 * Runnable that rebinds the previous and new sticky header positions with the STICKY payload.
 * SubheaderItem then only updates its divider and background level instead of doing a full bind.
 */
package app.ui.headers;

import androidx.recyclerview.widget.RecyclerView;

public final class StickyRefreshTask implements Runnable {
	@Override
	public final void run() {
		RecyclerView.Adapter adapter = this.adapter;
		int fromPosition = this.fromPosition, toPosition = this.toPosition;
		
		final StickyHeaderAdapter.RefreshPayload payload = StickyHeaderAdapter.RefreshPayload.STICKY;
		// -1 stands for no position and is skipped.
		if(fromPosition != -1) {
			adapter.notifyItemRangeChanged(fromPosition, 1, payload);
		}
		// When both positions are equal, e.g. 4 and 4, only one notification is sent.
		if(toPosition != -1 && fromPosition != toPosition) {
			adapter.notifyItemRangeChanged(toPosition, 1, payload);
		}
	}
	
	public final StickyHeaderAdapter adapter;
	public final int fromPosition;
	public final int toPosition;
	
	public StickyRefreshTask(final StickyHeaderAdapter adapter, final int fromPosition, final int toPosition) {
		this.adapter = adapter;
		this.fromPosition = fromPosition;
		this.toPosition = toPosition;
	}
}
