/*
 * Shows a dialog fragment with a collapsing app bar over a banner image, a tiled background,
 * optional header content and bottom buttons. onCreateDialog builds a no-title AppCompatDialog
 * whose key events go to onKey. onViewCreated then looks up the views, fills them from the
 * createHeaderContent and createBottomButtons hooks, and registers the banner and offset
 * listeners, which onDestroyView later removes, so it must run first. Any banner change through
 * BannerTarget calls updateScrim, which redraws the gradient over the banner. Expanding a search
 * item hides the other menu items and collapses the app bar, handleIntent copies a search query
 * into it, and the back key collapses it before popping child fragments.
 */
package app.dialog2;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.util2.EmptyArrays;
import app.util2.ViewUtils2;
import app.media.IntentHandler;
import com.dalrato.wfmu.material.appbar.AppBarLayout2;
import com.dalrato.wfmu.widget.ForegroundImageView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import com.bumptech.glide.load.DecodeFormat;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;

import java.util.concurrent.CopyOnWriteArrayList;

import com.annimon.stream.Stream;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import com.bumptech.glide.request.transition.Transition;

public abstract class AppBarDialogFragment extends BaseRevealFragment
	implements MenuItem.OnActionExpandListener,
	           DialogInterface.OnKeyListener, IntentHandler {

	/**
	 * Acts only while a menu item is expanded and its action view is a SearchView; the query is
	 * set without submitting, and true tells the caller the intent was consumed.
	 */
	@Override
	public boolean handleIntent(Intent intent) {
		final MenuItem searchMenuItem = this.searchMenuItem;
		final View searchActionView = searchMenuItem == null ? null
			: searchMenuItem.getActionView();
		if (searchActionView instanceof SearchView) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			final SearchView searchView = (SearchView) searchActionView;
			searchView.setQuery(query, false);
			return true;
		}
		return false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getTheme returns the style set in onCreate, and the no-title feature is requested before
		// any content is added, as Window requires.
		final Dialog dialog = new AppCompatDialog(getContext(), getTheme());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnKeyListener(this);
		return dialog;
	}

	/**
	 * The view fields below are assigned in onViewCreated and set to null in onDestroyView, so
	 * they are null outside that span.
	 */
	public CoordinatorLayout coordinator;
	public ConstraintLayout bannerContainer;
	public View tiledBackground;
	public BannerTarget bannerTarget;
	public View toolbarContent;
	public TextView collapsedTitle;
	public TextView collapsedSubtitle;
	public LinearLayout bottomButtons;
	public FloatingActionButton fab;
	public FrameLayout headerContainer;

	public AppBarLayout2 appBar;
	public CollapsingToolbarLayout collapsingToolbar;
	public Toolbar toolbar;

	public MaterialCardView contentCard;
	/**
	 * Read in onCreate and used by AppBarOffsetListener to scale the banner's parallax shift.
	 */
	public float parallaxMultiplier;
	/**
	 * Stays 0 until setScrimColor is called, and becomes the bottom gradient stop in updateScrim.
	 */
	public int scrimColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parallaxMultiplier =
			ResourcesCompat.getFloat(requireContext().getResources(), R.dimen.parallax_multiplier_back);
		// Style 1 is DialogFragment.STYLE_NO_TITLE.
		setStyle(1, R.style.AppDialogTheme);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuCompat.setGroupDividerEnabled(menu, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	               ViewGroup container,
	               Bundle savedInstanceState) {
		// The layout must contain every id that onViewCreated looks up, because requireViewById
		// throws when an id is missing.
		return inflater.inflate(R.layout.dialog_app_bar_default, container, false);
	}

	/**
	 * Tears down what onViewCreated set up. Toolbar and bannerTarget are used without null checks, so onViewCreated must
	 * have run.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		final AppBarLayout appBar = this.appBar;
		if (appBar != null) {
			appBar.removeOnOffsetChangedListener(offsetListener);
			this.appBar = null;
		}
		collapsingToolbar = null;
		contentCard = null;
		final Toolbar toolbar = this.toolbar;
		toolbar.setNavigationOnClickListener(null);

		this.toolbar = null;

		final BannerTarget bannerTarget = this.bannerTarget;
		bannerTarget.listeners.remove(BANNER_LISTENER);
		bannerContainer = null;
		tiledBackground = null;
		this.bannerTarget = null;
		collapsedTitle = null;
		collapsedSubtitle = null;
		toolbarContent = null;
		bottomButtons = null;
		fab = null;
		headerContainer = null;

		coordinator = null;
	}

	/**
	 * Hook for subclasses. A null result adds no buttons, and each returned view is passed with
	 * its index to ChildViewAdder.
	 */
	public View[] createBottomButtons(LayoutInflater inflater,
	                                  ViewGroup container,
	                                  Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Hook for subclasses. A non-null result is added to headerContainer.
	 */
	public View createHeaderContent(LayoutInflater inflater,
	                                ViewGroup container,
	                                Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Route into associated Activity
		requireActivity().onCreateContextMenu(menu, v, menuInfo);
		// Runs after the activity has filled the menu, so its groups get dividers too.
		MenuCompat.setGroupDividerEnabled(menu, true);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the key listener that onCreateDialog set.
		super.onDismiss(dialog);
		// Detach from listener
		if (dialog instanceof Dialog) {
			((Dialog) dialog).setOnKeyListener(null);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Both the down and up events of the back key reach handleBackKey, but only ACTION_UP can
		// be consumed there.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return handleBackKey(event, false);
		}
		return false;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Clearing this field makes handleIntent and handleBackKey treat search as closed.
		searchMenuItem = null;
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		final MenuItem searchMenuItem = this.searchMenuItem;
		// Only one item stays expanded: a different item that is already open is collapsed before
		// the new one is recorded.
		if (searchMenuItem != null && item.getItemId() != searchMenuItem.getItemId()) {
			searchMenuItem.collapseActionView();
		}
		this.searchMenuItem = item;

		final Toolbar toolbar = this.toolbar;
		final Menu menu = toolbar == null ? null : toolbar.getMenu();
		// Hide all other menu items
		if (menu != null) {
			final int searchMenuItemId = item.getItemId();
			// Every item whose id differs from the expanded item's id is hidden; the expanded item
			// keeps its visibility.
			final MenuItemIdPredicate isSearchMenuItem = new MenuItemIdPredicate(searchMenuItemId);
			final int size = menu.size();
			for (int i = 0; i < size; i++) {
				final MenuItem menuItem = menu.getItem(i);
				if (!isSearchMenuItem.test(menuItem)) {
					menuItem.setVisible(false);
				}
			}
		}

		// Adjust the app bar when the action view is a SearchView
		final View actionView = this.searchMenuItem.getActionView();
		if (actionView instanceof SearchView) {
			final AppBarLayout appBar = this.appBar;
			if (appBar != null) {
				// Collapses with animation so the search field sits in the collapsed toolbar.
				appBar.setExpanded(false, true);
			}
		}
		return true;
	}

// ------------------------
// region: AppBar menus
// ------------------------

	public MenuItem searchMenuItem;

// ------------------------
// endregion: AppBar menus
// ------------------------

	public void invalidateOptionsMenu() {
	}

	/**
	 * Starts true and is flipped by AppBarOffsetListener only when the collapsed state changes,
	 * which keeps the fade animations from restarting on every offset.
	 */
	public boolean titleCollapsed = true;
	/**
	 * A single instance per fragment, so the removal in onDestroyView matches the registration in
	 * onViewCreated.
	 */
	public final AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarOffsetListener(this);

	/**
	 * Created once per instance, so the same reference can be added and then removed in onDestroyView.
	 */
	public final BannerTarget.BannerListener BANNER_LISTENER = new BannerTarget.BannerListener() {
		@Override
		public void onBannerChanged(BannerTarget target) {
			// Refresh the scrim whenever the banner changes
			updateScrim();
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Start the entrance reveal on the first layout
		if (!animateEntrance) {
			// animateEntrance is false until the entrance reveal has run; it is restored from
			// saved state, so a recreated fragment does not reveal again.
			view.addOnLayoutChangeListener(new RevealLayoutListener(this, view));
		}

		final CoordinatorLayout coordinator =
			this.coordinator = (CoordinatorLayout) ViewCompat.requireViewById(view, R.id.coordinator);

		// The lookups are nested: the toolbar is found inside collapsingToolbar and toolbarContent
		// inside the toolbar, so this order is required.
		this.appBar = (AppBarLayout2) ViewCompat.requireViewById(view, R.id.app_bar);
		this.contentCard = (MaterialCardView) ViewCompat.requireViewById(view, R.id.container_content);
		this.collapsingToolbar =
			(CollapsingToolbarLayout) ViewCompat.requireViewById(appBar, R.id.collapsing_toolbar);
		this.headerContainer =
			(FrameLayout) ViewCompat.requireViewById(this.collapsingToolbar, R.id.container_header_expanded);
		this.toolbar = (Toolbar) ViewCompat.requireViewById(collapsingToolbar, R.id.toolbar);
		this.bannerContainer = (ConstraintLayout) ViewCompat.requireViewById(coordinator, R.id.banner_container);
		this.tiledBackground = ViewCompat.requireViewById(coordinator, R.id.tiled_background);
		this.toolbarContent = ViewCompat.requireViewById(toolbar, R.id.content_toolbar);
		this.collapsedTitle = (TextView) ViewCompat.requireViewById(toolbarContent, R.id.collapsed_title);
		this.collapsedSubtitle = (TextView) ViewCompat.requireViewById(toolbarContent, R.id.collapsed_subtitle);
		this.bottomButtons = (LinearLayout) ViewCompat.requireViewById(view, R.id.bottom_buttons);
		this.fab = (FloatingActionButton) ViewCompat.requireViewById(view, R.id.primary_floating_action_button);

		final CollapsingToolbarLayout collapsingToolbar =
			this.collapsingToolbar;
		// Raises the scrim trigger by one pixel, for example from 200 to 201; AppBarOffsetListener
		// uses this value as its collapse threshold.
		collapsingToolbar.setScrimVisibleHeightTrigger(collapsingToolbar.getScrimVisibleHeightTrigger() + 1);
		final Drawable statusBarScrim = collapsingToolbar.getContentScrim();
		if (statusBarScrim != null) {
			// mutate keeps the tint from spreading to other users of the same drawable state.
			statusBarScrim.mutate().setTintList(tiledBackground.getBackgroundTintList());
		}

		this.bannerTarget = new BannerTarget((ForegroundImageView) ViewCompat.requireViewById(coordinator, R.id.banner));
		// addIfAbsent prevents a second registration if the view is created again before being
		// destroyed.
		bannerTarget.listeners.addIfAbsent(BANNER_LISTENER);

		final LayoutInflater headerInflater = LayoutInflater.from(headerContainer.getContext());
		final View headerContent = createHeaderContent(headerInflater, headerContainer, savedInstanceState);
		if (headerContent != null)
			headerContainer.addView(headerContent);

		final LayoutInflater buttonsInflater = LayoutInflater.from(bottomButtons.getContext());
		// ofNullable gives an empty stream for a null array, and indices start at 0 with step 1.
		Stream.ofNullable(createBottomButtons(buttonsInflater, this.bottomButtons, savedInstanceState))
			.forEachIndexed(0, 1, new ChildViewAdder(this));

		final Context context = requireContext();
		final Drawable tileDrawable =
			AppCompatResources.getDrawable(context, R.drawable.ic_wfmu_tile_dog_cow_woof_moo_200dp);

		if (tileDrawable != null) {
			// A black tint with SRC_OUT fills the areas where the icon is transparent and clears
			// the icon's own shape. The result is then repeated over the tile background colour.
			tileDrawable.setTint(Color.BLACK);
			tileDrawable.setTintMode(PorterDuff.Mode.SRC_OUT);

			final Drawable tiledBackground = ViewUtils2.toRepeatingBitmapDrawable(
				tileDrawable,
				context.getResources(),
				DecodeFormat.PREFER_ARGB_8888,
				ContextCompat.getColor(context, R.color.ic_wfmu_tile_dog_cow_woof_moo_background),
				null);
			this.tiledBackground.setBackground(tiledBackground);
		}

		// Paired with the removal in onDestroyView.
		if (appBar != null)
			appBar.addOnOffsetChangedListener(offsetListener);
		// The navigation button is wired here and unset in onDestroyView.
		toolbar.setNavigationOnClickListener(new RevealClickListener(this));
		invalidateOptionsMenu();
	}

	/**
	 * Back is handled in priority order: first an expanded action view, then the child back stack.
	 * Returning false lets the dialog run its default back handling. The flag chooses a
	 * synchronous pop, and onKey always passes false.
	 */
	public boolean handleBackKey(KeyEvent event, boolean outOfMemory) {
		final int action = event.getAction();
		if (action == KeyEvent.ACTION_UP) {
			final MenuItem searchMenuItem = this.searchMenuItem;
			if (searchMenuItem != null) {
				searchMenuItem.collapseActionView();
				return true;
			}

			final FragmentManager fm = getChildFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				if (outOfMemory) {
					fm.popBackStackImmediate();
				} else {
					fm.popBackStack();
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Both the tiled background and the collapsing toolbar's content scrim take the same colour.
	 */
	public void setScrimColor(int scrimColor) {
		this.scrimColor = scrimColor;
		// Views may already be null after onDestroyView, hence the checks.
		if (tiledBackground != null)
			tiledBackground.setBackgroundTintList(ColorStateList.valueOf(scrimColor));
		updateScrim();
		final Drawable statusBarScrim = collapsingToolbar == null ? null
			: collapsingToolbar.getContentScrim();
		if (statusBarScrim != null)
			statusBarScrim.mutate().setTint(scrimColor);
	}

	/**
	 * Returns early when the fragment has no context. It dereferences bannerTarget, so
	 * onViewCreated must already have created it.
	 */
	public void updateScrim() {
		final Context context = getContext();
		if (context == null) return;

		// A null current drawable means no banner is loaded, so the scrims are removed instead of
		// drawn.
		final boolean noBanner = bannerTarget.getCurrentDrawable() == null;

		// Tint bottom only on API >= Marshmallow
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final ViewGroup bannerContainer = this.bannerContainer;
			if (bannerContainer != null)
				bannerContainer.setForeground(noBanner
					? null
					: AppCompatResources.getDrawable(context, R.drawable.shape_scrim_vertical_lighten));
		}
		// Set programmatic gradient
		final ForegroundImageView banner = (ForegroundImageView) bannerTarget.getView();
		final Drawable foreground = banner.getForegroundCompat();
		if (noBanner) {
			if (foreground != null)
				banner.setForegroundCompat(null);
		} else {
			final GradientDrawable gradient;
			final boolean hasForegroundGradient;
			// An existing gradient is mutated and reused, so repeated calls do not install a new
			// foreground each time.
			if (foreground instanceof GradientDrawable) {
				gradient = (GradientDrawable) foreground.mutate();
				hasForegroundGradient = true;
			} else {
				gradient = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, EmptyArrays.EMPTY_INTS);
				hasForegroundGradient = false;
			}
			// The four stops are evenly spaced at 0, 1/3, 2/3 and 1. The top third is clear, it
			// darkens by two thirds, and it ends at scrimColor at the bottom edge.
			gradient.setColors(new int[]{
				Color.TRANSPARENT,
				Color.TRANSPARENT,
				ContextCompat.getColor(context, R.color.scrim_app_bar_banner_dark),
				scrimColor});
			gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
			if (!hasForegroundGradient)
				banner.setForegroundCompat(gradient);
		}
	}

	/**
	 * Glide image target that notifies its listeners after both a direct setDrawable and a
	 * finished load. The CopyOnWriteArrayList lets listeners be added or removed while a
	 * notification loop is running.
	 */
	public static final class BannerTarget extends DrawableImageViewTarget {
		public final CopyOnWriteArrayList<BannerTarget.BannerListener> listeners =
			new CopyOnWriteArrayList<>();

		public BannerTarget(ForegroundImageView view) {
			super(view);
		}

		@Override
		public void setDrawable(Drawable defaultDrawable) {
			((ImageView) view).setImageDrawable(defaultDrawable);

			for (final BannerListener listener : listeners) {
				listener.onBannerChanged(this);
			}
		}

		@Override
		public void onResourceReady(Drawable r2, Transition animationFactory) {
			super.onResourceReady((Drawable) r2, animationFactory);
			for (final BannerListener listener : listeners) {
				listener.onBannerChanged(this);
			}
		}

		public interface BannerListener {
			void onBannerChanged(BannerTarget target);
		}
	}
}
