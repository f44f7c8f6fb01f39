/*
 * Hosts the episode list for one show, named by the SHOW_ID argument, and drives three loaders
 * whose results feed one EpisodeListModel adapter and the options menu. Loader 0 fetches episodes,
 * loader 1 reads the show's bookmark row to set inBookmarks and subscribed, and loader 2 reads
 * completed archived episodes into the adapter. The adapter lives from onCreate to onDestroy while
 * the view fields live only from onViewCreated to onDestroyView, so callbacks check both for null.
 * Clicks, long clicks, menu actions and adapter changes are passed to an EpisodeListener found on
 * the parent fragment or the activity.
 */
package app.episodes;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.actionbar.VisibilityBinder;
import app.anim.AnimatedItemAnimator;
import app.dialog2.HomePagesLoader;
import app.feed2.ArchiveEpisodeLoader;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.Interpolators;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;

import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;

import data.provider.ArchivedEpisodeColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;

import dialog.DismissableCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjDistinct;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.internal.Params;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.SelectableAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import util.ArrayUtils;

/**
 * Shows the episode list for a show.
 */
public final class EpisodeListFragment extends HomePagesLoader implements
        FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener,
        StickyHeaderAdapter.AttachListener,
        SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnChildScrollUpCallback
{
    /** Callbacks to the hosting component. */
    public interface EpisodeListener extends DismissableCheck {
        /**
         * Called once the adapter is put on the list in onAttached, and by adapterObserver for
         * each non-empty changed range with no payload or the SELECTION payload.
         */
        void onAdapterUpdated(EpisodeListFragment f);

        /**
         * Receives the loader's list as it arrives, possibly null, before the adapter is given it.
         */
        void onEpisodesLoaded(EpisodeListFragment f, List<ArchiveEpisodeLoader.Episode> episodes);

        /**
         * True comes from the subscribe menu item, false from unsubscribe.
         */
        void onSubscribe(EpisodeListFragment f, boolean subscribe);

        /**
         * Given showInfo, which is null until episodes have loaded; the returned boolean is not
         * read here.
         */
        boolean onAddShowToBookmarks(EpisodeListFragment f, Instant info);

        void onRemoveShowFromBookmarks(EpisodeListFragment f);

        /**
         * Called when an episode item is clicked.
         */
        void onEpisodeLongClick(EpisodeListFragment f, ArchiveEpisodeLoader.Episode episode, Point centerPoint);

        /**
         * Called when the live item is clicked.
         */
        void onLiveEpisodeClick(EpisodeListFragment f, Point windowPoint);

        /**
         * Called when an episode item is long-clicked.
         * Returning true selects the item.
         */
        boolean onEpisodeSelectionRequested(EpisodeListFragment f, ArchiveEpisodeLoader.Episode episode);

        /**
         * Called whenever inBookmarks or subscribed changes so onPrepareOptionsMenu recomputes
         * which items show.
         */
        void invalidateOptionsMenu();
    }

    /**
     * The bookmark and completed-episode loaders use the literal IDs 1 and 2 alongside this one.
     */
    public static final int ARCHIVE_LOADER_ID  = 0;

    /**
     * Set in onAttach and cleared in onDetach, so every call site checks it for null.
     */
    public EpisodeListener listener;
    public EpisodeListModel adapter;
    public EmptyFrameLayout emptyView;
    /**
     * Built in onAttached and dropped in onDestroyView together with emptyView.
     */
    public VisibilityBinder emptyViewHelper;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    /**
     * Saved selection state kept from onCreate until onAttached applies it and clears it.
     */
    public Bundle adapterState;
    /**
     * Set once onAttached has handled the adapter; nothing in this class clears it, so later
     * attach events skip that block.
     */
    public boolean adapterAttached;

    /**
     * Largest value EpisodeValueMapper yields over the loaded episodes, or null when none are
     * loaded.
     */
    public Instant showInfo;
    public boolean inBookmarks;
    public boolean subscribed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks the parent fragment first, then the activity, and keeps the first that implements
        // EpisodeListener; null when neither does.
        listener = (EpisodeListener) Stream.of(new Object[] { getParentFragment(), getActivity() }).select(EpisodeListener.class).findFirst().orElse(null);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Passing this fragment registers it with the adapter, and onDestroy removes it again with
        // removeListener.
        adapter = new EpisodeListModel(null, this);
        adapter.registerAdapterDataObserver(adapterObserver);
        adapter.setDisplayHeadersAtStartUp(true);
        // MULTI mode lets several episodes be selected at once, which getEpisodes later reads.
        adapter.setMode(SelectableAdapter.Mode.MULTI);
        // SLOT_TIME_RANGE is optional and, when present, holds the start then the end in epoch
        // milliseconds; Range.create rejects a start later than the end.
        final var range = getArguments().getLongArray("SLOT_TIME_RANGE");
        adapter.visibleRange = (range != null)
                ? Range.create(Instant.ofEpochMilli(range[0]), Instant.ofEpochMilli(range[1]))
                : null;

        // On restore the adapter is not set on the list in onViewCreated. The saved state waits here until
        // onAttached sets the adapter.
        if (state != null)
            adapterState = state.getBundle("ADAPTER_STATE");

        setHasOptionsMenu(false);
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        // Nothing is started while hidden or while getContext() returns null. onViewCreated calls this again once the
        // view exists.
        if (!visible || getContext() == null)
            return;

        //Start each loader that is not already started.
        final var manager = LoaderManager.getInstance(this);
        var loader = manager.getLoader(ARCHIVE_LOADER_ID);
        // A loader that exists with isStarted() set is left alone, so repeated visibility changes do not
        // restart it. Each loader gets only SHOW_ID.
        if (loader == null || !loader.isStarted()) {
            final var args = new Bundle(1);
            args.putString("SHOW_ID", getShowId());
            manager.initLoader(ARCHIVE_LOADER_ID, args, episodesLoaderCallbacks);
        }
        // Loader 1 feeds bookmarkLoaderCallbacks and loader 2 feeds archivedLoaderCallbacks, with
        // the same not-started check as loader 0.
        loader = manager.getLoader(1);
        if (loader == null || !loader.isStarted()) {
            final var args = new Bundle(1);
            args.putString("SHOW_ID", getShowId());
            manager.initLoader(1, args, bookmarkLoaderCallbacks);
        }
        loader = manager.getLoader(2);
        if (loader == null || !loader.isStarted()) {
            final var args = new Bundle(1);
            args.putString("SHOW_ID", getShowId());
            manager.initLoader(2, args, archivedLoaderCallbacks);
        }
    }

    /**
     * Read from the arguments on each call, so getArguments() must be non-null here as it is in
     * onCreate.
     */
    public String getShowId() {
        return getArguments().getString("SHOW_ID");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle state) {
        return layoutInflater.inflate(R.layout.fragment_episodes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        final Resources resources = getResources();

        //find views
        swipeRefresh = (SwipeRefreshLayout) ViewCompat.requireViewById(view, R.id.swipe_refresh);
        recyclerView = (RecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
        emptyView    = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);

        //set listeners
        swipeRefresh.setOnRefreshListener(this);
        // Lets canChildScrollUp decide when the pull-to-refresh gesture may start.
        swipeRefresh.setOnChildScrollUpCallback(this);

        //set recycler defaults
        recyclerView.setHasFixedSize(true);

        final var itemAnimator = new AnimatedItemAnimator(Interpolators.OVERSHOOT);
        itemAnimator.itemDelay = 75;
        itemAnimator.setSupportsChangeAnimations(true);
        // New items take the platform's medium animation time to appear.
        itemAnimator.setAddDuration(resources.getInteger(android.R.integer.config_mediumAnimTime));
        recyclerView.setItemAnimator(itemAnimator);

        // On a fresh view the adapter goes on here, so onAttached later finds an adapter already
        // set and skips its restore step.
        if (state == null) {
            recyclerView.setAdapter(adapter);
            adapter.setStickyHeaders(true);
        }

        //add item decoration
        final float screenDensity = resources.getDisplayMetrics().density;
        // getDimension returns pixels and dividing by density gives the dp value the decoration
        // takes; a 32 px margin at density 2.0 gives 16.
        final int spacingPixels   = (int) (resources.getDimension(R.dimen.margin_normal) / screenDensity);
        final var itemDecoration  = new FlexibleItemDecoration(requireContext());
        // Date headers, view type 0, get no offset, while types 1 and 2 get the normal margin.
        itemDecoration.addItemViewType(0, 0);
        itemDecoration.addItemViewType(2, spacingPixels);
        itemDecoration.addItemViewType(1, spacingPixels);
        itemDecoration.withLeftEdge(true);
        itemDecoration.withRightEdge(true);
        // No top edge, so the first row sits flush with the top of the list while the bottom still
        // gets the margin.
        itemDecoration.withTopEdge(false);
        itemDecoration.withBottomEdge(true);
        recyclerView.addItemDecoration(itemDecoration);

        final var layoutManager = recyclerView.getLayoutManager();
        // Span sizes are only needed when the layout from XML is a grid. onDestroyView clears the lookup
        // again.
        if (layoutManager instanceof GridLayoutManager gridManager)
            gridManager.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(gridManager, adapter, true));

        if (getUserVisibleHint())
            onUserVisibleHintChanged(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        emptyViewHelper = null;
        emptyView = null;

        // The adapter outlives the view (it is kept until onDestroy), so the list and the span lookup
        // must drop it before the view references are released.
        recyclerView.setAdapter(null);
        final var layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager gridManager)
            gridManager.setSpanSizeLookup(null);
        recyclerView = null;

        // Clearing both callbacks leaves the old layout holding no reference back to this
        // fragment.
        swipeRefresh.setOnRefreshListener(null);
        swipeRefresh.setOnChildScrollUpCallback(null);
        swipeRefresh = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        final var bundle = new Bundle();
        // Read back in onCreate and applied in onAttached.
        adapter.onSaveInstanceState(bundle);
        state.putBundle("ADAPTER_STATE", bundle);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate before the adapter is dropped.
        adapter.removeListener(this);
        adapter.unregisterAdapterDataObserver(adapterObserver);
        adapter = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.fragment_episodes, menu);

        final Context context = requireContext();
        AppHelpers.tintMenuForActionBar(context, menu, R.id.add_show_to_bookmarks);
        AppHelpers.tintMenuItems(AppCompatResources.getColorStateList(context, R.color.favorite), menu, R.id.remove_show_from_bookmarks);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // Add and remove bookmark are never visible together; each follows inBookmarks.
        if ((item = menu.findItem(R.id.add_show_to_bookmarks)) != null)
            item.setVisible(!inBookmarks);
        if ((item = menu.findItem(R.id.remove_show_from_bookmarks)) != null)
            item.setVisible(inBookmarks);

        // Subscribe stays visible but disabled until the show is bookmarked, then swaps with
        // unsubscribe once both flags are true: not bookmarked shows disabled subscribe,
        // bookmarked and unsubscribed shows enabled subscribe, both true shows only unsubscribe.
        if ((item = menu.findItem(R.id.subscribe)) != null) {
            item.setVisible(!inBookmarks || !subscribed);
            item.setEnabled(inBookmarks);
        }
        if ((item = menu.findItem(R.id.unsubscribe)) != null)
            item.setVisible(inBookmarks && subscribed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled ID returns true even when no listener is set, so the event is consumed
        // either way; other IDs return false.
        switch (item.getItemId()) {
            case R.id.refresh -> {
                onRefresh();
                return true;
            }
            case R.id.add_show_to_bookmarks -> {
                // showInfo may still be null if the episode loader has not delivered yet.
                if (listener != null)
                    listener.onAddShowToBookmarks(this, showInfo);
                return true;
            }
            case R.id.remove_show_from_bookmarks -> {
                if (listener != null)
                    listener.onRemoveShowFromBookmarks(this);
                return true;
            }
            case R.id.subscribe -> {
                if (listener != null)
                    listener.onSubscribe(this, true);
                return true;
            }
            case R.id.unsubscribe -> {
                if (listener != null)
                    listener.onSubscribe(this, false);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRefresh() {
        //Reload the episodes with the refresh flag set.
        final var args = new Bundle(1);
        args.putString("SHOW_ID", getShowId());
        // Unlike onUserVisibleHintChanged, this goes through restartLoader even when loader 0 already exists. The REFRESH flag makes
        // episodesLoaderCallbacks force a network load.
        final var refreshArgs = new Bundle(args);
        refreshArgs.putBoolean("REFRESH", true);
        LoaderManager.getInstance(this).restartLoader(ARCHIVE_LOADER_ID, refreshArgs, episodesLoaderCallbacks);
    }

    @Override
    public void onAttached(FlexibleAdapter attachedAdapter) {
        // Attach events for any other adapter are ignored.
        if (attachedAdapter != adapter)
            return;

        //Avoid re-attaching.
        if (recyclerView != null && !adapterAttached) {
            // Only the restore path reaches this with no adapter set; the saved state is applied
            // right after setAdapter and then dropped so it runs once.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
                if (adapterState != null) {
                    adapter.onRestoreInstanceState(adapterState);
                    adapterState = null;
                }
            }
            // Set even when the adapter was already on the list, so the listener hears of the
            // attach exactly once per fragment.
            adapterAttached = true;
            if (listener != null)
                listener.onAdapterUpdated(this);
        }

        // Built once per view. onDestroyView nulls both fields so a new view gets a new binder.
        if (emptyViewHelper == null && emptyView != null)
            emptyViewHelper = new VisibilityBinder(adapter, emptyView, null, null);
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
        // True blocks pull-to-refresh: either the listener reports it is dismissable, or the list
        // is not at its top, since canScrollVertically(-1) is true while it can still scroll up.
        return ((listener != null && listener.isDismissable()) || (recyclerView != null && recyclerView.canScrollVertically(-1)));
    }

    public final void setSubscribed(boolean subscribe) {
        // Returning on an unchanged value means the menu is invalidated only on a real change.
        if (subscribe == subscribed)
            return;
        subscribed = subscribe;
        if (listener != null)
            listener.invalidateOptionsMenu();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        //Select item in action mode.
        if (adapter != null && adapter.getSelectedItemCount() > 0) {
            if (adapter.isSelectable(position)) {
                adapter.toggleSelection(position);
                // The SELECTION payload limits the rebind to selection state, and adapterObserver
                // treats it as a change to report.
                adapter.notifyItemRangeChanged(position, 1, Payload.SELECTION);
            }
            return true;
        }

        if (listener == null)
            return false;

        final var item = adapter.getItem(position);
        final var centerPoint = ViewUtils.getCenterInWindow(view);
        // A tap on a completed episode goes to onEpisodeLongClick and a tap on the live row to
        // onLiveEpisodeClick; other items, such as date headers, report nothing.
        if (item instanceof CompletedEpisodeItem episodeItem)
            listener.onEpisodeLongClick(this, episodeItem.episode, centerPoint);
        else if (item instanceof LiveEpisodeItem)
            listener.onLiveEpisodeClick(this, centerPoint);

        return false;
    }

    @Override
    public void onItemLongClick(int position) {
        if (listener == null)
            return;

        final var item = adapter.getItem(position);
        // Only completed episodes can be selected this way, and only if the listener agrees. The
        // listener is asked before isSelectable.
        if (item instanceof CompletedEpisodeItem episodeItem
                && listener.onEpisodeSelectionRequested(this, episodeItem.episode)
                && adapter.isSelectable(position)) {
            adapter.toggleSelection(position);
            adapter.notifyItemRangeChanged(position, 1, Payload.SELECTION);
        }
    }

    /**
     * Turns adapter notifications into onAdapterUpdated calls; inserts, removals and moves are not
     * overridden and report nothing.
     */
    public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // The whole list counts as one changed range, so an empty list reports nothing.
            onItemRangeChanged(0, adapter.getItemCount(), null);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onItemRangeChanged(positionStart, itemCount, null);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // notifyItemRangeChanged(3, 1, SELECTION) reports, while the same call with any other
            // non-null payload, or with a count of zero, does not.
            if (itemCount > 0
                    && (payload == null || Payload.SELECTION.equals(payload))
                    && listener != null)
                listener.onAdapterUpdated(EpisodeListFragment.this);
        }
    };

    /** Loads whether the show is bookmarked and subscribed. */
    public final LoaderManager.LoaderCallbacks<Cursor> bookmarkLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final var showId = args.getString("SHOW_ID");
            // The projection has one column, so getInt(0) in onLoadFinished reads SUBSCRIBED_NEW_EPISODES.
            // Adding columns in front of it would change what onLoadFinished reads.
            final Stream columns = Stream.of(new ShowBookmarkColumns[] { ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES });
            final Function toName = (Function<ShowBookmarkColumns, String>) ShowBookmarkColumns::qualifiedName;
            final ObjMap names = new ObjMap<>(columns.iterator(), toName);
            // ObjDistinct drops repeated names, so the projection here holds its single column
            // once.
            final String[] projection = (String[]) Stream.of(new ObjDistinct<>(names)).toArray(String[]::new);
            // The show ID goes in as a bound argument rather than into the query text.
            final var selection = String.format("%s = ?", ShowBookmarkColumns.SHOW_ID.qualifiedName());
            final var selectionArgs = new String [] { showId };
            return new CursorLoader(requireContext(), ProviderContract.ShowBookmarks.CONTENT_URI, projection, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The show counts as bookmarked when at least one row matches; only the first row is
            // read.
            final var isShowBookmarked = data != null && data.moveToFirst();
            // A nonzero flag means subscribed, and with no matching row the show is never
            // subscribed.
            final var isSubscribed     = isShowBookmarked && data.getInt(0) != 0;

            // The menu is invalidated only when the bookmark state flips; setSubscribed does its
            // own change check.
            if (isShowBookmarked != inBookmarks) {
                inBookmarks = isShowBookmarked;
                if (listener != null)
                    listener.invalidateOptionsMenu();
            }
            setSubscribed(isSubscribed);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // A reset treats the show as not bookmarked and leaves subscribed as it was.
            if (inBookmarks) {
                inBookmarks = false;
                if (listener != null)
                    listener.invalidateOptionsMenu();
            }
        }
    };

    /**
     * Loads the IDs of the completed archived episodes of the show.
     */
    public final LoaderManager.LoaderCallbacks<Cursor> archivedLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // ARCHIVE_ID then EPISODE_ID; onLoadFinished looks both up by name, so their order
            // here does not matter there.
            final Stream columns = Stream.of(new ArchivedEpisodeColumns[] { ArchivedEpisodeColumns.ARCHIVE_ID, ArchivedEpisodeColumns.EPISODE_ID });
            final Function toName = (Function<ArchivedEpisodeColumns, String>) ArchivedEpisodeColumns::qualifiedName;
            final Iterator names = new ObjMap<>(columns.iterator(), toName);

            //Collect the column names into a String array.
            final ArrayList list = new ArrayList<>();
            while (names.hasNext())
                list.add(names.next());
            final int size = list.size();
            if (size >= 2147483639L)
                throw new IllegalArgumentException("Stream size exceeds max array size");
            Object[] array = new Object[0];
            try {
                array = Arrays.copyOf(array, size);
            } catch (NoSuchMethodError e) {
                final Object[] newArray = (Object[]) ArrayUtils.newArray(array, size);
                System.arraycopy(array, 0, newArray, 0, Math.min(size, 0));
                array = newArray;
            }
            final Object[] filled = list.toArray(array);
            final var completionProjection = new String[size];
            System.arraycopy(filled, 0, completionProjection, 0, size);

            // Only rows for this show whose MEDIA_COMPLETED equals 1 are returned.
            final var selection = String.format("%s = ? AND %s = 1", ArchivedEpisodeColumns.SHOW_ID.qualifiedName(), ArchivedEpisodeColumns.MEDIA_COMPLETED.qualifiedName());
            final var args2 = new String [] { args.getString("SHOW_ID") };
            return new CursorLoader(requireContext(), ProviderContract.ArchivedEpisodes.CONTENT_URI, completionProjection, selection, args2, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The adapter is null after onDestroy, when results can still arrive.
            if (adapter == null)
                return;

            final Iterable completedEpisodes;
            if (data == null) {
                // A null cursor clears the completed episodes just as a loader reset does.
                completedEpisodes = null;
            } else {
                // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks either
                // column.
                final int archiveIdIndex = data.getColumnIndexOrThrow(ArchivedEpisodeColumns.ARCHIVE_ID.columnName());
                final int episodeIdIndex = data.getColumnIndexOrThrow(ArchivedEpisodeColumns.EPISODE_ID.columnName());
                // Every row from 0 to getCount() - 1 goes through CursorPairReader, which builds
                // one element from the two columns, and the elements are gathered into a list in
                // row order.
                final IntStream positions = IntStream.range(0, data.getCount());
                final CursorPairReader mapper = new CursorPairReader(data, archiveIdIndex, episodeIdIndex);
                final IntMapToObj pairs = new IntMapToObj<>(positions.iterator(), mapper);
                final Collector collector = (Collector) Collectors.toList();
                final Object container = collector.supplier().get();
                while (pairs.hasNext())
                    collector.accumulator().accept(container, pairs.next());
                final Function finisher = collector.finisher();
                // A null finisher means the collected container is itself the result.
                completedEpisodes = (Iterable) (finisher != null ? finisher.apply(container) : container);
            }
            adapter.setCompletedEpisodes(completedEpisodes);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (adapter != null)
                adapter.setCompletedEpisodes(null);
        }
    };

    /**
     * Loads the archived episodes of the show.
     */
    public final LoaderManager.LoaderCallbacks<List<ArchiveEpisodeLoader.Episode>> episodesLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<ArchiveEpisodeLoader.Episode>>() {
        @Override
        public Loader<List<ArchiveEpisodeLoader.Episode>> onCreateLoader(int id, Bundle args) {
            // The spinner stays on until onLoadFinished or onLoaderReset turns it off.
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(true);

            final String showId = args.getString("SHOW_ID");
            final var loader = new ArchiveEpisodeLoader(requireContext(), showId);
            // Only onRefresh sets REFRESH. onUserVisibleHintChanged never does.
            if (args.getBoolean("REFRESH", false))
                loader.freshCacheControl = CacheControl.FORCE_NETWORK; //Force a network load

            //Set the max-stale header on the request
            final var resources = getResources();
            // The resource is in milliseconds; zero leaves staleCacheControl unset so no max-stale
            // is sent, and 3600000 would allow a response up to one hour stale.
            final var maxStale  = Duration.ofMillis(resources.getInteger(R.integer.max_stale_response_archived_episodes_show));
            if (!maxStale.isZero()) {
                final var builder = new CacheControl.Builder();
                // toMillis() is narrowed to int, so the resource must stay below 2147483647 ms, about
                // 24.8 days.
                builder.maxStale((int) maxStale.toMillis(), TimeUnit.MILLISECONDS);
                loader.staleCacheControl = builder.build();
            }

            //Change force-load interval
            final var forceLoadInterval = Duration.ofMillis(resources.getInteger(R.integer.episodes_force_load_period));
            // scheduleRefresh() runs only when the period actually changes.
            if (!forceLoadInterval.equals(loader.retryPolicy)) {
                loader.retryPolicy = forceLoadInterval;
                loader.scheduleRefresh();
            }
            // Marking it started makes onUserVisibleHintChanged see isStarted() and leave this
            // loader alone.
            loader.setStarted(true);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ArchiveEpisodeLoader.Episode>> loader, List<ArchiveEpisodeLoader.Episode> data) {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            // The listener sees the list before the adapter does.
            if (listener != null)
                listener.onEpisodesLoaded(EpisodeListFragment.this, data);

            if (adapter != null) {
                // The flag passed to setEpisodes is true only while the adapter is on a
                // RecyclerView.
                final boolean hasCompletedEpisodes = adapter.getRecyclerView() != null;
                adapter.setEpisodes(data, hasCompletedEpisodes);
            }

            // Stream.ofNullable turns a null list into an empty stream, making showInfo null;
            // otherwise the mapped values are sorted and the last, the largest, is kept, so they
            // must be non-null and comparable.
            final Stream episodes = Stream.ofNullable(data);
            showInfo = (Instant) episodes.map(EpisodeValueMapper.INSTANCE).sorted().findLast().orElse(null);
        }

        @Override
        public void onLoaderReset(Loader<List<ArchiveEpisodeLoader.Episode>> loader) {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            // A reset empties the adapter and turns the spinner off, matching what onLoadFinished
            // would do with no data.
            if (adapter != null)
                adapter.setEpisodes(null, false);
        }
    };

    /**
     * adapter must be non-null, so call this only between onCreate and onDestroy.
     */
    public List<ArchiveEpisodeLoader.Episode> getEpisodes() {
        // Each selected position is mapped to its item by IndexedItemMapper, items other than
        // CompletedEpisodeItem such as headers are dropped, and ItemModelMapper maps each
        // remaining item into the returned list; an empty selection gives an empty list.
        final List items = adapter.getSelectedPositions();
        final LazyIterator itemIterator = new LazyIterator<>(items);
        final IndexedItemMapper mapper = new IndexedItemMapper(this);
        final Stream episodeItems = Stream.of(new ObjMap<>(itemIterator, mapper)).select(CompletedEpisodeItem.class);
        final Iterator episodes = new ObjMap<>(episodeItems.iterator(), ItemModelMapper.INSTANCE);
        final Collector collector = Collectors.toList();
        final Object container = ((Collector) collector).supplier().get();
        while (episodes.hasNext())
            ((Collector) collector).accumulator().accept(container, episodes.next());
        final Function finisher = ((Collector) collector).finisher();
        return (List) (finisher != null ? finisher.apply(container) : container);
    }
}
