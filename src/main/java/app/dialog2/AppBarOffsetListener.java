/*
 * Follows app bar scrolling for an AppBarDialogFragment: it shifts the banner for parallax, then
 * compares the remaining scroll height in dp with the collapsing toolbar's scrim trigger. When
 * that comparison flips, it fades the expanded header and the toolbar content in opposite
 * directions.
 */
package app.dialog2;

import android.content.Context;
import android.widget.ImageView;

import com.google.android.material.appbar.AppBarLayout;

import app.util.AppHelpers;

public final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
	public final AppBarDialogFragment fragment;

	public AppBarOffsetListener(AppBarDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onOffsetChanged(final AppBarLayout appBarLayout,
	                    int verticalOffset) {
		final AppBarDialogFragment fragment = this.fragment;
		// Parallax: the banner follows the app bar offset scaled by (1 - multiplier)
		final ImageView banner = (ImageView) fragment.bannerTarget.getView();
		final float parallaxMultiplier = fragment.parallaxMultiplier;
		// verticalOffset runs from 0 down to minus the total scroll range. With an offset of -100
		// and a multiplier of 0.5, the banner moves -50.
		banner.setTranslationY(verticalOffset * (1f - parallaxMultiplier));

		boolean collapsed;

		/*
			Show collapsed title
			-----------------
			Swap "child" views
		 */

		final Context context = fragment.requireContext();
		final int scrimTriggerOpenDp =
			(int) AppHelpers.pxToDp(
				context,
				fragment.collapsingToolbar.getScrimVisibleHeightTrigger());

		// Total range plus offset is the height still left to scroll; for a range of 300 and an
		// offset of -100, 200 px is converted to dp and compared with the trigger.
		collapsed =
			AppHelpers.pxToDp(context, appBarLayout.getTotalScrollRange() + verticalOffset)
				> scrimTriggerOpenDp;

		// Animations start only on a change of state, not on every offset callback.
		if (fragment.titleCollapsed != collapsed) {
			fragment.titleCollapsed = collapsed;
			fragment.headerContainer.animate()
				.withLayer()
				.alpha(collapsed ? 1f : 0f);
			fragment.toolbarContent.animate()
				.withLayer()
				.alpha(collapsed ? 0f : 1f);
		}

	}

}
