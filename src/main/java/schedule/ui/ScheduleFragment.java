/*
 * Lists a channel's schedule in a recycler view and keeps it current from three loaders. Loader 0
 * fetches the schedule slots, loader 1 reads show bookmark rows from the content provider, and
 * loader 2 polls the live segment. Each loader's callbacks push its result into the
 * ScheduleAdapter, which is created in onCreate and outlives the view. The adapter is attached to
 * the list either in onViewCreated or, after recreation, in onAttached, where saved state is
 * restored. Filter text, swipe-to-refresh and menu actions go to the adapter or to a
 * ScheduleListener taken from the parent fragment or activity. scheduleNowUpdates ties visibility
 * and lifecycle to periodic "now" updates.
 */
package schedule.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.app.assist.AssistContent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Annotation;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import app.dialog2.HomePagesLoader;

import app.feed.NetworkLoader;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ChannelListParser;
import app.feed2.LiveShowLoader;
import app.feed2.ScheduleLoader;

import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;

import app.actionbar.VisibilityBinder;

import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;

import util.ArrayUtils;

import app.menu.MenuUtils;

import app.util.AppHelpers;

import app.util2.CursorUtils;
import app.util2.NetworkConnectivityUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;
import app.util2.ViewUtils2;

import app.ui.headers.StickyHeaderAdapter;

import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.IFlexible;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import ui.statustoken.StatusToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Shows a channel's schedule in a {@link RecyclerView}, with filtering,
 * show bookmarks and live segment updates.
 */
