/*
 * Stores the index the user picks in a dialog on the owning clear-history fragment, where it stays
 * until a later pick overwrites it.
 */
package app.discogs.handler;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
	@NonNull public final ClearHistoryDialogFragment owner;

	public ChoiceClickListener(@NonNull final ClearHistoryDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.owner.selectedIndex = which;
	}
}
