/*
 * Shows the user's play history as one list entry per episode and marks which entries are
 * bookmarked. Two loaders feed the adapter. The history loader queries history segments newest
 * first, with an optional FILTER and the rule that a show id must be present, then reduces the
 * rows to one cursor position per episode. The bookmark loader supplies the set of (archive id,
 * episode id) pairs. Clicks and context menu choices are handed to an EpisodeActions host, except
 * sharing, opening web pages and deleting history, which run here. The adapter lives from onCreate
 * to onDestroy and is set on each new view. updateHandler and cancellationSignal connect periodic
 * refreshes and delete results to the fragment's lifecycle.
 */
package app.playback3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArraySet;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjIterate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;

import app.actionbar.VisibilityBinder;
import data.provider.EpisodeBookmarkColumns;
import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;
import data.provider.ProviderContract;
import app.feed2.ArchiveEpisodeLoader;
import app.ui.headers.StickyHeaderAdapter;
import app.dialog2.HomePagesLoader;
import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;
import okhttp3.HttpUrl;
import app.archive.segments.ProviderBatchOps;
import app.media.IntentHandler;
import app.media.SubtitleProvider;
import app.util2.CursorUtils;
import app.util2.Triple;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Objects;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.operator.ObjDistinct;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import util.ArrayUtils;

