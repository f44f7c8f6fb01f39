/*
 * Shows a news feed in a RecyclerView, with pull-to-refresh, a text filter in the options menu,
 * and two empty-state views: one for no data and one for no filter matches. Loader 0 fetches the
 * items through loaderCallbacks, and onLoadFinished hands them to the adapter. syncLoaderState
 * runs on visibility, screen-state, start and stop changes, and it runs the loader only while
 * receiverRegistered, the user-visible hint and screen interactivity all hold. The adapter lives
 * from onCreate to onDestroy, while the views live only from onViewCreated to onDestroyView, so
 * callbacks check the fields they use for null. Query text goes through onQueryTextSubmit into the
 * adapter filter, and applyFilterState re-filters the list and disables swipe refresh while a
 * filter is active.
 */
package app.news;

import android.app.Activity;
import android.app.SearchManager;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;

import app.actionbar.VisibilityBinder;

import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;

import app.dialog2.HomePagesLoader;

import app.feed.NetworkLoader;

import app.feed2.NewsFeedLoader;

import app.ui.headers.StickyHeaderAdapter;

import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;

import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;

import app.util.AppHelpers;

import app.util2.NetworkConnectivityUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.core.view.ViewCompat;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.function.IntFunction;
import com.annimon.stream.function.Predicate;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.internal.Params;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;

/**
 * Acts as its own listener for sticky-header attachment, empty views, swipe refresh, search
 * queries and fragment callbacks; onViewCreated and onCreateOptionsMenu wire it into the views and
 * the menu.
 */