@SuppressWarnings("WeakerAccess")
public final class ScheduleFragment extends HomePagesLoader implements
        EmptyViewHelper.OnEmptyViewListener, StickyHeaderAdapter.AttachListener,
        FlexibleAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnChildScrollUpCallback,
        SearchView.OnQueryTextListener, FragmentCallbacks {

    public static final int DEFAULT_FLAGS = 0;

    public enum AdapterUpdate {
        UPDATE_ADAPTER_NOW
    }

    /**
     * Listener for playback, bookmark and refresh requests from
     * {@link ScheduleFragment} instances.
     */
    public interface ScheduleListener {
        /**
         * Called when the schedule is reloaded other than by swipe-to-refresh.
         */
        void onRefresh(boolean userRequested);
        /**
         * Called at the end of onAttached whenever the attaching adapter is this fragment's
         * adapter.
         */
        void onFragmentBound(Fragment fragment);

        /**
         * Called from the context menu with the model of the long-pressed slot; the fragment
         * itself stores no bookmark.
         */
        void onAddBookmark(ScheduleFragment fragment, ScheduleLoader.Slot slot);

        /**
         * Called from the context menu with the long-pressed slot's model, shown only when the
         * adapter already holds bookmark values for that show.
         */
        void onRemoveBookmark(ScheduleFragment fragment, ScheduleLoader.Slot slot);

        /**
         * @param fragment schedule fragment for which to initiate playback
         */
        ChannelListParser.Channel onPlayStream(ScheduleFragment fragment);
        /**
         * Its result becomes onItemClick's result. viewPoint is the last recorded ACTION_UP
         * location and is null if no touch has ended on the list yet.
         */
        boolean onItemTapped(ScheduleFragment fragment, ScheduleLoader.Slot item, PointF viewPoint);
        /**
         * Consulted before the filter action view expands; returning false keeps it collapsed.
         */
        boolean onMenuItemActionExpand(MenuItem item);
        /**
         * Returning true lets the collapse proceed, and the fragment then clears the filter and
         * refilters at once.
         */
        boolean onMenuItemActionCollapse(MenuItem item);
    }

    /**
     * The view fields are assigned in onViewCreated and nulled in onDestroyView, so callbacks that
     * can run outside that span check them for null.
     */
    public ConstraintLayout container;
    public FlexibleRecyclerView recyclerView;
    public EmptyFrameLayout emptyFilterView;
    public EmptyFrameLayout emptyDataView;
    /**
     * Built lazily in onAttached once both empty views exist, and dropped in onDestroyView.
     */
    public VisibilityBinder emptyStateController;
    public SwipeRefreshLayout swipeRefresh;

    /** Last touch-up location, passed to the listener on item clicks. */
    public PointF lastTouchPoint;

    /** Parent fragment or activity that handles schedule actions. */
    public ScheduleListener listener;

    /**
     * Created in onCreate and nulled in onDestroy, so it survives view recreation; the loader
     * callbacks and the query listener check it for null.
     */
    public ScheduleAdapter adapter;

    /**
     * Saved adapter state, restored once the adapter is attached to the
     * recycler view.
     */
    public Bundle savedAdapterState;

    /** Whether the adapter has been bound to the recycler view. */
    public boolean recyclerBound;
    /**
     * Cancelled in onDestroyView. A CancellationSignal cannot be reset, so it stays cancelled for
     * the rest of this instance's life.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Use the parent fragment or, failing that, the activity as the listener.
        listener = Stream.of(getParentFragment(), getActivity())
                .select(ScheduleListener.class)
                .findFirst().orElse(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is discarded; the call only throws IllegalStateException when the fragment
        // has no context yet.
        requireContext();

        adapter = new ScheduleAdapter(null, this);

        // On first creation the adapter is stamped with the current time at once. On recreation
        // the saved bundle is held until onAttached restores it, and the time is stamped there
        // instead.
        if (savedInstanceState == null) {
            adapter.setCurrentTime(Instant.now());
        } else {
            savedAdapterState = savedInstanceState.getBundle("ADAPTER_STATE");
        }

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // requireViewById throws if the layout lacks the id, so a layout change fails here rather
        // than later with a null view.
        recyclerView = ViewCompat.requireViewById(view, R.id.recycler);
        swipeRefresh = ViewCompat.requireViewById(view, R.id.swipe_refresh);
        container = ViewCompat.requireViewById(view, R.id.container);
        emptyFilterView = ViewCompat.requireViewById(view, R.id.empty_filter);
        emptyDataView = ViewCompat.requireViewById(view, R.id.empty_data);

        container.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
        emptyDataView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);
        emptyFilterView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);

        // The list's own size does not depend on its contents, so adapter changes do not force a
        // full relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(ViewConfigFactory.createConfig(requireContext()));
        // Long presses on the list reach onCreateContextMenu below.
        recyclerView.setOnCreateContextMenuListener(this);

        // The adapter is attached here only on first creation. After recreation onAttached
        // attaches it, so savedAdapterState can be restored in the same step.
        if (savedInstanceState == null) {
            recyclerView.setAdapter(adapter);

            adapter.setStickyHeaders(true);
            // Applies an existing filter immediately, without debounce, so the first frame already
            // shows filtered rows.
            if (adapter.hasFilter()) {
                filterAdapter(false);
            }
        }

        // Registered so lastTouchPoint is set before onItemClick passes it to the listener.
        recyclerView.addOnItemTouchListener(touchListener);

        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The span lookup is installed only for grid layouts. A plain LinearLayoutManager needs
        // none, and both kinds satisfy the LinearLayoutManager check in scrollToItem.
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(
                    gridLayoutManager, adapter, true));
        }

        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setOnChildScrollUpCallback(this);

        emptyDataView.setOnInteractionListener(new ScheduleActionListener(this));

        // If the schedule is already loading data, we'll receive a callback
        // with cached data. Otherwise, start actively loading now.
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Loader 0 needs the channel id. Loader 1 takes no arguments because it reads every
        // bookmark row. Loader 2 is started from onUserVisibleHintChanged.
        final Bundle showBundle = new Bundle(1);
        showBundle.putInt("CHANNEL_ID", getChannelId());
        loaderManager.initLoader(0, showBundle, scheduleLoaderCallbacks);
        loaderManager.initLoader(1, null, showLoaderCallbacks);

        // Runs the visibility handling once at view creation for a page that is already visible,
        // which starts the live segment loader and the "now" updates.
        if (getUserVisibleHint()) {
            onUserVisibleHintChanged(true);
        }
    }

    @Override
    public void onUpdateEmptyFilterView(int position) {
        // Do nothing.
    }

    /**
     * Arguments must be set before this is called; a missing CHANNEL_ID yields 0.
     */
    public int getChannelId() {
        return getArguments().getInt("CHANNEL_ID");
    }

    /**
     * Can return null. onPrepareOptionsMenu then disables the web page item, and
     * onProvideAssistContent adds no URI.
     */
    public Uri getScheduleUri() {
        return getArguments().getParcelable("SCHEDULE_URI");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so onDestroyView can release the filter item's action view and expand listener.
        optionsMenu = menu;

        MenuUtils.setOptionalIconsVisible(menu, true);
        inflater.inflate(R.menu.fragment_schedule, menu);

        final Context context = requireContext();
        AppHelpers.tintMenuForActionBar(context, menu, R.id.filter);

        /*
         * Replace the annotated part of the title with the "live" token.
         */
        final MenuItem gotoNow = menu.findItem(R.id.goto_now);

        // findSingle yields an empty Optional when no span matches and throws if more than one
        // annotation passes the predicate.
        final SpannableStringBuilder ssb = new SpannableStringBuilder(gotoNow.getTitle());
        final Optional<Annotation> optionalAnnotation = Stream.of(ssb.getSpans(0, ssb.length(), Annotation.class))
                .filter(LiveAnnotationPredicate.INSTANCE)
                .findSingle();
        if (optionalAnnotation.isPresent()) {
            final Annotation a = optionalAnnotation.get();
            // Only the annotated range is replaced by the decorated token; the text around it
            // stays as written in the resource.
            final CharSequence decorated = StatusToken.LIVE_ACTIVE.decorateLabel(context,
                    getResources().getDimensionPixelSize(R.dimen.margin_token_sp), 0);
            ssb.replace(ssb.getSpanStart(a), ssb.getSpanEnd(a), decorated);
        }

        gotoNow.setTitle(ssb);

        final MenuItem filterItem = menu.findItem(R.id.filter);
        // Both callbacks allow the change when no listener is attached.
        filterItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                final boolean allow = listener == null || listener.onMenuItemActionExpand(item);
                return allow;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                final boolean allow = listener == null || listener.onMenuItemActionCollapse(item);
                if (allow) {
                    adapter.setFilter(null);
                    filterAdapter(false);
                }
                return allow;
            }
        });

        // The menu resource must declare an androidx SearchView as this item's action view, or
        // this cast throws ClassCastException.
        final SearchView actionView = (SearchView) filterItem.getActionView();
        actionView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        actionView.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER
                | InputType.TYPE_CLASS_TEXT);
        actionView.setQueryHint(getString(R.string.filter_schedule));
        actionView.setSubmitButtonEnabled(false);

        // Use the activity's searchable information.
        final SearchManager searchManager = ContextCompat.getSystemService(context, SearchManager.class);
        // getSystemService may return null, in which case the search view is left without
        // searchable info.
        if (searchManager != null) {
            actionView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        }

        // Restore an active filter into the search view.
        if (adapter.hasFilter()) {
            // The query text listener is set only afterwards, at the end of the method. Restoring
            // the query therefore does not reach onQueryTextChange and refilter a second time.
            filterItem.expandActionView();
            actionView.setQuery(adapter.getFilter(String.class), false);
        }

        actionView.setOnQueryTextListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Playing needs a listener, and opening the web page needs a schedule URI. Otherwise the
        // item is shown disabled.
        menu.findItem(R.id.play_stream).setEnabled(listener != null);
        menu.findItem(R.id.open_web_page).setEnabled(getScheduleUri() != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every known item returns true even when nothing happens. For example, goto_now with no
        // current slot is still consumed.
        switch (item.getItemId()) {
            case R.id.goto_now:
                final SlotItem slotModel = adapter.findCurrentSlot();
                if (slotModel != null) {
                    scrollToItem(slotModel);
                }
                return true;
            case R.id.play_stream:
                if (listener != null) {
                    listener.onPlayStream(this);
                }
                return true;
            case R.id.open_web_page:
                AppHelpers.openCustomTab(requireContext(), getScheduleUri());
                return true;
            case R.id.refresh_schedule:
                // Passes false so the listener's onRefresh is notified, unlike a swipe refresh.
                restartLoaders(false);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity fills the menu first, and this fragment then adds the list's entries on
        // top.
        requireActivity().onCreateContextMenu(menu, view, menuInfo);

        MenuUtils.setOptionalIconsVisible(menu, true);

        if ((view == recyclerView)) {
            requireActivity().getMenuInflater().inflate(R.menu.context_archive_show, menu);

            final FlexibleRecyclerView.RecyclerContextMenuInfo ctxMenuInfo =
                    menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo
                    ? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo : null;
            final IFlexible item = ctxMenuInfo != null
                    ? adapter.getItem(ctxMenuInfo.position) : null;

            // Set some visibility options based on selection.
            final SlotItem slot = (item instanceof SlotItem) ? (SlotItem) item : null;
            // A bookmark exists when the adapter has values for the slot's show id. That choice
            // shows exactly one of the add and remove items. Headers and empty selections count as
            // not bookmarked.
            final boolean hasValue = slot != null
                    && adapter != null
                    && adapter.getValuesFor(slot.slotModel.show.showId) != null;
            menu.findItem(R.id.add_show_to_bookmarks).setVisible(!hasValue);
            menu.findItem(R.id.remove_show_from_bookmarks).setVisible(hasValue);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context item selections are offered to fragments in turn. A page not visible to the user
        // returns false, so the visible page handles the item.
        if (!getUserVisibleHint()) {
            return false;
        }

        final ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
        final FlexibleRecyclerView.RecyclerContextMenuInfo ctxMenuInfo =
                menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo
                ? (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo : null;
        final IFlexible selectedItem = ctxMenuInfo != null
                ? adapter.getItem(ctxMenuInfo.position) : null;
        final SlotItem slot = (selectedItem instanceof SlotItem) ? (SlotItem) selectedItem : null;
        // Without a selected slot the id becomes 0, which matches no case. That keeps the slot
        // dereferences below from running on a header.
        final int itemId = slot != null ? menuItem.getItemId() : 0;
        switch (itemId) {
            case R.id.get_show_information:
                // Information reuses the tap path, so the listener sees the same call as a tap,
                // with the last touch point.
                onItemClick(recyclerView, ctxMenuInfo.position);
                return true;
            case R.id.add_show_to_bookmarks:
                if (listener != null) {
                    listener.onAddBookmark(this, slot.slotModel);
                }
                return true;
            case R.id.open_show_web_page:
                // The show's playlist page URL is built from its show id and opened in a custom
                // tab.
                final HttpUrl playlistUrl = ArchiveEpisodeLoader.playlistBuilder(slot.slotModel.show.showId).build();
                AppHelpers.openCustomTab(requireContext(), Uri.parse(playlistUrl.toString()));
                return true;
            case R.id.remove_show_from_bookmarks:
                if (listener != null) {
                    listener.onRemoveBookmark(this, slot.slotModel);
                }
                return true;
            case R.id.share:
                final ScheduleLoader.Slot slotModel = slot.slotModel;
                final Context context = requireContext();
                // The share text has up to four lines: title, joined DJ names, special title and
                // description. Empty parts are dropped. For example, a slot with only a title and
                // a description shares "title\ndescription".
                final CharSequence[] elements = new CharSequence[] {
                        slotModel.show.title,
                        AppHelpers.formatListWithConjunctionVarargs(context, slotModel.show.djNames),
                        slotModel.specialTitle,
                        slotModel.show.description};
                final String shareText = TextUtils.join("\n", Stream.of(elements)
                        .filterNot(TextUtils::isEmpty)
                        .collect(Collectors.toList()));
                // If every part is empty, nothing is shared and the item is still consumed.
                if (!TextUtils.isEmpty(shareText)) {
                    final Intent sendIntent = ArrayUtils.createIntent(Intent.ACTION_SEND, "text/plain",
                            Intent.EXTRA_TEXT, shareText);

                    final PackageManager pm = context.getPackageManager();
                    // Both the send intent and the chooser are resolved before starting, so a
                    // device with no handler simply does nothing.
                    if (sendIntent.resolveActivity(pm) != null) {
                        final Intent chooserIntent = Intent.createChooser(sendIntent,
                                getString(R.string.title_share_via));
                        try {
                            if (chooserIntent.resolveActivity(pm) != null) {
                                startActivity(chooserIntent);
                            }
                        } catch (SecurityException ignored) {
                            // Sharing is not permitted; ignore.
                        }
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public void onUpdateEmptyDataView(int size) {
        // Only the empty state rewrites the subhead. It picks the schedule text when connected and
        // the network text otherwise.
        if (size == 0 && emptyDataView != null) {
            int res = NetworkConnectivityUtils.isConnected(requireContext().getApplicationContext())
                    ? R.string.empty_data_schedule_subhead
                    : R.string.empty_data_subhead_default_network_not_active;
            SpannableString text = emptyDataView.linkifyResource(res);
            ViewUtils2.setTextOrHide(emptyDataView.getSubheadTextView(), text);
        }
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout p, View child) {
        // Only allow swipe-to-refresh once the list is scrolled to the top.
        return recyclerView != null && recyclerView.canScrollVertically(-1);
    }

    @Override
    public void onUserVisibleHintChanged(boolean isVisibleToUser) {
        if (isVisibleToUser && getContext() != null) {
            // Start looking for live segments.
            final LoaderManager loaderManager = LoaderManager.getInstance(this);
            // Loader 2 is started only when it is absent or stopped, so repeated visibility
            // changes do not recreate a running poller.
            final Loader<Object> loader = loaderManager.getLoader(2);
            if (loader == null || !loader.isStarted()) {
                final Bundle args = new Bundle(1);
                args.putInt("CHANNEL_ID", getChannelId());
                loaderManager.initLoader(2, args, liveSegmentLoaderCallbacks);
            }
        }

        if (isVisibleToUser && recyclerView != null) {
            recyclerView.nudge();
        }

        // Runs on every visibility change, since visibility is one of the three conditions for the
        // "now" updates.
        scheduleNowUpdates();
        // Items are notified only on a real change. The payload lets bound rows update in place
        // instead of fully rebinding.
        if (adapter != null && adapter.userVisible != isVisibleToUser) {
            adapter.userVisible = isVisibleToUser;
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                    ScheduleAdapter.Change.CHANGE_USER_VISIBLE_HINT);
        }
    }

    @Override
    public void onScreenStateChanged(boolean menuVisible) {
        scheduleNowUpdates();
    }

    @Override
    public void onStart() {
        // onStart, onResume and onPause each re-evaluate the updates, because isResumed is one of
        // their conditions.
        super.onStart();

        scheduleNowUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();

        scheduleNowUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();

        scheduleNowUpdates();
    }

    /**
     * The adapter state is stored under ADAPTER_STATE and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        final Bundle adapterState = new Bundle();
        adapter.onSaveInstanceState(adapterState);
        outState.putBundle("ADAPTER_STATE", adapterState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The loader callbacks and onQueryTextChange treat a null adapter as "nothing to update".
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs before the views are released, so anything watching the signal stops along with the
        // view.
        cancellationSignal.cancel();
        emptyStateController = null;

        // Listeners are removed before the references are dropped, so the detached views no longer
        // call back into this fragment.
        swipeRefresh.setOnRefreshListener(null);
        swipeRefresh.setOnChildScrollUpCallback(null);
        swipeRefresh = null;
        container = null;
        emptyFilterView = null;
        emptyDataView = null;

        recyclerView.setOnCreateContextMenuListener(null);
        // Detaching the adapter stops the old view from holding it, because the adapter lives on
        // for the next view.
        recyclerView.setAdapter(null);
        recyclerView.removeOnItemTouchListener(touchListener);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The span lookup refers to the adapter, so it is cleared as well.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(null);
        }
        recyclerView = null;

        // Release the filter's action view and listener.
        final Menu menu = optionsMenu;
        if (menu != null) {
            IntStream.of(R.id.filter)
                    .mapToObj(menu::findItem)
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

        listener = null;
    }

    @Override
    public void onRefresh() {
        // Swipe refreshes pass true, so the listener's onRefresh is not called.
        restartLoaders(true);
    }

    /**
     * Restarts loaders 0 and 2 with LOADER_REFRESH set, which makes their onCreateLoader force a
     * network fetch. Loader 1 is left alone. The listener hears about the refresh only when
     * fromUser is false, and then with false.
     */
    public final void restartLoaders(boolean fromUser) {
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        final Bundle args = new Bundle(1);
        args.putInt("CHANNEL_ID", getChannelId());

        // Copies the channel id into a second bundle that also carries the refresh flag.
        final Bundle refreshBundle = new Bundle(args);
        refreshBundle.putBoolean("LOADER_REFRESH", true);

        loaderManager.restartLoader(0, refreshBundle, scheduleLoaderCallbacks);
        loaderManager.restartLoader(2, refreshBundle, liveSegmentLoaderCallbacks);

        if (!fromUser) {
            if (listener != null) {
                listener.onRefresh(fromUser);
            }
        }
    }

    @Override
    public void onAttached(FlexibleAdapter adapter) {
        // Attach callbacks from any other adapter are ignored.
        if (adapter != this.adapter) {
            return;
        }

        final RecyclerView recyclerView = this.recyclerView;
        // recyclerBound makes the binding branch run once.
        if (recyclerView != null && !recyclerBound) {
            // With no adapter yet, this is the recreated path: attach, restore the saved state,
            // stamp the current time, and refresh the menu so onCreateOptionsMenu can restore the
            // filter view. With an adapter already set, it only jumps to the current slot.
            if (recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(this.adapter);

                // Restore saved adapter state.
                final Bundle savedAdapterState = this.savedAdapterState;
                if (savedAdapterState != null) {
                    this.adapter.onRestoreInstanceState(savedAdapterState);
                    this.adapter.setCurrentTime(Instant.now());
                    this.savedAdapterState = null;
                }

                final Activity activity = getActivity(); // may be null
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }

                if (this.adapter.hasFilter()) {
                    filterAdapter(false);
                }
            } else {
                // Scroll the existing adapter to the current show.
                final SlotItem slot = this.adapter.findCurrentSlot();
                if (slot != null) {
                    scrollToItem(slot);
                }
            }

            recyclerBound = true;
        }

        // The binder needs the adapter and both empty views, and is built at most once per view.
        if (emptyStateController == null
                && emptyDataView != null
                && emptyFilterView != null) {
            emptyStateController = new VisibilityBinder(this.adapter,
                    emptyDataView, emptyFilterView, this);
        }

        if (listener != null) {
            listener.onFragmentBound(this);
        }
    }

    @Override
    public void onProvideAssistContent(AssistContent content) {
        // Lets an assist request receive the schedule's web page when one is known.
        final Uri uri = getScheduleUri();
        if (uri != null) {
            content.setWebUri(uri);
        }
    }

    @Override
    public void onSaveState(Bundle bundle) {
        FragmentCallbacksKt.dispatchCreate(this, bundle);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is handled like a text change, so pressing search applies the same filter.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter == null) {
            return false;
        }

        // Refilters only when the text actually changed. It filters deferred, so typing is
        // debounced.
        if (adapter.hasNewFilter(newText)) {
            adapter.setFilter(newText);
            filterAdapter(true);
        }
        return true;
    }

    /**
     * Applies the adapter's current filter. It turns swipe-to-refresh off while a filter is
     * active, and debounces only for a deferred, active filter with a nonzero delay.
     */
    public final void filterAdapter(boolean deferred) {
        boolean filterActive = adapter.hasFilter();

        // Disable swipe-to-refresh while a filter is active.
        swipeRefresh.setEnabled(!filterActive);

        // Optionally debounce filtering while the query is being typed.
        if (deferred && filterActive) {
            // The delay comes from a resource. For example, a value of 300 gives filterItems(300),
            // while 0 falls through to filtering immediately.
            int delay = getResources().getInteger(R.integer.debounce_filter_items);
            if (delay != 0) {
                adapter.filterItems(delay);
                return;
            }
        }

        adapter.filterItems();
    }

    /**
     * Updates are enabled only while the menu is visible, the page is user-visible and the
     * fragment is resumed. range(0, 2) checks loaders 0 and 1, and only those that are
     * NetworkLoaders get the flag. A pending message 0 is always removed and is re-sent, carrying
     * the period in arg1, only when enabled.
     */
    public final void scheduleNowUpdates() {
        final Context context = getContext();
        final boolean enabled = isMenuVisible() && getUserVisibleHint() && isResumed();
        if (context != null) {
            final LoaderManager loaderManager = LoaderManager.getInstance(this);
            IntStream.range(0, 2)
                    .mapToObj((loaderId -> loaderManager.<Object>getLoader(loaderId)))
                    .select(NetworkLoader.class)
                    .forEach(new FlagSetter(enabled));
        }

        handler.removeMessages(0);

        if (enabled) {
            final int delay = getResources().getInteger(R.integer.schedule_update_now_period);
            handler.obtainMessage(0, delay, 0).sendToTarget();
        }
    }

    /**
     * getGlobalPositionOf returns -1 for an item not in the adapter, and then nothing scrolls.
     */
    public final void scrollToItem(IFlexible item) {
        final ScheduleAdapter adapter = this.adapter;
        final RecyclerView recyclerView = this.recyclerView;
        if (adapter != null && recyclerView != null) {
            int pos = adapter.getGlobalPositionOf(item);
            if (pos != -1) {
                scrollToItem(recyclerView, pos);
            }
        }
    }

    /**
     * Puts the item at the top of the list, below the header offset computed here.
     */
    private void scrollToItem(RecyclerView recyclerView, int pos) {
        // Leave room for a visible header when scrolling.
        final ScheduleAdapter adapter = this.adapter;
        // The offset leaves room for the sticky header, but only while the list holds a header and
        // headers are shown.
        final int scrollOffset = adapter.hasAnyItemSelected() && adapter.areHeadersShown()
                ? getResources().getDimensionPixelOffset(R.dimen.subheader_height) : 0;
        // GridLayoutManager extends LinearLayoutManager, so both layouts used in onViewCreated
        // pass this check.
        final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            throw new IllegalStateException();
        }
        ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos, scrollOffset);
    }

    @Override
    public boolean onItemClick(View view, int pos) {
        // Returning false leaves the click unhandled when nothing can act on it.
        if (listener == null) {
            return false;
        }
        // Only slot rows are forwarded; headers and other rows return false.
        final IFlexible item = adapter.getItem(pos);
        if (item instanceof SlotItem) {
            final ScheduleLoader.Slot slotModel = ((SlotItem) item).slotModel;
            return listener.onItemTapped(this, slotModel, lastTouchPoint);
        }
        return false;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. It receives the message
     * posted by scheduleNowUpdates.
     */
    public final Handler handler = new Handler(new ScheduleMessageCallback(this));

    /**
     * Returning false never steals the gesture; the listener only records where it ended.
     */
    public final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Save the touch location for item clicks.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                lastTouchPoint = ViewUtils.getOffsetLocation(rv, e.getX(), e.getY());
            }
            return false;
        }
    };

    public final LoaderManager.LoaderCallbacks<List<ScheduleLoader.Slot>> scheduleLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<ScheduleLoader.Slot>>() {

        @Override
        public Loader<List<ScheduleLoader.Slot>> onCreateLoader(int id, Bundle args) {
            final int channelId = args.getInt("CHANNEL_ID");
            final ScheduleLoader loader = new ScheduleLoader(requireContext(), channelId);

            // Shows the refresh spinner while the loader is created. onLoadFinished and
            // onLoaderReset hide it.
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }

            // Set only for refresh restarts, so a plain initLoader may be served from cache.
            if (args.getBoolean("LOADER_REFRESH", false)) {
                loader.freshCacheControl = CacheControl.FORCE_NETWORK;
            }

            final Resources res = getResources();
            // A resource value of 0 leaves staleCacheControl unset. For example, 600 gives
            // maxStale(600, SECONDS).
            Duration maxStale = Duration.ofSeconds(res.getInteger(R.integer.max_stale_response_schedule));
            if (!maxStale.isZero()) {
                loader.staleCacheControl = new CacheControl.Builder()
                        .maxStale((int) maxStale.getSeconds(), TimeUnit.SECONDS)
                        .build();
            }

            final Duration forceLoadPeriod = Duration.ofSeconds(res.getInteger(R.integer.schedule_force_load_period));
            // A zero period disables forced reloads. The refresh is rescheduled only when the
            // period differs from the loader's current retryPolicy.
            if (!forceLoadPeriod.isZero() && !forceLoadPeriod.equals(loader.retryPolicy)) {
                loader.retryPolicy = forceLoadPeriod;
                loader.scheduleRefresh();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<ScheduleLoader.Slot>> loader, List<ScheduleLoader.Slot> data) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            if (adapter == null) {
                return;
            }

            // The second argument is true once earlier slots exist, so only later results are
            // treated as replacements.
            adapter.setSlots(data, adapter.slots != null);

            // Every status token except WEB_ONLY is kept. Rows are re-notified with the progress
            // payload only when this set differs from the adapter's current one.
            final EnumSet<StatusToken> filtered = EnumSet.complementOf(EnumSet.of(StatusToken.WEB_ONLY));
            final ScheduleAdapter adapter = ScheduleFragment.this.adapter;
            if (!Objects.equals(filtered, adapter.filterTokens)) {
                adapter.filterTokens = filtered;

                adapter.notifyItemRangeChanged(0, adapter.getItemCount(),
                        ScheduleAdapter.Change.CHANGE_PROGRESS);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<ScheduleLoader.Slot>> loader) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            if (adapter == null) {
                return;
            }

            // A reset clears the slots, since the loader's data is no longer valid.
            adapter.setSlots(null, false);
        }
    };

    public final LoaderManager.LoaderCallbacks<Cursor> showLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Requests the three columns by qualified name; StringArrayFactory builds the String[]
            // projection.
            String[] columns = Stream.of(
                    ShowBookmarkColumns.SHOW_ID,
                    ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES,
                    ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES)
                    .map(ShowBookmarkColumns::qualifiedName)
                    .toArray(StringArrayFactory.INSTANCE);

            return new CursorLoader(requireContext(),
                    ProviderContract.ShowBookmarks.CONTENT_URI,
                    columns, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (adapter == null) {
                return;
            }

            ArrayMap<String, ContentValues> tokenValues = null;
            // An empty or null cursor leaves the map null. Otherwise each row's values, minus the
            // show id, are keyed by show id, and a repeated id keeps the later row.
            if (cursor != null && cursor.moveToFirst()) {
                tokenValues = new ArrayMap<>(cursor.getCount());
                final String showColumnName = ShowBookmarkColumns.SHOW_ID.columnName();
                final int idIndex = cursor.getColumnIndexOrThrow(showColumnName);
                do {
                    final String key = cursor.getString(idIndex);
                    final int columnCount = cursor.getColumnCount();
                    final ContentValues values = new ContentValues(columnCount);
                    if (columnCount > 0) {
                        CursorUtils.copyCursorRow(cursor, null, values);
                    }
                    // The show id is the map key, so it is removed from the stored values.
                    values.remove(showColumnName);
                    tokenValues.put(key, values);
                } while (cursor.moveToNext());
            }
            adapter.setTokenValues(tokenValues);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.setTokenValues(null);
        }
    };

    public final LoaderManager.LoaderCallbacks<LiveShowLoader.LiveSegmentResult> liveSegmentLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<LiveShowLoader.LiveSegmentResult>() {

        @Override
        public Loader<LiveShowLoader.LiveSegmentResult> onCreateLoader(int id, Bundle args) {
            int channelId = args.getInt("CHANNEL_ID");
            final LiveShowLoader loader = new LiveShowLoader(requireContext(), channelId);
            if (args.getBoolean("LOADER_REFRESH", false)) {
                loader.freshCacheControl = CacheControl.FORCE_NETWORK;
            }
            // The arguments bundle is handed to the loader as its saved state.
            loader.savedState = args;
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LiveShowLoader.LiveSegmentResult> loader,
                LiveShowLoader.LiveSegmentResult result) {
            final LiveShowLoader liveShowLoader = (LiveShowLoader) loader;
            // Loaders with validators use the conditional period and others the unconditional one.
            // The refresh is rescheduled only when the interval changes.
            final int resId = liveShowLoader.hasValidators
                    ? R.integer.fragment_live_segment_force_load_period_conditional
                    : R.integer.fragment_live_segment_force_load_period_unconditional;
            final Duration interval = Duration.ofSeconds(getResources().getInteger(resId));
            if (!interval.equals(liveShowLoader.retryPolicy)) {
                liveShowLoader.retryPolicy = interval;
                liveShowLoader.scheduleRefresh();
            }

            ScheduleAdapter adapter = ScheduleFragment.this.adapter;
            if (adapter != null) {
                // A null result clears the live segment just as a reset does.
                adapter.setLiveSegment(result != null ? result.segment : null);
            }
        }

        @Override
        public void onLoaderReset(Loader<LiveShowLoader.LiveSegmentResult> loader) {
            ScheduleAdapter adapter = ScheduleFragment.this.adapter;
            if (adapter != null) {
                adapter.setLiveSegment(null);
            }
        }
    };
}
