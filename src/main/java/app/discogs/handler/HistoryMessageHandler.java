/*
 * Runs deferred actions for the navigation history fragment on a Handler, choosing the action from
 * msg.what. A search message stores a new query on the pager adapter and refreshes it. A
 * delete-finished message shows a snackbar with the number of entries removed. Both actions do
 * nothing once the fragment's cancellation signal is cancelled.
 */
package app.discogs.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.history.RemoveOldEntriesTask;
import app.util2.SnackbarUtils;

import java.util.Objects;

public final class HistoryMessageHandler implements Handler.Callback {
	@NonNull public final NavigationHistoryFragment owner;

	public HistoryMessageHandler(@NonNull final NavigationHistoryFragment owner) {
		this.owner = owner;
	}

	@Override
	public final boolean handleMessage(final Message msg) {
		final NavigationHistoryFragment owner = this.owner;
		Objects.requireNonNull(owner);
		// msg.what must be a PendingAction ordinal; a value out of range throws an index
		// exception.
		final NavigationHistoryFragment.PendingAction pendingAction = NavigationHistoryFragment.PendingAction.values()[msg.what];
		switch (pendingAction) {
			case APPLY_SEARCH_NOW-> {
				if (!owner.cancellationSignal.isCanceled()) {
					final String query = (String)msg.obj;
					final NavigationPagerAdapter pagerAdapter = owner.pagerAdapter;
					// An unchanged query, including null on both sides, skips the refresh.
					if (!Objects.equals(query, pagerAdapter.searchQuery)) {
						pagerAdapter.searchQuery = query;
						// change notifications stay off while the adapter refreshes
						try {
							// The finally block turns filterEnabled back on even if the refresh
							// throws.
							pagerAdapter.filterEnabled = false;
							//noinspection CheckResult
							pagerAdapter.notifyDataSetChanged();
						} finally {
							pagerAdapter.filterEnabled = true;
						}
					}
				}
			}
			case ON_FINISH_DELETE_SEGMENTS -> {
				if (!owner.cancellationSignal.isCanceled()) {
					final RemoveOldEntriesTask.DeleteResult deleteResult = (RemoveOldEntriesTask.DeleteResult)msg.obj;
					final View rootView = owner.getAnchorView();
					// Without an anchor view, no snackbar is shown.
					if (rootView != null) {
						// A null result counts as 0. The count both picks the plural form and
						// fills the placeholder, so 3 gives the plural form showing 3.
						final int deletedCount = deleteResult == null ? 0 : deleteResult.deletedCount;
						final Context context = owner.requireContext();
						final Snackbar snackbar = Snackbar.make(rootView, context.getResources().getQuantityString(R.plurals.snackbar_navigation_history_cleared, deletedCount, deletedCount), BaseTransientBottomBar.LENGTH_LONG);
						SnackbarUtils.setAnchorView(snackbar, R.id.system_window_inset_bottom);
						SnackbarUtils.setAnchorGravity(snackbar, Gravity.BOTTOM);
						snackbar.show();
					}
				}
			}
			// Any other action is not expected on this handler.
			default -> throw new IllegalStateException();
		}
		return true;
	}
}
