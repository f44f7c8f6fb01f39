/*
 * Maps a view to the parent that SnackbarUtils.findSuitableParent chooses, passing true as its
 * flag, through one shared INSTANCE.
 */
package app.playlist4;

import android.view.View;

import app.util2.SnackbarUtils;

import com.annimon.stream.function.Function;

public final class ViewHierarchyMapper implements Function<View, View> {

	public static final ViewHierarchyMapper INSTANCE = new ViewHierarchyMapper();

	@Override
	public View apply(View view) {
		return SnackbarUtils.findSuitableParent(view, true);
	}

}
