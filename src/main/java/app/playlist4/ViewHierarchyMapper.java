package app.playlist4;

import android.view.View;

import app.util2.SnackbarUtils;

import util.function.i_2;

public final class ViewHierarchyMapper implements i_2<View, View> {

	public static final ViewHierarchyMapper INSTANCE = new ViewHierarchyMapper();

	/**
	 * Delegates to SnackbarUtils.findSuitableParent, always with the flag true.
	 */
	@Override
	public View apply(View view) {
		return SnackbarUtils.findSuitableParent(view, true);
	}

}
