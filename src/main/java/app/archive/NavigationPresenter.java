/*
 * Runs the archive screen as a fragment. Six loaders, one per LoaderType with the ordinal as id,
 * feed EpisodeAdapter and its inner RecentEpisodeAdapter through TypeCallbacks. The two network
 * loads set LoaderType.loaded, which drives the refresh indicator, and each of their deliveries
 * also writes show bookmark values back to the provider. The four cursor loads mark favourites,
 * completed episodes and play history, and they rebuild the list when the adapter reports a
 * change. Menus, clicks and the search filter act on the adapter, while a Handler carries the
 * timed updates and the result of the random-episode load. onStart and onStop pair the preference
 * listener and the timed messages.
 */
package app.archive;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ArchiveProgramsLoader;
import app.feed2.ScheduleLoader;
import app.feed2.SegmentsParser;

import app.media.AbstractPlaylistFragment;

import app.player2.ShowDialogFragment;

import app.playlist3.PlaylistDialogFragment;

import app.settings.SettingsFragment;

import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import data.provider.ArchivedEpisodeColumns;
import data.provider.EpisodeBookmarkColumns;
import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;

import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * The archive screen: a random ("lucky") episode card, the recent archive episodes, and the index
 * of archived shows, with the favourite shows and the shows played last in their own sections.
 */
