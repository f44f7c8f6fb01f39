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

import v1.u_2;

import util.function.i_2;

import z1.a0_2;
import z1.r_2;

/**
 * Shows the episode list for a show.
 */
public final class EpisodeListFragment extends HomePagesLoader implements
        je.c_2.l_2,
        je.c_2.m_2,
        StickyHeaderAdapter.AttachListener,
        SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnChildScrollUpCallback
{
    /** Callbacks to the hosting component. */
    public interface EpisodeListener extends DismissableCheck {
        /**
         * Called once the adapter is first put on the list, and whenever items change with no
         * payload or a selection payload.
         */
        void onAdapterUpdated(EpisodeListFragment f);

        /**
         * Receives the loader's result as is, or nothing at all on reset.
         */
        void onEpisodesLoaded(EpisodeListFragment f, List<ArchiveEpisodeLoader.Episode> episodes);

        void onSubscribe(EpisodeListFragment f, boolean subscribe);

        /**
         * showInfo is null until the first episode load sets it. The returned value is not used by
         * this fragment.
         */
        boolean onAddShowToBookmarks(EpisodeListFragment f, jf.c_2 info);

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
         * Called only when inBookmarks or subscribed actually changes.
         */
        void invalidateOptionsMenu();
    }

    /**
     * Loader IDs 0, 1 and 2 must stay distinct. Only 0 is restarted by onRefresh.
     */
    public static final int ARCHIVE_LOADER_ID  = 0;

    public EpisodeListener listener;
    public EpisodeListModel adapter;
    public EmptyFrameLayout emptyView;
    public VisibilityBinder emptyViewHelper;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    /**
     * Held until onAttached can apply it right after setAdapter, then cleared.
     */
    public Bundle adapterState;
    public boolean adapterAttached;

    public jf.c_2 showInfo;
    public boolean inBookmarks;
    public boolean subscribed;

    @Override
    public void I4(Context context) {
        super.I4(context);
        // listener may stay null. Every use below checks it first, so the fragment works without a
        // host that implements EpisodeListener.
        listener = (EpisodeListener) u_2.l0(new Object[] { v, c4() }).q0(EpisodeListener.class).B().d(null);
    }

    @Override
    public void L4(Bundle state) {
        super.L4(state);

        adapter = new EpisodeListModel(null, this);
        adapter.b.registerObserver(adapterObserver);
        adapter.Q0(true);
        adapter.E(2);
        // When present, the array must hold at least two values: index 0 is the lower bound and
        // index 1 the upper. When absent, visibleRange is null.
        final var range = g.getLongArray("SLOT_TIME_RANGE");
        adapter.visibleRange = (range != null)
                ? Range.create(jf.c_2.x(range[0]), jf.c_2.x(range[1]))
                : null;

        // On restore the adapter is not set on the list in j5. The saved state waits here until
        // onAttached sets the adapter.
        if (state != null)
            adapterState = state.getBundle("ADAPTER_STATE");

        w5(false);
    }

    @Override
    public void K5(boolean visible) {
        // Nothing is started while hidden or while f4() returns null. j5 calls this again once the
        // view exists.
        if (!visible || f4() == null)
            return;

        //Start each loader that is not already started.
        final var manager = a1.a.c(this);
        var loader = manager.d(ARCHIVE_LOADER_ID);
        // A loader that exists with d set is left alone, so repeated visibility changes do not
        // restart it. Each loader gets only SHOW_ID.
        if (loader == null || !loader.d) {
            final var args = new Bundle(1);
            args.putString("SHOW_ID", getShowId());
            manager.e(ARCHIVE_LOADER_ID, args, episodesLoaderCallbacks);
        }
        loader = manager.d(1);
        if (loader == null || !loader.d) {
            final var args = new Bundle(1);
            args.putString("SHOW_ID", getShowId());
            manager.e(1, args, bookmarkLoaderCallbacks);
        }
        loader = manager.d(2);
        if (loader == null || !loader.d) {
            final var args = new Bundle(1);
            args.putString("SHOW_ID", getShowId());
            manager.e(2, args, archivedLoaderCallbacks);
        }
    }

    public String getShowId() {
        return g.getString("SHOW_ID");
    }

    @Override
    public View P4(LayoutInflater layoutInflater, ViewGroup container, Bundle state) {
        return layoutInflater.inflate(R.layout.fragment_episodes, container, false);
    }

    @Override
    public void j5(View view, Bundle state) {
        final Resources resources = p4();

        //find views
        swipeRefresh = (SwipeRefreshLayout) m0.n_2.o(view, R.id.swipe_refresh);
        recyclerView = (RecyclerView) m0.n_2.o(view, R.id.recycler);
        emptyView    = (EmptyFrameLayout) m0.n_2.o(view, R.id.empty_data);

        //set listeners
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setOnChildScrollUpCallback(this);

        //set recycler defaults
        recyclerView.setHasFixedSize(true);

        final var itemAnimator = new AnimatedItemAnimator(Interpolators.OVERSHOOT);
        itemAnimator.w = 75;
        itemAnimator.v = true;
        itemAnimator.c = resources.getInteger(android.R.integer.config_mediumAnimTime);
        recyclerView.setItemAnimator(itemAnimator);

        // With saved state, setAdapter is deferred to onAttached so the saved adapter state is
        // applied right after it.
        if (state == null) {
            recyclerView.setAdapter(adapter);
            adapter.U0(true);
        }

        //add item decoration
        final float screenDensity = resources.getDisplayMetrics().density;
        // getDimension returns pixels, and dividing by density turns them back into dp. For
        // example, 32 px at density 2.0 gives 16.
        final int spacingPixels   = (int) (resources.getDimension(R.dimen.margin_normal) / screenDensity);
        final var itemDecoration  = new ke.k_2(q5());
        itemDecoration.i(0, 0);
        itemDecoration.i(2, spacingPixels);
        itemDecoration.i(1, spacingPixels);
        itemDecoration.d = true;
        itemDecoration.f = true;
        itemDecoration.e = false;
        itemDecoration.g = true;
        recyclerView.addItemDecoration(itemDecoration);

        final var layoutManager = recyclerView.getLayoutManager();
        // Span sizes are only needed when the layout from XML is a grid. R4 clears the lookup
        // again.
        if (layoutManager instanceof GridLayoutManager gridManager)
            gridManager.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(gridManager, adapter, true));

        if (I)
            K5(true);
    }

    @Override
    public void R4() {
        E = true;

        emptyViewHelper = null;
        emptyView = null;

        // The adapter outlives the view (it is kept until Q4), so the list and the span lookup
        // must drop it before the view references are released.
        recyclerView.setAdapter(null);
        final var layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager gridManager)
            gridManager.setSpanSizeLookup(null);
        recyclerView = null;

        swipeRefresh.setOnRefreshListener(null);
        swipeRefresh.setOnChildScrollUpCallback(null);
        swipeRefresh = null;
    }

    @Override
    public void g5(Bundle state) {
        final var bundle = new Bundle();
        // Read back in L4 and applied in onAttached.
        adapter.G0(bundle);
        state.putBundle("ADAPTER_STATE", bundle);
    }

    @Override
    public void S4() {
        E = true;
        listener = null;
    }

    @Override
    public void Q4() {
        super.Q4();
        // Undoes the registrations made in L4 before the adapter is dropped.
        adapter.L0(this);
        adapter.b.unregisterObserver(adapterObserver);
        adapter = null;
    }

    @Override
    public void O4(Menu menu, MenuInflater inflater) {
        W = menu;
        z.a.N(menu, true);
        inflater.inflate(R.menu.fragment_episodes, menu);

        final Context context = q5();
        AppHelpers.tintMenuForActionBar(context, menu, R.id.add_show_to_bookmarks);
        AppHelpers.tintMenuItems(h.a.a(context, R.color.favorite), menu, R.id.remove_show_from_bookmarks);
    }

    @Override
    public void c5(Menu menu) {
        MenuItem item;
        if ((item = menu.findItem(R.id.add_show_to_bookmarks)) != null)
            item.setVisible(!inBookmarks);
        if ((item = menu.findItem(R.id.remove_show_from_bookmarks)) != null)
            item.setVisible(inBookmarks);

        if ((item = menu.findItem(R.id.subscribe)) != null) {
            // Subscribe and unsubscribe are never visible together. Subscribe stays visible but
            // disabled until the show is bookmarked.
            item.setVisible(!inBookmarks || !subscribed);
            item.setEnabled(inBookmarks);
        }
        if ((item = menu.findItem(R.id.unsubscribe)) != null)
            item.setVisible(inBookmarks && subscribed);
    }

    @Override
    public boolean Y4(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh -> {
                onRefresh();
                return true;
            }
            case R.id.add_show_to_bookmarks -> {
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
        // Unlike K5, this goes through f even when loader 0 already exists. The REFRESH flag makes
        // episodesLoaderCallbacks force a network load.
        final var refreshArgs = new Bundle(args);
        refreshArgs.putBoolean("REFRESH", true);
        a1.a.c(this).f(ARCHIVE_LOADER_ID, refreshArgs, episodesLoaderCallbacks);
    }

    @Override
    public void onAttached(je.c_2 attachedAdapter) {
        // Attach notices from any other adapter are ignored.
        if (attachedAdapter != adapter)
            return;

        //Avoid re-attaching.
        if (recyclerView != null && !adapterAttached) {
            // The adapter is set only when the list has none, which is the restore path. The state
            // is applied once and then cleared.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
                if (adapterState != null) {
                    adapter.F0(adapterState);
                    adapterState = null;
                }
            }
            adapterAttached = true;
            if (listener != null)
                listener.onAdapterUpdated(this);
        }

        // Built once per view. R4 nulls both fields so a new view gets a new binder.
        if (emptyViewHelper == null && emptyView != null)
            emptyViewHelper = new VisibilityBinder(adapter, emptyView, null, null);
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
        // Pull-to-refresh starts only when neither the host nor the list can scroll up. -1 asks
        // about the upward direction.
        return ((listener != null && listener.canScrollUp()) || (recyclerView != null && recyclerView.canScrollVertically(-1)));
    }

    public final void setSubscribed(boolean subscribe) {
        // Returns early when nothing changed, so the menu is not invalidated twice.
        if (subscribe == subscribed)
            return;
        subscribed = subscribe;
        if (listener != null)
            listener.invalidateOptionsMenu();
    }

    @Override
    public boolean t0(View view, int position) {
        //Select item in action mode.
        if (adapter != null && adapter.y() > 0) {
            if (adapter.A(position)) {
                adapter.G(position);
                adapter.b.d(position, 1, je.f_2.SELECTION);
            }
            return true;
        }

        if (listener == null)
            return false;

        final var item = adapter.i0(position);
        final var centerPoint = ViewUtils.getCenterInWindow(view);
        // Items of any other type, such as headers, fall through and are ignored.
        if (item instanceof CompletedEpisodeItem episodeItem)
            listener.onEpisodeLongClick(this, episodeItem.episode, centerPoint);
        else if (item instanceof LiveEpisodeItem)
            listener.onLiveEpisodeClick(this, centerPoint);

        return false;
    }

    @Override
    public void t2(int position) {
        if (listener == null)
            return;

        final var item = adapter.i0(position);
        // Only completed episodes can be selected this way, and only if the listener agrees. The
        // listener is asked before A.
        if (item instanceof CompletedEpisodeItem episodeItem
                && listener.onEpisodeSelectionRequested(this, episodeItem.episode)
                && adapter.A(position)) {
            adapter.G(position);
            adapter.b.d(position, 1, je.f_2.SELECTION);
        }
    }

    public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // A full change is reported as a change across every item.
            onItemRangeChanged(0, adapter.f(), null);
        }

        @Override
        public void b(int positionStart, int itemCount) {
            onItemRangeChanged(positionStart, itemCount, null);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // Empty ranges and payloads other than SELECTION are not passed on.
            if (itemCount > 0
                    && (payload == null || je.f_2.SELECTION.equals(payload))
                    && listener != null)
                listener.onAdapterUpdated(EpisodeListFragment.this);
        }
    };

    /** Loads whether the show is bookmarked and subscribed. */
    public final a1.a.a_2<Cursor> bookmarkLoaderCallbacks = new a1.a.a_2<Cursor>() {
        @Override
        public b1.c_2<Cursor> N2(int id, Bundle args) {
            final var showId = args.getString("SHOW_ID");
            // The projection has one column, so getInt(0) in q2 reads SUBSCRIBED_NEW_EPISODES.
            // Adding columns in front of it would change what q2 reads.
            final u_2 columns = u_2.l0(new ShowBookmarkColumns[] { ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES });
            final i_2 toName = (i_2<ShowBookmarkColumns, String>) ShowBookmarkColumns::qualifiedName;
            final x1.c_2 params = columns.c;
            final a0_2 names = new a0_2<>(columns.b, toName);
            final String[] projection = (String[]) new u_2<>(params, new r_2<>(names)).x0(String[]::new);
            final var selection = String.format("%s = ?", ShowBookmarkColumns.SHOW_ID.qualifiedName());
            final var selectionArgs = new String [] { showId };
            return new b1.b_2(q5(), ProviderContract.ShowBookmarks.CONTENT_URI, projection, selection, selectionArgs, null);
        }

        @Override
        public void q2(b1.c_2<Cursor> loader, Cursor data) {
            // The show counts as bookmarked when at least one row matches. A null or empty cursor
            // means neither bookmarked nor subscribed.
            final var isShowBookmarked = data != null && data.moveToFirst();
            final var isSubscribed     = isShowBookmarked && data.getInt(0) != 0;

            if (isShowBookmarked != inBookmarks) {
                inBookmarks = isShowBookmarked;
                if (listener != null)
                    listener.invalidateOptionsMenu();
            }
            setSubscribed(isSubscribed);
        }

        @Override
        public void E3(b1.c_2<Cursor> loader) {
            // subscribed keeps its value here. Unsubscribe still hides, because it also needs
            // inBookmarks.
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
    public final a1.a.a_2<Cursor> archivedLoaderCallbacks = new a1.a.a_2<Cursor>() {
        @Override
        public b1.c_2<Cursor> N2(int id, Bundle args) {
            final u_2 columns = u_2.l0(new ArchivedEpisodeColumns[] { ArchivedEpisodeColumns.ARCHIVE_ID, ArchivedEpisodeColumns.EPISODE_ID });
            final i_2 toName = (i_2<ArchivedEpisodeColumns, String>) ArchivedEpisodeColumns::qualifiedName;
            final Iterator names = new a0_2<>(columns.b, toName);

            //Collect the column names into a String array.
            final ArrayList list = new ArrayList<>();
            while (names.hasNext())
                list.add(names.next());
            final int size = list.size();
            // 2147483639 is Integer.MAX_VALUE minus 8. With two columns this limit is never
            // reached.
            if (size >= 2147483639L)
                throw new IllegalArgumentException("Stream size exceeds max array size");
            Object[] array = new Object[0];
            try {
                // Both paths yield an Object[] of exactly size elements. The source is empty, so
                // only the new length matters, and toArray then fills it in place.
                array = Arrays.copyOf(array, size);
            } catch (NoSuchMethodError e) {
                final Object[] newArray = (Object[]) u1.a.D(array, size);
                System.arraycopy(array, 0, newArray, 0, Math.min(size, 0));
                array = newArray;
            }
            final Object[] filled = list.toArray(array);
            final var completionProjection = new String[size];
            System.arraycopy(filled, 0, completionProjection, 0, size);

            // Only rows for this show with MEDIA_COMPLETED equal to 1 are returned. The show ID is
            // bound through the placeholder.
            final var selection = String.format("%s = ? AND %s = 1", ArchivedEpisodeColumns.SHOW_ID.qualifiedName(), ArchivedEpisodeColumns.MEDIA_COMPLETED.qualifiedName());
            final var args2 = new String [] { args.getString("SHOW_ID") };
            return new b1.b_2(q5(), ProviderContract.ArchivedEpisodes.CONTENT_URI, completionProjection, selection, args2, null);
        }

        @Override
        public void q2(b1.c_2<Cursor> loader, Cursor data) {
            // The adapter is null after Q4, when results can still arrive.
            if (adapter == null)
                return;

            final Iterable completedEpisodes;
            if (data == null) {
                completedEpisodes = null;
            } else {
                // Columns are looked up by name, so their order in the projection does not matter
                // here.
                final int archiveIdIndex = data.getColumnIndexOrThrow(ArchivedEpisodeColumns.ARCHIVE_ID.columnName());
                final int episodeIdIndex = data.getColumnIndexOrThrow(ArchivedEpisodeColumns.EPISODE_ID.columnName());
                final v1.l_2 positions = v1.l_2.B(0, data.getCount());
                final CursorPairMapper mapper = new CursorPairMapper(data, archiveIdIndex, episodeIdIndex);
                final z1.f_2 pairs = new z1.f_2<>(positions.b, mapper);
                final v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.b();
                final Object container = collector.a.get();
                while (pairs.hasNext())
                    collector.b.a(container, pairs.next());
                final i_2 finisher = collector.c;
                completedEpisodes = (Iterable) (finisher != null ? finisher.apply(container) : container);
            }
            // A null cursor clears the completed set, the same as a reset does.
            adapter.setCompletedEpisodes(completedEpisodes);
        }

        @Override
        public void E3(b1.c_2<Cursor> loader) {
            if (adapter != null)
                adapter.setCompletedEpisodes(null);
        }
    };

    /**
     * Loads the archived episodes of the show.
     */
    public final a1.a.a_2<List<ArchiveEpisodeLoader.Episode>> episodesLoaderCallbacks = new a1.a.a_2<List<ArchiveEpisodeLoader.Episode>>() {
        @Override
        public b1.c_2<List<ArchiveEpisodeLoader.Episode>> N2(int id, Bundle args) {
            // The spinner stays on until q2 or E3 turns it off.
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(true);

            final String showId = args.getString("SHOW_ID");
            final var loader = new ArchiveEpisodeLoader(q5(), showId);
            // Only onRefresh sets REFRESH. K5 never does.
            if (args.getBoolean("REFRESH", false))
                loader.cacheControl = qe.h_2.n; //Force a network load

            //Set the max-stale header on the request
            final var resources = p4();
            final var maxStale  = jf.b_2.q(resources.getInteger(R.integer.max_stale_response_archived_episodes_show));
            if (!maxStale.j()) {
                final var builder = new qe.h_2.a();
                // C() is narrowed to int, so the resource must stay below 2147483647 ms, about
                // 24.8 days.
                builder.a((int) maxStale.C(), TimeUnit.MILLISECONDS);
                loader.staleCacheControl = new qe.h_2(builder);
            }

            //Change force-load interval
            final var forceLoadInterval = jf.b_2.q(resources.getInteger(R.integer.episodes_force_load_period));
            // r() runs only when the period actually changes.
            if (!forceLoadInterval.equals(loader.forceLoadPeriod)) {
                loader.forceLoadPeriod = forceLoadInterval;
                loader.r();
            }
            loader.s(true);
            return loader;
        }

        @Override
        public void q2(b1.c_2<List<ArchiveEpisodeLoader.Episode>> loader, List<ArchiveEpisodeLoader.Episode> data) {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            if (listener != null)
                listener.onEpisodesLoaded(EpisodeListFragment.this, data);

            if (adapter != null) {
                final boolean hasCompletedEpisodes = adapter.i != null;
                adapter.setEpisodes(data, hasCompletedEpisodes);
            }

            final u_2 episodes = u_2.m0(data);
            // showInfo is what the add-to-bookmarks action hands to the listener.
            showInfo = (jf.c_2) new u_2<>(episodes.c, new a0_2<>(episodes.b, EpisodeValueMapper.INSTANCE)).u0().H().d(null);
        }

        @Override
        public void E3(b1.c_2<List<ArchiveEpisodeLoader.Episode>> loader) {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            if (adapter != null)
                adapter.setEpisodes(null, false);
        }
    };

    /**
     * adapter must be non-null, so call this only between L4 and Q4.
     */
    public List<ArchiveEpisodeLoader.Episode> getEpisodes() {
        final List items = adapter.z();
        final y1.b_2 itemIterator = new y1.b_2<>(items);
        final AdapterItemMapper mapper = new AdapterItemMapper(this);
        final u_2 episodeItems = new u_2<>(null, new a0_2<>(itemIterator, mapper)).q0(CompletedEpisodeItem.class);
        final Iterator episodes = new a0_2<>(episodeItems.b, EpisodeItemMapper.INSTANCE);
        final v1.a collector = v1.g_2.b();
        final Object container = ((v1.g_2.g_3) collector).a.get();
        while (episodes.hasNext())
            ((v1.g_2.g_3) collector).b.a(container, episodes.next());
        final i_2 finisher = ((v1.g_2.g_3) collector).c;
        return (List) (finisher != null ? finisher.apply(container) : container);
    }
}
