/*
 * Shows one playlist's segments in a recycler view as a list or a grid, loads them through a
 * loader built from the fragment arguments, and lets the user filter them with a search view or
 * reload them with a swipe. Arguments go through buildArgs into onCreateLoader, which builds a
 * SegmentsParser with cache rules; onLoadFinished turns each segment into an item with ItemFactory
 * and submits the items to the adapter. Adapter and content changes then call loadSegments, which
 * runs a SegmentLookupTask whose results come back through the handler. The adapter lives from
 * onCreate to onDestroy, while the view fields live only from onViewCreated to onDestroyView, so
 * callbacks null-check them. Clicks, context menus and filter expansion go to a SegmentsHost taken
 * from the hosting object or the parent fragment.
 */
package app.segments;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.dalrato.wfmu.content.WFMUContentProvider;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.AutoSpanSmoothScrollGridLayoutManager;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.IFlexible;

import app.dialog2.HomePagesLoader;

import java.util.concurrent.TimeUnit;

import app.archive.segments.ProviderBatchOps.SegmentLookupTask;

import androidx.core.view.ViewCompat;

import app.feed2.SegmentsParser;

import app.util2.ViewUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils2;

import app.util.AppHelpers;

import org.threeten.bp.Duration;

import androidx.preference.PreferenceManager;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;

import data.provider.ProviderContract;

import app.feed.NetworkLoader;

import app.actionbar.VisibilityBinder;

import app.ui.headers.StickyHeaderAdapter;

import dialog.DismissableCheck;

import app.menu.MenuUtils;


