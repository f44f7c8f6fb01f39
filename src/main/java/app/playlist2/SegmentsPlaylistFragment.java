/*
 * Shows the segments of one playlist entry in a filterable list with sticky headers, and keeps
 * that list in step with the content provider. A CursorLoader feeds segment rows into the
 * PlaylistAdapter. Background tasks refresh the segments, read the entry's media position and
 * update the segments of the selected rows; each task reports back through the shared handler with
 * its own callback code (0 to 3). Content observers and an adapter data observer start those tasks
 * again when the provider or the adapter changes. One CancellationSignal is shared by every task
 * and is cancelled in onDestroy, so work started here stops with the fragment.
 */
package app.playlist2;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.loader.app.LoaderManager;
import task.ContextTask;
import app.actionbar.VisibilityBinder;
import app.archive.segments.ProviderBatchOps;
import app.dialog2.HomePagesLoader;
import app.episode.MediaSessionCallback;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils2;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.dalrato.wfmu.content.WFMUContentProvider;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;
import dialog.DismissableCheck;
import androidx.appcompat.content.res.AppCompatResources;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import android.view.View.OnCreateContextMenuListener;
import androidx.core.view.ViewCompat;
import eu.davidea.flexibleadapter.items.IFlexible;
import util.ArrayUtils;
import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.ToLongFunction;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.operator.ObjMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import com.annimon.stream.internal.Compat;

/**
 * Lists the segments of a playlist entry.
 */
