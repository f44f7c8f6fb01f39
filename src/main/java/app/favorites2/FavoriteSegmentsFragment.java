/*
 * Shows the user's bookmarked segments from the content provider as a grouped list with sticky
 * headers, narrowed by an optional "FILTER" argument and ordered by a group-by preference.
 * onCreate builds the adapter and registers for preference changes. onViewCreated wires up the
 * RecyclerView and starts loader 0 with arguments from buildLoaderArgs. onCreateLoader turns those
 * arguments into a projection, a LIKE selection and a sort order, and onLoadFinished passes the
 * cursor to the adapter or holds it until the fragment is visible. Context-menu actions, bookmark
 * insert and removal, Last.fm love and a CSV export run as background tasks that share one
 * CancellationSignal and report to one Handler, keyed by PostExecuteAction ordinals.
 */
package app.favorites2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import app.archive.segments.ProviderBatchOps;
import util.ArrayUtils;
import app.detail.SegmentInfoDialog;
import app.dialog2.HomePagesLoader;
import app.feed2.ArchiveEpisodeLoader;
import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;
import app.json.LastFmUtil;
import app.media.IntentHandler;
import app.menu.MenuUtils;
import androidx.preference.PreferenceManager;
import task.ContextTask;
import app.actionbar.VisibilityBinder;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;
import androidx.core.view.ViewCompat;

import csv.CsvWriter;

import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.IFlexible;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import okhttp3.HttpUrl;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.UnaryOperator;
import com.annimon.stream.internal.Params;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjIterate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the loader callback, item-click listener, adapter attach listener, segment dialog host,
 * intent handler and preference listener at once, so most of its state is shared between these
 * callbacks and follows the fragment lifecycle.
 */
public final class FavoriteSegmentsFragment extends HomePagesLoader implements LoaderManager.LoaderCallbacks, FlexibleAdapter.OnItemClickListener, StickyHeaderAdapter.AttachListener, SegmentInfoDialog.SegmentActionHost, IntentHandler, SharedPreferences.OnSharedPreferenceChangeListener, EmptyViewHelper.OnEmptyViewListener {
	/**
	 * Supplied by the host activity or the parent fragment (resolved in onAttach) and used only by
	 * context-menu actions; it is null when neither implements it, so every call site checks for
	 * null first.
	 */
	public interface ActionListener {
		boolean canShowEpisodeMenu(PointF anchor, ArchiveEpisodeLoader.Episode episode, String showId);
		void addToPlaylist(ArchiveEpisodeLoader.Episode episode, String showId);
		boolean playNow(ArchiveEpisodeLoader.Episode episode, String showId, Duration position);
		void showShowInfo(PointF anchor, String showId, String description, String posterUri, String[] bumpers);
	}

	/**
	 * Every initLoader and restartLoader call in this class passes the literal 0, which matches
	 * this id.
	 */
	public static final int LOADER_ID = 0;

	/**
	 * Shared by the export task, the bookmark insert and remove tasks, the Last.fm request and the
	 * export query; onDestroy cancels it, and onAttached then ignores any further calls.
	 */
	public final CancellationSignal cancellationSignal = new CancellationSignal();
	/**
	 * Receives the results of background tasks, with what codes taken from PostExecuteAction
	 * ordinals; onDestroyView drops its pending messages.
	 */
	public final Handler handler = new Handler(new HandlerCallback(this));
	/**
	 * Created in onCreate and set to null in onDestroy; the loader callbacks check for null, but
	 * the menu, save-state and argument methods assume it is present.
	 */
	public SegmentGroupedList adapter;
	/**
	 * Taken from the "ADAPTER_STATE" bundle in onCreate and applied once in onAttached, when the
	 * adapter is first set on a restored RecyclerView; after that it is cleared.
	 */
	public Bundle savedAdapterState;
	/**
	 * Set once onAttached has bound the adapter to the RecyclerView; onLoadFinished uses it to
	 * choose the second argument of setCursor.
	 */
	public boolean adapterAttached;
	/**
	 * Built lazily in onAttached once both the adapter and the empty view exist, and dropped with
	 * the view in onDestroyView.
	 */
	public VisibilityBinder emptyViewController;
	public FlexibleRecyclerView recyclerView;
	public EmptyFrameLayout emptyView;
	public ActionListener actionListener;
	/**
	 * View-relative position of the last finger lift on the list, used as the anchor for episode
	 * and show info popups; it stays null until the first touch.
	 */
	public PointF lastTouchPoint;
	/**
	 * Set when a load finishes while the fragment is hidden, so that onUserVisibleHintChanged asks
	 * the loader again once it becomes visible.
	 */
	public boolean pendingReload;

	/**
	 * The ordinals of these constants are the Handler message codes that tasks report with, so
	 * reordering them changes which code each result carries.
	 */
	public enum PostExecuteAction {
		ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS,
		ON_POST_EXECUTE_LASTFM_LOVE,
		ON_POST_EXECUTE_EXPORT
	}