public final class SegmentsFragment
	extends HomePagesLoader
	implements androidx.loader.app.LoaderManager.LoaderCallbacks<SegmentsParser.SegmentList>,
	eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener,
	app.ui.headers.StickyHeaderAdapter.AttachListener,
	androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener,
	androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnChildScrollUpCallback,
	ViewPager.OnPageChangeListener,
	androidx.appcompat.widget.SearchView.OnQueryTextListener,
	android.content.SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Fallback for the layout preference; 0 means list mode and any other stored value means grid
	 * mode.
	 */
	public static final int DEFAULT_INT = 0;

	/**
	 * Shared by every SegmentLookupTask this fragment starts; once onDestroy cancels it,
	 * loadSegments returns null and tasks already running see the cancellation.
	 */
	public final CancellationSignal cancellationSignal = new CancellationSignal();

	/**
	 * Receives lookup results (callback code 0) through ResultHandler and also runs
	 * contentObserver callbacks; its pending messages are dropped in onDestroyView and onDestroy.
	 */
	public final Handler handler = new Handler(new ResultHandler(SegmentsFragment.this));

	/**
	 * Null when neither the host nor the parent fragment implements SegmentsHost, so every use
	 * checks it first.
	 */
	public SegmentsHost host;

	public VisibilityBinder emptyViewController;
	public EmptyFrameLayout emptyDataView;
	public EmptyFrameLayout emptyFilterView;
	public PlaylistSegmentAdapter adapter;
	public FlexibleRecyclerView recyclerView;
	public SwipeRefreshLayout refreshLayout;
	/**
	 * Set once the adapter is attached in onAttached, so the attach, state restore and first
	 * lookup there run only once per fragment instance.
	 */
	public boolean adapterAttached;
	/**
	 * Saved adapter state kept from onCreate until onAttached restores it into the attached
	 * adapter and clears it.
	 */
	public Bundle adapterState;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// The hosting object is checked before the parent fragment; the first one that is a
		// SegmentsHost wins.
		host = Stream.of(getHost(), getParentFragment())
			.select(SegmentsHost.class)
			.findFirst()
			.orElse(null);
	}

	@Override
	public void onHiddenChanged(final boolean hidden) {
		// Hiding changes isVisible(), one of the conditions updateLoaderEnabled checks.
		updateLoaderEnabled();
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && getActivity() != null) {
			final LoaderManager lm = LoaderManager.getInstance(this);
			final Loader<SegmentsParser.SegmentList> loader = lm.getLoader(0);
			// initLoader would reuse an existing loader 0 anyway; this only creates or re-inits it
			// when none exists or it is stopped, and only while attached to an activity.
			if (loader == null || !loader.isStarted()) {
				lm.initLoader(0, buildArgs(), this);
			}
		}

		if (isVisibleToUser && recyclerView != null) {
			ViewUtils.nudgeScrollBars(recyclerView);
		}
		// Runs on every hint change, so a loader created just above can be stopped again at once,
		// for example for an archived playlist.
		updateLoaderEnabled();
	}

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);

		if (savedState != null) {
			// Not applied here because the adapter has no recycler yet; onAttached restores it.
			adapterState = savedState.getBundle("ADAPTER_STATE");
		}

		final Context context = requireContext();
		final Bundle arguments = getArguments();

		// Create new adapter
		adapter = new PlaylistSegmentAdapter(
			null,
			this,
			context,
			arguments.getBoolean("REQUIRE_SEGMENT_START_OFFSET", false));
		adapter.rangeStart = (Integer) arguments.get("ARCHIVE_ID");
		adapter.rangeEnd = (Integer) arguments.get("EPISODE_ID");
		// Live mode follows the same ONGOING argument the loader uses.
		adapter.liveMode = isOngoing();

		// Unregistered in onDestroy; it triggers segment lookups on full changes and on top
		// insertions in ongoing playlists.
		adapter.registerAdapterDataObserver(adapterObserver);
		adapter.setDisplayHeadersAtStartUp(true);

		// With notifyForDescendants set to true, changes to any URI under the bookmarks URI reach
		// contentObserver too.
		context.getContentResolver().registerContentObserver(
			ProviderContract.SegmentBookmarks.CONTENT_URI,
			true,
			contentObserver);

		setMenuVisibility(false);
	}

	/**
	 * Swipe refresh is disabled while a filter is active. Only typing with a non-empty filter is
	 * debounced; clearing or restoring a filter applies at once. Example: with
	 * debounce_filter_items at 300, typing filters after 300 ms, while 0 filters immediately.
	 */
	public final void applyFilter(final boolean fromUserInput) {
		final boolean filterActive = adapter.hasFilter();
		refreshLayout.setEnabled(!filterActive);

		if (!fromUserInput || !filterActive) {
			adapter.filterItems();
		} else {
			final Resources resources = getResources();
			final int delayMillis = resources.getInteger(R.integer.debounce_filter_items);
			if (delayMillis == 0) {
				adapter.filterItems();
			} else {
				adapter.filterItems(delayMillis);
			}
		}
	}

	public final Bundle buildArgs() {
		// Sized for its two keys; FORCE_NETWORK_RESPONSE is left out, so onCreateLoader reads it
		// as false except after reloadSegments.
		final Bundle args = new Bundle(2);
		args.putParcelable("URI", getArguments().getParcelable("URI"));
		args.putBoolean("ONGOING", isOngoing());
		return args;
	}

	@Override
	public Loader<SegmentsParser.SegmentList> onCreateLoader(final int id, final Bundle args) {
		final Uri uri = args.getParcelable("URI");
		final boolean ongoing = args.getBoolean("ONGOING");
		final boolean forceNetworkResponse = args.getBoolean("FORCE_NETWORK_RESPONSE");

		// HttpUrl.parse yields null when the URI string is not an http or https URL.
		final HttpUrl httpUrl = HttpUrl.parse(uri.toString());

		final SegmentsParser.PlaylistType type;
		type = ongoing
			? SegmentsParser.PlaylistType.ONGOING
			: SegmentsParser.PlaylistType.ARCHIVE;

		final SegmentsParser loader = new SegmentsParser(requireContext(), httpUrl, type);

		if (forceNetworkResponse) {
			// Bypasses the cache only for explicit reloads, since buildArgs never sets this flag.
			loader.freshCacheControl = CacheControl.FORCE_NETWORK;
		}

		final Resources resources = getResources();
		final Duration maximumStale;
		// Each playlist type has its own staleness limit in seconds; for example a resource value
		// of 600 accepts cached responses up to ten minutes past expiry.
		switch (type) {
		case ARCHIVE:
			maximumStale = Duration.ofSeconds(resources.getInteger(R.integer.max_stale_response_segments_archive));
			break;
		case ONGOING:
			maximumStale = Duration.ofSeconds(resources.getInteger(R.integer.max_stale_response_segments_ongoing));
			break;
		default:
			throw new IllegalStateException();
		}

		// A zero limit leaves staleCacheControl unset, so no stale response is allowed for that
		// type.
		if (!maximumStale.isZero()) {
			final CacheControl.Builder builder = new CacheControl.Builder();
			builder.maxStale((int) maximumStale.getSeconds(), TimeUnit.SECONDS);
			loader.staleCacheControl = builder.build();
		}

		// Configure force load period (ongoing playlist only)
		if (ongoing) {
			final Duration period = Duration.ofSeconds(resources.getInteger(R.integer.segments_force_load_period));
			// The period is applied and a refresh scheduled only when it differs from the loader's
			// current retryPolicy.
			if (!period.equals(loader.retryPolicy)) {
				loader.retryPolicy = period;
				loader.scheduleRefresh();
			}
		}

		return loader;
	}

	public final boolean isOngoing() {
		return getArguments().getBoolean("ONGOING");
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Kept so onDestroyView can detach the filter item's action view and listener.
		optionsMenu = menu;

		// Inflate main menu
		inflater.inflate(R.menu.fragment_segments_episode, menu);

		// Tint menu icons
		final Context context = requireContext();
		AppHelpers.tintMenuForActionBar(context, menu, R.id.filter);

		// Prepare filter item/SearchView
		final MenuItem searchItem = menu.findItem(R.id.filter);
		// Expansion and collapse are allowed when no host is present; otherwise the host decides.
		// A permitted collapse also clears the filter, and applyFilter(false) then runs it without
		// debounce.
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(final MenuItem menuItem) {
				final boolean rc;
				final MenuItem.OnActionExpandListener l = host;
				rc = l == null || l.onMenuItemActionExpand(menuItem);
				return rc;
			}

			@Override
			public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
				final boolean rc;
				final MenuItem.OnActionExpandListener l = host;
				rc = l == null || l.onMenuItemActionCollapse(menuItem);
				if (rc) {
					adapter.setFilter(null);
					applyFilter(false);
				}
				return rc;
			}
		});
		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		searchView.setQueryHint(getString(R.string.filter_playlist));
		searchView.setSubmitButtonEnabled(false);

		// Searchable info is attached only when the SearchManager service is available.
		final SearchManager searchManager = ContextCompat.getSystemService(context, SearchManager.class);
		if (searchManager != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
		}

		// Puts back an active filter when the menu is rebuilt; passing false for submit avoids a
		// submit callback.
		if (adapter.hasFilter()) {
			searchItem.expandActionView();
			searchView.setQuery(adapter.getFilter(String.class), false);
		}
		// Set after the query is restored, so restoring the text does not reach onQueryTextChange
		// and re-filter.
		searchView.setOnQueryTextListener(this);
	}

	/**
	 * The grid sizes its span count from the minimum item dimension and uses a span lookup built
	 * from the adapter. With rebind, loader 0 is re-inited while the fragment is visible, so its
	 * current result goes back to onLoadFinished, which builds items of the kind matching the new
	 * mode.
	 */
	public final void setupLayoutManager(final boolean rebind) {
		final Context context = recyclerView.getContext();
		final LinearLayoutManager layoutManager;

		if (adapter.gridMode) {
			final Resources res = context.getResources();
			final int itemMinimumSize = res.getDimensionPixelSize(R.dimen.segment_grid_item_dimension);
			final AutoSpanSmoothScrollGridLayoutManager gridLayoutManager;
			gridLayoutManager = new AutoSpanSmoothScrollGridLayoutManager(context, itemMinimumSize);

			// Keeps at least two columns in portrait even when the auto span count would yield
			// fewer.
			if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Force 2 minimum columns for portrait mode
				gridLayoutManager.setMinSpanCount(2);
			}

			gridLayoutManager.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(gridLayoutManager, adapter, true));

			layoutManager = gridLayoutManager;
		} else {
			layoutManager = new SmoothScrollLinearLayoutManager(context);
		}
		recyclerView.setLayoutManager(layoutManager);

		if (rebind) {
			if (getUserVisibleHint() && getActivity() != null) {
				final LoaderManager lm = LoaderManager.getInstance(this);
				lm.initLoader(0, buildArgs(), this);
			}
		}
	}

	@Override
	public View onCreateView(
	final LayoutInflater inflater,
	final ViewGroup container,
	final Bundle savedState) {
		// Inflated without attaching; the child views are looked up in onViewCreated.
		final View v = inflater.inflate(R.layout.fragment_segments, container, false);
		return v;
	}

	/**
	 * Returns null when cancelled, when there is no adapter or items, or when no TrackSegmentItem
	 * passes EnabledItemFilter. Example: 10 items with 7 track items, 5 of them passing the
	 * filter, give 5 keys. Results arrive on the handler with code 0.
	 */
	public final SegmentLookupTask loadSegments() {
		if (cancellationSignal.isCanceled()) {
			return null;
		}

		// Prepare task to lookup segments
		final SegmentLookupTask.SegmentKey[] keys = Stream.ofNullable(adapter != null ? adapter.getCurrentItems() : null)
			.select(TrackSegmentItem.class)
			.filter(EnabledItemFilter.INSTANCE)
			.map(ItemKeyFunction.INSTANCE)
			.map(SegmentLookupTask.SegmentKey::new)
			.toArray(SegmentLookupTask.SegmentKey[]::new);

		if (keys.length == 0) {
			return null;
		}

		final Context context = requireContext();
		final SegmentLookupTask task = new SegmentLookupTask(context, cancellationSignal);
		task.setCallback(handler, 0);
		return (SegmentLookupTask) task.execute(keys);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancellation happens first, so lookups still running stop and observer calls made during
		// teardown cannot start new ones.
		cancellationSignal.cancel();
		handler.removeCallbacksAndMessages(null);

		requireContext().getContentResolver().unregisterContentObserver(contentObserver);

		adapter.removeListener(this);
		adapter.unregisterAdapterDataObserver(adapterObserver);
		// With adapter null, later callbacks such as onQueryTextChange, onLoadFinished and
		// onLoaderReset do nothing.
		adapter = null;
	}

	/**
	 * The loader runs only while the fragment is resumed, user-visible, visible and ongoing, so an
	 * archived playlist's loader is always set stopped here. This is called from onResume,
	 * onPause, onHiddenChanged and setUserVisibleHint.
	 */
	public final void updateLoaderEnabled() {
		if (getActivity() == null) {
			return;
		}

		final LoaderManager lm = LoaderManager.getInstance(this);
		// The cast holds because onCreateLoader always creates a SegmentsParser for id 0.
		final NetworkLoader loader = (SegmentsParser) lm.<SegmentsParser.SegmentList>getLoader(0);
		if (loader != null) {
			loader.setStarted(
				isResumed() &&
				getUserVisibleHint() &&
				isVisible() &&
				isOngoing()
			);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		emptyViewController = null;
		emptyFilterView = null;
		emptyDataView = null;

		// Pending results are dropped because they would refer to views that are going away.
		handler.removeCallbacksAndMessages(null);

		refreshLayout.setOnRefreshListener(null);
		refreshLayout.setOnChildScrollUpCallback(null);
		refreshLayout = null;

		// Detaches the adapter, which outlives this view, from the old recycler so a recreated
		// view can attach it again.
		recyclerView.setAdapter(null);
		recyclerView = null;

		// Clears the SearchView and the expand listener, which refers to this fragment, from the
		// menu item.
		if (optionsMenu != null) {
			IntStream.of(R.id.filter)
				.mapToObj(optionsMenu::findItem)
				.withoutNulls()
				.forEach(item -> {
					item.setActionView(null);
					item.setOnActionExpandListener(null);
				});
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	/**
	 * Ignores other adapters. When savedState was non-null, onViewCreated skipped setAdapter, so
	 * the adapter is attached here and its saved state restored before any filter is reapplied.
	 */
	@Override
	public void onAttached(final FlexibleAdapter flexAdapter) {
		if (flexAdapter != adapter) {
			return;
		}

		if (recyclerView != null && !adapterAttached) {
			// Attach adapter to recycler
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(adapter);

				if (adapterState != null) {
					adapter.onRestoreInstanceState(adapterState);
					adapterState = null;
				}

				if (adapter.hasFilter()) {
					applyFilter(false);
				}
			}
			adapterAttached = true;

			// Initiate track and segment lookup
			loadSegments();
		}

		// Built once, after both empty views exist; it switches between the empty-data and
		// empty-filter views as the adapter changes.
		if (emptyViewController == null && emptyDataView != null && emptyFilterView != null) {
			emptyViewController = new VisibilityBinder(adapter, emptyDataView, emptyFilterView, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.toggle_segments_layout:
			final SegmentAdapter a = adapter;
			// Grid when the adapter is currently in list mode, otherwise list; with no adapter,
			// list is stored.
			final boolean newType = a != null && !a.gridMode;
			final Context context = requireContext();
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Only the preference is written here; onSharedPreferenceChanged rebuilds the layout.
			pref.edit()
				.putInt("_EPISODE_SEGMENTS_LAYOUT_MANAGER_TYPE", newType ? 1 : 0)
				.apply();
			return true;
		case R.id.refresh:
			// A menu refresh shows no spinner, unlike a swipe.
			reloadSegments(false);
			return true;
		default:
			return false;
		}
	}

	/**
	 * restartLoader replaces loader 0, so onCreateLoader sees FORCE_NETWORK_RESPONSE and fetches
	 * from the network. The spinner started here is cleared in onLoadFinished or onLoaderReset.
	 */
	public final void reloadSegments(final boolean animate) {
		if (animate && refreshLayout != null) {
			refreshLayout.setRefreshing(true);
		}
		final Bundle args = new Bundle(buildArgs());
		args.putBoolean("FORCE_NETWORK_RESPONSE", true);
		LoaderManager.getInstance(this).restartLoader(0, args, this);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// This local shadows the field; the bundle is read back in onCreate under the same key.
		final Bundle adapterState = new Bundle();
		adapter.onSaveInstanceState(adapterState);
		outState.putBundle("ADAPTER_STATE", adapterState);
	}

	@Override
	public void onResume() {
		super.onResume();
		final Context context = requireContext();
		// Registered only between onResume and onPause, so layout changes are acted on only while
		// resumed.
		PreferenceManager.getDefaultSharedPreferences(context)
			.registerOnSharedPreferenceChangeListener(this);
		updateLoaderEnabled();
	}

	@Override
	public void onRefresh() {
		reloadSegments(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		final Context context = requireContext();
		PreferenceManager.getDefaultSharedPreferences(context)
			.unregisterOnSharedPreferenceChangeListener(this);
		updateLoaderEnabled();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedState) {
		// requireViewById throws when a view id is missing from the layout.
		refreshLayout = (SwipeRefreshLayout) ViewCompat.requireViewById(view, R.id.swipe_refresh);

		recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
		emptyFilterView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_filter);
		emptyDataView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);

		// Setup view configuration
		final Context context = requireContext();
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));

		// Setup layout manager
		final boolean gridMode = PreferenceManager.getDefaultSharedPreferences(context)
			.getInt("_EPISODE_SEGMENTS_LAYOUT_MANAGER_TYPE", DEFAULT_INT) != 0;

		// Configure the layout manager
		adapter.setGridMode(gridMode);
		setupLayoutManager(false);

		recyclerView.addItemDecoration(SegmentAdapter.createItemDecoration(context));

		// On a fresh start the adapter is attached here; after recreation onAttached attaches it
		// and restores its state.
		if (savedState == null) {
			// Attach adapter
			recyclerView.setAdapter(adapter);
			adapter.setStickyHeaders(true);
			if (adapter.hasFilter()) {
				applyFilter(false);
			}
		}

		// Enable the context menu
		recyclerView.setOnCreateContextMenuListener(this);

		// Enable refresh layout
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnChildScrollUpCallback(this);

		// Enable empty data view
		emptyDataView.setOnInteractionListener(new RefreshListener(this));

		// If already visible, load data now
		if (getUserVisibleHint()) {
			setUserVisibleHint(true);
		}
	}

	/**
	 * Returns false once the adapter is gone so the SearchView handles the text itself.
	 * hasNewFilter skips re-filtering when the text is unchanged.
	 */
	@Override
	public boolean onQueryTextChange(final String newText) {
		final boolean rc;
		final StickyHeaderAdapter adapter = this.adapter;
		if (adapter == null) {
			rc = false;
		} else {
			if (adapter.hasNewFilter(newText)) {
				this.adapter.setFilter(newText);
				applyFilter(true);
			}
			rc = true;
		}
		return rc;
	}

	@Override
	public boolean onQueryTextSubmit(final String newText) {
		// The submit button is off, but the IME search action can still submit, and it is treated
		// as a change.
		return onQueryTextChange(newText);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo base) {
		requireActivity().onCreateContextMenu(menu, v, base);

		MenuUtils.setOptionalIconsVisible(menu, true);

		if (host != null) {
			final FlexibleRecyclerView.RecyclerContextMenuInfo info =
				(FlexibleRecyclerView.RecyclerContextMenuInfo) base;
			final TrackSegmentItem item = (TrackSegmentItem) adapter.getItem(info.position);
			host.populateContextMenu(this, item.track, menu);

			final MenuItemClickListener menuItemClickListener = new MenuItemClickListener(this);
			IntStream.range(0, menu.size())
				.mapToObj(menu::getItem)
				.forEach(menuItem -> menuItem.setOnMenuItemClickListener(menuItemClickListener));
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences pref, final String key) {
		// Only the layout key is handled; the layout is rebuilt only when setGridMode reports a
		// change, and the host rebuilds the options menu afterwards.
		switch (key) {
		case "_EPISODE_SEGMENTS_LAYOUT_MANAGER_TYPE":
			if (recyclerView != null && adapter != null) {
				final boolean newGridMode = pref.getInt(key, DEFAULT_INT) != 0;
				if (adapter.setGridMode(newGridMode)) {
					setupLayoutManager(true);
					if (host != null) {
						host.invalidateOptionsMenu();
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean canChildScrollUp(final SwipeRefreshLayout parent, final View child) {
		final boolean rc;
		// Returning true blocks the swipe-refresh gesture: either the host is dismissable or the
		// list is not scrolled to the top.
		if ((host != null && host.isDismissable()) ||
			(recyclerView != null && recyclerView.canScrollVertically(-1)))
		{
			rc = true;
		} else {
			rc = false;
		}
		return rc;
	}

	@Override
	public void onLoadFinished(final Loader<SegmentsParser.SegmentList> loader, final SegmentsParser.SegmentList segmentList) {
		// The spinner stops on every result, including a null list.
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		final PlaylistSegmentAdapter adapter = this.adapter;
		if (adapter != null) {
			// True when the adapter is attached to a recycler view, and passed as the second
			// argument of submitItems.
			boolean previouslyHadItems = adapter.getRecyclerView() != null;
			final int lastSegmentIndex;

			// The index of the last segment, or -1 when there is none. Example: 12 segments give
			// 11, and ItemFactory receives each index from mapIndexed to compare with it.
			if (segmentList == null || segmentList.segments == null) {
				lastSegmentIndex = -1;
			} else {
				lastSegmentIndex = segmentList.segments.size()
					- 1;
			}

			final SegmentAdapter.ItemKind itemKind;
			itemKind = adapter.gridMode
				? SegmentAdapter.ItemKind.GRID_SEGMENT
				: SegmentAdapter.ItemKind.LIST_SEGMENT;
			// A null list becomes an empty stream, so the adapter receives an empty list.
			adapter.submitItems(
				Stream.ofNullable(segmentList == null ? null : segmentList.segments)
					.mapIndexed(new ItemFactory(adapter, lastSegmentIndex, itemKind))
					.collect(Collectors.toList()),
				previouslyHadItems,
				true);
		}
	}

	@Override
	public void onLoaderReset(final Loader<SegmentsParser.SegmentList> loader) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}

		if (adapter == null) {
			return;
		}

		// Clears the adapter's data set.
		adapter.updateDataSet(null, false);
	}

	/**
	 * Only TrackSegmentItems go to the host; other items, or having no host, return false.
	 */
	@Override
	public boolean onItemClick(final View view, final int position) {
		if (host == null) {
			return false;
		}

		final IFlexible model = adapter.getItem(position);

		return model instanceof TrackSegmentItem &&
			host.onSegmentClick(this, ((TrackSegmentItem) model).track);
	}

	@Override
	public void onPageScrollStateChanged(final int newState) {
		// The subhead text is set only once the pager settles, with the text chosen by whether the
		// playlist is ongoing.
		if (newState == ViewPager.SCROLL_STATE_IDLE && emptyDataView != null) {
			final boolean ongoing = isOngoing();
			final TextView tv = emptyDataView.getSubheadTextView();
			ViewUtils2.setTextOrHide(
				tv,
				ongoing
					? emptyDataView.linkifyResource(R.string.empty_data_segments_queue_subhead_ongoing)
					: emptyDataView.linkifyResource(R.string.empty_data_segments_queue_subhead_archived)
			);
		}
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
	}

	public enum PostExecuteAction {
		ON_POST_EXECUTE_QUERY_FAVORITE_SEGMENTS,
	}

	/**
	 * A full change starts a lookup. Insertions at position 0 in an ongoing playlist scroll to the
	 * top only if the list was already there, then start a lookup; other insertions are ignored.
	 */
	public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			loadSegments();
		}

		@Override
		public void onItemRangeInserted(final int positionStart, final int itemCount) {
			if (recyclerView == null || itemCount == 0) {
				return;
			}
			if (isOngoing() && positionStart == 0) {
				if (recyclerView.computeVerticalScrollOffset() == 0) {
					recyclerView.smoothScrollToPosition(0);
				}
				loadSegments();
			}
		}
	};

	/**
	 * Callbacks run on the handler's thread. Self notifications are delivered too, so changes made
	 * in this process also start a lookup.
	 */
	public final ContentObserver contentObserver = new ContentObserver(handler) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(final boolean selfChange) {
			// The one-argument form passes a null URI, which the two-argument form ignores, so
			// only notifications carrying a URI act.
			onChange(selfChange, null);
		}

		@Override
		public void onChange(final boolean selfChange, final Uri uri) {
			if (uri == null) {
				return;
			}

			// The matched URI code is mapped to a UriType, and its ordinal selects the action;
			// ordinals 14 and 15 start a lookup.
			final int uriType = WFMUContentProvider.UriType.fromCode(
				WFMUContentProvider.URI_MATCHER.match(uri)).ordinal();
			switch (uriType) {
			case 14:
			case 15:
				loadSegments();
				break;
			}
		}
	};

	/**
	 * Implemented by the hosting object or the parent fragment. isDismissable from
	 * DismissableCheck feeds canChildScrollUp, and the expand listener decides whether the filter
	 * item may expand or collapse.
	 */
	public interface SegmentsHost
		extends DismissableCheck, MenuItem.OnActionExpandListener
	{
		void populateContextMenu(
			final SegmentsFragment fragment,
			final SegmentsParser.Segment segment,
			final ContextMenu contextMenu);

		void invalidateOptionsMenu();

		boolean onSegmentClick(
			final SegmentsFragment fragment,
			final SegmentsParser.Segment segment);

		boolean onSegmentMenuItemClick(
			final SegmentsFragment fragment,
			final SegmentsParser.Segment segment,
			final MenuItem menuItem);
	}
}