public final class SegmentsPlaylistFragment extends HomePagesLoader implements
        LoaderManager.LoaderCallbacks<Cursor>, FlexibleAdapter.OnItemLongClickListener, StickyHeaderAdapter.AttachListener,
        SearchView.OnQueryTextListener, View.OnCreateContextMenuListener, SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnChildScrollUpCallback, StickyHeaderAdapter.HeaderClickListener,
        EmptyViewHelper.OnEmptyViewListener {
    /**
     * Loader id passed to initLoader; it is the only loader this fragment starts.
     */
    public static final int DEFAULT_ID = 0;

    /**
     * Callbacks to the parent fragment or activity, found in onAttach. Each callback gets a
     * segment row id, and isDismissable from DismissableCheck also decides whether pull-to-refresh
     * may start.
     */
    public interface SegmentListener extends
            MenuItem.OnActionExpandListener,
            DismissableCheck {
        boolean onSegmentLongClick(@NonNull SegmentsPlaylistFragment fragment, long id);
        boolean onSegmentClick(@NonNull SegmentsPlaylistFragment fragment, long id);
        void onCreateSegmentContextMenu(
                @NonNull SegmentsPlaylistFragment fragment,
                long id,
                @NonNull ContextMenu menu,
                @NonNull FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo);
        boolean onSegmentContextItemClick(
                @NonNull SegmentsPlaylistFragment fragment,
                long id,
                @NonNull MenuItem item,
                @NonNull FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo);
    }

    /**
     * Reads the MEDIA_POSITION column of one playlist entry off the main thread and passes the
     * value, which may be null, to deliverResult together with mediaFlag encoded as 1 or 0.
     */
    public static final class MediaPositionTask extends ContextTask<Long, Void, Void> {
        /**
         * Set by loadMediaPosition from its scrollToPosition argument before execute; true only
         * when the list was first attached with its adapter already in place.
         */
        public boolean mediaFlag;
        public MediaPositionTask(@NonNull Context context, @NonNull CancellationSignal signal) {
            super(context, signal, null);
        }
        @Override
        protected Void doInBackground(Long[] o) {
            // Only the first id is read; callers always pass an array holding exactly one entry
            // id.
            long playlistEntryId = o[0];
            Context context = getContext();
            // getContext may return null once the task has let go of its context; the task then
            // delivers nothing.
            if (null != context) {
                Uri entryUri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, playlistEntryId);
                PlaylistEntryColumns mediaPositionColumn = PlaylistEntryColumns.MEDIA_POSITION;
                // The projection is built by mapping each column to its qualifiedName and copying
                // the names into a String array; with the single MEDIA_POSITION column the
                // projection has one element.
                Stream<PlaylistEntryColumns> columns = Stream.of(mediaPositionColumn);
                ObjMap<PlaylistEntryColumns, String> names = new ObjMap<>(columns.iterator(),
                        (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
                ArrayList<String> list = new ArrayList<>();
                while (names.hasNext()) {
                    list.add(names.next());
                }
                int size = list.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] template = new Object[0];
                try {
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError e) {
                    Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
                    System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
                    template = copy;
                }
                Object[] values = list.toArray(template);
                String[] projection = new String[size];
                System.arraycopy(values, 0, projection, 0, size);
                // The query shares the fragment's CancellationSignal, so onDestroy aborts it; the
                // resulting OperationCanceledException is swallowed and no result is posted.
                try (Cursor cursor = context.getContentResolver().query(entryUri,
                        projection,
                        null, null, null, cancellationSignal)
                ) {
                    // A null cursor or an empty result, such as for a deleted entry, delivers no
                    // result at all, so the receiver sees nothing rather than a null position.
                    if ((null != cursor) && cursor.moveToFirst()) {
                        Long mediaPosition = CursorUtils.getLongOrNullByName(cursor, mediaPositionColumn.columnName());
                        deliverResult(mediaPosition, mediaFlag ? 1 : 0, 0);
                    }
                }
                catch (OperationCanceledException ignored) {
                }
            }
            return null;
        }
    }

    /**
     * Four actions whose ordinals 0 to 3 equal the callback codes given to setCallback by the
     * tasks started in this class.
     */
    public enum PostExecuteAction {
        ON_POST_EXECUTE_QUERY_MEDIA_POSITION, ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRY,
        ON_POST_EXECUTE_REFRESH, ON_POST_EXECUTE_QUERY_FAVORITE_SEGMENTS,
    }

    /**
     * Forwards every change notification to onPostChange with the changed URI, or with null on the
     * old one-argument callback, which onPostChange ignores.
     */
    public final class EntryContentObserver extends ContentObserver {
        public final boolean deliverSelf;
        public EntryContentObserver(boolean deliverSelf) {
            // Uses the outer fragment's handler, so notifications run on that handler's thread.
            // The handler field is declared above the two observer fields, so it is already set
            // when they are built.
            super(handler);
            this.deliverSelf = deliverSelf;
        }
        @Override
        public boolean deliverSelfNotifications() {
            return deliverSelf;
        }
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onPostChange(uri);
        }
    }

    /**
     * Shared by every task and query started here; once cancelled in onDestroy it stays cancelled,
     * and loadSegmentsForSelection checks it before starting new work.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Receives the results of all background tasks through their callback codes; onDestroy clears
     * its queue so no late result reaches a destroyed fragment.
     */
    public final Handler handler = new Handler(new PlaybackMessageHandler(this));

    @Nullable
    public SegmentListener listener;
    /**
     * False until onAttached runs for the first time with a view. After that, later attach events
     * only reload the media position.
     */
    public boolean initialLoadDone;
    /**
     * Adapter state restored from the saved bundle in onCreate; applied and cleared in onAttached
     * after the adapter is set on the RecyclerView.
     */
    @Nullable public Bundle savedAdapterState;
    public RecyclerView recyclerView;
    @Nullable
    public VisibilityBinder emptyStateHelper;
    public EmptyFrameLayout emptyFilterView;
    public EmptyFrameLayout emptyDataView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public PlaylistAdapter adapter;
    /**
     * Each full data change or insertion in the adapter restarts the segment update for the
     * current selection, so newly loaded rows that are selected get refreshed.
     */
    public final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            loadSegmentsForSelection();
        }
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            loadSegmentsForSelection();
        }
    };
    /**
     * Watches only the entry's own URI, without descendants, and ignores notifications the
     * observer itself caused.
     */
    public final ContentObserver entryObserver = new EntryContentObserver(false);
    /**
     * Watches all segment bookmark URIs, including descendants, and also takes self notifications.
     */
    public final ContentObserver segmentsObserver = new EntryContentObserver(true);

    /**
     * Matches the changed URI against the provider's matcher. Codes that UriType.fromCode rejects
     * are dropped quietly. Ordinal 3 reloads the media position without scrolling, ordinals 14 and
     * 15 reload the selected segments, and every other type is ignored.
     */
    private void onPostChange(@Nullable Uri uri) {
        if (null != uri) {
            int code = WFMUContentProvider.URI_MATCHER.match(uri);
            WFMUContentProvider.UriType uriType;
            try {
                uriType = WFMUContentProvider.UriType.fromCode(code);
            }
            catch (IllegalArgumentException ignored) {
                return;
            }
            switch (uriType.ordinal()) {
                case 3:
                    loadMediaPosition(false);
                    break;
                case 14:
                case 15:
                    loadSegmentsForSelection();
                    break;
            }
        }
    }
    /**
     * Requires the arguments bundle to be set; a missing key yields 0.
     */
    public final long getPlaylistEntryId() {
        return getArguments().getLong("PLAYLIST_ENTRY_ID");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = requireContext();

        // REQUIRE_SEGMENT_OFFSET is read once here and fixed for the adapter's lifetime.
        adapter = new PlaylistAdapter(this, context,
                getArguments().getBoolean("REQUIRE_SEGMENT_OFFSET"));
        // Registered before any data arrives, so the first cursor load already triggers
        // loadSegmentsForSelection; unregistered again in onDestroy.
        adapter.registerAdapterDataObserver(adapterDataObserver);
        adapter.setStickyHeaders(true);

        // Only the adapter bundle is kept here. It cannot be applied until the RecyclerView owns
        // the adapter, which onAttached handles.
        if (null != savedInstanceState) {
            savedAdapterState = savedInstanceState.getBundle("ADAPTER_STATE");
        }

        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI,
                getPlaylistEntryId()), false, entryObserver);
        resolver.registerContentObserver(ProviderContract.SegmentBookmarks.CONTENT_URI,
                /*notifyForDescendants*/true, segmentsObserver);

        // update the segments for this playlist entry; the result is posted as ON_POST_EXECUTE_REFRESH
        MediaSessionCallback.SegmentsUpdateTask updateTask =
                new MediaSessionCallback.SegmentsUpdateTask(context, cancellationSignal, null);
        updateTask.setCallback(handler, 2);
        // SEGMENTS_NEVER_UPDATED is set only on this first update; the manual refresh in onRefresh
        // leaves the flags unset.
        updateTask.setFlags(EnumSet.of(MediaSessionCallback.SegmentsUpdateTask.Flag.SEGMENTS_NEVER_UPDATED));
        updateTask.interactive = false;
        updateTask.progressListener = null;
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{getPlaylistEntryId()});

        // query the playlist entry; the result is posted as ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRY
        ProviderBatchOps.ListLoadTask task = new ProviderBatchOps.ListLoadTask(context, cancellationSignal);
        // Builds a two-element projection, the qualified ARCHIVE_ID and EPISODE_ID names in that
        // order, so the entry query returns only those columns.
        Stream<PlaylistEntryColumns> columns = Stream.of(PlaylistEntryColumns.ARCHIVE_ID,
                PlaylistEntryColumns.EPISODE_ID);
        Iterator<String> names = new ObjMap<>(columns.iterator(),
                (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
        ArrayList<String> list = new ArrayList<>();
        while (names.hasNext()) {
            list.add(names.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] template = new Object[0];
        try {
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
            System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
            template = copy;
        }
        Object[] values = list.toArray(template);
        String[] projection = new String[size];
        System.arraycopy(values, 0, projection, 0, size);
        task.projection = projection;
        task.setCallback(handler, 1);
        task.execute(new Long[]{getPlaylistEntryId()});
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel first so running tasks stop and their results are not delivered; the queued
        // messages are then cleared from the handler.
        cancellationSignal.cancel();
        handler.removeCallbacksAndMessages(null);
        ContentResolver resolver = requireContext().getContentResolver();
        resolver.unregisterContentObserver(entryObserver);
        resolver.unregisterContentObserver(segmentsObserver);
        adapter.unregisterAdapterDataObserver(adapterDataObserver);
        // Cleared last; text-change, loader and item callbacks check for a null adapter and become
        // no-ops after this point.
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are detached before the views are dropped so the layout keeps no reference
        // back to this fragment.
        swipeRefreshLayout.setOnRefreshListener(null);
        swipeRefreshLayout.setOnChildScrollUpCallback(null);
        emptyStateHelper = null;
        // Detaching the adapter lets the RecyclerView be released while the adapter, created in
        // onCreate, survives for the next view.
        recyclerView.setAdapter(null);
        swipeRefreshLayout = null;
        emptyDataView = null;
        emptyFilterView = null;
        recyclerView = null;
        // The options menu kept by onCreateOptionsMenu may outlive the view, so the filter item's
        // SearchView and expand listener are released here.
        Menu menu = optionsMenu;
        if (menu != null) {
            // release the filter item's action view and listener
            IntStream ids = IntStream.of(R.id.filter);
            IntFunction<MenuItem> findItem = given -> menu.findItem(given);
            // Keeps the filter item only if findItem returns it; a missing item yields an empty
            // stream and the loop does nothing.
            Stream<MenuItem> items = Stream.of(new ObjFilter<>(new IntMapToObj<>(ids.iterator(), findItem), Predicate.Util.notNull()));
            while (items.iterator().hasNext()) {
                MenuItem item = items.iterator().next();
                item.setActionView(null);
                item.setOnActionExpandListener(null);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = (RecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
        swipeRefreshLayout = (SwipeRefreshLayout) ViewCompat.requireViewById(view, R.id.swipe_refresh);
        emptyFilterView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_filter);
        emptyDataView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);

        Context context = requireContext();

        // use the theme's window background as the view background
        int[] icattributes = new int[] {android.R.attr.windowBackground};
        TypedArray array = context.obtainStyledAttributes(icattributes);
        try {
            int resId = array.getResourceId(0, 0);
            // A theme without a window background resource, giving id 0, clears the background
            // instead of failing.
            view.setBackground(0 == resId ? null : AppCompatResources.getDrawable(context, resId));
        }
        finally {
            array.recycle();
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));

        // On a fresh start the adapter is attached at once. After a restore it stays unattached
        // until onAttached can apply savedAdapterState first.
        if (null == savedInstanceState) {
            // new
            recyclerView.setAdapter(adapter);
            adapter.setOnlyEntryAnimation(true);
            if (adapter.hasFilter()) {
                // Applied without debounce, so a filter already present on the adapter takes
                // effect immediately.
                applyFilter(false);
            }
        }

        boolean isFlexible = recyclerView instanceof FlexibleRecyclerView;
        recyclerView.setOnCreateContextMenuListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnChildScrollUpCallback(this);

        // setup empty contents retry/alternate action view
        emptyDataView.setOnInteractionListener(new EmptyStateListener(this));

        // initLoader reuses a live loader when one exists. The entry id goes into the args because
        // onCreateLoader reads it only from there.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Bundle args = new Bundle(1);
        args.putLong("PLAYLIST_ENTRY_ID", getPlaylistEntryId());
        loaderManager.initLoader(DEFAULT_ID, args, this);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // attach listener
        listener =
                Stream.of(getParentFragment(), getActivity()).select(SegmentListener.class)
                        .findFirst().orElse(null);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    @Override
    public void onUpdateEmptyFilterView(int size) {}
    @Override
    public void onItemLongClick(int position) {
        // Rows that are not PlaylistItem leave the long click unconsumed.
        if (null == listener) {
            return;
        }
        // The row is looked up by adapter position, so headers and other non-segment rows are
        // skipped.
        IFlexible item = adapter.getItem(position);
        if (item instanceof PlaylistItem) {
            listener.onSegmentLongClick(this, ((PlaylistItem)item).getId());
        }
    }
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submit is handled the same as a text change, including the debounce.
        return onQueryTextChange(s);
    }
    @Override
    public boolean onQueryTextChange(String s) {
        // Returns false after onDestroy has cleared the adapter, leaving the event to the
        // SearchView.
        if (null == adapter) {
            return false;
        }

        // Refilters only when the text differs from the current filter, and debounces so fast
        // typing does not filter on every key.
        if (adapter.hasNewFilter(s)) {
            adapter.setFilter(s);
            applyFilter(true);
        }

        return true;
    }
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Shows the refresh spinner while the query runs; onLoadFinished and onLoaderReset hide it
        // again.
        if (null != swipeRefreshLayout) {
            swipeRefreshLayout.setRefreshing(true);
        }
        long playlistEntryId = args.getLong("PLAYLIST_ENTRY_ID");
        Stream<SegmentColumns> columns = Stream.of(PlaylistItem.PROJECTION);
        Iterator<String> names = new ObjMap<>(columns.iterator(),
                (Function<SegmentColumns, String>) SegmentColumns::qualifiedName);
        ArrayList<String> list = new ArrayList<>();
        while (names.hasNext()) {
            list.add(names.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] template = new Object[0];
        try {
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
            System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
            template = copy;
        }
        Object[] values = list.toArray(template);
        String[] projection = new String[size];
        System.arraycopy(values, 0, projection, 0, size);
        // Builds the selection "<qualified PLAYLIST_ENTRY_ID> = ?", with the entry id as its one
        // argument, so only this entry's segments are returned.
        String selection = String.format("%s = ?", SegmentColumns.PLAYLIST_ENTRY_ID.qualifiedName());
        return new CursorLoader(requireContext(), ProviderContract.Segments.CONTENT_URI,
                projection,
                selection,
                new String[] { String.valueOf(playlistEntryId) },
                // order by sort order first, then by start offset
                String.format("%s ASC, %s ASC", SegmentColumns.SORT_ORDER.qualifiedName(),
                        SegmentColumns.START_OFFSET.qualifiedName()));
    }
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (null != swipeRefreshLayout) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (null != adapter) {
            // The current sticky-header setting is passed through so that reloading does not
            // change it.
            adapter.loadCursor(cursor, adapter.areHeadersSticky(), true);
        }
    }
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (null != swipeRefreshLayout) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (null != adapter) {
            // On reset the cursor is released by loading null with headers and the last flag
            // turned off.
            adapter.loadCursor(null, false, false);
        }
    }

    /**
     * Returns the offset stored in the adapter's favorites map for the row's segment id. It is
     * null when there is no adapter, when the row is not a PlaylistItem, or when the id has no
     * entry; for example, a row with id 7 maps to favorites.get(7).
     */
    public Long getSegmentOffset(int position) {
        PlaylistAdapter adapter = this.adapter;
        Long offset = null;
        if (null != adapter) {
            IFlexible item = adapter.getItem(position);
            if (item instanceof PlaylistItem) {
                long id = ((PlaylistItem) item).getId();
                offset = adapter.favorites.get(id);
            }
        }
        return offset;
    }

    public CharSequence getItemTitle(int position) {
        IFlexible item = null == adapter ? null : adapter.getItem(position);
        return (item instanceof PlaylistItem) ? ((PlaylistItem) item).getTitle() : null;
    }

    /**
     * Returns the row's isSetBreak value, or null for rows that are not segments.
     */
    public Boolean isItemFavorite(int position) {
        IFlexible item = null == adapter ? null : adapter.getItem(position);
        return (item instanceof PlaylistItem) ? Boolean.valueOf(((PlaylistItem) item).isSetBreak()) : null;
    }

    public CharSequence getItemSubtitle(int position) {
        IFlexible item = null == adapter ? null : adapter.getItem(position);
        return (item instanceof PlaylistItem) ? ((PlaylistItem) item).getArtistName() : null;
    }

    @Override
    public void onHeaderClick(View view, int position) {
        IFlexible item = null == adapter ? null : adapter.getItem(position);
        if ((null != listener) && (item instanceof PlaylistItem)) {
            PlaylistItem playlistItem = (PlaylistItem)item;
            // Rows without a start offset are not passed on, so the listener gets only segments
            // that have a position.
            if (null != playlistItem.getStartOffset()) {
                long id = playlistItem.getId();
                listener.onSegmentClick(this, id);
            }
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so onDestroyView can release the filter item's action view.
        this.optionsMenu = menu;
        inflater.inflate(R.menu.fragment_segments_playlist_entry, menu);

        Context context = requireContext();
        AppHelpers.tintMenuForActionBar(context, menu, R.id.filter);
        MenuItem menuItem = menu.findItem(R.id.filter);

        // setup filtering
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // With no listener the item always expands; otherwise the listener can veto the
                // expansion.
                return (null == listener) || listener.onMenuItemActionExpand(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                boolean result = true;
                // Only when collapse is allowed is the filter cleared and the list refiltered at
                // once; a vetoed collapse leaves the filter in place.
                if ((null == listener) || listener.onMenuItemActionCollapse(menuItem)) {
                    adapter.setFilter(null);
                    applyFilter(false);
                }
                else {
                    result = false;
                }
                return result;
            }
        });
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);

        searchView.setQueryHint(getText(R.string.search_playlist));

        // disable submit button
        searchView.setSubmitButtonEnabled(false);

        // set the search configuration
        SearchManager searchManager = ContextCompat.getSystemService(context, SearchManager.class);
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        }

        // A filter that survived, for example a saved one, re-expands the search item and shows
        // its text; submit=false keeps the query from being submitted.
        if (adapter.hasFilter()) {
            // expand menu and set view
            menuItem.expandActionView();
            searchView.setQuery(adapter.getFilter(String.class), false);
        }

        // Set after setQuery, so restoring the text above does not come back through
        // onQueryTextChange.
        searchView.setOnQueryTextListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled here; every other id returns false so other handlers
        // can take it.
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                onRefresh();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_segments, container, false);
    }
    @Override
    public void onRefresh() {
        if (null != swipeRefreshLayout) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // Same update as in onCreate but without the SEGMENTS_NEVER_UPDATED flag. It is posted
        // with code 2, and the spinner turned on above stays on until that path turns it off.
        MediaSessionCallback.SegmentsUpdateTask task =
                new MediaSessionCallback.SegmentsUpdateTask(requireContext(), cancellationSignal, null);
        task.setCallback(handler, 2);
        task.interactive = false;
        task.progressListener = null;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{getPlaylistEntryId()});
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Bundle bundle = new Bundle();
        // Read back from the ADAPTER_STATE key in onCreate.
        adapter.onSaveInstanceState(bundle);
        outState.putBundle("ADAPTER_STATE", bundle);
    }
    /**
     * Starts a segment update for the ids of the selected PlaylistItem rows and returns the task.
     * It returns null and starts nothing when the fragment is destroyed, when there is no adapter,
     * or when no segment row is selected; for selected rows with ids 5 and 9 the task runs with
     * [5, 9].
     */
    public final ProviderBatchOps.SegmentUpdateTask loadSegmentsForSelection() {
        if (cancellationSignal.isCanceled()) {
            return null;
        }

        // Selected items that are not PlaylistItem, such as headers, are filtered out before their
        // ids are collected.
        Stream<PlaylistItem> selected = Stream.ofNullable(null == adapter ? null : adapter.getSelectedItems())
                .select(PlaylistItem.class);
        long[] selectedIds = Operators.toLongArray(new ObjMapToLong<>(selected.iterator(),
                (ToLongFunction<PlaylistItem>) PlaylistItem::getId));
        if (selectedIds.length == 0) {
            return null;
        }
        ProviderBatchOps.SegmentUpdateTask task =
                new ProviderBatchOps.SegmentUpdateTask(requireContext(), cancellationSignal);
        task.setCallback(handler, 3);
        return (ProviderBatchOps.SegmentUpdateTask) task.execute(
                LongStream.of(selectedIds)
                        .boxed().toArray(Long[]::new));
    }

    /**
     * Each call starts a new query task; the flag travels to the handler as 1 or 0 through
     * MediaPositionTask.deliverResult.
     */
    public final void loadMediaPosition(boolean scrollToPosition) {
        MediaPositionTask task = new MediaPositionTask(requireContext(), cancellationSignal);
        task.setCallback(handler, 0);
        task.mediaFlag = scrollToPosition;
        task.execute(new Long[]{getPlaylistEntryId()});
    }

    // StickyHeaderAdapter.AttachListener --------------

    @Override
    public void onAttached(FlexibleAdapter adapter) {
        // Attach events from any other adapter are ignored.
        if (adapter != this.adapter) {
            return;
        }
        if (null != recyclerView) {
            if (initialLoadDone) {
                loadMediaPosition(false);
            }
            else {
                // attaching for the first time
                if (null == recyclerView.getAdapter()) {
                    recyclerView.setAdapter(this.adapter);
                    if (null != savedAdapterState) {
                        this.adapter.onRestoreInstanceState(savedAdapterState);
                        savedAdapterState = null;
                    }
                    if (this.adapter.hasFilter()) {
                        applyFilter(false);
                    }
                }
                else {
                    // The adapter was attached in onViewCreated, so this first load asks for the
                    // media position with scrolling enabled.
                    loadMediaPosition(true);
                }
                initialLoadDone = true;
                // Runs once the first attach is done, so selections that came back from saved
                // state get their segments updated.
                loadSegmentsForSelection();
            }
        }
        if ((null == emptyStateHelper) && (null != emptyDataView) && (null != emptyFilterView)) {
            emptyStateHelper = new VisibilityBinder(this.adapter, emptyDataView, emptyFilterView, this);
        }
    }
    // ---------------------

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Pull-to-refresh is blocked while the listener reports it is dismissable or while the
        // list can still scroll up, that is, while it is not at the top.
        return ((null != listener) && listener.isDismissable()) ||
                ((null != recyclerView) && recyclerView.canScrollVertically(-1));
    }

    /**
     * Needs the view: swipeRefreshLayout must be set, since refresh is turned off while a filter
     * is active.
     */
    public final void applyFilter(boolean debounced) {
        boolean isFiltering = adapter.hasFilter();
        swipeRefreshLayout.setEnabled(!isFiltering);
        if (debounced && isFiltering) {
            // A delay of 0 in the resource turns the debounce off and falls through to immediate
            // filtering.
            int delay = getResources().getInteger(R.integer.debounce_filter_items);
            if (0 != delay) {
                // perform the filtering after a delay
                adapter.filterItems(delay);
                return;
            }
        }
        // no debounce. apply now.
        adapter.filterItems();
    }

    @Override
    public void onUpdateEmptyDataView(int state) {
        // Only state 0 updates the subhead text, choosing the ongoing or the archived wording by
        // whether the adapter is ordered.
        if ((0 == state) && (null != emptyDataView)) {
            boolean isOrdered = (null != this.adapter) && this.adapter.isOrdered();
            ViewUtils2.setTextOrHide(emptyDataView.getSubheadTextView(),
                    emptyDataView.linkifyResource(isOrdered ?
                        R.string.empty_data_segments_playlist_subhead_ongoing :
                        R.string.empty_data_segments_playlist_subhead_archived));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // propagate to the activity
        requireActivity().onCreateContextMenu(menu, view, menuInfo);
        RecyclerView recyclerView = this.recyclerView;
        MenuCompat.setGroupDividerEnabled(menu, true);
        if (null != listener) {
            // Assumes the menu came from a FlexibleRecyclerView on a segment row; any other menu
            // info or row type makes these casts throw.
            FlexibleRecyclerView.RecyclerContextMenuInfo recyclerMenuInfo = (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo;
            PlaylistItem item = (PlaylistItem) adapter.getItem(recyclerMenuInfo.position);
            listener.onCreateSegmentContextMenu(this, item.getId(),
                    menu, recyclerMenuInfo);
            MenuItem.OnMenuItemClickListener clickListener = new ContextMenuClickListener(this);
            // Every item now in the menu, whether from the activity or the listener, gets the same
            // click listener, so all item clicks go back through this fragment.
            IntStream range = IntStream.range(0, menu.size());
            IntFunction<MenuItem> getItem = given -> menu.getItem(given);
            Iterator<MenuItem> menuItems = new IntMapToObj<>(range.iterator(), getItem);
            while (menuItems.hasNext()) {
                menuItems.next().setOnMenuItemClickListener(clickListener);
            }
        }
    }
}
