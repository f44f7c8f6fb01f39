/*
 * Shows the history of played segments in a recycler list. A cursor loader reads them from the
 * history-segments content URI and hands them to a HistoryLoader adapter, which can group them and
 * narrow them by the FILTER argument. A content observer on segment bookmarks, the user-visible
 * hint and the reloadPending flag decide when the loader restarts. The grouping choice is kept in
 * a shared preference and sets the sort order. Taps and context-menu items become episode, show or
 * segment actions for a SegmentActions host found in onAttach, or provider tasks that report back
 * through the handler with a Trigger ordinal, all sharing one CancellationSignal that onDestroy
 * cancels.
 */
package app.data.functions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import androidx.loader.app.LoaderManager;

import app.archive.segments.ProviderBatchOps;
import app.detail.SegmentInfoDialog;
import app.dialog2.HomePagesLoader;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ArchiveEpisodeLoader.Episode;
import app.feed2.SegmentsParser;
import app.feed2.SegmentsParser.Segment;
import app.json.LastFmUtil;
import app.media.IntentHandler;
import app.media.SubtitleProvider;
import app.actionbar.VisibilityBinder;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;
import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import androidx.preference.PreferenceManager;

import eu.davidea.flexibleadapter.helpers.EmptyViewHelper.OnEmptyViewListener;

import androidx.core.view.ViewCompat;

import okhttp3.HttpUrl;

import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;

import util.ArrayUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.function.UnaryOperator;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;


import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Objects;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjIterate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.internal.Params;
import eu.davidea.flexibleadapter.items.IFlexible;
import com.annimon.stream.internal.Compat;

/**
 * Loader callbacks, adapter attach, click and empty listeners, the preference listener and the
 * segment dialog host all live in this one fragment, so every callback reads and writes the same
 * fields, chiefly adapter, recyclerView, reloadPending and lastGroup.
 */