public final class HistoryEpisodesFragment extends HomePagesLoader implements IntentHandler, EmptyViewHelper.OnEmptyViewListener,
		StickyHeaderAdapter.AttachListener, FlexibleAdapter.OnItemClickListener, SubtitleProvider
{
	/**
	 * The history projection selects the title column once more under this alias.
	 */
	public static final String TITLE_ALIAS =
			ProviderContract.toAlias(HistoryEpisodeColumns.TITLE);

	/**
	 * The ordinal is used as the loader id in onViewCreated and onUserVisibleHintChanged, so reordering the constants changes the
	 * loader ids.
	 */
	public enum LoaderType
	{
		HISTORY_SEGMENTS,
		FAVORITE_EPISODES;

		/**
		 * Maps each constant to one of the fragment's two callback fields, which initLoader
		 * receives. The final throw is reached only when a constant has no case.
		 */
		public LoaderManager.LoaderCallbacks<Cursor> getCallbacks(HistoryEpisodesFragment fragment)
		{
			switch (this)
			{
				case HISTORY_SEGMENTS:
					return fragment.historyCallbacks;
				case FAVORITE_EPISODES:
					return fragment.bookmarkCallbacks;
			}
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The ordinals are message what codes on updateHandler. scheduleUpdate and onAttached post
	 * UPDATE_ADAPTER_NOW, and ON_FINISH_DELETE_HISTORY_EPISODE is the callback code handed to
	 * delete tasks.
	 */
	public enum PendingAction
	{
		UPDATE_ADAPTER_NOW,
		ON_FINISH_DELETE_HISTORY_EPISODE
	}

	/**
	 * Implemented by the parent fragment or activity that onAttach finds. The fragment does no
	 * playback, popups or bookmark writes itself. It passes the episode, its show id and, for
	 * popups, lastTouchPoint to these methods.
	 */
	public interface EpisodeActions
	{
		View getAnchorView();

		int showEpisodeInfo(PointF position, ArchiveEpisodeLoader.Episode episode, String showId);

		int showShowInfo(PointF position, String showId, String title,
				String imageUrl, String[] subtitles, String miniUrl);

		void onDataReady();

		boolean playSegment(ArchiveEpisodeLoader.Episode episode, String showId, Duration position);

		void playNext(ArchiveEpisodeLoader.Episode episode, String showId);

		void addToPlaylist(ArchiveEpisodeLoader.Episode episode, String showId);

		ProviderBatchOps.LoadSegmentsTask removeFromBookmarks(int archiveId, int episodeId);

		ProviderBatchOps.ArchiveEpisodeValuesTask addToBookmarks(ArchiveEpisodeLoader.Episode episode, Instant dateAdded,
				String playlistId, Uri artUrl);
	}

	/**
	 * Messages posted here are removed in onDestroy and onDestroyView, so none reach a torn-down view.
	 */
	public final Handler updateHandler = new Handler(new SnackbarHandler(this));

	/**
	 * This signal is cancelled in onDestroy. Delete tasks receive it, and onAttached ignores callbacks
	 * once it is cancelled.
	 */
	public final CancellationSignal cancellationSignal = new CancellationSignal();

	/**
	 * Created in onCreate and released in onDestroy, so it outlives each view. The loader
	 * callbacks check it for null because results may arrive after it is cleared.
	 */
	public PlayHistoryModel adapter;

	/**
	 * Read from the saved state in onCreate and applied once by onAttached when it sets the
	 * adapter on a restored view, then set back to null.
	 */
	public Bundle savedAdapterState;

	/**
	 * adapterAttached stops onAttached from setting the adapter a second time. pendingReload
	 * records that a history result arrived while the page was hidden and was not applied.
	 */
	public boolean adapterAttached, pendingReload;

	public FlexibleRecyclerView recyclerView;
	public EmptyFrameLayout emptyFrame;
	public VisibilityBinder visibilityBinder;

	public EpisodeActions episodeActions;

	/** Location of the last touch on the list, used to anchor information popups */
	public PointF lastTouchPoint;

	/**
	 * Records where the finger lifted without consuming the event. Returning false leaves taps,
	 * scrolls and long presses to the list and its rows.
	 */
	public final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener()
	{
		@Override
		public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e)
		{
			if (e.getAction() == MotionEvent.ACTION_UP)
				lastTouchPoint = ViewUtils.getOffsetLocation(recyclerView, e.getX(), e.getY());

			return false;
		}
	};

	/**
	 * The activity adds its own entries first. The history entries are added only for a long press
	 * on this list with a known position. Each enable or visibility flag matches the check that
	 * the same entry makes in onContextItemSelected, so an entry that would do nothing is greyed
	 * out or hidden.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		requireActivity().onCreateContextMenu(menu, v, menuInfo);

		if (v != recyclerView)
			return;

		final FlexibleRecyclerView.RecyclerContextMenuInfo recyclerContextMenuInfo;
		if (menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo)
			recyclerContextMenuInfo = (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo;
		else
			recyclerContextMenuInfo = null;
		if (recyclerContextMenuInfo == null)
			return;

		// A position that yields no history item leaves the menu without the history entries.
		final HistoryEpisodeItem historyItem = adapter.getItem(recyclerContextMenuInfo.position);
		if (historyItem != null)
		{
			MenuCompat.setGroupDividerEnabled(menu, true);

			requireActivity().getMenuInflater().inflate(R.menu.context_history_episode, menu);

			final ArchiveEpisodeLoader.Episode episode = historyItem.buildStreamInfo();
			menu.findItem(R.id.get_episode_information)
					.setEnabled(episodeActions != null && episode != null);

			final String showId = historyItem.getShowId();
			menu.findItem(R.id.get_show_information)
					.setEnabled(episodeActions != null && showId != null);

			menu.setGroupVisible(R.id.group_history_episode_play,
					episodeActions != null && episode != null);

			final Integer archiveId = historyItem.getArchiveId();
			final Integer episodeId = historyItem.getEpisodeId();
			final boolean hasFullId = ProviderBatchOps.hasBothIds(archiveId, episodeId);

			// Example: an item with show id "s", archive 3 and episode 7, where (3, 7) is in
			// adapter.selection from the bookmark loader, shows only the remove entry. An item
			// without a show id never counts as selected, so it shows the add entry whenever an
			// episode can be built.
			boolean episodeSelected = false;
			if (showId != null && hasFullId)
				episodeSelected = adapter.selection
						.contains(Pair.create(archiveId, episodeId));

			menu.findItem(R.id.add_episode_to_bookmarks)
					.setVisible(episode != null && !episodeSelected);

			menu.findItem(R.id.remove_episode_from_bookmarks)
					.setVisible(episodeSelected);

			final Uri infoUrl = historyItem.getInfoUrl();
			// This is enabled in the same cases where onContextItemSelected can build a URL.
			menu.findItem(R.id.open_episode_web_page).setEnabled(infoUrl != null || hasFullId);

			menu.findItem(R.id.open_show_web_page).setEnabled(showId != null);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Context item callbacks are offered to each fragment until one returns true. Returning
		// false while this page is hidden lets the visible page handle the same item.
		if (!getUserVisibleHint())
			return false;

		final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		final FlexibleRecyclerView.RecyclerContextMenuInfo contextMenuInfo;
		if (menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo)
			contextMenuInfo = (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo;
		else
			contextMenuInfo = null;
		// The item is looked up only when the menu info came from the FlexibleRecyclerView, so the
		// boxed position is never unboxed while null.
		final Integer position = (contextMenuInfo == null) ? null : contextMenuInfo.position;
		final HistoryEpisodeItem historyItem =
				(contextMenuInfo == null) ? null : adapter.getItem(position);
		if (historyItem == null)
			return false;

		switch (item.getItemId())
		{
			// Each of the three play entries builds the stream info again. Each one does nothing
			// when that info is null or no host is attached, and playSegment receives null as its
			// position.
			case R.id.play_history_episode_now:
			{
				final ArchiveEpisodeLoader.Episode episode = historyItem.buildStreamInfo();
				if (episode != null && episodeActions != null)
				{
					final String showId = historyItem.getShowId();

					episodeActions.playSegment(episode, showId, null);
				}

				break;
			}
			case R.id.play_history_episode_next:
			{
				final ArchiveEpisodeLoader.Episode episode = historyItem.buildStreamInfo();
				if (episode != null && episodeActions != null)
				{
					final String showId = historyItem.getShowId();

					episodeActions.playNext(episode, showId);
				}

				break;
			}
			case R.id.add_history_episode_to_playlist:
			{
				final ArchiveEpisodeLoader.Episode episode = historyItem.buildStreamInfo();
				if (episode != null && episodeActions != null)
				{
					final String showId = historyItem.getShowId();

					episodeActions.addToPlaylist(episode, showId);
				}

				break;
			}
			case R.id.share_episode:
			{
				// Joins the non-empty title and subtitle with a newline. For title "Morning Show"
				// and an empty subtitle the text is just "Morning Show". When both are empty,
				// nothing is shared.
				final String message = TextUtils.join("\n",
						Stream.of(historyItem.getTitleText(), historyItem.getSubtitle())
								.filterNot(TextUtils::isEmpty)
								.collect(Collectors.toList()));
				if (TextUtils.isEmpty(message))
					break;

				final Intent intent = ArrayUtils.createIntent(Intent.ACTION_SEND, "text/plain",
						Intent.EXTRA_TEXT, message);
				final PackageManager pm = requireContext().getPackageManager();
				// The send intent and the chooser are both resolved before starting. A
				// SecurityException is dropped, so a failed share changes nothing.
				if (intent.resolveActivity(pm) != null)
				{
					final CharSequence title = getText(R.string.title_share_via);
					final Intent chooserIntent = Intent.createChooser(intent, title);

					try
					{
						if (chooserIntent.resolveActivity(pm) != null)
							startActivity(chooserIntent);
					}
					catch (SecurityException ignored) { }
				}

				break;
			}
			case R.id.open_episode_web_page:
			{
				// The stored info URL is used first. Without it, a URL is built when both ids are
				// present, and only the episode id goes into that URL. With neither, nothing
				// opens.
				Uri infoUrl = historyItem.getInfoUrl();
				if (infoUrl == null)
				{
					final Integer archiveId = historyItem.getArchiveId();
					final Integer episodeId = historyItem.getEpisodeId();

					if (ProviderBatchOps.hasBothIds(archiveId, episodeId))
					{
						final HttpUrl showUrl =
								ArchiveEpisodeLoader.showPlaylistBuilder(episodeId).build();
						infoUrl = Uri.parse(showUrl.toString());
					}
				}

				if (infoUrl != null)
					AppHelpers.openCustomTab(requireContext(), infoUrl);

				break;
			}
			case R.id.open_show_web_page:
			{
				final String showId = historyItem.getShowId();
				if (showId == null)
					break;

				final HttpUrl showUrl = ArchiveEpisodeLoader.playlistBuilder(showId).build();
				AppHelpers.openCustomTab(requireContext(), Uri.parse(showUrl.toString()));
				break;
			}
			case R.id.get_episode_information:
			{
				final ArchiveEpisodeLoader.Episode episode = historyItem.buildStreamInfo();
				if (episode != null)
				{
					final String showId = historyItem.getShowId();

					if (episodeActions == null)
						break;

					// The popup is anchored at lastTouchPoint, which stays null until the list has
					// seen an ACTION_UP.
					episodeActions.showEpisodeInfo(lastTouchPoint, episode, showId);
				}

				break;
			}
			case R.id.get_show_information:
			{
				showShowInformation(historyItem);
				break;
			}
			case R.id.add_episode_to_bookmarks:
			{
				final ArchiveEpisodeLoader.Episode episode = historyItem.buildStreamInfo();
				if (episode != null && episodeActions != null)
				{
					// The bookmark's date is the moment of this menu choice. The art URI is taken
					// from the row's ART_URL value, or null when it is absent.
					final Instant dateAdded = Instant.now();
					final String showId = historyItem.getShowId();
					final Uri artUri = CursorUtils.getAsUriOr(historyItem.values,
							HistoryEpisodeColumns.ART_URL.columnName(), null);

					episodeActions.addToBookmarks(episode, dateAdded, showId, artUri);
				}

				break;
			}
			case R.id.remove_episode_from_bookmarks:
			{
				if (episodeActions == null)
					break;

				// Nothing is removed unless both ids are present.
				final Integer archiveId = historyItem.getArchiveId();
				final Integer episodeId = historyItem.getEpisodeId();

				if (ProviderBatchOps.hasBothIds(archiveId, episodeId))
					episodeActions.removeFromBookmarks(archiveId, episodeId);

				break;
			}
			case R.id.history_episode_remove_episode:
			{
				// getAsLong returns a boxed Long that is unboxed here, so the row values must
				// contain HISTORY_EPISODE_ID.
				final long historyEpisodeId =
						historyItem.values.getAsLong(HistorySegmentColumns.HISTORY_EPISODE_ID.columnName());

				// The delete receives the fragment's cancellation signal, which onDestroy cancels.
				// It reports by posting the ON_FINISH_DELETE_HISTORY_EPISODE code to
				// updateHandler, whose messages are removed when the view or the fragment is
				// destroyed.
				final ProviderBatchOps.CountSnackbarTask deleteTask =
						new ProviderBatchOps.CountSnackbarTask(requireContext(), cancellationSignal, null);
				deleteTask.setCallback(updateHandler, PendingAction.ON_FINISH_DELETE_HISTORY_EPISODE.ordinal());
				deleteTask.execute(historyEpisodeId);

				break;
			}
			default:
				return false;
		}

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_history_episodes, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// requireViewById throws if either view is missing, so the code below treats both as
		// non-null.
		recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
		emptyFrame = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);

		view.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);

		emptyFrame.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);

		final Context context = requireContext();

		recyclerView.setHasFixedSize(false);
		recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));
		recyclerView.addOnItemTouchListener(touchListener);
		recyclerView.setOnCreateContextMenuListener(this);

		// complexToFloat reads the dimension's number without converting its unit to pixels, so a
		// margin_dense of 8dp gives 8.
		final TypedValue typedValue = new TypedValue();
		getResources().getValue(R.dimen.margin_dense, typedValue, true);
		final int marginDense = (int) TypedValue.complexToFloat(typedValue.data);

		// Spacing applies only to history rows, and withEdge adds it along the outer edges too.
		final FlexibleItemDecoration decor = new FlexibleItemDecoration(context);
		decor.addItemViewType(R.layout.item_history_episode, marginDense);
		decor.withEdge(true);

		recyclerView.addItemDecoration(decor);

		final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		if (lm instanceof GridLayoutManager)
		{
			GridLayoutManager glm = (GridLayoutManager) lm;
			// This lookup is removed in onDestroyView before the view reference is dropped.
			glm.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(glm, adapter, true));
		}

		// On a fresh create the adapter is set here. After a restore it is left unset, so
		// onAttached sets it and applies savedAdapterState in one step.
		if (savedInstanceState == null)
		{
			recyclerView.setAdapter(adapter);
			adapter.setStickyHeaders(true);
		}

		// Starts one loader per LoaderType, using its ordinal as the id. initLoader reuses any
		// loader already registered under that id.
		final LoaderManager loaderManager = LoaderManager.getInstance(this);
		final Stream<LoaderType> types = Stream.of(LoaderType.values());
		while (types.iterator().hasNext())
		{
			final LoaderType type = types.iterator().next();
			loaderManager.initLoader(type.ordinal(),
					loaderArgs(type), type.getCallbacks(this));
		}
	}

	/**
	 * Only the history loader takes arguments. It copies FILTER from the fragment arguments when
	 * present, so getArguments() must be non-null. The bookmark loader gets null and loads every
	 * bookmark.
	 */
	public final Bundle loaderArgs(LoaderType type)
	{
		switch (type)
		{
			case HISTORY_SEGMENTS:
			{
				final Bundle args = new Bundle(1);

				String filter = getArguments().getString("FILTER");
				if (filter != null)
					args.putString("FILTER", filter);

				return args;
			}
			case FAVORITE_EPISODES:
			{
				return null;
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Stops everything that could call back after destruction. Queued messages are dropped, and
	 * the signal held by delete tasks is cancelled, after which onAttached returns early. Only
	 * then is the listener removed and the adapter released.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		updateHandler.removeCallbacksAndMessages(null);
		cancellationSignal.cancel();

		adapter.removeListener(this);
		adapter = null;
	}

	/**
	 * Keeps the adapter but lets go of the view. Queued updates are removed, then the menu
	 * listener, adapter, touch listener and span lookup are detached from the list before the view
	 * fields are nulled. Clearing visibilityBinder makes onAttached build a new one for the next
	 * view.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		updateHandler.removeCallbacksAndMessages(null);

		visibilityBinder = null;
		emptyFrame = null;

		recyclerView.setOnCreateContextMenuListener(null);
		recyclerView.setAdapter(null);
		recyclerView.removeOnItemTouchListener(touchListener);

		final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		if (lm instanceof GridLayoutManager)
		{
			GridLayoutManager glm = (GridLayoutManager) lm;
			glm.setSpanSizeLookup(null);
		}
		recyclerView = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the host here is harmless because every caller checks episodeActions for null.
		episodeActions = null;
	}

	/**
	 * Relies on adapter being non-null, which holds between onCreate and onDestroy.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		final Bundle adapterState = new Bundle();
		// This bundle is read back under the same key in onCreate.
		adapter.onSaveInstanceState(adapterState);
		outState.putBundle("ADAPTER_STATE", adapterState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The adapter gets this fragment as its listener, and onDestroy removes it. Headers show
		// from the first load.
		adapter = new PlayHistoryModel(this);
		adapter.setDisplayHeadersAtStartUp(true);

		// The saved adapter bundle is only stored here. onAttached applies it once the adapter is
		// set on the new view.
		if (savedInstanceState != null)
		{
			final Bundle pendingState = savedAdapterState;
			savedAdapterState = savedInstanceState.getBundle("ADAPTER_STATE");
		}

		setHasOptionsMenu(false);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// episodeActions comes from getParentFragment() or getActivity(), or is null. Every use checks for null.
		episodeActions = Stream.of(new Object[] { getParentFragment(), getActivity() })
				.select(EpisodeActions.class).findFirst()
				.orElse(null);
	}

	public final LoaderManager.LoaderCallbacks<Cursor> bookmarkCallbacks =
			new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// Projects only the two ids, with no selection or sort. ObjDistinct keeps each
			// qualified name once.
			final Stream<EpisodeBookmarkColumns> columns =
					Stream.of(EpisodeBookmarkColumns.ARCHIVE_ID,
							EpisodeBookmarkColumns.EPISODE_ID);
			final String[] projection = (String[]) Stream.of(new ObjDistinct<>(new ObjMap<>(columns.iterator(), EpisodeBookmarkColumns::qualifiedName)))
					.toArray(String[]::new);

			return new CursorLoader(requireContext(),
					ProviderContract.EpisodeBookmarks.CONTENT_URI,
					projection, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor c)
		{
			if (adapter != null)
			{
				ArraySet<Pair<Integer, Integer>> selection = null;

				// Builds the set of (archiveId, episodeId) pairs, and duplicate bookmark rows
				// collapse in the ArraySet. The context menu checks membership in this set to
				// choose between the add and remove entries.
				if (c != null && c.moveToFirst())
				{
					selection = new ArraySet<>(c.getCount());

					final int archiveIdIndex = c
							.getColumnIndexOrThrow(EpisodeBookmarkColumns.ARCHIVE_ID.columnName());
					final int episodeIdIndex = c
							.getColumnIndexOrThrow(EpisodeBookmarkColumns.EPISODE_ID.columnName());

					do
					{
						final int archiveId = c.getInt(archiveIdIndex);
						final int episodeId = c.getInt(episodeIdIndex);

						selection.add(Pair.create(archiveId, episodeId));
					}
					while (c.moveToNext());
				}

				// selection is null when the cursor is null or empty, the same as the reset in onLoaderReset.
				adapter.updateSelection(selection);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			adapter.updateSelection(null);
		}
	};

	public final LoaderManager.LoaderCallbacks<Cursor> historyCallbacks =
			new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// The projection is three streams of column text joined in order: the identity
			// columns, the media columns, and the title under TITLE_ALIAS. ObjDistinct drops a
			// repeated name and keeps its first place.
			final Stream[] columnStreams = new Stream[3];

			final Stream<HistorySegmentColumns> identityColumns =
					Stream.of(HistoryEpisodeItem.identityColumns);
			columnStreams[0] = identityColumns.map(HistorySegmentColumns::qualifiedName);

			final Stream<HistoryEpisodeColumns> mediaColumns =
					Stream.of(HistoryEpisodeItem.mediaColumns);
			columnStreams[1] = mediaColumns.map(HistoryEpisodeColumns::qualifiedName);

			columnStreams[2] = Stream.of(new String[] {
					String.format("%s AS %s", HistoryEpisodeColumns.TITLE.qualifiedName(), TITLE_ALIAS) });

			final Stream<Stream> allColumns = Stream.of(columnStreams);
			final String[] projection = (String[]) Stream.of(new ObjDistinct<>(new ObjFlatMap<>(allColumns.iterator(), ItemCastMapper.INSTANCE)))
					.toArray(StringArrayFactoryB.INSTANCE);

			String selection = null;
			String[] selectionArgs = null;

			String filter = (args == null) ? null : args.getString("FILTER");
			if (filter != null)
				filter = filter.trim();
			// Example: FILTER "  jazz " is trimmed to "jazz". That gives the qualified title and
			// subtitle columns each with "LIKE ?", joined by OR, and the arguments "%jazz%" and
			// "%jazz%". A null, empty or all-space filter adds no clause.
			if (!TextUtils.isEmpty(filter))
			{
				final HistoryEpisodeColumns[] searchColumns = (HistoryEpisodeColumns[])
						Stream.of(HistoryEpisodeColumns.TITLE, HistoryEpisodeColumns.SUBTITLE)
								.toArray(HistoryEpisodeColumnsFactory.INSTANCE);

				final Stream<HistoryEpisodeColumns> searchStream = Stream.of(searchColumns);
				final Iterator<String> likeClauses = new ObjMap<>(
						new ObjMap<>(searchStream.iterator(), HistoryEpisodeColumns::qualifiedName),
						(String columnName) -> String.format("%s LIKE ?", columnName));
				selection = CursorUtils.joinWithOperator("OR",
						(String[]) Stream.of(likeClauses).toArray(StringArrayFactoryC.INSTANCE));

				// One LIKE argument per searched column
				final String likeValue = String.format("%%%s%%", filter);
				final ObjIterate<String> likeValues = new ObjIterate<>(likeValue, (String value) -> value);
				// count is the number of searched columns, two here, so the negative check cannot
				// trip. ObjIterate repeats likeValue without end, and ObjLimit cuts it to one copy
				// per placeholder.
				final long count = searchColumns.length;
				if (count < 0L)
					throw new IllegalArgumentException("maxSize cannot be negative");
				selectionArgs = (String[]) (count == 0L ? Stream.empty()
						: Stream.of(new ObjLimit<>(likeValues, count)))
						.toArray(StringArrayFactoryD.INSTANCE);
			}

			// Rows without a show id are always excluded. With no filter this is the whole where
			// clause, because withoutNulls drops the null selection before the AND join.
			final String episodeIsNotNullClause =
					String.format("%s IS NOT NULL", HistoryEpisodeColumns.SHOW_ID.qualifiedName());

			final String[] whereClauses = (String[])
					Stream.of(selection, episodeIsNotNullClause)
							.withoutNulls()
							.toArray(String[]::new);

			selection = CursorUtils.joinWithOperator("AND", whereClauses);

			// Newest plays come first, and the reduction in onLoadFinished walks the rows in this
			// order.
			final String sortBy = String
					.format("%s DESC", HistorySegmentColumns.DATE_PLAYED.qualifiedName());

			// An empty or missing argument array is passed as null.
			return new CursorLoader(requireContext(),
					ProviderContract.HistorySegments.CONTENT_URI,
					projection, selection, (selectionArgs == null || selectionArgs.length == 0) ? null :
							selectionArgs, sortBy);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor c)
		{
			if (adapter == null)
				return;

			// While the page is hidden the result is not applied and only pendingReload is set.
			// onUserVisibleHintChanged calls initLoader again once the page is shown.
			if (!getUserVisibleHint())
				pendingReload = true;
			else
			{
				// True whenever the adapter is currently bound to a RecyclerView. The value is
				// passed on to updateRangeFromCursor.
				final boolean initialLoad = adapter.getRecyclerView() != null;

				if (adapter.isAnimateChangesWithDiffUtil())
				{
					final int max = requireContext().getResources().
							getInteger(R.integer.max_adapter_notify_move);
					// notifyMoveOfFilteredItems is set only when adapter.isAnimateChangesWithDiffUtil() is true. It becomes true only when the row
					// count is below the max_adapter_notify_move resource.
					adapter.setNotifyMoveOfFilteredItems((c.getCount() < max));
				}

				// indexList stays null for an empty cursor. Otherwise it holds the cursor
				// positions the adapter should show, in cursor order.
				ArrayList<Integer> indexList = null;
				if (c.moveToFirst())
				{
					Triple<Integer, Integer, String> lastValues = null;
					indexList = new ArrayList<>();

					final int archiveIdIndex = c
							.getColumnIndexOrThrow(HistoryEpisodeColumns.ARCHIVE_ID.columnName());
					final int episodeIdIndex = c
							.getColumnIndexOrThrow(HistoryEpisodeColumns.EPISODE_ID.columnName());
					final int showIdIndex = c
							.getColumnIndexOrThrow(HistoryEpisodeColumns.SHOW_ID.columnName());

					final ArraySet<Triple<Integer, Integer, String>> visitedValues =
							new ArraySet<>(c.getCount());

					boolean compareValues;

					// Keep one position per episode; a run of rows for the same episode keeps its last row
					do
					{
						// Example: rows for episodes A, A, B, A at positions 0 to 3 give [1, 2].
						// The second A replaces the first, and the last A is skipped as already
						// seen. Because lastValues moves only when a triple is added, rows A, B,
						// A, B give [0, 3]: the skipped A leaves B as last, so the final B
						// replaces position 1.
						Integer archiveId = CursorUtils.getIntOrNull(c, archiveIdIndex);
						Integer episodeId = CursorUtils.getIntOrNull(c, episodeIdIndex);
						String showId = CursorUtils.getStringOrNull(c, showIdIndex);

						compareValues = (lastValues != null);
						if (compareValues && Objects.equals(archiveId, lastValues.first) && Objects.equals(episodeId, lastValues.second) && Objects.equals(showId, lastValues.third))
						{
							indexList.set(indexList.size() - 1, c.getPosition());
						}
						else
						{
							final Triple<Integer, Integer, String> newValues =
									new Triple<>(archiveId, episodeId, showId);
							// Here compareValues is reused to mean "already seen". A triple met
							// earlier, but not on the directly preceding kept run, is dropped.
							compareValues = (visitedValues.indexOf(newValues) >= 0);
							if (!compareValues)
							{
								visitedValues.add(newValues);
								indexList.add(c.getPosition());
								lastValues = newValues;
							}
						}
					}
					while (c.moveToNext());

					indexList.trimToSize();
				}

				// After each applied load the adapter receives the cursor with the kept positions,
				// then the current time.
				adapter.updateRangeFromCursor(c, indexList, initialLoad);

				adapter.setDate(Instant.now());
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			// A null cursor and a null index list clear the adapter's rows.
			if (adapter != null)
				adapter.updateRangeFromCursor(null, null, false);
		}
	};

	/**
	 * An empty FILTER shows the history headline and subhead. A non-empty one passes 0 as the
	 * headline and uses the empty_filter subhead.
	 */
	@Override
	public void onUpdateEmptyDataView(int itemCount)
	{
		if (emptyFrame == null)
			return;

		final String filterValue = getArguments().getString("FILTER");
		final boolean emptyFilter = TextUtils.isEmpty(filterValue);

		emptyFrame.setHeadlineText(emptyFilter
				? R.string.empty_data_history_episodes_headline : 0);
		emptyFrame.setSubheadText(emptyFilter
				? R.string.empty_data_history_episodes_subhead : R.string.empty_filter);
	}

	/**
	 * An item that can build stream info opens episode info, and the click counts as handled even
	 * with no host. Otherwise show info opens when a show id exists. The click is unhandled only
	 * when there is neither.
	 */
	@Override
	public boolean onItemClick(final View view, int position)
	{
		final HistoryEpisodeItem historyItem = adapter.getItem(position);
		final ArchiveEpisodeLoader.Episode episode =
				(historyItem == null) ? null
						: historyItem.buildStreamInfo();
		final String showId =
				(historyItem == null) ? null
						: historyItem.getShowId();

		if (episode != null)
		{
			if (episodeActions == null)
				return true;

			episodeActions.showEpisodeInfo(lastTouchPoint, episode, showId);
		}
		else
		{
			if (showId == null)
				return false;

			showShowInformation(historyItem);
		}

		return true;
	}

	/**
	 * Returns 0 when there is no host or no show id, otherwise whatever showShowInfo returns. The
	 * subtitle is passed as a one-element array, or null when absent, and both image URLs are
	 * null.
	 */
	public final int showShowInformation(HistoryEpisodeItem historyItem)
	{
		if (episodeActions == null)
			return 0;

		final String showId = historyItem.getShowId();
		if (showId == null)
			return 0;

		final String subtitle = historyItem.getSubtitle();
		final String[] subtitles = (subtitle == null) ? null : new String[] { subtitle };
		final String showTitle = historyItem.getTitleText();
		return episodeActions.showShowInfo(lastTouchPoint, showId, showTitle, null, subtitles, null);
	}

	/**
	 * Every call throws.
	 */
	@Override
	public void onUpdateEmptyFilterView(int placeholderIndex)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Reacts only to its own adapter and only before onDestroy. Every accepted call ends by
	 * telling the host, if present, that data is ready.
	 */
	@Override
	public void onAttached(FlexibleAdapter adapter)
	{
		if (cancellationSignal.isCanceled() || this.adapter != adapter)
			return;

		if (recyclerView != null && !adapterAttached)
		{
			// On a fresh create, onViewCreated already set the adapter. Otherwise it is set here and the
			// saved state is applied once, then dropped.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(this.adapter);

				// Restore state
				if (savedAdapterState != null)
				{
					this.adapter.onRestoreInstanceState(savedAdapterState);
					savedAdapterState = null;
				}
			}

			adapterAttached = true;
		}

		// The binder is made once per view. onDestroyView clears it with the empty frame.
		if (visibilityBinder == null && emptyFrame != null)
			visibilityBinder = new VisibilityBinder(this.adapter, emptyFrame, null, this);

		// Resume updates
		if (updateHandler.hasMessages(PendingAction.UPDATE_ADAPTER_NOW.ordinal()))
		{
			// A queued refresh is replaced by one sent now with the period in arg1, so this path
			// leaves one such message queued.
			updateHandler.removeMessages(PendingAction.UPDATE_ADAPTER_NOW.ordinal());

			final int updateIntervalMS = getResources()
					.getInteger(R.integer.history_episodes_update_now_period);
			updateHandler.obtainMessage(PendingAction.UPDATE_ADAPTER_NOW.ordinal(),
					updateIntervalMS, 0).sendToTarget();
		}

		if (episodeActions != null)
			episodeActions.onDataReady();
	}

	/**
	 * onStart and onStop both defer to scheduleUpdate, which reads the current state and decides
	 * whether refreshes run.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		scheduleUpdate();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		scheduleUpdate();
	}

	/**
	 * A screen state change only rechecks whether refreshes should run.
	 */
	@Override
	public void onScreenStateChanged(boolean isVisibleToUser)
	{
		scheduleUpdate();
	}

	@Override
	public void onUserVisibleHintChanged(boolean isVisibleToUser)
	{
		// The reload happens only when the page is visible, getContext() is non-null and a result was
		// dropped earlier.
		if (isVisibleToUser && getContext() != null && pendingReload)
		{
			pendingReload = false;

			final LoaderManager loaderManager = LoaderManager.getInstance(this);
			final Stream<LoaderType> types = Stream.of(LoaderType.values());
			while (types.iterator().hasNext())
			{
				final LoaderType type = types.iterator().next();
				loaderManager.initLoader(type.ordinal(),
						loaderArgs(type), type.getCallbacks(this));
			}
		}

		scheduleUpdate();

		if (isVisibleToUser && recyclerView != null)
			ViewUtils.nudgeScrollBars(recyclerView);
	}

	/**
	 * Any queued refresh is removed first. A new one is posted only when receiverRegistered, the
	 * user-visible hint and isScreenInteractive() all hold, so a call in any other state simply
	 * stops refreshes. The history_episodes_update_now_period value travels in arg1.
	 */
	public final void scheduleUpdate()
	{
		final boolean isReadyForUpdate = receiverRegistered && getUserVisibleHint() && isScreenInteractive();
		updateHandler.removeMessages(PendingAction.UPDATE_ADAPTER_NOW.ordinal());
		if (isReadyForUpdate)
		{
			final int updateIntervalMS = getResources()
					.getInteger(R.integer.history_episodes_update_now_period);

			updateHandler.obtainMessage(PendingAction.UPDATE_ADAPTER_NOW.ordinal(),
					updateIntervalMS, 0).sendToTarget();
		}
	}

	/**
	 * Forwards the intent to a child fragment tagged "DIALOG" that handles intents, and reports it
	 * handled whatever that handler returns.
	 */
	@Override
	public boolean handleIntent(Intent intent)
	{
		final Fragment dialog = getChildFragmentManager().findFragmentByTag("DIALOG");
		if (dialog instanceof IntentHandler)
		{
			((IntentHandler) dialog).handleIntent(intent);

			return true;
		}

		return false;
	}

	/**
	 * Returns null until the adapter has a date range. Otherwise it formats the lower and upper
	 * instants as dates through the shared PlayHistoryModel.FORMATTER.
	 */
	@Override
	public CharSequence getSubtitle()
	{
		final Context context = getContext();
		if (adapter == null || context == null || adapter.dateRange == null)
			return null;

		final Formatter formatter = PlayHistoryModel.FORMATTER;
		((StringBuilder) formatter.out()).setLength(0);
		return DateUtils.formatDateRange(context, formatter,
				adapter.dateRange.getLower().toEpochMilli(), adapter.dateRange.getUpper().toEpochMilli(),
				DateUtils.FORMAT_SHOW_DATE).toString();
	}
}
