/*
 * A fragment that lists episode bookmarks read from the content provider through a cursor loader,
 * optionally narrowed by a "FILTER" text passed in its arguments. onViewCreated sets up the
 * recycler view and starts the loader, and onCreateLoader turns the filter into a case-insensitive
 * match on title, DJ names and description. A finished cursor is bound to the adapter only while
 * the fragment is visible; otherwise reloadPending defers the work to onUserVisibleHintChanged.
 * When the adapter reports it is attached, onAttached puts it on the recycler view, restores any
 * saved adapter state and creates the empty-view binder. Context menu and click actions are handed
 * to an Actions implementation found on the parent fragment or activity, and popups are placed at
 * the last touch point.
 */
package app.episodes2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actionbar.VisibilityBinder;
import app.archive.segments.ProviderBatchOps;
import util.ArrayUtils;
import app.dialog2.HomePagesLoader;
import app.feed2.ArchiveEpisodeLoader;
import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;
import app.media.IntentHandler;
import app.menu.MenuUtils;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;
import androidx.core.view.ViewCompat;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.UnaryOperator;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import data.provider.EpisodeBookmarkColumns;
import data.provider.ProviderContract;

import okhttp3.HttpUrl;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * Shows the list of episode bookmarks.
 */
public final class FavoriteEpisodesFragment
		extends HomePagesLoader
		implements LoaderManager.LoaderCallbacks<Cursor>, FlexibleAdapter.OnItemClickListener,
				StickyHeaderAdapter.AttachListener, IntentHandler, EmptyViewHelper.OnEmptyViewListener
{
	//
	// Constants
	//

	public static final int LOADER_ID = 0;

	//
	// Members
	//

	public VisibilityBinder stateController;
	/**
	 * Host callbacks found in onAttach; null when neither the parent fragment nor the activity
	 * implements Actions, and cleared in onDetach, so every use checks it first.
	 */
	public Actions actions;
	public EpisodeListAdapter adapter;
	/** Saved adapter state to restore when it is re-created */
	public Bundle adapterState;
	/**
	 * adapterSet keeps onAttached from setting the adapter and restoring state more than once;
	 * reloadPending records a cursor that arrived while hidden and must be fetched again once
	 * visible.
	 */
	public boolean adapterSet, reloadPending;
	public FlexibleRecyclerView recyclerView;
	public EmptyFrameLayout emptyFrame;
	/**
	 * Position of the last finger lift in view coordinates, used to place popups; null until the
	 * first ACTION_UP is seen.
	 */
	public PointF lastTouchPoint;
	/**
	 * Cancelled in onDestroy so that late onAttached callbacks from the adapter are ignored.
	 */
	public final CancellationSignal cancelSignal = new CancellationSignal();

	//
	// Overrides
	//

	@Override
	public boolean handleIntent(Intent newIntent)
	{
		// A child dialog tagged "DIALOG" gets the intent first; true is returned whenever one
		// exists and handles intents, whatever its own result is.
		Fragment dialog = this.getChildFragmentManager().findFragmentByTag("DIALOG");

		if (dialog instanceof IntentHandler)
		{
			((IntentHandler) dialog).handleIntent(newIntent);

			return true;
		}

		return false;
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		// Takes the first of parent fragment and activity that implements Actions; a null parent
		// fragment fails the type check and is skipped.
		this.actions = (Actions) Stream.of(this.getParentFragment(), this.getActivity())
				.select(Actions.class).findFirst().orElse(null);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		// Context menu callbacks reach every fragment, so a hidden page declines and lets the
		// visible one handle the item.
		if (!this.getUserVisibleHint())
			return false;

		final ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
		final FlexibleRecyclerView.RecyclerContextMenuInfo recyclerMenuInfo =
				(menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo)
				? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo : null;

		// Null when the menu was not opened from the recycler view, which also makes selectedItem
		// null and disables the item-based cases.
		final Integer adapterPosition = recyclerMenuInfo == null ? null : recyclerMenuInfo.position;

		final IFlexible listItem = (recyclerMenuInfo == null) ? null
				: this.adapter.getItem(adapterPosition);
		final FavoriteEpisodeItem selectedItem = (listItem instanceof FavoriteEpisodeItem)
				? (FavoriteEpisodeItem) listItem : null;

		switch (menuItem.getItemId()) {
			case R.id.get_show_information:
				if ((selectedItem != null) && (this.actions != null))
				{
					final String showId = selectedItem.getShowId();

					if (showId != null)
					{
						final String description = null;
						final String showName = selectedItem.getProgramTitle();
						final String djNames = selectedItem.getDjNames();

						// The DJ names are passed as one single-element array entry as they stand,
						// not split; an empty or null string passes null.
						final String[] djNameArray = !TextUtils.isEmpty(djNames)
								? new String[] { djNames } : null;

						this.actions.showShowInfo(this.lastTouchPoint, showId,
								showName, description, djNameArray);

						return true;
					}
				}
				break;
			case R.id.play_episode_bookmark_now:
				if ((selectedItem != null) && (this.actions != null))
				{
					final ArchiveEpisodeLoader.Episode playerItem = selectedItem.toPlayerItem();
					final String showId = selectedItem.getShowId();

					this.actions.playEpisodeNow(playerItem, showId);

					return true;
				}
				break;
			case R.id.play_episode_bookmark_next:
				if ((selectedItem != null) && (this.actions != null))
				{
					final ArchiveEpisodeLoader.Episode playerItem = selectedItem.toPlayerItem();
					final String showId = selectedItem.getShowId();

					this.actions.playEpisodeNext(playerItem, showId);

					return true;
				}
				break;
			case R.id.add_episode_bookmark_to_playlist:
				if ((selectedItem != null) && (this.actions != null))
				{
					final ArchiveEpisodeLoader.Episode playerItem = selectedItem.toPlayerItem();
					final String showId = selectedItem.getShowId();

					this.actions.addToPlaylist(playerItem, showId);

					return true;
				}
				break;
			case R.id.get_episode_information:
				if (adapterPosition != null)
				{
					// Reuses the normal click path, so the menu entry behaves exactly like tapping
					// the row.
					this.onItemClick(this.recyclerView, adapterPosition);

					return true;
				}
				break;
			case R.id.remove_episode_from_bookmarks:
				if ((selectedItem != null) && (this.actions != null))
				{
					final long id = selectedItem.getId();

					this.actions.fetchEpisode(id);

					return true;
				}
				break;
			case R.id.open_episode_web_page:
				if (selectedItem != null)
				{
					AppHelpers.openCustomTab(this.requireContext(), selectedItem.getInfoUri());

					return true;
				}
				break;
			case R.id.open_show_web_page:
				if (selectedItem != null)
				{
					final String showId = selectedItem.getShowId();

					if (showId != null)
					{
						// The show page URL comes from the playlist URL builder for the show id.
						final HttpUrl url = ArchiveEpisodeLoader.playlistBuilder(showId).build();

						AppHelpers.openCustomTab(this.requireContext(), Uri.parse(url.toString()));

						return true;
					}
				}
				break;
			case R.id.share_episode:
				if (selectedItem != null)
				{
					// Empty parts are dropped before joining, so a title "Night Show", empty DJ
					// names and description "Live set" give "Night Show\nLive set".
					final String blob = TextUtils.join("\n", Stream.of(selectedItem.getProgramTitle(),
							selectedItem.getDjNames(),
							selectedItem.getDescription())
							.filterNot(TextUtils::isEmpty).collect(Collectors.toList()));

					// Only send an intent if there is something to share
					if (!TextUtils.isEmpty(blob))
					{
						final Intent sendIntent = ArrayUtils.createIntent(
								Intent.ACTION_SEND, "text/plain",
								Intent.EXTRA_TEXT, blob);

						final PackageManager packageManager = this.requireContext().getPackageManager();

						// Make sure there is a handler
						if (sendIntent.resolveActivity(packageManager) != null)
						{
							final CharSequence dialogTitle = this.getText(R.string.title_share_via);
							final Intent dialogIntent = Intent.createChooser(sendIntent, dialogTitle);

							try
							{
								if (dialogIntent.resolveActivity(packageManager) != null)
									this.startActivity(dialogIntent);
							}
							catch (SecurityException e)
							{
								// Ignored
							}
						}

						// The item counts as handled once there was text to share, even when no
						// activity could receive it.
						return true;
					}
				}
				break;
			default:
				return false;
		}

		// A case that breaks without acting still reaches this line and returns true; only unknown
		// menu ids return false.
		return true;
	}

	@Override
	public void onUserVisibleHintChanged(final boolean isVisibleToUser)
	{
		// Load pending data
		if (isVisibleToUser && (this.getContext() != null) && this.reloadPending)
		{
			this.reloadPending = false;

			final LoaderManager loaderMgr = LoaderManager.getInstance(this);
			final Bundle args = new Bundle(1);

			final String filter = this.getArguments().getString("FILTER");
			if (filter != null)
				args.putString("FILTER", filter);

			// initLoader reuses the existing loader with this id, which delivers its current
			// cursor again to onLoadFinished now that the fragment is visible.
			loaderMgr.initLoader(FavoriteEpisodesFragment.LOADER_ID, args, this);
		}

		if (isVisibleToUser && (this.recyclerView != null))
			ViewUtils.nudgeScrollBars(this.recyclerView);
	}

	@Override
	public void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);

		// Create the adapter
		this.adapter = new EpisodeListAdapter(this);

		if (savedState != null)
		{
			// Kept until onAttached restores it onto the adapter after the recycler view is
			// re-created.
			this.adapterState = savedState.getBundle("ADAPTER_STATE");
		}

		this.setHasOptionsMenu(false);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle args)
	{
		// Program title serves both as a filter column and as the primary sort key.
		final EpisodeBookmarkColumns nameColumn = EpisodeBookmarkColumns.PROGRAM_TITLE;

		final String[] projection = Stream.of(FavoriteEpisodeItem.COLUMNS)
				.map(EpisodeBookmarkColumns::qualifiedName).toArray(String[]::new);

		String selection = null;
		String[] selectionArgs = null;
		// The filter is trimmed, so whitespace-only input counts as empty and returns the
		// unfiltered list.
		String filter = (args == null) ? null : args.getString("FILTER");

		if (filter != null)
			filter = filter.trim();

		// Don't apply search parameters unless there is actual text in the filter
		if (!TextUtils.isEmpty(filter))
		{
			final EpisodeBookmarkColumns[] filterColumns = new EpisodeBookmarkColumns[] {
					nameColumn,
					EpisodeBookmarkColumns.DJ_NAMES,
					EpisodeBookmarkColumns.DESCRIPTION };

			final String[] filterNames = Stream.of(filterColumns)
					.map(EpisodeBookmarkColumns::qualifiedName)
					.map(ColumnLikeMapper.INSTANCE)
					.toArray(String[]::new);

			// String.format turns "%%%s%%" into a wildcard on both sides, so "jazz" becomes
			// "%jazz%".
			final String template = "%%%s%%";

			// Join clauses with OR, one term per column
			selection = CursorUtils.joinWithOperator("OR", filterNames);
			// The same wildcard value is repeated once per filter column, giving three identical
			// arguments to match the three OR-joined clauses.
			selectionArgs = Stream.iterate(String.format(template, filter), UnaryOperator.Util.<String>identity())
					.limit(filterColumns.length).toArray(String[]::new);
		}

		// Sorts by title ignoring case, then by date added oldest first for bookmarks that share a
		// title.
		final String sortOrder = String.format("%s COLLATE NOCASE ASC, %s ASC",
				nameColumn.qualifiedName(), EpisodeBookmarkColumns.DATE_ADDED.qualifiedName());

		// Empty selection or argument arrays are passed as null so the provider query has no WHERE
		// clause.
		return new CursorLoader(this.requireContext(),
				ProviderContract.EpisodeBookmarks.CONTENT_URI, projection,
				TextUtils.isEmpty(selection) ? null : selection,
				selectionArgs != null && selectionArgs.length == 0 ? null : selectionArgs,
				sortOrder);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup parent, final Bundle savedState)
	{
		return inflater.inflate(R.layout.fragment_favorite_episodes, parent, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// After cancelling, onAttached returns at once, and the adapter no longer calls back into
		// this fragment.
		this.cancelSignal.cancel();
		this.adapter.removeListener(this);
		this.adapter = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Every listener and reference to views is dropped here so the old view hierarchy is not
		// held after it is destroyed; stateController is nulled so onAttached builds a new one for
		// the next view.
		this.recyclerView.setOnCreateContextMenuListener(null);

		this.stateController = null;
		this.emptyFrame = null;

		this.recyclerView.setAdapter(null);
		this.recyclerView.removeOnItemTouchListener(this.touchListener);

		final RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();

		// Clears the span lookup installed in onViewCreated, which holds the adapter.
		if (layoutManager instanceof GridLayoutManager)
			((GridLayoutManager) layoutManager).setSpanSizeLookup(null);

		this.recyclerView = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		this.actions = null;
	}

	@Override
	public void onAttached(final FlexibleAdapter adapter)
	{
		// Only reacts for this fragment's own adapter and only until the fragment is destroyed.
		if (this.cancelSignal.isCanceled() || (this.adapter != adapter))
			return;

		if ((this.recyclerView != null) && this.adapterSet == false)
		{
			// When the view was re-created from saved state, onViewCreated left the adapter off
			// the recycler view, so it is set here and then restored; an adapter already set by
			// onViewCreated is left as it is.
			if (this.recyclerView.getAdapter() == null)
			{
				// Attach to the recycler view before restoring its state
				this.recyclerView.setAdapter(this.adapter);

				// Restore adapter state, if it was saved
				if (this.adapterState != null)
				{
					this.adapter.onRestoreInstanceState(this.adapterState);

					this.adapterState = null;
				}
			}

			this.adapterSet = true;
		}

		if (this.stateController == null)
		{
			if (this.emptyFrame != null)
			{
				// Needs the empty frame, so it is built only while a view exists.
				this.stateController = new VisibilityBinder(this.adapter, this.emptyFrame, null, this);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save full adapter state
		final Bundle adapterState = new Bundle();
		// The adapter writes its state into a fresh bundle stored under "ADAPTER_STATE", which
		// onCreate reads back.
		this.adapter.onSaveInstanceState(adapterState);

		outState.putBundle("ADAPTER_STATE", adapterState);
	}

	@Override
	public void onViewCreated(final View fragmentRootView, final Bundle savedState)
	{
		this.recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(fragmentRootView, R.id.recycler);
		this.emptyFrame = (EmptyFrameLayout) ViewCompat.requireViewById(fragmentRootView, R.id.empty_data);

		// The root consumes no insets itself while the empty frame pads itself by them.
		fragmentRootView.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
		this.emptyFrame.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);

		final Context context = this.requireContext();

		this.recyclerView.setHasFixedSize(false);
		this.recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));
		this.recyclerView.addOnItemTouchListener(this.touchListener);
		this.recyclerView.setOnCreateContextMenuListener(this);

		final RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();

		if (layoutManager instanceof GridLayoutManager)
		{
			// Span sizes come from the adapter, so the lookup is only installed when the layout
			// manager is a grid.
			final ViewConfigFactory.GridSpanSizeLookup<?> grid = new ViewConfigFactory
					.GridSpanSizeLookup<>((GridLayoutManager) layoutManager, this.adapter, true);
			((GridLayoutManager) layoutManager).setSpanSizeLookup(grid);
		}

		// Set the adapter on the view
		if (savedState == null)
		{
			this.recyclerView.setAdapter(this.adapter);
			this.adapter.setStickyHeaders(true);
		}

		final float itemMargin;
		{
			final TypedValue value = new TypedValue();
			this.getResources().getValue(R.dimen.margin_dense, value, true);
			// complexToFloat gives the raw number of the dimension without converting its unit,
			// and it is truncated to int for the decoration.
			itemMargin = TypedValue.complexToFloat(value.data);
		}
		final FlexibleItemDecoration decoration = new FlexibleItemDecoration(context);
		decoration.addItemViewType(R.layout.item_favorite_episode, (int) itemMargin);
		// Rows get margins on the left, right and bottom edges but none on top.
		decoration.withLeftEdge(true);
		decoration.withRightEdge(true);
		decoration.withTopEdge(false);
		decoration.withBottomEdge(true);
		this.recyclerView.addItemDecoration(decoration);

		this.emptyFrame.setOnInteractionListener(new NavigationClickListener(this));

		final LoaderManager loaderMgr = LoaderManager.getInstance(this);
		final Bundle args = new Bundle(1);
		final String filter = this.getArguments().getString("FILTER");
		if (filter != null)
			args.putString("FILTER", filter);
		// The loader receives the filter in its own bundle, which onCreateLoader reads back under
		// the same key.
		loaderMgr.initLoader(FavoriteEpisodesFragment.LOADER_ID, args, this);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu,
	                                final View view, final ContextMenu.ContextMenuInfo menuInfo)
	{
		// The activity adds its items first, then the fragment's menu is inflated on top of them.
		this.requireActivity().onCreateContextMenu(menu, view, menuInfo);

		MenuUtils.setOptionalIconsVisible(menu, true);

		if (view == this.recyclerView)
		{
			// Inflate the common context menu
			this.requireActivity().getMenuInflater()
					.inflate(R.menu.context_favorite_episode, menu);

			final FlexibleRecyclerView.RecyclerContextMenuInfo recyclerMenuInfo =
					(menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo)
					? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo : null;

			final IFlexible selectedItem = (recyclerMenuInfo != null)
					? this.adapter.getItem(recyclerMenuInfo.position) : null;

			// Enable options that apply to the selected item
			final FavoriteEpisodeItem episodeItem = (selectedItem instanceof FavoriteEpisodeItem)
					? (FavoriteEpisodeItem) selectedItem : null;

			// Show information and playlist entries need a show id, so they are hidden for
			// bookmarks without one or when no item was resolved.
			final boolean isShowItem = (episodeItem != null) && (episodeItem.getShowId() != null);

			IntStream.of(R.id.get_show_information, R.id.add_episode_bookmark_to_playlist)
					.mapToObj(menu::findItem).withoutNulls()
					.forEach(menuItem -> menuItem.setVisible(isShowItem));

			// Always hide
			menu.findItem(R.id.open_show_web_page).setVisible(false);
		}
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data)
	{
		if (this.adapter != null)
		{
			if (!this.getUserVisibleHint())
			{
				// When this check fails, the cursor is not bound. reloadPending makes the next
				// visible onUserVisibleHintChanged call restart the loader so the data is fetched again.
				this.reloadPending = true;
			}
			else
			{
				// The second argument is true only once the adapter has been set on a recycler
				// view and is still attached to it.
				this.adapter.bindCursor(data,
						this.adapterSet && (this.adapter.getRecyclerView() != null), true);
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
		if (this.adapter == null)
			return;

		// Binding null releases the old cursor, which the loader is about to close.
		this.adapter.bindCursor(null, false, true);
	}

	@Override
	public boolean onItemClick(final View view, final int position)
	{
		if (this.actions == null)
			return false;

		final IFlexible listItem = this.adapter.getItem(position);
		// Only bookmark items are passed on, with the last touch point for placing the menu; any
		// other item or a host without Actions yields false.
		final boolean handled = (listItem instanceof FavoriteEpisodeItem)
				&& this.actions.canShowEpisodeMenu(this.lastTouchPoint,
				((FavoriteEpisodeItem) listItem).toPlayerItem(),
				((FavoriteEpisodeItem) listItem).getShowId());

		return handled;
	}

	@Override
	public void onUpdateEmptyDataView(final int itemCount)
	{
		if (this.emptyFrame == null) return;
		// With a filter the headline is given resource id 0 and the subhead says nothing matched;
		// without one both show the empty-bookmarks texts.
		final boolean hasFilter = !TextUtils.isEmpty(this.getArguments().getString("FILTER"));

		if (hasFilter)
			this.emptyFrame.setHeadlineText(0);
		else
			this.emptyFrame.setHeadlineText(R.string.empty_data_favorite_episodes_headline);

		this.emptyFrame.setSubheadText(hasFilter ? R.string.empty_filter : R.string.empty_data_favorite_episodes_subhead);
	}

	@Override
	public void onUpdateEmptyFilterView(final int messageId)
	{
		throw new UnsupportedOperationException();
	}

	//
	// Nested types
	//

	public interface Actions
	{
		/**
		 * Implemented by the parent fragment or activity; callers in this fragment pass the show
		 * id as the last string argument of each play and menu method.
		 */
		boolean playEpisodeNow(ArchiveEpisodeLoader.Episode item, String actionUrl);

		void playEpisodeNext(ArchiveEpisodeLoader.Episode item, String actionUrl);

		void addToPlaylist(ArchiveEpisodeLoader.Episode item, String actionUrl);

		ProviderBatchOps.LoadSegmentsTask fetchEpisode(long id);

		void showShowInfo(PointF fromPoint, String showId, String showName,
				String description, String[] djNames);

		boolean canShowEpisodeMenu(PointF atPoint, ArchiveEpisodeLoader.Episode item, String actionUrl);
	}

	public final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener()
	{
		@Override
		public boolean onInterceptTouchEvent(final RecyclerView view, final MotionEvent event)
		{
			// Track finger to determine popup menu position
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// The raw touch coordinates are converted by ViewUtils.getOffsetLocation before
				// being stored for popup placement.
				final float x = event.getX(), y = event.getY();
				FavoriteEpisodesFragment.this.lastTouchPoint = ViewUtils.getOffsetLocation(view, x, y);
			}

			// Not handled
			return false;
		}
	};
}