public final class NewsFeedFragment extends HomePagesLoader
        implements StickyHeaderAdapter.AttachListener, EmptyViewHelper.OnEmptyViewListener,
                SwipeRefreshLayout.OnRefreshListener,
                SwipeRefreshLayout.OnChildScrollUpCallback,
                SearchView.OnQueryTextListener,
                FragmentCallbacks {

    /**
     * Implemented by the parent fragment or the activity, which onAttach looks up and stores in
     * listener.
     */
    public interface NewsFeedListener {

        /**
         * Called only when onLoadFinished's updateItems call returns true.
         */
        void onFeedLoaded(NewsFeedFragment fragment);


        /**
         * Called when scrolling comes to rest with a vertical scroll offset of 0.
         */
        void onScrolledToTop(NewsFeedFragment fragment);

        /**
         * force is true for the swipe gesture (onRefresh) and false for the refresh menu item.
         */
        void requestRefresh(boolean force);


        /**
         * Returning false vetoes the expansion of the filter item; with no listener the expansion
         * is allowed.
         */
        boolean onMenuItemActionExpand(MenuItem item);

        /**
         * A true result also clears the adapter filter and re-filters the list at once.
         */
        boolean onMenuItemActionCollapse(MenuItem item);
    }

    /**
     * Created in onCreate and set to null in onDestroy, so it outlives each recreated view and
     * keeps its items and filter across them.
     */
    public ExpandableItemsFragment adapter;
    public boolean adapterBound;
    /**
     * Adapter bundle read from "ADAPTER_STATE" in onCreate; onAttached applies it once and then
     * clears it.
     */
    public Bundle savedAdapterState;

    /**
     * Built in onAttached once both empty views exist, and dropped in onDestroyView.
     */
    public VisibilityBinder emptyStateController;
    /**
     * The listener may be null at any time, since onDetach clears it, so every use checks it first.
     */
    public NewsFeedListener listener;
    /**
     * View references are non-null only between onViewCreated and onDestroyView.
     */
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public EmptyFrameLayout emptyDataView, emptyFilterView;


    @Override
    public void onScreenStateChanged(boolean activated) {
        // A change in screen interactivity changes the started flag that syncLoaderState computes.
        syncLoaderState();
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        // Loader 0 is created only when the fragment becomes visible; hiding it only re-syncs the
        // started flag.
        if (visible) {
            if (getContext() != null) {
                final LoaderManager loaderManager = LoaderManager.getInstance(this);
                final Loader<?> loader = loaderManager.getLoader(0);


                // Loader 0 is initialised only when no loader exists yet or its isStarted() flag is false.
                // Otherwise the existing loader is left as it is.
                if (loader == null || !loader.isStarted()) {
                    loaderManager.initLoader(0, new Bundle(), loaderCallbacks);
                }
            }

            if (recyclerView != null) {
                ViewUtils.nudgeScrollBars(recyclerView);
            }
        }

        // Runs after initLoader, so a loader created just above also receives its started flag.
        syncLoaderState();
    }

    @Override
    public void onUpdateEmptyDataView(int stateId) {
        // Only state 0 is handled; any other state leaves the empty view as it is.
        if (stateId == 0 && emptyDataView != null) {
            final Context context = requireContext();
            // This one connectivity check picks the icon, the tint, the headline and the subhead
            // together.
            final boolean connected = NetworkConnectivityUtils.isConnected(context.getApplicationContext());
            final ImageView iconView = emptyDataView.getIconImageView();

            ColorStateList color = null;

            if (connected) {
                final TypedArray a = context.obtainStyledAttributes(
                        R.style.EmptyFrame_Sad_NoLand,
                        new int[] { android.R.attr.src });

                try {
                    // A resource id of 0 means the style has no src value, and the icon is then
                    // cleared.
                    final int resourceId = a.getResourceId(0, 0);
                    emptyDataView.setImageDrawable(resourceId == 0 ? null : AppCompatResources.getDrawable(context, resourceId));

                } finally {
                    a.recycle();
                }

            } else {
                emptyDataView.setImageResource(R.drawable.ic_ext_mdi_pipe_disconnected_black_24dp);

                // The offline icon is tinted with the theme's secondary text colour.
                final TypedArray a = context.obtainStyledAttributes(
                        new int[] { android.R.attr.textColorSecondaryNoDisable });

                try {
                    color = a.getColorStateList(0);

                } finally {
                    a.recycle();
                }
            }

            // In the connected case color is still null, which removes any tint left by an earlier
            // offline call.
            iconView.setImageTintList(color);

            emptyDataView.setHeadlineText(connected
                    ? R.string.empty_data_news_headline
                    : R.string.empty_data_headline_default_network_not_active);

            emptyDataView.setSubheadText(connected
                    ? R.string.empty_data_news_subhead
                    : R.string.empty_data_subhead_default_network_not_active);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is checked before the activity, and the first that implements
        // NewsFeedListener wins; if neither does, listener is null.
        listener = Stream.of(new Object[] { getParentFragment(), getActivity() })
                .select(NewsFeedListener.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The bundle written by onSaveInstanceState is kept here until onAttached can restore it
        // into the adapter.
        if (savedState != null) {
            this.savedAdapterState = savedAdapterState;
            savedAdapterState = savedState.getBundle("ADAPTER_STATE");
        }

        // One adapter per fragment instance, created before any view exists.
        adapter = new ExpandableItemsFragment(null, this, requireContext());
        adapter.setDisplayHeadersAtStartUp(true);
        // Needed for onCreateOptionsMenu to add the refresh and filter items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        outContent.setWebUri(Uri.parse(WFMUApplication.newWfmuUrlBuilder().build().toString()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(
                R.layout.fragment_home_news,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        // requireViewById throws if the inflated layout lacks the id, so every view field is
        // non-null after these lines.
        recyclerView = (RecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
        swipeRefresh = (SwipeRefreshLayout) ViewCompat.requireViewById(view, R.id.swipe_refresh);
        emptyDataView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);
        emptyFilterView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_filter);

        ViewCompat.requireViewById(view, R.id.container).setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
        emptyDataView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);
        emptyFilterView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);

        final Context context = requireContext();
        final Resources res = getResources();

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));

        // On a fresh start the adapter is attached at once; with saved state, binding waits for
        // onAttached so the saved adapter state can be restored first.
        if (savedState == null) {
            recyclerView.setAdapter(adapter);

            adapter.setStickyHeaders(false);

            // The adapter outlives the view, so a filter may already be active; it is reapplied
            // without debounce.
            if (adapter.isFiltering()) {
                applyFilterState(false);
            }
        }

        {
            // The dimension is read raw, and complexToFloat takes its number without unit
            // conversion, so 8dp gives a gap of 8 rather than a pixel count.
            final TypedValue tv = new TypedValue();
            res.getValue(R.dimen.margin_dense, tv, true);

            final int gap = (int) TypedValue.complexToFloat(tv.data);
            final FlexibleItemDecoration decoration = new FlexibleItemDecoration(context);

            // The gap applies only to the news-article view type, and withEdge(true) adds it at
            // the outer edges as well.
            decoration.addItemViewType(R.layout.item_news_article, gap);
            decoration.withEdge(true);
            recyclerView.addItemDecoration(decoration);
        }

        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Only a StaggeredGridLayoutManager gets setGapStrategy(2). Any other layout manager is left unchanged.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setGapStrategy(2);
        }

        // Removed again in onDestroyView.
        recyclerView.addOnScrollListener(scrollListener);

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setOnChildScrollUpCallback(this);

        emptyDataView.setOnInteractionListener(new SettingsActionListener(this));

        // Initialize.
        if (getUserVisibleHint()) {
            // When the fragment is already visible at view creation, this runs the same path as
            // becoming visible, so loader 0 is created without waiting for a hint change.
            onUserVisibleHintChanged(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter state is nested in its own bundle under "ADAPTER_STATE", the key onCreate
        // reads back.
        final Bundle savedState = new Bundle();
        adapter.onSaveInstanceState(savedState);

        outState.putBundle("ADAPTER_STATE", savedState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting the fragment re-evaluates whether loader 0 should run.
        syncLoaderState();
    }

    @Override
    public void onStop() {
        super.onStop();
        syncLoaderState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later callbacks such as onQueryTextSubmit, onLoadFinished and onLoaderReset check for
        // this null.
        adapter = null;
    }

    @Override
    public void onAttached(FlexibleAdapter a) {
        // Attach events from any other adapter are ignored.
        if (a != adapter) {
            return;
        }

        if (recyclerView != null && !adapterBound) {
            // After a fresh start onViewCreated has already set the adapter, so the restore path
            // below runs only when binding was deferred.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);

                if (savedAdapterState != null) {
                    final Bundle savedState = savedAdapterState;
                    adapter.onRestoreInstanceState(savedState);
                    // Cleared so that a later attach cannot apply stale state a second time.
                    savedAdapterState = null;
                }

                final Activity activity = getActivity();

                if (activity != null) {
                    // The menu is rebuilt so onCreateOptionsMenu can see whether the restored adapter is filtering
                    // and expand the filter item.
                    activity.invalidateOptionsMenu();
                }

                if (adapter.isFiltering()) {
                    applyFilterState(false);
                }
            }

            // Set even when the RecyclerView already had the adapter, so this block runs at most
            // once while the flag stays true.
            adapterBound = true;
        }

        // The controller is created only while both empty views exist, that is between onViewCreated and onDestroyView.
        if (emptyStateController == null &&
                emptyDataView != null &&
                emptyFilterView != null) {

            emptyStateController = new VisibilityBinder(
                    adapter, emptyDataView, emptyFilterView, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropped so the next onAttached builds a controller for the next view's empty views.
        emptyStateController = null;

        // Listeners are unregistered before the reference is dropped, so the layout no longer
        // calls back into this fragment.
        swipeRefresh.setOnRefreshListener(null);
        swipeRefresh.setOnChildScrollUpCallback(null);

        swipeRefresh = null;

        emptyFilterView = null;
        emptyDataView = null;

        // Detaching the adapter matters because the adapter lives on until onDestroy and would otherwise
        // keep a reference to the destroyed view.
        recyclerView.setAdapter(null);
        recyclerView.removeOnScrollListener(scrollListener);

        recyclerView = null;

        // The menu stored by onCreateOptionsMenu can outlive the view, so its filter item is
        // detached here.
        final Menu menu = optionsMenu;

        if (menu != null) {
            // Detach the filter item's action view and listener, skipping items that are absent.
            final IntStream ids = IntStream.of(R.id.filter_home_news);
            final IntFunction findItem = id -> menu.findItem(id);
            final IntMapToObj mapped = new IntMapToObj<>(ids.iterator(), findItem);
            final Predicate nonNull = Predicate.Util.notNull();
            final Stream items = Stream.of(new ObjFilter<>(mapped, nonNull));

            while (items.iterator().hasNext()) {
                final MenuItem menuItem = (MenuItem) items.iterator().next();
                menuItem.setActionView(null);
                menuItem.setOnActionExpandListener(null);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored before the visibility check, so onDestroyView can clean up the menu even when
        // nothing was inflated.
        optionsMenu = menu;

        // A hidden fragment adds no items to the shared options menu.
        if (!getUserVisibleHint()) {
            return;
        }

        MenuCompat.setGroupDividerEnabled(menu, true);

        inflater.inflate(R.menu.fragment_home_news, menu);

        final Context context = requireContext();

        AppHelpers.tintMenuForActionBar(context, menu, R.id.filter_home_news);

        final MenuItem filterItem = menu.findItem(R.id.filter_home_news);

        filterItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // With no listener, expansion is always allowed.
                return listener == null || listener.onMenuItemActionExpand(item);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // When the listener accepts the collapse, the filter is cleared and the full list
                // is re-filtered at once, without debounce.
                boolean result = listener == null || listener.onMenuItemActionCollapse(item);

                if (result) {
                    adapter.setFilter(null);
                    applyFilterState(false);
                }

                return result;
            }
        });

        // The cast relies on the menu resource declaring a SearchView as this item's action view.
        final SearchView searchView = (SearchView) filterItem.getActionView();
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_FILTER);

        searchView.setQueryHint(getText(R.string.filter_news));
        searchView.setSubmitButtonEnabled(false);

        final SearchManager searchManager = ContextCompat.getSystemService(context, SearchManager.class);

        // Without a SearchManager the search view gets no searchable info; the filter still works
        // through the query listener.
        if (searchManager != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(requireActivity().getComponentName()));
        }

        // Restores an active filter after the menu is rebuilt. The query listener is set only
        // after setQuery, so putting the text back does not re-run the filter.
        if (adapter.isFiltering()) {
            filterItem.expandActionView();
            searchView.setQuery(String.class.cast(adapter.getFilter(String.class)), false);
        }

        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The menu refresh passes force=false; the swipe gesture in onRefresh passes true.
            case R.id.refresh_news:
                refreshNews(false);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onRefresh() {
        refreshNews(true);
    }

    @Override
    public boolean onQueryTextChange(String queryText) {
        // Each keystroke is handled like a submit; hasNewFilter keeps unchanged text from
        // filtering again.
        return onQueryTextSubmit(queryText);
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout layout, View child) {
        // Returning false lets the swipe gesture start, which happens when the view is gone or
        // already at the top (-1 checks upward scrolling).
        final RecyclerView view = recyclerView;
        return view != null && view.canScrollVertically(-1);
    }

    @Override
    public boolean onQueryTextSubmit(String filterText) {
        final StickyHeaderAdapter adapter = this.adapter;

        // The adapter is null after onDestroy, and then the query is reported as not handled.
        if (adapter == null) {
            return false;
        }

        // Unchanged text does nothing but is still reported as handled. Typed text goes through
        // the debounced path.
        if (adapter.hasNewFilter(filterText)) {
            adapter.setFilter(filterText);
            applyFilterState(true);
        }

        return true;
    }

    @Override
    public void onUpdateEmptyFilterView(int state) {
    }

    @Override
    public void onSaveState(Bundle args) {
        FragmentCallbacksKt.dispatchCreate(this, args);
    }

    /**
     * force only reaches the listener; the loader restart is the same for both values.
     */
    public final void refreshNews(boolean force) {
        final Bundle args = new Bundle(new Bundle());
        // REFRESH is read in onCreateLoader, where it switches the new loader to cache policy CacheControl.FORCE_NETWORK.
        args.putBoolean("REFRESH", true);

        // restartLoader replaces any existing loader 0, so onCreateLoader runs again with these
        // args.
        LoaderManager.getInstance(this).restartLoader(0, args, loaderCallbacks);

        final NewsFeedListener listener = this.listener;

        if (listener != null) {
            listener.requestRefresh(force);
        }
    }

    /**
     * Precondition: adapter and swipeRefresh are non-null, so it is called only while the view
     * exists. Debounce applies only to an active filter; for example, a resource value of 300
     * gives filterItems(300), while 0 or clearing the filter filters at once.
     */
    public final void applyFilterState(boolean debounce) {
        final boolean filtering = adapter.isFiltering();
        // Pull-to-refresh is disabled while a filter is active and re-enabled when the filter is
        // cleared.
        swipeRefresh.setEnabled(!filtering);

        if (debounce && filtering) {
            final int debounceRes = R.integer.debounce_filter_items;
            final int debounce_ms = getResources().getInteger(debounceRes);

            if (debounce_ms != 0) {
                adapter.filterItems(debounce_ms);
                return;
            }
        }

        adapter.filterItems();
    }

    public final void syncLoaderState() {
        // All three conditions must hold; receiverRegistered and isScreenInteractive come from the
        // superclass.
        final boolean started = receiverRegistered && getUserVisibleHint() && isScreenInteractive();
        // With getContext() null no loader is looked up, so nothing is started or stopped.
        final NetworkLoader loader = getContext() != null
                ? (NewsFeedLoader) LoaderManager.getInstance(this).<List<NewsFeedLoader.NewsItem>>getLoader(0)
                : null;

        if (loader != null) {
            loader.setStarted(started);
        }
    }

    public final LoaderManager.LoaderCallbacks<List<NewsFeedLoader.NewsItem>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<NewsFeedLoader.NewsItem>>() {

        @Override
        public Loader<List<NewsFeedLoader.NewsItem>> onCreateLoader(int id, Bundle args) {
            // Each create or restart builds a new loader, which then receives the cache and reload
            // settings below.
            final NewsFeedLoader loader = new NewsFeedLoader(requireContext());

            // The spinner is also shown for loads that were not started by a swipe.
            if (swipeRefresh != null) {
                // The spinner is shown for every new loader and hidden again in onLoadFinished and onLoaderReset.
                swipeRefresh.setRefreshing(true);
            }

            // With no args or no REFRESH flag, freshCacheControl keeps the loader's default.
            if (args != null && args.getBoolean("REFRESH", false)) {
                loader.freshCacheControl = CacheControl.FORCE_NETWORK;
            }

            final Resources res = getResources();

            {
                // The resource is in milliseconds and is truncated to whole seconds, so 90500
                // gives a max-stale of 90 s, and any value from 1 to 999 gives 0 s.
                final Duration maxStale = Duration.ofMillis(res.getInteger(R.integer.max_stale_response_newsfeed));

                // Cache control is set only when maxStale.isZero() is false. Otherwise the loader keeps
                // its default.
                if (!maxStale.isZero()) {
                    final CacheControl.Builder builder = new CacheControl.Builder();

                    builder.maxStale(
                            (int) maxStale.getSeconds(),
                            TimeUnit.SECONDS);

                    loader.staleCacheControl = builder.build();
                }
            }

            {
                // The period is in milliseconds. When it is nonzero and differs from the loader's
                // retryPolicy, it is stored there and forceLoad starts a load at once.
                final Duration forceLoad = Duration.ofMillis(res.getInteger(R.integer.newsfeed_force_load_period));

                if (!forceLoad.isZero() && !forceLoad.equals(loader.retryPolicy)) {
                    loader.retryPolicy = forceLoad;
                    loader.forceLoad();
                }
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<NewsFeedLoader.NewsItem>> loader, List<NewsFeedLoader.NewsItem> data) {
            // The spinner is hidden even if the adapter is already gone.
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            // Results arriving after onDestroy are dropped, because the adapter is null by then.
            if (adapter == null) {
                return;
            }

            // The second argument is true only while the adapter is attached to a RecyclerView.
            if (adapter.updateItems(data, adapter.getRecyclerView() != null) &&
                    listener != null) {
                listener.onFeedLoaded(NewsFeedFragment.this);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<NewsFeedLoader.NewsItem>> loader) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            if (adapter == null) {
                return;
            }

            // The adapter gets null data and false as the second argument, the same as when no
            // RecyclerView is attached.
            adapter.updateItems(null, false);
        }
    };

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only a settled scroll is checked. The fragment's own field is used, and it is null
            // after onDestroyView.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && listener != null) {
                final RecyclerView view = NewsFeedFragment.this.recyclerView;
                if (view != null && view.computeVerticalScrollOffset() == 0) {
                    listener.onScrolledToTop(NewsFeedFragment.this);
                }
            }
        }
    };

}