public final class NavigationPresenter
    extends AbstractPlaylistFragment
    implements FlexibleAdapter.OnItemClickListener,
               SwipeRefreshLayout.OnRefreshListener,
               SearchView.OnQueryTextListener,
               SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Message codes of messageHandler; NavigationMessageHandler dispatches on their ordinals.
	 */
	public enum PresenterMessage {
		UPDATE_NOW,
		UPDATE_LUCKY_EPISODE,
		ON_POST_EXECUTE_LOAD_RANDOM_EPISODE
	}

	/**
	 * The loaders of this screen. The ordinal is the loader id.
	 */
	public enum LoaderType {
		/**
		 * The ordinals are the loader ids, so inserting or reordering constants changes which id
		 * each type uses with LoaderManager.
		 */
		ARCHIVED_SHOWS,
		RECENT_EPISODES,
		FAVORITE_SHOWS,
		FAVORITE_EPISODES,
		COMPLETED_EPISODES,
		HISTORY_SHOWS;

		/**
		 * Set when a load of this type has finished, cleared when it is forced again.
		 */
		public boolean loaded;

		/**
		 * Enum constants are single instances, so loaded is process-wide state shared by every
		 * NavigationPresenter; clearing it here affects all of them, and the static isLoading
		 * reads this same state.
		 */
		public void clear() {
			loaded = false;
		}

		/**
		 * Each call makes new callbacks bound to the given presenter, so initLoader in onCreate
		 * attaches the current fragment to the loader with this type's id.
		 */
		public LoaderManager.LoaderCallbacks createCallbacks(NavigationPresenter presenter) {
			return new TypeCallbacks(presenter, this);
		}
	}

	//
	// Properties
	//

	/**
	 * The show dialogs opened here report to this fragment.
	 */
	public final ShowDialogFragment.ActionListener listener = this;

	/**
	 * Handler(Callback) binds to the looper of the thread that constructs the fragment;
	 * NavigationMessageHandler receives this fragment and handles every message, and onDestroy
	 * drops whatever is still pending.
	 */
	public final Handler messageHandler = new Handler(new NavigationMessageHandler(this));

	/**
	 * Created in onCreate before any loader starts and never nulled afterwards, so it outlives the
	 * view.
	 */
	public EpisodeAdapter adapter;
	/**
	 * The view fields are set in onViewCreated and nulled in onDestroyView; onItemClick, onRefresh
	 * and updateRefreshing check them for null.
	 */
	public FlexibleRecyclerView recyclerView;
	public SwipeRefreshLayout refreshLayout;
	public MenuItem searchMenuItem;

	/**
	 * The last archived shows loaded; the list is rebuilt from them when the favourites change.
	 */
	public List<ScheduleLoader.Show> shows;

	//
	// Fragment
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter must exist before the initLoader calls below, because LoaderManager may
		// deliver a retained result to the new callbacks at once and onLoadFinished needs the
		// adapter.
		adapter = new EpisodeAdapter(this, 0, false);
		// Only the inner recent-episode adapter gets this fragment as a listener here, so its
		// clicks reach onItemClick with positions inside that inner adapter.
		adapter.recyclerState.adapter.addListener(this);
		if (savedInstanceState != null) {
			// A missing bundle leaves the adapter as it was constructed.
			Bundle adapterState = savedInstanceState.getBundle("ADAPTER_STATE");
			if (adapterState != null) {
				adapter.onRestoreInstanceState(adapterState);
			}
		}

		LoaderManager loaderManager = LoaderManager.getInstance(this);
		for (LoaderType type : LoaderType.values()) {
			// Every type starts with empty args, so onCreateLoader sees REFRESH as false and the
			// network loaders may answer from cache.
			loaderManager.initLoader(type.ordinal(), Bundle.EMPTY, type.createCallbacks(this));
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pending timed updates and random-episode results are dropped so that none of them
		// reaches a destroyed fragment.
		messageHandler.removeCallbacksAndMessages(null);
		// This undoes the addListener of onCreate, and the outer adapter is told to drop this
		// fragment as well.
		adapter.recyclerState.adapter.removeListener(this);
		adapter.removeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_navigation_archive, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshLayout = (SwipeRefreshLayout) ViewCompat.requireViewById(view, R.id.swipe_refresh);
		recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(view, R.id.recycler);

		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(adapter);
		// Long presses on rows reach onCreateContextMenu, which checks that the menu came from
		// this view.
		recyclerView.setOnCreateContextMenuListener(this);

		refreshLayout.setOnRefreshListener(this);
		// The refresh indicator shows until the network loaders have delivered.
		refreshLayout.setRefreshing(isLoading());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (optionsMenu != null) {
			// optionsMenu is null if the menu was never created; withoutNulls skips the id when
			// the menu lacks it, and the filter item is collapsed as the view goes.
			IntStream.of(R.id.filter)
				.mapToObj(optionsMenu::findItem)
				.withoutNulls()
				.forEach(MenuItemCollapser.INSTANCE);
		}
		searchMenuItem = null;

		// The listeners are detached before the references are dropped, so the old views cannot
		// call back into this fragment.
		refreshLayout.setOnRefreshListener(null);
		refreshLayout = null;

		recyclerView.setOnCreateContextMenuListener(null);
		recyclerView.setAdapter(null);
		recyclerView = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		Context context = requireContext();
		// The listener is registered here and unregistered in onStop, so preference changes are
		// seen only while the fragment is started.
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

		// The "now" of the episode ages and the colour of the lucky card are refreshed while
		// started.
		Resources resources = getResources();
		// UPDATE_NOW is sent at once and UPDATE_LUCKY_EPISODE after one period. Each message
		// carries its period in arg1 for NavigationMessageHandler; the lucky period is in
		// milliseconds, as sendMessageDelayed takes it.
		messageHandler.obtainMessage(PresenterMessage.UPDATE_NOW.ordinal(),
			resources.getInteger(R.integer.navigation_archive_update_now_period), 0).sendToTarget();
		messageHandler.sendMessageDelayed(messageHandler.obtainMessage(PresenterMessage.UPDATE_LUCKY_EPISODE.ordinal(),
			resources.getInteger(R.integer.navigation_archive_lucky_episode_update_period), 0),
			resources.getInteger(R.integer.navigation_archive_lucky_episode_update_period));
	}

	@Override
	public void onStop() {
		super.onStop();

		Context context = requireContext();
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);

		// Only the two timed codes are removed, so a pending random-episode result still arrives
		// after stop.
		messageHandler.removeMessages(PresenterMessage.UPDATE_NOW.ordinal());
		messageHandler.removeMessages(PresenterMessage.UPDATE_LUCKY_EPISODE.ordinal());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bundle adapterState = new Bundle();
		adapter.onSaveInstanceState(adapterState);
		outState.putBundle("ADAPTER_STATE", adapterState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept so that onDestroyView can collapse the filter item.
		optionsMenu = menu;
		inflater.inflate(R.menu.fragment_navigation_archive, menu);

		searchMenuItem = menu.findItem(R.id.filter);
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Returning true lets the action view expand.
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Closing the search clears the filter.
				if (adapter != null) {
					// A null filter shows every item again, and filterItems applies the change.
					adapter.setFilter(null);
					adapter.filterItems();
				}
				return true;
			}
		});

		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		searchView.setQueryHint(getText(R.string.title_navigation_archive));
		// There is no submit button because the list is filtered while typing, through
		// onQueryTextChange.
		searchView.setSubmitButtonEnabled(false);

		SearchManager searchManager = ContextCompat.getSystemService(requireContext(), SearchManager.class);
		// getSystemService can return null; the search view then works without searchable info.
		if (searchManager != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
		}

		// A filter that survived the menu's recreation is shown again.
		if (adapter.hasFilter()) {
			searchMenuItem.expandActionView();
			searchView.setQuery(adapter.getFilter(String.class), false);
		}
		// The listener is set after setQuery, so restoring the old query does not run
		// onQueryTextChange and filter the list a second time.
		searchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The refresh item forces both network loads, the same as the swipe gesture.
		if (item.getItemId() == R.id.refresh) {
			onRefresh();
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Menus from other views, or menus without a RecyclerContextMenuInfo position, get nothing
		// added.
		if (view != recyclerView || !(menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo)) {
			return;
		}
		int position = ((FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo).position;
		// Only the lucky card has a menu: each action loads a random episode first.
		if (adapter.getItem(position) instanceof ArchiveLuckyEpisodeItem) {
			requireActivity().getMenuInflater().inflate(R.menu.context_lucky_episode, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to every fragment in turn, so a fragment that is not
		// visible returns false and leaves the item to the visible one.
		if (!getUserVisibleHint()) {
			return false;
		}
		int itemId = item.getItemId();
		// All five actions share one path: the item id travels with the random load and is acted
		// on when the result arrives.
		if (itemId == R.id.play_recent_episode_now
		    || itemId == R.id.play_recent_episode_next
		    || itemId == R.id.add_recent_episode_to_playlist
		    || itemId == R.id.get_episode_information
		    || itemId == R.id.get_show_information) {
			loadRandomEpisode(itemId);
			return true;
		}
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key names no preference, so nothing is rebuilt.
		if (key == null) {
			return;
		}
		// Only the two section switches rebuild the list; any other key, or one that findByKey
		// does not match, is ignored.
		SettingsFragment.PreferenceKey preferenceKey = SettingsFragment.PreferenceKey.findByKey(requireContext(), key);
		if (preferenceKey == SettingsFragment.PreferenceKey.NAVIGATION_ARCHIVE_INCLUDE_BOOKMARKS
		    || preferenceKey == SettingsFragment.PreferenceKey.NAVIGATION_ARCHIVE_INCLUDE_HISTORY) {
			updateShows(true);
		}
	}

	//
	// NavigationDrawerItem
	//

	@Override
	public CharSequence getTitle() {
		return getText(R.string.title_navigation_archive);
	}

	@Override
	public int getSelectedTab() {
		return 0;
	}

	@Override
	public ColorStateList getIconTint() {
		// Opaque white (alpha FF) for every state.
		return ColorStateList.valueOf(0xFFFFFFFF);
	}

	//
	// ShowDialogFragment.ActionListener
	//

	@Override
	public void playChannel(ShowDialogFragment host, int id, boolean shouldShows) {
		// Archive dialogs show archived episodes only.
		throw new UnsupportedOperationException();
	}

	//
	// List
	//

	@Override
	public boolean onItemClick(View view, int position) {
		FragmentManager fm = getChildFragmentManager();
		ShowDialogFragment dialog;

		// The recent episodes have their own adapter inside the list.
		if (recyclerView == null || view.getParent() != recyclerView) {
			// Here position is a row of the recent adapter, not of the outer list.
			RecentEpisodeAdapter recentAdapter = adapter.recyclerState.adapter;
			RecentEpisodeItem item = recentAdapter.getItem(position);
			// A position with no item leaves the click unhandled.
			if (item == null) {
				return false;
			}
			dialog = ShowDialogFragment.newEpisodeOnlyDialog(item.episode, item.findDescription(recentAdapter), null);
		} else {
			IFlexible item = adapter.getItem(position);
			// A tap on the lucky card loads a random episode and shows its details, the same as
			// the card menu's information item.
			if (item instanceof ArchiveLuckyEpisodeItem) {
				loadRandomEpisode(R.id.get_episode_information);
				return true;
			}
			// Rows of any other type return false.
			if (!(item instanceof ArchiveShowItem)) {
				return false;
			}
			ScheduleLoader.Show show = ((ArchiveShowItem) item).show;
			dialog = ShowDialogFragment.newShowDialog(show.showId, show.title, show.sortTitle, show.djNames, show.description, null);
		}

		FragmentTransaction ft = fm.beginTransaction();
		// An open dialog under the same tag is removed in the same transaction, so at most one
		// navigation dialog is shown.
		Fragment prev = fm.findFragmentByTag("NAVIGATION_DIALOG");
		if (prev != null) {
			ft.remove(prev);
		}
		dialog.show(ft, "NAVIGATION_DIALOG");
		return true;
	}

	@Override
	public void onRefresh() {
		// Only the two network loaders are refreshed; CursorLoaders observe their provider URIs
		// for changes.
		LoaderManager loaderManager = LoaderManager.getInstance(this);
		Stream.of(LoaderType.ARCHIVED_SHOWS, LoaderType.RECENT_EPISODES)
			.forEach(new RefreshActionConsumer(this, requireContext(), loaderManager));
		// The indicator stays on until updateRefreshing finds isLoading false.
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(true);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (adapter == null) {
			return false;
		}
		// An unchanged filter text does not filter again.
		if (adapter.hasNewFilter(newText)) {
			adapter.setFilter(newText);
			adapter.filterItems();
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting applies the same filter as typing; because of hasNewFilter, a repeat does
		// nothing.
		return onQueryTextChange(query);
	}

	/**
	 * Loads a random archived episode; the menu item id decides what NavigationMessageHandler
	 * does with it.
	 */
	public final void loadRandomEpisode(int menuItemId) {
		// The card turns over while the episode loads.
		adapter.historyModel.pickRandomColor();
		// A result of -1 means the card is not in the list, and no row is notified. Payload.CHANGE
		// asks for a partial rebind of only that row.
		int position = adapter.getGlobalPositionOf(adapter.historyModel);
		if (position != -1) {
			adapter.notifyItemChanged(position, Payload.CHANGE);
		}

		// The menu item id rides in the task's extras so the handler can choose the action when
		// ON_POST_EXECUTE_LOAD_RANDOM_EPISODE arrives.
		Bundle extras = new Bundle(1);
		extras.putInt("MENU_ITEM_ID", menuItemId);
		// The same cancellationSignal is given to every task this class starts.
		ArchiveLoadTask task = new ArchiveLoadTask(requireContext(), cancellationSignal);
		task.setCallback(messageHandler, PresenterMessage.ON_POST_EXECUTE_LOAD_RANDOM_EPISODE.ordinal());
		task.extras = extras;
		task.execute();
	}

	/**
	 * Asks which playlist the episode goes to.
	 */
	public final void addToPlaylist(ArchiveEpisodeLoader.Episode episode, SegmentsParser.Segment segment) {
		// The one-element array is both put in the extras and set as loader.playlists.
		ArchiveEpisodeLoader.Episode[] episodes = {episode};
		Bundle extras = new Bundle(2);
		extras.putParcelableArray("EPISODES", episodes);
		extras.putParcelable("SEGMENT", segment);

		PlaylistDialogFragment.PlaylistMembershipLoader loader =
			new PlaylistDialogFragment.PlaylistMembershipLoader(requireContext(), cancellationSignal);
		// The result goes to handler, not messageHandler, under a PostExecuteAction code.
		loader.setCallback(handler, PostExecuteAction.ON_POST_EXECUTE_PREPARE_SHOW_SELECT_PLAYLIST_DIALOG.ordinal());
		loader.playlists = episodes;
		loader.enabled = true;
		loader.extras = extras;
		// An empty Long array passes the task no arguments.
		loader.execute(new Long[0]);
	}

	/**
	 * Rebuilds the list from the last loaded shows, with the sections the preferences ask for.
	 */
	public final void updateShows(boolean animate) {
		Context context = getContext();
		// A detached fragment (null context) or a missing adapter means there is nothing to
		// rebuild.
		if (context == null || adapter == null) {
			return;
		}
		// The settings screen's switches, which are not developer settings.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Both switches default to true, so a preference that was never set shows its section.
		boolean favorites = preferences.getBoolean(
			getString(SettingsFragment.PreferenceKey.NAVIGATION_ARCHIVE_INCLUDE_BOOKMARKS.keyResId), true);
		boolean history = preferences.getBoolean(
			getString(SettingsFragment.PreferenceKey.NAVIGATION_ARCHIVE_INCLUDE_HISTORY.keyResId), true);
		// shows is still null until ARCHIVED_SHOWS has delivered, and it is passed on as is.
		adapter.updateEpisodes(shows, favorites, history, animate);
	}

	/**
	 * Brings the show bookmarks up to date with the loaded shows (their sort titles) and the recent
	 * episodes (each show's newest publish date, which flags new episodes of subscribed shows).
	 */
	public final void updateShowBookmarks() {
		Context context = getContext();
		if (context == null || adapter == null) {
			return;
		}
		RecentEpisodeAdapter recentAdapter = adapter.recyclerState.adapter;
		// ofNullable gives an empty stream for a null list, so either source may be missing
		// without an error.
		Stream showValues = Stream.ofNullable(shows)
			.filterNot(NullDescriptorPredicate.instance)
			.map(ShowContentValuesMapper.instance);
		// Episodes are wrapped as items and those without a description are dropped. The sort must
		// come before distinctBy, which keeps the first element for each key, so the sort order
		// decides which episode of a group supplies the values.
		Stream episodeValues = Stream.ofNullable(recentAdapter.episodes)
			.map(RecentEpisodeItem::new)
			.filterNot(new MissingDescriptionPredicate(recentAdapter))
			.sortBy(NegatedKeyExtractor.instance)
			.distinctBy(new EpisodeDescriptionMapper(recentAdapter))
			.map(new EpisodeValuesMapper(recentAdapter));
		// Show rows come before episode rows in one array, and a single task writes them all.
		ContentValues[] values = (ContentValues[]) Stream.concat(showValues, episodeValues).toArray(ContentValues[]::new);
		// An empty array starts no task.
		if (values.length > 0) {
			ProviderBatchOps.EpisodesNotifyTask task = new ProviderBatchOps.EpisodesNotifyTask(context, null, cancellationSignal);
			task.loadNotificationPref();
			task.execute(values);
		}
	}

	/**
	 * True while a network loader of the screen has not delivered.
	 */
	public static boolean isLoading() {
		// The method reads enum flags rather than instance state, so it can be static;
		// onViewCreated uses it to restore the indicator on a new view.
		return Stream.of(LoaderType.ARCHIVED_SHOWS, LoaderType.RECENT_EPISODES)
			.map(type -> type.loaded)
			.anyMatch(BooleanFalsePredicate.INSTANCE);
	}

	public final void updateRefreshing() {
		// This method only turns the indicator off; onRefresh is what turns it on.
		if (refreshLayout != null && !isLoading()) {
			refreshLayout.setRefreshing(false);
		}
	}

	//
	// Loaders
	//

	/**
	 * The callbacks of one loader type; the loader id is the type's ordinal.
	 */
	public static final class TypeCallbacks implements LoaderManager.LoaderCallbacks<Object> {
		public final NavigationPresenter presenter;
		public final LoaderType type;

		public TypeCallbacks(NavigationPresenter presenter, LoaderType type) {
			this.presenter = presenter;
			this.type = type;
		}

		@Override
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			Context context = presenter.requireContext();
			// Only an args bundle with REFRESH true forces the network; the Bundle.EMPTY from
			// onCreate never does.
			boolean refresh = args != null && args.getBoolean("REFRESH", false);
			Resources resources = context.getResources();
			Loader loader;
			switch (type) {
				case ARCHIVED_SHOWS: {
					ArchiveProgramsLoader programsLoader = new ArchiveProgramsLoader(context);
					if (refresh) {
						// FORCE_NETWORK skips the HTTP cache for the fresh request.
						programsLoader.freshCacheControl = CacheControl.FORCE_NETWORK;
					}
					// Example: a resource value of 3600 allows responses up to 3600 seconds past
					// expiry, while 0 sets no stale control and leaves the loader's own.
					Duration maxStale = Duration.ofSeconds(resources.getInteger(R.integer.max_stale_response_archived_shows_navigation));
					if (!maxStale.isZero()) {
						CacheControl.Builder builder = new CacheControl.Builder();
						builder.maxStale((int) maxStale.getSeconds(), TimeUnit.SECONDS);
						programsLoader.staleCacheControl = builder.build();
					}
					loader = programsLoader;
					break;
				}
				case RECENT_EPISODES: {
					ArchiveEpisodeLoader episodeLoader = new ArchiveEpisodeLoader(context);
					if (refresh) {
						episodeLoader.freshCacheControl = CacheControl.FORCE_NETWORK;
					}
					// Recent episodes get no stale allowance here.
					loader = episodeLoader;
					break;
				}
				case FAVORITE_SHOWS:
					// A null projection selects all columns, and onLoadFinished copies each row
					// whole into ContentValues.
					loader = new CursorLoader(context, ProviderContract.ShowBookmarks.CONTENT_URI,
						null, null, null, null);
					break;
				case FAVORITE_EPISODES:
					// Column order matters, because onLoadFinished reads the archive id at index 0
					// and the episode id at index 1.
					loader = new CursorLoader(context, ProviderContract.EpisodeBookmarks.CONTENT_URI,
						new String[] {EpisodeBookmarkColumns.ARCHIVE_ID.columnName(), EpisodeBookmarkColumns.EPISODE_ID.columnName()},
						null, null, null);
					break;
				case COMPLETED_EPISODES:
					// Only rows whose completed flag is nonzero are loaded, with the same column
					// order as the favourites.
					loader = new CursorLoader(context, ProviderContract.ArchivedEpisodes.CONTENT_URI,
						new String[] {ArchivedEpisodeColumns.ARCHIVE_ID.columnName(), ArchivedEpisodeColumns.EPISODE_ID.columnName()},
						ArchivedEpisodeColumns.MEDIA_COMPLETED.columnName() + " != 0", null, null);
					break;
				// Qualified names keep the columns unambiguous. The order is show id, date played,
				// archive id, episode id, and onLoadFinished reads them by those indexes; rows
				// without a show id are left out.
				case HISTORY_SHOWS:
					// The shows played, newest play first: the pinned items keep a show's first.
					loader = new CursorLoader(context, ProviderContract.HistorySegments.CONTENT_URI,
						Stream.<ProviderContract.ColumnSpec>of(HistoryEpisodeColumns.SHOW_ID, HistorySegmentColumns.DATE_PLAYED,
								HistoryEpisodeColumns.ARCHIVE_ID, HistoryEpisodeColumns.EPISODE_ID)
							.map(ProviderContract.ColumnSpec::qualifiedName)
							.toArray(StringArrayBuffer.instance),
						HistoryEpisodeColumns.SHOW_ID.qualifiedName() + " IS NOT NULL", null,
						HistorySegmentColumns.DATE_PLAYED.qualifiedName() + " DESC");
					break;
				default:
					// Unreachable while all six types have a case above.
					throw new IllegalStateException();
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Object> loader, Object data) {
			NavigationPresenter presenter = this.presenter;
			EpisodeAdapter adapter = presenter.adapter;
			// The flag is set before the adapter check, so isLoading sees the load finish even
			// when there is no adapter.
			type.loaded = true;
			if (adapter == null) {
				return;
			}
			switch (type) {
				case ARCHIVED_SHOWS:
					// The list is kept so that preference changes and later cursor loads can
					// rebuild the screen without reloading it.
					presenter.shows = (List<ScheduleLoader.Show>) data;
					presenter.updateShows(true);
					presenter.updateShowBookmarks();
					presenter.updateRefreshing();
					break;
				case RECENT_EPISODES:
					// The episodes go to the inner adapter, and then updateShowBookmarks writes
					// values built from both the shows and the episodes.
					adapter.recyclerState.adapter.setEpisodes((Collection<ArchiveEpisodeLoader.Episode>) data, true);
					presenter.updateShowBookmarks();
					presenter.updateRefreshing();
					break;
				case FAVORITE_SHOWS: {
					// The show bookmarks by show id; they mark favourite shows and new episodes.
					ArrayMap<String, ContentValues> values = new ArrayMap<>();
					Cursor cursor = (Cursor) data;
					// A null or empty cursor leaves the map empty, and the empty map still
					// replaces the cached values.
					if (cursor != null && cursor.moveToFirst()) {
						int showIdColumn = cursor.getColumnIndexOrThrow(ShowBookmarkColumns.SHOW_ID.columnName());
						do {
							ContentValues row = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, row);
							// Rows are copied out of the cursor, so nothing holds the cursor after
							// delivery; when a show id repeats, the last row wins.
							values.put(cursor.getString(showIdColumn), row);
						} while (cursor.moveToNext());
					}
					// Both adapters get the same map, and the list is rebuilt only when
					// replacePendingValues returns true.
					adapter.recyclerState.adapter.setCachedValues(values);
					if (adapter.replacePendingValues(values)) {
						presenter.updateShows(true);
					}
					break;
				}
				case FAVORITE_EPISODES:
				case COMPLETED_EPISODES: {
					Cursor cursor = (Cursor) data;
					// CursorPairFactory reads columns 0 and 1 at each position, and any null it
					// returns is dropped. Example: rows (12, 345) and (12, 346) give two pairs.
					List<Pair<Integer, Integer>> keys = cursor == null ? Collections.emptyList()
						: IntStream.range(0, cursor.getCount())
							.mapToObj(new CursorPairFactory(cursor, 0, 1))
							.withoutNulls()
							.collect(Collectors.toList());
					if (type == LoaderType.FAVORITE_EPISODES) {
						// Favourites become ArchiveShowKey values with the archive id first and
						// the episode id second; completed keys stay as pairs.
						ArrayList<ArchiveEpisodeLoader.ArchiveShowKey> favorites = new ArrayList<>(keys.size());
						for (Pair<Integer, Integer> key : keys) {
							favorites.add(new ArchiveEpisodeLoader.ArchiveShowKey(key.first, key.second));
						}
						adapter.recyclerState.adapter.setFavorites(favorites);
					} else {
						adapter.recyclerState.adapter.setCompleted(keys);
					}
					break;
				}
				case HISTORY_SHOWS: {
					// Each play: its show, its time, and the archive and episode ids that tell a stream.
					ArrayList<EpisodeAdapter.PinnedItem> items = new ArrayList<>();
					Cursor cursor = (Cursor) data;
					if (cursor != null && cursor.moveToFirst()) {
						do {
							// isNull keeps a missing archive or episode id as null instead of a
							// number; the play date is read as epoch milliseconds.
							items.add(new EpisodeAdapter.PinnedItem(cursor.getString(0), Instant.ofEpochMilli(cursor.getLong(1)),
								cursor.isNull(2) ? null : cursor.getInt(2), cursor.isNull(3) ? null : cursor.getInt(3)));
						} while (cursor.moveToNext());
					}
					// The list is rebuilt only when setPinnedItems returns true.
					if (adapter.setPinnedItems(items)) {
						presenter.updateShows(true);
					}
					break;
				}
				default:
					throw new IllegalStateException();
			}
		}

		@Override
		public void onLoaderReset(Loader<Object> loader) {
			EpisodeAdapter adapter = presenter.adapter;
			if (adapter == null) {
				return;
			}
			// Only the data that the inner adapter holds is cleared; the other types keep their
			// copied values, and loaded is not reset here.
			switch (type) {
				case RECENT_EPISODES:
					adapter.recyclerState.adapter.setEpisodes(null, false);
					break;
				case FAVORITE_EPISODES:
					adapter.recyclerState.adapter.setFavorites(null);
					break;
				case COMPLETED_EPISODES:
					adapter.recyclerState.adapter.setCompleted(null);
					break;
				default:
					break;
			}
		}
	}
}