public final class HistorySegmentsFragment extends HomePagesLoader
        implements LoaderManager.LoaderCallbacks,
        IntentHandler,
        StickyHeaderAdapter.AttachListener,
        FlexibleAdapter.OnItemClickListener,
        OnEmptyViewListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        SegmentInfoDialog.SegmentActionHost,
        SubtitleProvider {
	
	/**
	 * Result names for the episode title and the bookmark _ID; onCreateLoader adds them to the
	 * projection as "column AS alias" expressions.
	 */
	public static final String
	        TITLE_ALIAS = ProviderContract.toAlias(HistoryEpisodeColumns.TITLE),
	        ID_ALIAS = ProviderContract.toAlias(SegmentBookmarkColumns._ID);
	/**
	 * Passed to every provider task started here; once onDestroy cancels it, onAttached also
	 * ignores any late callback.
	 */
	public final CancellationSignal cancellationSignal = new CancellationSignal();
	/**
	 * Message code 0, which is Trigger.UPDATE_ADAPTER_NOW's ordinal, is the adapter-update message
	 * managed by scheduleAdapterUpdate and onAttached; task callbacks are registered with the
	 * other Trigger ordinals.
	 */
	public final Handler handler = new Handler(new MessageDispatcher(this));
	/**
	 * Becomes true once onAttached has made sure the recycler holds the adapter.
	 */
	public boolean adapterAttached;
	public EmptyFrameLayout emptyFrameLayout;
	public VisibilityBinder emptyHelper;
	/**
	 * Created in onCreate and set to null in onDestroy, so callbacks that can run late check it
	 * for null first.
	 */
	public HistoryLoader adapter;
	public FlexibleRecyclerView recyclerView;
	/**
	 * Grouping in effect when the loader was last set up; onSharedPreferenceChanged compares it
	 * with the new grouping to choose between restarting and reusing the loader.
	 */
	public HistoryLoader.GroupBy lastGroup;
	
	/**
	 * Set when a reload was wanted while the fragment was hidden or had no context;
	 * onUserVisibleHintChanged consumes it.
	 */
	public boolean reloadPending;
	/**
	 * Point of the last touch-up, offset to the recycler; passed to showEpisodeInfo and
	 * showShowInfo, so it is only as fresh as the last tap.
	 */
	public PointF lastTouchPoint;
	/**
	 * Adapter state from the saved bundle, held until onAttached can restore it after the adapter
	 * is set on the view, then set to null so it is applied once.
	 */
	public Bundle savedAdapterState;
	/**
	 * Host found in onAttach: the parent fragment if it implements SegmentActions, otherwise the
	 * activity, otherwise null; every use checks for null.
	 */
	public SegmentActions actions;
	/**
	 * Only records where each ACTION_UP happened; returning false lets clicks and context menus
	 * still reach the rows, and their handlers then read lastTouchPoint.
	 */
	public final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				lastTouchPoint = ViewUtils.getOffsetLocation(view, event.getX(), event.getY());
			}
			return false;
		}
	};
	
	/**
	 * Notifications arrive on the handler's thread. deliverSelfNotifications returns true because
	 * the insert and remove tasks are given this observer, so their own changes must also trigger
	 * a reload.
	 */
	public final ContentObserver contentObserver = new ContentObserver(handler) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// The one-argument form passes a null uri on, which the two-argument form ignores.
			onChange(selfChange, null);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if(uri != null) {
				WFMUContentProvider.UriType type;
				try {
					// fromCode throws for a code it cannot map, for instance a URI the matcher
					// does not know; such changes are dropped.
					type = WFMUContentProvider.UriType.fromCode(WFMUContentProvider.URI_MATCHER.match(uri));
				} catch(IllegalArgumentException e) {
					return;
				}
				int ordinal = type.ordinal();
				// Only these two URI types cause a reload; changes under any other type are
				// ignored.
				if(ordinal == 14 || ordinal == 15) {
					// When a reload is not possible now, the flag is consumed in onUserVisibleHintChanged once the
					// fragment becomes visible.
					if(getUserVisibleHint() && getContext() != null) {
						LoaderManager.getInstance(HistorySegmentsFragment.this).restartLoader(0, buildLoaderArgs(), HistorySegmentsFragment.this);
					} else reloadPending = true;
				}
			}
		}
	};
	/** Dialog 'add-to-favorite' callback */
	@Override
	public boolean onAddBookmark(SegmentInfoDialog dialog) {
		// Prefers ready-made FAVORITE_SEGMENT_VALUES from the dialog extras. Without them it
		// rebuilds values from the adapter item with the stored HISTORY_SEGMENT_ID and stamps the
		// current time as the date added. It returns false when there are no extras, no adapter,
		// no id, or no matching item.
		Bundle arguments = (Bundle) dialog.getExtras();
		if(arguments == null) return false;
		ContentValues favoriteSegment = (ContentValues) arguments.getParcelable("FAVORITE_SEGMENT_VALUES");
		if(favoriteSegment == null) {
			//add favorite from historyId
			if(adapter == null) return false;
			if(!arguments.containsKey("HISTORY_SEGMENT_ID")) return false;
			long historySegmentId = arguments.getLong("HISTORY_SEGMENT_ID");
			// Looked up by the id that showSegmentEditDialog put in the extras; null means the
			// adapter has no item with that id.
			SegmentItem historySegment = adapter.findItemAt(historySegmentId);
			if(historySegment == null) return false;
			ProviderBatchOps.InsertSegmentsTask.SegmentBuilder segmentBuilder = historySegment.toPlaybackItem();
			segmentBuilder.dateAdded = Instant.now();
			favoriteSegment = segmentBuilder.toContentValues();
		}
		insertFavorite(favoriteSegment);
		return true;
	}
	
	@Override
	public void onUpdateEmptyFilterView(int position) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void onLoaderReset(Loader l) {
		// Drops the cursor so the adapter keeps no reference once the loader releases it; false is
		// passed where onLoadFinished passes whether the adapter is on a view.
		HistoryLoader adapter = this.adapter;
		if(adapter == null) return;
		adapter.setCursor(null, false);
	}
	/** Adapter empty callback */
	@Override
	public void onUpdateEmptyDataView(int mViewState) {
		if(emptyFrameLayout == null) return;
		// With a filter set, 0 goes in as the headline resource and the subhead switches to the
		// empty-filter text, so the view says nothing matched rather than that history is empty.
		boolean noFilter = TextUtils.isEmpty(getArguments().getString("FILTER"));
		emptyFrameLayout.setHeadlineText(noFilter ? R.string.empty_data_history_segments_headline : 0);
		emptyFrameLayout.setSubheadText(noFilter ? R.string.empty_data_history_segments_subhead : R.string.empty_filter);
	}
	@Override
	public CharSequence getSubtitle() {
		Context context = getContext();
		HistoryLoader adapter = this.adapter;
		// Returns null until the adapter has a groupRange for the visible grouping.
		if(adapter == null || context == null || adapter.groupRange == null) return null;
		// FORMATTER is shared, and formatDateRange appends to its StringBuilder, so the builder is
		// cleared first; otherwise each subtitle would carry the text of earlier calls.
		Formatter formatter = HistoryLoader.FORMATTER;
		((StringBuilder) formatter.out()).setLength(0);
		return DateUtils.formatDateRange(context, formatter, adapter.groupRange.getLower().toEpochMilli(),
		        adapter.groupRange.getUpper().toEpochMilli(), DateUtils.FORMAT_SHOW_DATE).toString();
	}
	
	@Override
	public boolean handleIntent(Intent intent) {
		// Hands the intent to the dialog tagged "DIALOG" when it is an IntentHandler, and reports
		// true whatever the dialog's own result.
		Fragment fragment = getChildFragmentManager().findFragmentByTag("DIALOG");
		if(fragment instanceof IntentHandler) {
			((IntentHandler) fragment).handleIntent(intent);
			return true;
		} else return false;
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The parent fragment is checked before the activity; select keeps only SegmentActions
		// instances, so a null parent is simply skipped.
		actions = (SegmentActions) Stream.of(new Object[] { getParentFragment(), getActivity() })
		        .select(SegmentActions.class).findFirst().orElse(null);
	}
	
	@Override
	public void onScreenStateChanged(boolean isVisibleToUser) {
		// A screen on or off change alters isScreenInteractive, so the update message is
		// rescheduled.
		scheduleAdapterUpdate();
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false while the fragment is not visible to the user, leaving the item to other
		// fragments that receive the same callback.
		if(!getUserVisibleHint()) return false;
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		FlexibleRecyclerView.RecyclerContextMenuInfo info = menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo
		        ? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo : null;
		// Only menus created from the recycler carry a RecyclerContextMenuInfo; any other source
		// returns false.
		SegmentItem segment = info != null ? (SegmentItem) adapter.getItem(info.position) : null;
		if(segment == null) return false;
		
		Exception e;
		switch(item.getItemId()) {
			case R.id.history_segment_add_to_queue:
				String showId;
				Segment segmentExtra;
				// Needs both a host and a playlist episode. A Segment with the start offset,
				// title, artist and album is passed only when the offset is known; otherwise null
				// is passed.
				Episode episodeItem = actions == null ? null : segment.toPlaylistItem();
				if(episodeItem == null) return false;
				showId = segment.getShowId();
				Duration startOffset = segment.getStartOffset();
				segmentExtra = startOffset == null ? null
						: new Segment(startOffset, segment.getTitle(), segment.getArtist(), segment.getAlbum());
				actions.addToQueue(episodeItem, showId, segmentExtra);
				break;
			
			case R.id.history_segment_play_now:
				episodeItem = actions == null ? null : segment.toPlaylistItem();
				if(episodeItem == null) return false;
				startOffset = segment.getStartOffset();
				showId = segment.getShowId();
				actions.playSegment(episodeItem, showId, startOffset);
				break;
			
			case R.id.history_segment_get_episode_information:
				// The episode is built and checked before the host; either being missing returns
				// false.
				Episode localEpisode = segment.toPlaylistItem();
				if(localEpisode == null) return false;
				showId = segment.getShowId();
				if(actions == null) return false;
				actions.showEpisodeInfo(lastTouchPoint, localEpisode, showId);
				break;
			
			case R.id.history_segment_get_segment_information:
				// Reuses the tap handling, which opens the segment dialog for a SegmentItem row,
				// and returns its result.
				return onItemClick(recyclerView, info.position);
			
			case R.id.history_segment_get_show_information:
				if(actions == null) return false;
				showId = segment.getShowId();
				String title = segment.getSubtitle();
				String[] subtitles = title == null ? null : new String[] { title };
				String channel = segment.getRecordKey();
				actions.showShowInfo(lastTouchPoint, showId, channel, null, subtitles, null);
				break;
			
			case R.id.history_segment_add_to_favorites:
				// Same path as onAddBookmark's fallback: values come from the row, dated now, and
				// insertFavorite reports back through the handler.
				ProviderBatchOps.InsertSegmentsTask.SegmentBuilder builder = segment.toPlaybackItem();
				builder.dateAdded = Instant.now();
				insertFavorite(builder.toContentValues());
				break;
			
			case R.id.history_segment_remove_from_favorites:
				// A non-null local id is the bookmark id; onCreateContextMenu hides this item when
				// it is null, and the null check guards the rest.
				Long mFavoriteId = segment.getLocalId();
				if(mFavoriteId == null) return false;
				// Given contentObserver and notifyOnChange, so the removal also reaches this
				// fragment's observer and reloads the list.
				ProviderBatchOps.RemoveSegmentsTask task = new ProviderBatchOps.RemoveSegmentsTask(requireContext(), cancellationSignal, contentObserver);
				task.setCallback(handler, Trigger.ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS.ordinal());
				task.notifyOnChange = true;
				task.execute(mFavoriteId);
				break;
			
			case R.id.history_segment_remove_episode:
				// Removes the whole history episode the segment belongs to; the single id is boxed
				// into a one-element Long[] for the task's execute.
				long historyId = segment.getHistoryEpisodeId();
				ProviderBatchOps.CountSnackbarTask task2 = new ProviderBatchOps.CountSnackbarTask<>(requireContext(), cancellationSignal, null);
				task2.setCallback(handler, Trigger.ON_FINISH_DELETE_HISTORY_EPISODES.ordinal());
				task2.execute((Long[]) LongStream.of(new long[] { historyId }).boxed().toArray(Long[]::new));
				break;
			
			case R.id.history_segment_lastfm_love:
				// trim is called directly; onCreateContextMenu enables this item only when both
				// trimmed values are non-empty.
				String title2 = segment.getTitle().trim(),
						artist = segment.getArtist().trim();
				Bundle loveParams = ArrayUtils.bundleOf(2, "TITLE", title2, "ARTIST", artist);
				try {
					LastFmUtil.sendLoveStored(requireContext(), cancellationSignal, handler,
							Trigger.ON_POST_EXECUTE_LASTFM_LOVE.ordinal(), title2, artist, loveParams);
				} catch(GeneralSecurityException |
						IOException e2) {
					// A security or I/O failure while reading the stored session makes the item
					// report false.
					e = e2;
					return false;
				}
				break;
			
			case R.id.history_segment_share_segment:
				// Joins the non-empty fields in order with newlines: a title "Song", an artist
				// "Band" and the rest empty give "Song\nBand"; if every field is empty nothing is
				// shared.
				String shareText = TextUtils.join("\n", Stream.of(new String[] { segment.getTitle(), segment.getArtist(),
				        segment.getAlbum(), segment.getRecordKey(), segment.getSubtitle() })
						.filterNot(TextUtils::isEmpty).collect(Collectors.toList()));
				if(TextUtils.isEmpty(shareText)) break;
				final Intent i = ArrayUtils.createIntent(Intent.ACTION_SEND, "text/plain", Intent.EXTRA_TEXT, shareText);
				//do we have an app to respond? then present app chooser
				PackageManager pm = requireContext().getPackageManager();
				// Stops silently when no installed app handles a text/plain ACTION_SEND.
				if(i.resolveActivity(pm) == null) break;
				Intent mChooserIntent = Intent.createChooser(i, getText(R.string.title_share_via));
				try {
					// A SecurityException from starting the chooser is caught and the share is
					// dropped.
					if(mChooserIntent.resolveActivity(pm) != null) startActivity(mChooserIntent);
				} catch(SecurityException e2) {
					e = e2;
					break;
				}
				break;
		}
		return false;
	}
	
	@Override
	public void onUserVisibleHintChanged(boolean isVisibleToUser) {
		// A reload deferred while hidden runs here with fresh loader args; the flag is cleared
		// first.
		if(isVisibleToUser && getContext() != null && reloadPending) {
			reloadPending = false;
			LoaderManager.getInstance(this).restartLoader(0, buildLoaderArgs(), this);
		}
		// Visibility is one of the conditions in scheduleAdapterUpdate, so the update message is
		// re-evaluated on each change.
		scheduleAdapterUpdate();
		if(isVisibleToUser && recyclerView != null) ViewUtils.nudgeScrollBars(recyclerView);
	}
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Context context = requireContext();
		//1. create adapter
		adapter = new HistoryLoader(this, context, true);
		adapter.setDisplayHeadersAtStartUp(true);
		lastGroup = adapter.getGroupBy();
		//we might have state-recovery
		if(icicle != null) {
			// Not restored here: onAttached applies it once the recycler has the adapter.
			savedAdapterState = icicle.getBundle("ADAPTER_STATE");
		}
		setHasOptionsMenu(false);
		//2. add listeners
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
		requireContext().getContentResolver().registerContentObserver(ProviderContract.SegmentBookmarks.CONTENT_URI, true, contentObserver);
	}
	/**
	 * Runs the insert off the calling thread; the result returns to the handler under
	 * ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS. The task is returned so a caller can hold it.
	 */
	public final ProviderBatchOps.InsertSegmentsTask insertFavorite(ContentValues item) {
		ProviderBatchOps.InsertSegmentsTask task = new ProviderBatchOps.InsertSegmentsTask(requireContext(), contentObserver, cancellationSignal);
		task.setCallback(handler, Trigger.ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS.ordinal());
		return (ProviderBatchOps.InsertSegmentsTask) task.execute(new ContentValues[] { item });
	}
	/**
	 * GROUP may be null, meaning no grouping; onCreateLoader then orders by play date only. FILTER is put only
	 * when one is set.
	 */
	public final Bundle buildLoaderArgs() {
		// Room for the two keys GROUP and FILTER.
		final Bundle args = new Bundle(2);
		args.putSerializable("GROUP", adapter.getGroupBy());
		final String filter = getArguments().getString("FILTER");
		if(filter != null) args.putString("FILTER", filter);
		return args;
	}
	@Override
	public boolean canBookmark(SegmentInfoDialog dialog) {
		Bundle b = (Bundle) dialog.getExtras();
		return b != null && (b.containsKey("HISTORY_SEGMENT_ID") || b.getParcelable("FAVORITE_SEGMENT_VALUES") != null);
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The projection joins six streams: the segment columns that HistoryItem and SegmentItem
		// need, their episode columns, and the two alias expressions. All are flattened into one
		// list, and ObjDistinct keeps the first copy of any repeated name, so a column listed by
		// both item types appears once.
		Stream[] columnStreams = new Stream[6];
		Stream historyColumns = Stream.of(HistoryItem.HISTORY_COLUMNS);
		// Serves both HISTORY_COLUMNS and SEGMENT_COLUMNS, so both arrays hold
		// HistorySegmentColumns values.
		Function segmentColumnName = (Function<HistorySegmentColumns, String>) HistorySegmentColumns::qualifiedName;
		columnStreams[0] = historyColumns.map(segmentColumnName);
		Stream segmentColumns = Stream.of(SegmentItem.SEGMENT_COLUMNS);
		columnStreams[1] = segmentColumns.map(segmentColumnName);
		Stream historyEpisodeColumns = Stream.of(HistoryItem.EPISODE_COLUMNS);
		Function episodeColumnName = (Function<HistoryEpisodeColumns, String>) HistoryEpisodeColumns::qualifiedName;
		columnStreams[2] = historyEpisodeColumns.map(episodeColumnName);
		Stream segmentEpisodeColumns = Stream.of(SegmentItem.EPISODE_COLUMNS);
		columnStreams[3] = segmentEpisodeColumns.map(episodeColumnName);
		// aliases
		columnStreams[4] = Stream.of(new String[] { String.format("%s AS %s", HistoryEpisodeColumns.TITLE.qualifiedName(), TITLE_ALIAS) });
		columnStreams[5] = Stream.of(new String[] { String.format("%s AS %s", SegmentBookmarkColumns._ID.qualifiedName(), ID_ALIAS) });
		Stream projectionStream = Stream.of(columnStreams);
		// flatten the column streams into a single projection
		ObjFlatMap flattened = new ObjFlatMap(projectionStream.iterator(), ResultSetExtractor.INSTANCE);
		String[] projection = (String[]) Stream.of(new ObjDistinct<>(flattened)).toArray(String[]::new);
		//query
		String selection;
		String[] selectionArgs;
		String filter = args.getString("FILTER");
		if(filter != null) filter = filter.trim();
		// A blank or whitespace-only filter, once trimmed, means no selection, so the whole
		// history loads.
		if(TextUtils.isEmpty(filter)) {
			selection = null;
			selectionArgs = null;
		} else {
			// Filtering looks at title and artist: each qualified column name goes through
			// LikeClauseBuilder, and the clauses are joined with OR so a match in either column is
			// enough.
			HistorySegmentColumns[] filterColumns = (HistorySegmentColumns[]) Stream
					.of(new HistorySegmentColumns[] { HistorySegmentColumns.TITLE, HistorySegmentColumns.ARTIST })
					.toArray(ContentArrayFactory.INSTANCE);
			Stream filterColumnStream = Stream.of(filterColumns);
			ObjMap columnNames = new ObjMap<>(filterColumnStream.iterator(), segmentColumnName);
			Iterator clauses = new ObjMap<>(columnNames, LikeClauseBuilder.INSTANCE);
			// collect the clauses into a String[]
			ArrayList list = new ArrayList<>();
			while(clauses.hasNext()) {
				list.add(clauses.next());
			}
			int size = list.size();
			if(size >= 2147483639L) {
				throw new IllegalArgumentException("Stream size exceeds max array size");
			}
			Object[] buffer = new Object[0];
			try {
				buffer = Arrays.copyOf(buffer, size);
			} catch(NoSuchMethodError e) {
				Object[] created = (Object[]) Compat.newArrayCompat(buffer, size);
				System.arraycopy(buffer, 0, created, 0, Math.min(size, 0));
				buffer = created;
			}
			Object[] items = list.toArray(buffer);
			String[] clauseArray = new String[size];
			System.arraycopy(items, 0, clauseArray, 0, size);
			selection = CursorUtils.joinWithOperator("OR", clauseArray);
			// one LIKE pattern per filtered column
			String pattern = String.format("%%%s%%", filter);
			ObjIterate repeated = new ObjIterate<>(pattern, UnaryOperator.Util.identity());
			// One argument per filtered column, all holding the same pattern; with two columns the
			// arguments are ["%jazz%", "%jazz%"].
			long count = filterColumns.length;
			if(count < 0L) {
				throw new IllegalArgumentException("maxSize cannot be negative");
			}
			selectionArgs = (String[]) (count == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(repeated, count)))
					.toArray(NullableStringArrayFactory.INSTANCE);
		}
		// Newest plays first.
		String orderBy = String.format("%s DESC",
				HistorySegmentColumns.DATE_PLAYED.qualifiedName());
		HistoryLoader.GroupBy groupBy = (HistoryLoader.GroupBy) args.getSerializable("GROUP");
		// Any grouping adds history episode id ascending as a tie-breaker; only the first two
		// GroupBy constants are accepted, and any other throws IllegalStateException.
		if(groupBy != null) {
			int ordinal = groupBy.ordinal();
			if(ordinal != 0 && ordinal != 1) throw new IllegalStateException();
			orderBy += ", " + String.format("%s ASC", HistorySegmentColumns.HISTORY_EPISODE_ID.qualifiedName());
		}
		return new CursorLoader(requireContext(), ProviderContract.HistorySegments.CONTENT_URI,
				projection, selection, selectionArgs, orderBy);
	}
	/**
	 * Any dialog already tagged "DIALOG" is removed in the same transaction that shows the new
	 * one, so only one is open. The extras carry HISTORY_SEGMENT_ID for canBookmark and
	 * onAddBookmark; favoriteValues, when given, take precedence there. Returns 0 without an
	 * adapter, otherwise what dialog.show returns.
	 */
	public final int showSegmentEditDialog(SegmentItem segment, ContentValues favoriteValues) {
		if(adapter == null) return 0;
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment previous = fm.findFragmentByTag("DIALOG");
		if(previous != null) transaction.remove(previous);
		Integer archiveId = segment.getArchiveId();
		Integer episodeId = segment.getEpisodeId();
		SegmentInfoDialog.Builder builder = new SegmentInfoDialog.Builder();
		builder.setArchiveId(archiveId);
		builder.setEpisodeId(episodeId);
		builder.setShouldLoadLiveSegment(false);
		builder.setEpisodeInfoUri(segment.getInfoUrl());
		builder.setImage(segment.getArtUri());
		builder.setTitle(segment.getTitle());
		builder.setArtist(segment.getArtist());
		builder.setAlbum(segment.getAlbum());
		builder.setSetBreak(false);
		builder.setStartOffset(segment.getStartOffset());
		builder.setDuration(null);
		builder.setShowTitle(segment.getRecordKey());
		builder.setShowSubtitle(segment.getSubtitle());
		AppHelpers.putSerializableOrRemove(builder.arguments, "DATE_PLAYED", segment.getDatePlayed());
		// The show's publish date is only added when the segment has both an archive id and an
		// episode id.
		if(ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
			AppHelpers.putSerializableOrRemove(builder.arguments, "SHOW_DATE_PUBLISHED", segment.getDatePublished());
		}
		Bundle extras = new Bundle(2);
		extras.putLong("HISTORY_SEGMENT_ID", segment.getId());
		if(favoriteValues != null) extras.putParcelable("FAVORITE_SEGMENT_VALUES", favoriteValues);
		builder.arguments.putParcelable("EXTRAS", extras);
		SegmentInfoDialog dialog = builder.build();
		// Runs only after the transaction commits, so the dialog is attached when
		// reportShortcutUsed is called.
		transaction.runOnCommit(() -> dialog.reportShortcutUsed());
		return dialog.show(transaction, "DIALOG");
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept in the inherited field; group dividers are enabled before inflating so the menu's
		// groups show dividers.
		optionsMenu = menu;
		MenuCompat.setGroupDividerEnabled(menu, true);
		inflater.inflate(R.menu.fragment_history_segments, menu);
	}
	public final void scheduleAdapterUpdate() {
		// Every call first removes any pending message 0, then re-posts it only when the receiver
		// is registered, the fragment is visible and the screen is interactive. Lifecycle hooks
		// can therefore call it both to start and to stop updates.
		final boolean active = receiverRegistered && getUserVisibleHint() && isScreenInteractive();
		//handle triggers
		handler.removeMessages(0);
		if(active) {
			int msgDelay = getResources().getInteger(R.integer.history_segments_update_now_period);
			// The update period from resources travels in arg1, and the message itself is sent at
			// once.
			handler.obtainMessage(0, msgDelay, 0).sendToTarget();
		}
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSaveState) {
		return inflater.inflate(R.layout.fragment_history_segments, container, false);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending messages are removed before the listeners, tasks and adapter are torn down, so
		// no handler callback sees a half-destroyed fragment.
		handler.removeCallbacksAndMessages(null);
		Context context = requireContext();
		PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
		//remove tasks, un-register resolver listeners and tasks
		cancellationSignal.cancel();
		context.getContentResolver().unregisterContentObserver(contentObserver);
		//right...remove adapter
		adapter.removeListener(this);
		// Later onLoadFinished and onLoaderReset calls see a null adapter and return early.
		adapter = null;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter outlives the view, so the recycler's adapter, touch listener, context menu
		// listener and span lookup, which holds the adapter, are detached from the old view here.
		handler.removeCallbacksAndMessages(null);
		emptyHelper = null;
		emptyFrameLayout = null;
		recyclerView.setOnCreateContextMenuListener(null);
		recyclerView.setAdapter(null);
		recyclerView.removeOnItemTouchListener(touchListener);
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		if(lm instanceof GridLayoutManager) ((GridLayoutManager) lm).setSpanSizeLookup(null);
		recyclerView = null;
	}
	@Override
	public void onDetach() {
		super.onDetach();
		actions = null;
	}
	/** Adapter attached callback */
	@Override //StickyHeaderAdapter.AttachListener
	public void onAttached(FlexibleAdapter fa) {
		// After onDestroy cancels the signal, late attach callbacks and callbacks from another adapter
		// are ignored.
		if(cancellationSignal.isCanceled()) return;
		if(adapter != fa) return;
		//handle late-attach
		if(recyclerView != null && !adapterAttached) {
			//ensure adapter
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(adapter);
				if(savedAdapterState != null) {
					adapter.onRestoreInstanceState(savedAdapterState);
					savedAdapterState = null;
				}
			}
			adapterAttached = true;
		}
		//update empty binder
		if(emptyHelper == null && emptyFrameLayout != null) {
			emptyHelper = new VisibilityBinder(adapter, emptyFrameLayout, null, this);
		}
		// An already pending update is re-posted so it runs at once against the newly attached
		// adapter.
		if(handler.hasMessages(0)) {
			handler.removeMessages(0);
			int msgDelay = getResources().getInteger(R.integer.history_segments_update_now_period);
			handler.obtainMessage(0, msgDelay, 0).sendToTarget();
		}
		final SegmentActions a = actions;
		if(a != null) a.onDataReady();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// Items that are neither group_by_none nor the menu item of some GroupBy return false,
		// leaving them to other handlers.
		if(itemId != R.id.group_by_none) {
			Iterator groups = Stream.of(HistoryLoader.GroupBy.values()).iterator();
			boolean groupByOne = false;
			while(groups.hasNext()) {
				if(((HistoryLoader.GroupBy) groups.next()).menuItemId == itemId) {
					groupByOne = true;
					break;
				}
			}
			if(!groupByOne) return false;
		}
		HistoryLoader.GroupBy groupBy;
		if(itemId != R.id.group_by_none) {
			// the single group whose menu item was selected
			Stream groupStream = Stream.of(HistoryLoader.GroupBy.values());
			// Exactly one constant must match the filter; a second match throws, and orElseThrow
			// covers the case of none.
			ObjFilter matches = new ObjFilter<>(groupStream.iterator(), new PositionEqualsPredicate(itemId));
			Optional match;
			if(matches.hasNext()) {
				Object only = matches.next();
				if(matches.hasNext()) {
					throw new IllegalStateException("Stream contains more than one element");
				}
				match = Optional.of(only);
			} else {
				match = Optional.empty();
			}
			groupBy = (HistoryLoader.GroupBy) match.orElseThrow();
		} else {
			groupBy = null;
		}
		
		final HistoryLoader adapter = this.adapter;
		final HistoryLoader.GroupBy nextGroupBy = adapter.getGroupBy();
		// Choosing the grouping already in effect returns true without writing anything.
		boolean changed = !Objects.equals(groupBy, nextGroupBy);
		if(!changed) return true;
		
		Context context = (adapter.contextRef.get());
		if(context == null) return true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int next = (groupBy == null ? -1 : groupBy.ordinal());
		// The choice is stored as its ordinal, or -1 for none; since this fragment listens to the
		// default preferences, a changed value reaches onSharedPreferenceChanged, which reloads.
		sp.edit().putInt("_history_group_by", next).apply();
		Optional.ofNullable(nextGroupBy);
		return true;
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final HistoryLoader.GroupBy currGroupBy = adapter.getGroupBy();
		// Checks the menu item for the current grouping, or group_by_none when there is none.
		MenuItem item = menu.findItem(currGroupBy == null ? R.id.group_by_none : currGroupBy.menuItemId);
		if(item != null) item.setChecked(true);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//save adapter state
		Bundle adapterState = new Bundle();
		// Nested under ADAPTER_STATE, which onCreate reads back into savedAdapterState.
		adapter.onSaveInstanceState(adapterState);
		outState.putBundle("ADAPTER_STATE", adapterState);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Starting can change receiverRegistered, so the update message is re-evaluated.
		scheduleAdapterUpdate();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Same re-evaluation on stop, which can cancel the pending message.
		scheduleAdapterUpdate();
	}
	/*
	 * assigning views you might think, but we also do requests here for the first time.
	 * FlexibleRecyclerView is used to get context menus
	 */
	@Override
	public void onViewCreated(View view, Bundle icicle) {
		recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
		emptyFrameLayout = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);
		view.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
		Context context = requireContext();
		recyclerView.setHasFixedSize(false);
		recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));
		recyclerView.addOnItemTouchListener(touchListener);
		recyclerView.setOnCreateContextMenuListener(this);
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		// Only a grid layout gets a span lookup, built from the adapter so header rows can be
		// sized apart from segments.
		if(lm instanceof GridLayoutManager) {
			GridLayoutManager grid = (GridLayoutManager) lm;
			grid.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(grid, adapter, true));
		}
		emptyFrameLayout.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);
		//set adapters
		if(icicle == null) {
			recyclerView.setAdapter(adapter);
			adapter.setStickyHeaders(true);
		}
		// initLoader reuses an existing loader and its cursor when the view is recreated, instead
		// of querying again.
		LoaderManager.getInstance(this).initLoader(0, buildLoaderArgs(), this);
	}
	/**
	 * Context menu callback
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The activity adds its own items first; this fragment's items are added only for the
		// recycler.
		requireActivity().onCreateContextMenu(menu, v, menuInfo);
		MenuCompat.setGroupDividerEnabled(menu, true);
		if(v == recyclerView) {
			FlexibleRecyclerView.RecyclerContextMenuInfo info = menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo
			        ? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo : null;
			if(info == null) return;
			requireActivity().getMenuInflater().inflate(R.menu.context_history_segment, menu);
			
			SegmentItem segment = (SegmentItem) adapter.getItem(info.position);
			// Episode actions need both archive and episode ids. onContextItemSelected relies on this and on the show
			// id check below, which keep disabled items from being chosen.
			boolean hasIds = ProviderBatchOps.hasBothIds(segment.getArchiveId(), segment.getEpisodeId());
			IntStream ids = IntStream.of(R.id.history_segment_get_episode_information, R.id.history_segment_play_now,
			        R.id.history_segment_add_to_queue);
			IntFunction<MenuItem> findItem = menu::findItem;
			Iterator episodeItems = new IntMapToObj<>(ids.iterator(), findItem);
			while(episodeItems.hasNext()) {
				((MenuItem) episodeItems.next()).setEnabled(hasIds);
			}

			// Show information needs a show id.
			final boolean hasShowId = segment.getShowId() != null;
			menu.findItem(R.id.history_segment_get_show_information)
					.setEnabled(hasShowId);

			//favorites
			final boolean isFavorite = segment.getLocalId() != null;
			menu.findItem(R.id.history_segment_add_to_favorites).setVisible(!isFavorite);
			menu.findItem(R.id.history_segment_remove_from_favorites).setVisible(isFavorite);
			
			//show lastFm UI if needed
			SharedPreferences sp = getPreferences();
			Context context = requireContext();
			// Without this fragment's preferences, login is checked from the context alone;
			// otherwise the stored session in those preferences is checked.
			boolean loggedInLastFm = sp == null ? LastFmUtil.isLoggedIn(context) : LastFmUtil.hasSession(context, sp);
			menu.setGroupVisible(R.id.group_history_segment_lastfm, loggedInLastFm);
			
			//last.fm love enabled when both title and artist are present
			if(loggedInLastFm) {
				MenuItem loveItem = menu.findItem(R.id.history_segment_lastfm_love);
				String title = segment.getTitle(), artist = segment.getArtist();
				Function<String, String> trim = AppHelpers::trimOrNull;
				// Both values go through trimOrNull, so an artist of "   " becomes empty and
				// leaves the love item disabled.
				Iterator values = new ObjMap<>(Stream.of(new String[] { title, artist }).iterator(), trim);
				boolean loveEnabled = true;
				while(values.hasNext()) {
					if(TextUtils.isEmpty((String) values.next())) {
						loveEnabled = false;
						break;
					}
				}
				loveItem.setEnabled(loveEnabled);
			}
		}
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences v, String key) {
		// Only the grouping key matters here; any other preference change is ignored.
		if("_history_group_by".equals(key)) {
			//get loader args for current history group
			final HistoryLoader.GroupBy nextGroup = adapter.getGroupBy();
			try {
				if(getContext() != null) {
					LoaderManager lm = LoaderManager.getInstance(this);
					//transition between these two?
					final Bundle args = buildLoaderArgs();
					EnumSet<HistoryLoader.GroupBy> dateTypes = EnumSet.of(HistoryLoader.GroupBy.DATE_PLAYED, HistoryLoader.GroupBy.EPISODE);
					// When the old and new grouping are both DATE_PLAYED or EPISODE, initLoader
					// keeps the existing loader and cursor. Any other change, including to or from
					// no grouping, restarts the loader with new args. EnumSet.contains(null) is
					// false, so null falls into the restart case.
					if(!(dateTypes.contains(lastGroup) && dateTypes.contains(nextGroup))) {
						lm.restartLoader(0, args, this);
					} else {
						lm.initLoader(0, args, this);
					}
				}
			} finally {
				// lastGroup moves on even when there is no context or the loader call throws, so
				// the next comparison starts from the grouping now selected.
				lastGroup = nextGroup;
			}
		}
	}
	@Override
	public void onLoadFinished(Loader l, Object cursor) {
		Cursor c = (Cursor) cursor;
		if(adapter == null) return;
		// A cursor that arrives at the wrong time is not shown; the flag makes onUserVisibleHintChanged reload when the
		// fragment becomes visible.
		if(!getUserVisibleHint()) {
			reloadPending = true;
			return;
		}
		// Whether the adapter is already on a view, passed as setCursor's second argument.
		final boolean swapped = adapter.getRecyclerView() != null;
		//allow items to 'move' only when there are not too many of them
		if(adapter.isAnimateChangesWithDiffUtil()) {
			int max = requireContext().getResources().getInteger(R.integer.max_adapter_notify_move);
			adapter.setNotifyMoveOfFilteredItems(c.getCount() < max);
		}
		adapter.setCursor(c, swapped);
	}
	/**
	 * Called when an item is tapped
	 */
	@Override
	public boolean onItemClick(View v, int position) {
		final HistoryEpisodeColumns episodeTitle = HistoryEpisodeColumns.SUBTITLE;
		Episode localEpisode;
		IFlexible li = adapter.getItem(position);
		// A HistoryItem is an episode row. With archive and episode ids it opens episode
		// information, using an M3U stream URL. When the stored segments or info URL is null, a
		// start-times request or show-playlist URL is built from the episode id instead. Without
		// both ids it falls back to show information.
		if(li instanceof HistoryItem) {
			HistoryItem item = (HistoryItem) li;
			Integer archiveId = item.values.getAsInteger(HistoryEpisodeColumns.ARCHIVE_ID.columnName()),
					episodeId = item.getEpisodeId();
			if(archiveId != null && episodeId != null) {
				HttpUrl archiveUrl = ArchiveEpisodeLoader.archiveStreamBuilder(archiveId, episodeId, ArchiveEpisodeLoader.Format.M3U, null).build();
				String segmentsUrl = item.values.getAsString(HistoryEpisodeColumns.SEGMENTS_URL.columnName());
				Integer segmentsEpisodeId = item.getEpisodeId();
				Uri segmentsUri = segmentsUrl == null ? (segmentsEpisodeId != null
						? Uri.parse(SegmentsParser.buildStarttimesRequest(segmentsEpisodeId).build().toString()) : null) :
						Uri.parse(segmentsUrl);
				String infoUrl = item.values.getAsString(HistoryEpisodeColumns.INFO_URL.columnName());
				Integer infoEpisodeId = item.getEpisodeId();
				Uri infoUri = infoUrl == null ? (infoEpisodeId != null
						? Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(infoEpisodeId).build().toString()) : null) :
						Uri.parse(infoUrl);
				// The published instant fills both date arguments of the Episode.
				localEpisode = new Episode(
						archiveId, episodeId,
						Uri.parse(archiveUrl.toString()),
						item.getPublishedInstant(), item.getTitle(),
						null /* player url */,
						item.values.getAsString(episodeTitle.columnName()),
						segmentsUri, infoUri,
						item.getPublishedInstant());
			} else localEpisode = null;
			if(localEpisode != null) {
				String showId = item.getShowId();
				final SegmentActions a = actions;
				if(a != null) a.showEpisodeInfo(lastTouchPoint, localEpisode, showId);
			} else {
				if(actions != null) {
					String episodeTitle2 = item.getShowId();
					String channel = item.getTitle();
					String subtitle = item.values.getAsString(episodeTitle.columnName());
					actions.showShowInfo(lastTouchPoint, episodeTitle2, channel, null,
							subtitle != null ? new String[] { subtitle } : null, null);
				}
			}
		} else if(li instanceof SegmentItem) {
			final SegmentItem segment = (SegmentItem) li;
			if(adapter != null) {
				Long favoriteId = segment.getLocalId();
				// A segment that is not a favorite opens the dialog directly. A favorite first
				// runs BookmarkIdsTask for that bookmark id, and the result returns to the handler
				// under ON_POST_EXECUTE_QUERY_FAVORITE_SEGMENTS.
				if(favoriteId == null) {
					showSegmentEditDialog(segment, null);
				} else {
					ProviderBatchOps.BookmarkIdsTask task = new ProviderBatchOps.BookmarkIdsTask(requireContext(), cancellationSignal);
					task.projection = null;
					task.idColumn = SegmentBookmarkColumns._ID;
					long packedHistoryId = segment.getId();
					task.setCallback(handler, Trigger.ON_POST_EXECUTE_QUERY_FAVORITE_SEGMENTS.ordinal());
					// high and low 32 bits of the packed id
					task.offset = (int) (packedHistoryId >> 32);
					// With a packed id of 0x0000000300000005 the offset gets 3 and the limit gets
					// 5.
					task.limit = (int) packedHistoryId;
					task.execute(new Long[] { favoriteId });
				}
			}
		}
		// Returns false for every row type, including after handling it.
		return false;
	}
	@Override
	public void onSegmentChanged(SegmentInfoDialog dialog) {
	
	}
	
	/**
	 * Ordinals double as handler message codes, and UPDATE_ADAPTER_NOW's ordinal is the 0 used by
	 * scheduleAdapterUpdate, so reordering the constants changes which message means what.
	 */
	public enum Trigger {
		UPDATE_ADAPTER_NOW,
		ON_FINISH_DELETE_HISTORY_EPISODES,
		ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_QUERY_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_LASTFM_LOVE
	}
	
	/**
	 * Implemented by the parent fragment or the activity, found in onAttach; onDataReady is called
	 * at the end of each onAttached for the current adapter that passes its checks.
	 */
	public interface SegmentActions {
		void addToQueue(Episode episode, String showId, Segment segment);
		
		View getAnchorView();
		
		int showShowInfo(PointF touchPoint, String showId, String showTitle,
		                 String date, String[] subtitle, String showPlaylistUrl);
		
		boolean playSegment(Episode episode, String showId, Duration startOffset);
		
		int showEpisodeInfo(PointF touchPoint, Episode episode, String showId);
		
		void onDataReady();
	}
}