	/**
	 * Only records where an item was tapped; returning false leaves the event to the RecyclerView,
	 * so clicks and long presses still reach it.
	 */
	public final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				lastTouchPoint = ViewUtils.getOffsetLocation(rv, e.getX(), e.getY());
			}
			return false;
		}
	};

	/**
	 * Handles only the result of the create-document request started from the export menu item
	 * (request code 8008); a cancelled picker, a missing URI or a detached fragment ends without
	 * exporting.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 8008) {
			Uri destinationUri = (data == null ? null : data.getData());
			if (destinationUri == null) {
				return;
			}

			Context context = getContext();
			if (context == null) {
				return;
			}

			// The URI goes in as a one-element array because doInBackground reads the first
			// element of params.
			new ExportCsvTask(context, cancellationSignal, handler, PostExecuteAction.ON_POST_EXECUTE_EXPORT.ordinal()).execute(new Uri[] { destinationUri });
		}
	}

	/**
	 * Writes every segment bookmark to a CSV document and reports through deliverResult to the
	 * handler under the whatKey given at construction.
	 */
	public static final class ExportCsvTask extends ContextTask {
		public ExportCsvTask(final Context context, final CancellationSignal cancellationSignal, final Handler handler, final int whatKey) {
			super(context, cancellationSignal);
			setCallback(handler, whatKey);
		}

		@Override
		public Object doInBackground(final Object[] params) {
			// params must be a Uri array with at least one element; only the first URI is used.
			Uri[] uris = (Uri[]) params;
			Uri destinationUri = uris[0];

			Context context = getContext();
			ContentResolver cr = context == null ? null : context.getContentResolver();
			if (cr == null) {
				return null;
			}

			// A file URI is opened directly, a content URI through the resolver in "w" mode, and
			// any other scheme leaves the stream null so nothing is written and no result is
			// delivered; a FileNotFoundException is delivered as the error result.
			OutputStream outputStream;
			try {
				final String uriScheme = destinationUri.getScheme();
				if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uriScheme)) {
					File file = new File(URI.create(destinationUri.toString()));
					outputStream = new FileOutputStream(file);
				} else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uriScheme)) {
					Context streamContext = getContext();
					if (streamContext != null) {
						outputStream = streamContext.getContentResolver().openOutputStream(destinationUri, "w");
					} else {
						outputStream = null;
					}
				} else {
					outputStream = null;
				}
			} catch (final FileNotFoundException ex) {
				deliverResult(ex, 0, 0);
				outputStream = null;
			}

			// The try-with-resources closes the writer, and with it the stream, however the export
			// ends.
			if (outputStream != null) {
				try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
					// A cancelled signal here, or one that ends the query below, leads to the
					// OperationCanceledException branch, which returns without delivering any
					// result.
					throwIfCanceled();

					// The order of these five columns is the order of the CSV columns, and it must
					// match the five header string ids written below.
					SegmentBookmarkColumns[] columns = new SegmentBookmarkColumns[5];
					SegmentBookmarkColumns dateAddedColumn = columns[0] = SegmentBookmarkColumns.DATE_ADDED;
					SegmentBookmarkColumns titleColumn = SegmentBookmarkColumns.SEGMENT_TITLE;
					columns[1] = titleColumn;
					SegmentBookmarkColumns artistColumn = SegmentBookmarkColumns.SEGMENT_ARTIST;
					columns[2] = artistColumn;
					SegmentBookmarkColumns albumColumn = SegmentBookmarkColumns.SEGMENT_ALBUM;
					columns[3] = albumColumn;
					SegmentBookmarkColumns artUriColumn = columns[4] = SegmentBookmarkColumns.SEGMENT_ART_URI;

					// The projection uses the qualified column names, but the cursor indexes
					// further down are looked up by the plain columnName.
					Stream columnStream = Stream.of(columns);
					Function<SegmentBookmarkColumns, String> qualify = SegmentBookmarkColumns::qualifiedName;
					ObjMap qualifiedNames = new ObjMap<>(columnStream.iterator(), qualify);
					ArrayList projectionList = new ArrayList<>();
					while (qualifiedNames.hasNext()) {
						projectionList.add(qualifiedNames.next());
					}
					int projectionSize = projectionList.size();
					// Guard against sizes too large for an array; with five columns it is never
					// hit.
					if (projectionSize >= 2147483639L) {
						throw new IllegalArgumentException("Stream size exceeds max array size");
					}
					// Sizing a copy of an empty array gives a buffer of the right length for
					// toArray to fill; when Arrays.copyOf is not available, the NoSuchMethodError
					// branch builds the same array by reflection.
					Object[] emptyProjection = new Object[0];
					Object[] projectionBuffer;
					try {
						projectionBuffer = Arrays.copyOf(emptyProjection, projectionSize);
					} catch (NoSuchMethodError ex) {
						projectionBuffer = (Object[]) Array.newInstance(emptyProjection.getClass().getComponentType(), projectionSize);
						System.arraycopy(emptyProjection, 0, projectionBuffer, 0, Math.min(projectionSize, 0));
					}
					Object[] projectionValues = projectionList.toArray(projectionBuffer);
					String[] projection = new String[projectionSize];
					System.arraycopy(projectionValues, 0, projection, 0, projectionSize);

					// Rows are ordered by title, then artist, then album, all ascending; for
					// example, two rows titled "Song" are ordered by their artist.
					String sortOrder = String.format("%s ASC, %s ASC, %s ASC",
							titleColumn.qualifiedName(),
							artistColumn.qualifiedName(),
							albumColumn.qualifiedName()
					);

					try (Cursor cursor = cr.query(
							ProviderContract.SegmentBookmarks.CONTENT_URI,
							projection,
							null,
							null,
							sortOrder,
							cancellationSignal
					)) {
						// A null cursor ends the export without a result, while the outer try
						// still closes the output stream.
						if (cursor == null) {
							return null;
						}

						throwIfCanceled();
						// getColumnIndexOrThrow throws IllegalArgumentException for a missing
						// column, and this method does not catch that exception.
						int dateAddedColumnIndex = cursor.getColumnIndexOrThrow(dateAddedColumn.columnName());
						int titleColumnIndex = cursor.getColumnIndexOrThrow(titleColumn.columnName());
						int artistColumnIndex = cursor.getColumnIndexOrThrow(artistColumn.columnName());
						int albumColumnIndex = cursor.getColumnIndexOrThrow(albumColumn.columnName());
						int artUriColumnIndex = cursor.getColumnIndexOrThrow(artUriColumn.columnName());

						// Each row ends with the platform line separator, which is passed to the
						// CsvWriter as its line end.
						char[] newline = System.lineSeparator().toCharArray();
						try (CsvWriter encoder = new CsvWriter(outputStreamWriter, ',', '"', false, newline)) {
							// The header row is written only when there is at least one bookmark,
							// so an empty export produces an empty document.
							if (cursor.getCount() != 0) {
								// Write the header row
								IntStream headerIds = IntStream.of(
										R.string.header_date_added,
										R.string.header_title,
										R.string.header_artist,
										R.string.header_album,
										R.string.header_art_uri
								);
								// Header labels come from string resources, through the context
								// captured at the top of doInBackground.
								IntFunction<String> readHeader = context::getString;
								IntMapToObj headerNames = new IntMapToObj<>(headerIds.iterator(), readHeader);
								ArrayList headerList = new ArrayList<>();
								while (headerNames.hasNext()) {
									headerList.add(headerNames.next());
								}
								int headerSize = headerList.size();
								if (headerSize >= 2147483639L) {
									throw new IllegalArgumentException("Stream size exceeds max array size");
								}
								Object[] emptyHeader = new Object[0];
								Object[] headerBuffer;
								try {
									headerBuffer = Arrays.copyOf(emptyHeader, headerSize);
								} catch (NoSuchMethodError ex) {
									headerBuffer = (Object[]) Array.newInstance(emptyHeader.getClass().getComponentType(), headerSize);
									System.arraycopy(emptyHeader, 0, headerBuffer, 0, Math.min(headerSize, 0));
								}
								Object[] headerValues = headerList.toArray(headerBuffer);
								String[] header = new String[headerSize];
								System.arraycopy(headerValues, 0, header, 0, headerSize);
								for (int i = 0; i < headerSize; i++) {
									encoder.writeField(header[i]);
								}
								// A row is ended by writing lineEnd and setting rowStart directly
								// on the encoder; each data row below ends with the same two
								// steps.
								encoder.out.write(encoder.lineEnd);
								encoder.rowStart = true;
							}

							// Write the data rows
							while (cursor.moveToNext()) {
								// The date added is stored in milliseconds and written as whole
								// seconds, truncated, so 1,700,000,001,999 ms becomes
								// "1700000001".
								encoder.writeField(Long.toString(TimeUnit.MILLISECONDS.toSeconds(cursor.getLong(dateAddedColumnIndex))));

								// The other four fields are read as strings in header order, so a
								// null column value reaches writeField as null.
								IntStream columnIndexes = IntStream.of(titleColumnIndex, artistColumnIndex, albumColumnIndex, artUriColumnIndex);
								IntFunction<String> readColumn = cursor::getString;
								IntMapToObj rowValues = new IntMapToObj<>(columnIndexes.iterator(), readColumn);
								ArrayList rowList = new ArrayList<>();
								while (rowValues.hasNext()) {
									rowList.add(rowValues.next());
								}
								int rowSize = rowList.size();
								if (rowSize >= 2147483639L) {
									throw new IllegalArgumentException("Stream size exceeds max array size");
								}
								Object[] emptyRow = new Object[0];
								Object[] rowBuffer;
								try {
									rowBuffer = Arrays.copyOf(emptyRow, rowSize);
								} catch (NoSuchMethodError ex) {
									rowBuffer = (Object[]) Array.newInstance(emptyRow.getClass().getComponentType(), rowSize);
									System.arraycopy(emptyRow, 0, rowBuffer, 0, Math.min(rowSize, 0));
								}
								Object[] rowArray = rowList.toArray(rowBuffer);
								String[] row = new String[rowSize];
								System.arraycopy(rowArray, 0, row, 0, rowSize);
								for (int i = 0; i < rowSize; i++) {
									encoder.writeField(row[i]);
								}
								encoder.out.write(encoder.lineEnd);
								encoder.rowStart = true;
							}
						}
					}
					// Success is reported only after the cursor and the encoder have closed
					// without error.
					deliverResult(null);
				} catch (final OperationCanceledException ex) {
					return null;
				} catch (final IOException e) {
					deliverResult(e, 0, 0);
				}
			}

			return null;
		}
	}

	/**
	 * Without a filter, the empty view shows the favorites headline and subhead; with a filter
	 * such as "jazz", the headline is set to 0 and the subhead to empty_filter. Assumes the
	 * fragment has arguments.
	 */
	@Override
	public void onUpdateEmptyDataView(final int count) {
		if (emptyView == null) {
			return;
		}

		String filterText = getArguments().getString("FILTER");

		boolean showNoFilter = TextUtils.isEmpty(filterText);

		emptyView.setHeadlineText(showNoFilter ? R.string.empty_data_favorite_segments_headline : 0);
		emptyView.setSubheadText(showNoFilter ? R.string.empty_data_favorite_segments_subhead : R.string.empty_filter);
	}

	/**
	 * The key is the one onOptionsItemSelected writes; restarting the loader with fresh arguments
	 * applies the new grouping's sort order. When the fragment is detached, no restart happens.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
		if ("_segment_bookmark_group_by".equals(s)) {
			adapter.getGroupBy();

			if (getContext() != null) {
				LoaderManager.getInstance(this).restartLoader(0, buildLoaderArgs(), this);
			}
		}
	}

	/**
	 * Always throws, so this callback must never be reached from this fragment.
	 */
	@Override
	public void onUpdateEmptyFilterView(final int toPosition) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The projection joins the qualified columns of SubheaderItem and SegmentItem into one stream
	 * and drops duplicates, so a column both need is requested only once.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int i, final Bundle arguments) {
		SegmentBookmarkColumns artistColumn = SegmentBookmarkColumns.SEGMENT_ARTIST;
		SegmentBookmarkColumns titleColumn = SegmentBookmarkColumns.SEGMENT_TITLE;

		Stream[] columnStreams = new Stream[2];
		Stream headerColumns = Stream.of(SubheaderItem.COLUMNS);
		Function<SegmentBookmarkColumns, String> qualify = SegmentBookmarkColumns::qualifiedName;
		columnStreams[0] = headerColumns.map(qualify);
		Stream itemColumns = Stream.of(SegmentItem.COLUMNS);
		columnStreams[1] = itemColumns.map(qualify);
		Stream allColumns = Stream.of(columnStreams);
		Function<Stream<String>, Stream<String>> flatten = stream -> stream;
		ObjFlatMap flattened = new ObjFlatMap<>(allColumns.iterator(), flatten);
		final String[] projection = (String[]) Stream.of(new ObjDistinct<>(flattened)).toArray(String[]::new);

		// The filter is trimmed, so an all-blank filter becomes empty and no selection is applied.
		String filter = arguments == null ? null : arguments.getString("FILTER");
		if (filter != null) {
			filter = filter.trim();
		}

		String selection;
		final String[] selectionArgs;
		if (TextUtils.isEmpty(filter)) {
			selection = null;
			selectionArgs = null;
		} else {
			// Builds "title LIKE ?" and "artist LIKE ?" and joins them with OR, so a row matches
			// when either column contains the filter text.
			SegmentBookmarkColumns[] columns = (SegmentBookmarkColumns[]) Stream.of(new SegmentBookmarkColumns[] { titleColumn, artistColumn })
					.toArray(SegmentBookmarkColumns[]::new);

			Stream columnStream = Stream.of(columns);
			ObjMap qualifiedNames = new ObjMap<>(columnStream.iterator(), qualify);
			Function<String, String> likeClause = op -> String.format("%s LIKE ?", op);
			Iterator clauses = new ObjMap<>(qualifiedNames, likeClause);
			ArrayList clauseList = new ArrayList<>();
			while (clauses.hasNext()) {
				clauseList.add(clauses.next());
			}
			int size = clauseList.size();
			if (size >= 2147483639L) {
				throw new IllegalArgumentException("Stream size exceeds max array size");
			}
			Object[] buffer = new Object[0];
			try {
				buffer = Arrays.copyOf(buffer, size);
			} catch (NoSuchMethodError ex) {
				Object[] newBuffer = (Object[]) ArrayUtils.newArray(buffer, size);
				System.arraycopy(buffer, 0, newBuffer, 0, Math.min(size, 0));
				buffer = newBuffer;
			}
			Object[] clauseValues = clauseList.toArray(buffer);
			String[] clauseArray = new String[size];
			System.arraycopy(clauseValues, 0, clauseArray, 0, size);
			selection = CursorUtils.joinWithOperator("OR", clauseArray);

			// The same LIKE pattern is bound once per column
			String pattern = String.format("%%%s%%", filter);
			UnaryOperator<String> same = value -> value;
			ObjIterate repeated = new ObjIterate<>(pattern, same);
			// The limit equals the number of LIKE clauses (two), so a filter of "  jazz " gives
			// the selection arguments ["%jazz%", "%jazz%"].
			long count = columns.length;
			if (count < 0L) {
				throw new IllegalArgumentException("maxSize cannot be negative");
			}
			selectionArgs = (String[]) (count == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(repeated, count)))
					.toArray(String[]::new);
		}

		// GROUP can be missing; in that case the base sort order below is used unchanged.
		SegmentGroupedList.GroupBy group = arguments == null ? null : (SegmentGroupedList.GroupBy) arguments.getSerializable("GROUP");

		// Base order: rows with a null title come last, then title without regard to case, then
		// album, then artist.
		String sortOrder = String.format("CASE WHEN %1$s IS NULL THEN 1 ELSE 0 END, %1$s COLLATE NOCASE, %2$s, %3$s",
				titleColumn.qualifiedName(),
				SegmentBookmarkColumns.SEGMENT_ALBUM.qualifiedName(),
				artistColumn.qualifiedName());

		// Depends on GroupBy declaration order: ordinal 0 keeps the base order, 1 puts the newest
		// added first, 2 sorts by show title (nulls last, case-insensitive), show id, newest
		// published and start offset, and any other ordinal throws; the base order then settles
		// ties.
		if (group != null) {
			int ordinal = group.ordinal();
			if (ordinal != 0) {
				if (ordinal != 1) {
					if (ordinal != 2) {
						throw new IllegalStateException();
					}
					sortOrder = TextUtils.join(
							", ",
							new String[] {
									String.format("CASE WHEN %1$s IS NULL THEN 1 ELSE 0 END, %1$s COLLATE NOCASE, %2$s, %3$s DESC, %4$s",
											SegmentBookmarkColumns.SHOW_TITLE.qualifiedName(),
											SegmentBookmarkColumns.SHOW_ID.qualifiedName(),
											SegmentBookmarkColumns.DATE_PUBLISHED.qualifiedName(),
											SegmentBookmarkColumns.START_OFFSET.qualifiedName()
									),
									sortOrder
							}
					);
				} else {
					sortOrder = TextUtils.join(
							", ",
							new String[] {
									String.format("%s DESC", SegmentBookmarkColumns.DATE_ADDED.qualifiedName()),
									sortOrder
							}
					);
				}
			}
		}

		// An empty selection and an empty argument array are both passed as null, so an unfiltered
		// query has no WHERE clause.
		return new CursorLoader(
				requireContext(),
				ProviderContract.SegmentBookmarks.CONTENT_URI,
				projection,
				TextUtils.isEmpty(selection) ? null : selection,
				selectionArgs != null && selectionArgs.length != 0 ? selectionArgs : null,
				sortOrder
		);
	}

	/**
	 * Keeps the menu in the inherited optionsMenu field before inflating this fragment's items
	 * into it.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;

		MenuUtils.setOptionalIconsVisible(menu, true);
		inflater.inflate(R.menu.fragment_favorite_segments, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorite_segments, container, false);
	}

	/**
	 * Undoes onCreate: stops listening for preference changes, cancels the shared signal so
	 * running tasks and later onAttached calls stop, and drops the adapter, after which the loader
	 * callbacks return early.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Context context = requireContext();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

		cancellationSignal.cancel();

		adapter.removeListener(this);
		adapter = null;
	}

	/**
	 * Removing pending handler messages here means task results that arrive after the view is gone
	 * are not handled. The adapter, touch listener and span lookup are unhooked before the view
	 * reference is dropped.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		recyclerView.setOnCreateContextMenuListener(null);
		handler.removeCallbacksAndMessages(null);

		emptyViewController = null;
		emptyView = null;
		recyclerView.setAdapter(null);
		recyclerView.removeOnItemTouchListener(touchListener);
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			((GridLayoutManager)layoutManager).setSpanSizeLookup(null);
		}
		recyclerView = null;
	}

	/**
	 * Dropping the listener here makes context actions that arrive after detach do nothing.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		actionListener = null;
	}

	/**
	 * Ignores calls after onDestroy and calls for any other adapter. On a restored view, where
	 * onViewCreated did not set the adapter, it sets it here and applies the saved adapter state
	 * once. The empty-view binder is created at most once per view.
	 */
	@Override
	public void onAttached(final FlexibleAdapter adapter) {
		if (cancellationSignal.isCanceled() || this.adapter != adapter) {
			return;
		}

		if (recyclerView != null && !adapterAttached) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(this.adapter);
				if (savedAdapterState != null) {
					this.adapter.onRestoreInstanceState(savedAdapterState);
					savedAdapterState = null;
				}
			}

			adapterAttached = true;
		}

		if (emptyViewController == null && emptyView != null) {
			emptyViewController = new VisibilityBinder(this.adapter, emptyView, null, this);
		}
	}

	/**
	 * A menu item whose id equals some GroupBy titleId selects that grouping; the export item
	 * opens a document picker; any other id returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		Iterator groups = Stream.of(SegmentGroupedList.GroupBy.values()).iterator();
		boolean isGroupItem = false;
		while (groups.hasNext()) {
			if (((SegmentGroupedList.GroupBy) groups.next()).titleId == itemId) {
				isGroupItem = true;
				break;
			}
		}

		if (isGroupItem) {
			Stream groupStream = Stream.of(SegmentGroupedList.GroupBy.values());
			Predicate<SegmentGroupedList.GroupBy> matchesItem = group -> group.titleId == itemId;
			ObjFilter matching = new ObjFilter<>(groupStream.iterator(), matchesItem);
			Optional single;
			if (matching.hasNext()) {
				Object first = matching.next();
				if (matching.hasNext()) {
					throw new IllegalStateException("Stream contains more than one element");
				}
				single = Optional.of(first);
			} else {
				single = Optional.empty();
			}
			// Safe because isGroupItem guarantees one match; if two GroupBy values shared a
			// titleId, the filter above would throw instead.
			SegmentGroupedList.GroupBy current = (SegmentGroupedList.GroupBy) single.get();

			SegmentGroupedList adapter = this.adapter;
			SegmentGroupedList.GroupBy previous = adapter.getGroupBy();

			if (!Objects.equals(current, previous)) {
				// The context is read from the adapter's contextRef; when it has been cleared, the
				// choice is not saved and nothing reloads.
				Context context = adapter.contextRef.get();
				if (context != null) {
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					// Saving the choice fires onSharedPreferenceChanged, which restarts the
					// loader; choosing the grouping already in use writes nothing. A null choice
					// would be stored as -1.
					sharedPreferences.edit()
							.putInt("_segment_bookmark_group_by", (current == null) ? -1 : current.ordinal())
							.apply();
					Optional.ofNullable(previous);
				}
			}

			return true;
		}

		if (itemId != R.id.export) {
			return false;
		}

		// Asks for a new "text/csv" document named after the favorites title plus ".csv"; the
		// result comes back to onActivityResult under request code 8008. When no app can handle
		// the request, nothing happens but the item still counts as handled.
		Intent createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		createDocumentIntent.setType("text/csv");
		createDocumentIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.title_favorite_segments) + ".csv");

		if (createDocumentIntent.resolveActivity(requireContext().getPackageManager()) != null) {
			startActivityForResult(createDocumentIntent, 8008);
		}

		return true;
	}

	/**
	 * Clears the adapter's cursor when the loader resets, unless the adapter is already gone after
	 * onDestroy.
	 */
	@Override
	public void onLoaderReset(Loader cursorLoader) {
		SegmentGroupedList adapter = this.adapter;
		if (adapter == null) {
			return;
		}

		adapter.setCursor(null, false);
	}

	@Override
	public void onLoadFinished(Loader cursorLoader, Object data) {
		Cursor cursor = (Cursor) data;
		SegmentGroupedList adapter = this.adapter;
		if (adapter == null) {
			return;
		}

		// Reload once the fragment becomes visible again
		if (!getUserVisibleHint()) {
			pendingReload = true;
			return;
		}

		// The second argument to setCursor is true only after onAttached has bound the adapter and
		// the adapter reports a RecyclerView.
		boolean hasBackingData = adapterAttached && adapter.getRecyclerView() != null;
		adapter.setCursor(cursor, hasBackingData);
	}

	/**
	 * Checks the menu item for the current grouping; this needs the menu to contain an item with
	 * that GroupBy's titleId.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(adapter.getGroupBy().titleId).setChecked(true);
	}

	/**
	 * The host is tried before the parent fragment, and the first one that implements
	 * ActionListener wins; if neither does, the listener is null.
	 */
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		actionListener = (ActionListener) Stream.of(new Object[] { getHost(), getParentFragment() })
				.select(ActionListener.class)
				.findFirst()
				.orElse(null);
	}

	/**
	 * When a load was put off while hidden, initLoader with the existing id brings back the
	 * loader's result without building a new query. Each time the fragment becomes visible, the
	 * list's scroll bars are nudged.
	 */
	@Override
	public void onUserVisibleHintChanged(final boolean visible) {
		if (visible && getContext() != null && pendingReload) {
			pendingReload = false;
			LoaderManager.getInstance(this).initLoader(0, buildLoaderArgs(), this);
		}

		if (visible) {
			FlexibleRecyclerView recyclerView = this.recyclerView;
			if (recyclerView != null) {
				ViewUtils.nudgeScrollBars(recyclerView);
			}
		}
	}

	/**
	 * Prefers the view of the child fragment tagged "DIALOG", found through FragmentViewFinder,
	 * and falls back to this fragment's own view mapped through ContentViewFinder; it returns null
	 * when neither yields a view.
	 */
	public final View findDialogView() {
		Stream tags = Stream.of(new String[] { "DIALOG" });
		Function<String, Fragment> findFragment = tag -> getChildFragmentManager().findFragmentByTag(tag);
		ObjMap fragments = new ObjMap<>(tags.iterator(), findFragment);
		Predicate<Fragment> notNull = Objects::nonNull;
		Stream dialogFragments = Stream.of(new ObjFilter<>(fragments, notNull));
		Stream dialogViews = dialogFragments.map(FragmentViewFinder.INSTANCE);
		Stream ownView = Stream.of(new View[] { getView() }).withoutNulls();
		return (View) Stream.concat(dialogViews, ownView.map(ContentViewFinder.INSTANCE))
				.withoutNulls()
				.findFirst()
				.orElse(null);
	}

	/**
	 * The activity adds its own items first. This fragment adds items only for long presses on the
	 * list that land on a SegmentItem, so headers get no segment menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		requireActivity().onCreateContextMenu(menu, v, menuInfo);
		if (v != recyclerView) {
			return;
		}

		FlexibleRecyclerView.RecyclerContextMenuInfo contextMenuInfo = (menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo) ? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo : null;
		if (contextMenuInfo == null) {
			return;
		}

		final IFlexible item = adapter.getItem(contextMenuInfo.position);
		if (item instanceof SegmentItem) {
			MenuUtils.setOptionalIconsVisible(menu, true);
			requireActivity().getMenuInflater().inflate(R.menu.context_favorite_segment, menu);
			final SegmentItem segment = (SegmentItem) item;

			// Episode actions depend on whether an episode can be built from the row: without one,
			// the info item is disabled and the play-now and add-to-playlist items are hidden.
			final ArchiveEpisodeLoader.Episode episode = segment.buildSegmentInfo();
			boolean hasEpisode = episode != null;
			menu.findItem(R.id.favorite_segment_get_episode_information)
					.setEnabled(hasEpisode);

			IntStream episodeItemIds = IntStream.of(R.id.favorite_segment_play_now, R.id.favorite_segment_add_to_playlist);
			IntFunction<MenuItem> findEpisodeItem = id -> menu.findItem(id);
			Iterator episodeItems = new IntMapToObj<>(episodeItemIds.iterator(), findEpisodeItem);
			while (episodeItems.hasNext()) {
				((MenuItem) episodeItems.next()).setVisible(hasEpisode);
			}

			// The episode web page item is hidden when the row has no info URI, and the show items
			// are disabled when there is no show id.
			boolean hasEpisodeUri = segment.getInfoUri() != null;
			IntStream episodePageIds = IntStream.of(R.id.open_episode_web_page);
			IntFunction<MenuItem> findEpisodePageItem = id -> menu.findItem(id);
			Iterator episodePageItems = new IntMapToObj<>(episodePageIds.iterator(), findEpisodePageItem);
			while (episodePageItems.hasNext()) {
				((MenuItem) episodePageItems.next()).setVisible(hasEpisodeUri);
			}

			boolean hasShow = segment.getShowId() != null;
			IntStream showItemIds = IntStream.of(R.id.favorite_segment_get_show_information, R.id.open_show_web_page);
			IntFunction<MenuItem> findShowItem = id -> menu.findItem(id);
			Iterator showItems = new IntMapToObj<>(showItemIds.iterator(), findShowItem);
			while (showItems.hasNext()) {
				((MenuItem) showItems.next()).setEnabled(hasShow);
			}

			// When getPreferences returns null, the Last.fm check falls back to a context-only
			// login test; otherwise it checks for a stored session in those preferences.
			SharedPreferences preferences = getPreferences();
			Context context = requireContext();
			boolean enableLastFm = preferences == null
					? LastFmUtil.isLoggedIn(context)
					: LastFmUtil.hasSession(context, preferences);

			menu.setGroupVisible(R.id.group_segment_bookmark_lastfm, enableLastFm);

			// Love is enabled only when both the title and the artist are non-empty after
			// trimOrNull; for example, an artist of "   " disables it.
			if (enableLastFm) {
				MenuItem lastFmLoveItem = menu.findItem(R.id.favorite_segment_lastfm_love);

				// Love needs both a title and an artist
				Stream loveValues = Stream.of(new String[] { segment.getSegmentTitle(), segment.getSegmentArtist() });
				Function<String, String> normalize = AppHelpers::trimOrNull;
				Iterator values = new ObjMap<>(loveValues.iterator(), normalize);
				boolean enableLastFmLove = true;
				while (values.hasNext()) {
					if (TextUtils.isEmpty((String) values.next())) {
						enableLastFmLove = false;
						break;
					}
				}

				lastFmLoveItem.setEnabled(enableLastFmLove);
			}
		}
	}

	/**
	 * Opens the segment info dialog for a tapped SegmentItem, replacing any "DIALOG" child in the
	 * same transaction. Returns true only when show returns a value of 0 or more; headers and
	 * other items return false.
	 */
	@Override
	public boolean onItemClick(final View view, final int position) {
		IFlexible item = adapter.getItem(position);
		boolean shown = false;
		if (item instanceof SegmentItem) {
			SegmentItem segment = (SegmentItem) item;
			int result;
			if (adapter == null) {
				result = 0;
			} else {
				FragmentManager fragmentManager = getChildFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				Fragment previous = fragmentManager.findFragmentByTag("DIALOG");
				if (previous != null) {
					transaction.remove(previous);
				}

				Integer archiveId = segment.getArchiveId();
				Integer playlistId = segment.getEpisodeId();
				// The published date is left out when ProviderBatchOps.hasOnlyFirstId reports the
				// archive and playlist ids as incomplete.
				Instant showDatePublished = ProviderBatchOps.hasOnlyFirstId(archiveId, playlistId) ? null : segment.getDatePublished();

				SegmentInfoDialog.Builder builder = new SegmentInfoDialog.Builder();
				builder.setArchiveId(archiveId);
				builder.setEpisodeId(playlistId);
				builder.setEpisodeInfoUri(segment.getInfoUri());
				builder.setImage(segment.getUri(SegmentBookmarkColumns.SEGMENT_ART_URI));
				builder.setTitle(segment.getSegmentTitle());
				builder.setArtist(segment.getSegmentArtist());
				builder.setAlbum(segment.values.getAsString(SegmentBookmarkColumns.SEGMENT_ALBUM.columnName()));
				// These dialog fields are fixed for every bookmark, whatever the row holds.
				builder.setSetBreak(false);
				builder.setStartOffset(segment.getStartOffset());
				builder.setDuration(null);
				builder.setLabel(segment.values.getAsString(SegmentBookmarkColumns.LABEL.columnName()));
				builder.setYear(segment.values.getAsInteger(SegmentBookmarkColumns.YEAR.columnName()));
				builder.setComments(segment.values.getAsString(SegmentBookmarkColumns.COMMENTS.columnName()));
				// The new-release flag is true only for a stored Boolean TRUE; a null or false
				// value shows as not new.
				builder.setNew(Objects.equals(Boolean.TRUE, segment.values.getAsBoolean(SegmentBookmarkColumns.NEW_RELEASE.columnName())));
				Instant datePlayed = segment.getDateAdded();
				// The bookmark's date added is passed to the dialog as its played date under
				// "DATE_PLAYED".
				AppHelpers.putSerializableOrRemove(builder.arguments, "DATE_PLAYED", datePlayed);
				builder.setShowTitle(segment.getShowTitle());
				builder.setShowSubtitle(segment.getShowSubtitle());
				AppHelpers.putSerializableOrRemove(builder.arguments, "SHOW_DATE_PUBLISHED", showDatePublished);
				builder.setShouldLoadLiveSegment(false);
				// The full row values go along as extras; onAddBookmark reads them back when the
				// dialog asks to bookmark.
				builder.setExtras(segment.values);

				SegmentInfoDialog dialog = builder.build();
				// The shortcut is reported only after the transaction commits, so it runs once the
				// dialog has actually been added.
				transaction.runOnCommit(() -> dialog.reportShortcutUsed());
				result = dialog.show(transaction, "DIALOG");
			}
			if (result >= 0) {
				shown = true;
			}
		}
		return shown;
	}

	/**
	 * Looks up the list and the empty view, which must both exist in the layout. The list gets the
	 * item animator, the touch and context-menu listeners and, for a grid, a span lookup built
	 * with the adapter.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
		emptyView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);

		view.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
		emptyView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);

		Context context = requireContext();

		recyclerView.setHasFixedSize(false);

		recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));

		recyclerView.addOnItemTouchListener(touchListener);
		recyclerView.setOnCreateContextMenuListener(this);

		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
			gridLayoutManager.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(gridLayoutManager, adapter, true));
		}

		// The adapter is set here only on a fresh start; on a restore it is left for onAttached,
		// so the saved adapter state can be applied after binding.
		if (savedInstanceState == null) {
			recyclerView.setAdapter(adapter);
			adapter.setStickyHeaders(true);
		}

		LoaderManager.getInstance(this).initLoader(0, buildLoaderArgs(), this);
	}

	/**
	 * Copies "FILTER" from the fragment arguments only when present, and always adds the current
	 * grouping as "GROUP", for onCreateLoader to read. Needs non-null fragment arguments and a
	 * live adapter.
	 */
	public final Bundle buildLoaderArgs() {
		final Bundle arguments = new Bundle(2);

		String filterText = getArguments().getString("FILTER");
		if (filterText != null) {
			arguments.putString("FILTER", filterText);
		}

		arguments.putSerializable("GROUP", adapter.getGroupBy());

		return arguments;
	}

	/**
	 * Saves the adapter's state under "ADAPTER_STATE", the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Bundle adapterState = new Bundle();
		adapter.onSaveInstanceState(adapterState);
		outState.putBundle("ADAPTER_STATE", adapterState);
	}

	/**
	 * The adapter is created here, before any view exists, because onViewCreated and
	 * buildLoaderArgs both use it. The preference listener registered here is removed in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = requireContext();

		this.adapter = new SegmentGroupedList(this, context, true);
		this.adapter.setDisplayHeadersAtStartUp(true);
		this.adapter.getGroupBy();

		if (savedInstanceState != null) {
			savedAdapterState = savedInstanceState.getBundle("ADAPTER_STATE");
		}
		setHasOptionsMenu(false);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Passes the intent to the open "DIALOG" child and returns true whenever that child is an
	 * IntentHandler, whatever the child itself returns.
	 */
	@Override
	public boolean handleIntent(Intent intent) {
		Fragment dialog = getChildFragmentManager().findFragmentByTag("DIALOG");
		if (dialog instanceof IntentHandler) {
			((IntentHandler) dialog).handleIntent(intent);
			return true;
		}

		return false;
	}

	/**
	 * Handles items only while this fragment is visible and the menu info comes from the list.
	 * Each handled id returns true even when a null check skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (!getUserVisibleHint()) {
			return false;
		}

		ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
		FlexibleRecyclerView.RecyclerContextMenuInfo recyclerContextMenuInfo = (menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo)
				? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo
				: null;

		if (recyclerContextMenuInfo == null) {
			return false;
		}

		// The cast holds because onCreateContextMenu inflates the segment menu only for
		// SegmentItem rows.
		final SegmentItem segmentItem = (SegmentItem) adapter.getItem(recyclerContextMenuInfo.position);

		int menuItemId = menuItem.getItemId();
		switch (menuItemId) {
			case R.id.open_episode_web_page: {
				Uri episodeUri = segmentItem.getInfoUri();
				if (episodeUri != null) {
					AppHelpers.openCustomTab(requireContext(), episodeUri);
				}
				return true;
			}
			// The show page URL is built with ArchiveEpisodeLoader.playlistBuilder from the show
			// id; with no show id, nothing opens.
			case R.id.open_show_web_page: {
				String showId = segmentItem.getShowId();
				if (showId != null) {
					HttpUrl showUrl = ArchiveEpisodeLoader.playlistBuilder(showId).build();
					AppHelpers.openCustomTab(requireContext(), Uri.parse(showUrl.toString()));
				}
				return true;
			}
			// Takes the same path as tapping the row, so the info dialog opens the same way.
			case R.id.favorite_segment_get_segment_information: {
				onItemClick(recyclerView, recyclerContextMenuInfo.position);
				return true;
			}
			case R.id.favorite_segment_get_episode_information: {
				if (actionListener != null) {
					final ArchiveEpisodeLoader.Episode episode = segmentItem.buildSegmentInfo();
					if (episode != null) {
						// The last touch point is the popup anchor and may be null if the list was
						// never touched.
						actionListener.canShowEpisodeMenu(lastTouchPoint, episode, segmentItem.getShowId());
					}
				}

				return true;
			}
			case R.id.favorite_segment_get_show_information: {
				if (actionListener != null) {
					String showId = segmentItem.getShowId();
					if (showId != null) {
						// The subtitle becomes a one-element bumpers array, or null when missing;
						// the show title is passed in the description position, and no poster URI
						// is given.
						final String subtitle = segmentItem.getShowSubtitle();
						final String[] bumpers = (subtitle != null
								? new String[] { subtitle }
								: null);

						actionListener.showShowInfo(
								lastTouchPoint,
								showId,
								segmentItem.getShowTitle(),
								null,
								bumpers
						);
					}
				}

				return true;
			}
			case R.id.favorite_segment_play_now: {
				if (actionListener != null) {
					final ArchiveEpisodeLoader.Episode episode = segmentItem.buildSegmentInfo();

					if (episode != null) {
						actionListener.playNow(episode, segmentItem.getShowId(), segmentItem.getStartOffset());
					}
				}

				return true;
			}
			case R.id.favorite_segment_add_to_playlist: {
				if (actionListener != null) {
					final ArchiveEpisodeLoader.Episode episode = segmentItem.buildSegmentInfo();

					if (episode != null) {
						actionListener.addToPlaylist(episode, segmentItem.getShowId());
					}
				}

				return true;
			}
			// Deletes the bookmark by row id in the background; the result reaches the handler
			// under the delete ordinal, with notifyOnChange set on the task.
			case R.id.favorite_segment_remove_from_bookmarks: {
				final long segmentId = segmentItem.getId();

				ProviderBatchOps.RemoveSegmentsTask task = new ProviderBatchOps.RemoveSegmentsTask(requireContext(), cancellationSignal, null);
				task.setCallback(handler, PostExecuteAction.ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS.ordinal());
				task.notifyOnChange = true;
				task.execute(Long.valueOf(segmentId));

				return true;
			}
			// This item is enabled only when the title and artist are non-empty, which lets both
			// be trimmed here without a null check. If preparing the request throws a security or
			// I/O error, the love is dropped.
			case R.id.favorite_segment_lastfm_love: {
				String title = segmentItem.getSegmentTitle().trim();
				String artist = segmentItem.getSegmentArtist().trim();
				Bundle arguments = ArrayUtils.bundleOf(2,
						"TITLE", title,
						"ARTIST", artist
				);
				try {
					LastFmUtil.sendLoveStored(requireContext(), cancellationSignal, handler, PostExecuteAction.ON_POST_EXECUTE_LASTFM_LOVE.ordinal(), title, artist, arguments);
				} catch (GeneralSecurityException|IOException ex) {
					// The request could not be prepared; the love is dropped
				}

				return true;
			}
			// Joins the non-empty values of title, artist, album, show title and subtitle with
			// newlines; for example, title "Song" and artist "Band" with the rest empty give
			// "Song\nBand". Nothing is shared when all are empty or no app can handle the intent.
			case R.id.share_segment: {
				// Set the message
				final String message = TextUtils.join(
						"\n",
						Stream.of(new String[] {
								segmentItem.getSegmentTitle(),
								segmentItem.getSegmentArtist(),
								segmentItem.values.getAsString(SegmentBookmarkColumns.SEGMENT_ALBUM.columnName()),
								segmentItem.getShowTitle(),
								segmentItem.getShowSubtitle()
						})
								.filterNot(TextUtils::isEmpty)
								.collect(Collectors.toList())
				);

				if (!TextUtils.isEmpty(message)) {
					final Intent intent = ArrayUtils.createIntent(Intent.ACTION_SEND, "text/plain", Intent.EXTRA_TEXT, message);

					// Can the intent be handled?
					final PackageManager pm = requireContext().getPackageManager();
					if (intent.resolveActivity(pm) != null) {
						final Intent targetIntent = Intent.createChooser(intent, getText(R.string.title_share_via));

						try {
							if (targetIntent.resolveActivity(pm) != null) {
								startActivity(targetIntent);
							}
						} catch (SecurityException ex) {
							// Starting the chooser was not permitted; nothing is shared
						}
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Bookmarking is always offered from this fragment's dialogs.
	 */
	@Override
	public boolean canBookmark(SegmentInfoDialog segmentInfoDialog) {
		return true;
	}

	/**
	 * Removes the _ID from the dialog's extras so the insert creates a new row instead of reusing
	 * the shown one's id; the result reaches the handler under the insert ordinal.
	 */
	@Override
	public boolean onAddBookmark(final SegmentInfoDialog segmentInfoDialog) {
		ContentValues values = (ContentValues) segmentInfoDialog.getExtras();
		values.remove(SegmentBookmarkColumns._ID.columnName());

		ProviderBatchOps.InsertSegmentsTask task = new ProviderBatchOps.InsertSegmentsTask(requireContext(), null, cancellationSignal);
		task.setCallback(handler, PostExecuteAction.ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS.ordinal());

		task.execute(new ContentValues[] { values });

		return true;
	}

	/**
	 * Segment changes reported by the dialog need no action here.
	 */
	@Override
	public void onSegmentChanged(SegmentInfoDialog segmentInfoDialog) {
	}
}
