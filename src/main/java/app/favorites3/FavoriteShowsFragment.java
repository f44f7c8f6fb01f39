/*
 * Shows the user's bookmarked shows from the content provider in a sectioned list and offers
 * per-show actions. Loader 0 is started in onViewCreated with the FILTER argument, and
 * onCreateLoader turns it into a query. onLoadFinished swaps the cursor into the adapter only
 * while the fragment is reported visible; otherwise refreshPending defers the load to
 * onUserVisibleHintChanged. Subscribe, auto-enqueue and playlist actions either go to the host's
 * Callbacks or start tasks that share one CancellationSignal and report back through the handler
 * under a PostExecuteStep ordinal. A one-time tap-target walkthrough of a row's action buttons is
 * armed through scroll and layout listeners until a preference flag records that it has started.
 */
package app.favorites3;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import app.actionbar.VisibilityBinder;
import app.archive.segments.ProviderBatchOps;
import app.dialog2.HomePagesLoader;
import app.feed2.ArchiveEpisodeLoader;
import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;
import app.media.IntentHandler;
import app.playlist3.CreatePlaylistDialog;
import app.playlist3.PlaylistDialogFragment;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;

import data.provider.PlaylistColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;

import okhttp3.HttpUrl;

import com.annimon.stream.Stream;

import com.annimon.stream.function.ToIntFunction;
import com.annimon.stream.function.UnaryOperator;

import com.annimon.stream.operator.ObjMapToInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import org.threeten.bp.Instant;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntConcat;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjIterate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.Optional;
import com.annimon.stream.internal.Params;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.IFlexible;
import util.ArrayUtils;

public final class FavoriteShowsFragment extends HomePagesLoader
        implements LoaderManager.LoaderCallbacks, FlexibleAdapter.OnItemClickListener, StickyHeaderAdapter.AttachListener, IntentHandler, EmptyViewHelper.OnEmptyViewListener, FavoriteShowAdapter.OnItemClickListener, PlaylistDialogFragment.PlaylistDialogListener, CreatePlaylistDialog.Listener {

    /**
     * onCreateLoader adds the qualified playlist title to the projection under this alias, so the
     * cursor exposes that value under this name as well as the column lists.
     */
    public static final String TITLE_COLUMN = ProviderContract.toAlias(PlaylistColumns.TITLE);

    /**
     * Each constant's ordinal is passed with the handler to a task's setCallback as the code for
     * the step its result belongs to, so reordering these constants changes those codes.
     */
    public enum PostExecuteStep {
        ON_POST_EXECUTE_PREPARE_SHOW_SELECT_PLAYLIST_DIALOG,
        ON_POST_EXECUTE_INSERT_PLAYLISTS,
        ON_POST_EXECUTE_UPDATE_ENQUEUE_PLAYLIST_ID
    }

    /**
     * Resolved in onAttach from the parent fragment first and then the activity, and cleared in
     * onDetach; every use in this class checks it for null first.
     */
    public interface Callbacks {

        void registerFragment(Fragment fragment);

        ProviderBatchOps.ArchiveSegmentMergeTask removeBookmark(long showId);

        ProviderBatchOps.EpisodesNotifyTask toggleSubscription(long favoriteShowId, boolean subscribed);

        Snackbar showSnackbar(CharSequence text, int duration);

        void showShowInfo(
                PointF touchPoint,
                String showId,
                String title,
                String description,
                String[] djs);
    }

    /**
     * Target for task results posted under PostExecuteStep ordinals; onDestroy removes every
     * queued message and callback from it.
     */
    public final Handler handler = new Handler(new FavoriteShowsMessageHandler(this));

    /**
     * Shared by every task this fragment starts and cancelled once in onDestroy. A CancellationSignal
     * cannot be reset, so after onDestroy it stays cancelled and onAttached ignores all later calls.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * Bound in onViewCreated and set to null in onDestroyView, so code reached outside the view's
     * lifetime must test it for null.
     */
    public EmptyFrameLayout emptyView;

    /**
     * Bound in onViewCreated and set to null at the end of onDestroyView; detachListeners and
     * findFirstVisibleItem depend on it.
     */
    public FlexibleRecyclerView recyclerView;

    /**
     * Created lazily in onAttached once both the adapter and emptyView exist, and dropped in
     * onDestroyView so the next view gets a fresh one.
     */
    public VisibilityBinder emptyStateHelper;

    /**
     * Created in onCreate and kept across view recreation; it is null only after onDestroy, which
     * onLoadFinished, onLoaderReset and onActionClick check for.
     */
    public FavoriteShowAdapter adapter;

    /**
     * Adapter state read in onCreate; onAttached applies it at most once and then clears it.
     */
    public Bundle savedAdapterState;

    /**
     * Set by onAttached once the adapter is installed; onLoadFinished uses it to decide whether
     * the scroll position is kept on a cursor swap.
     */
    public boolean adapterSet;

    /**
     * True when a load finished while the fragment was not visible, so that cursor was never
     * swapped in.
     */
    public boolean refreshPending;

    /**
     * Null until the first completed tap on the list; onItemClick passes it to showShowInfo, so it
     * can come from an earlier tap than the current click.
     */
    public PointF lastTouchPoint;

    public Callbacks callbacks;

    /**
     * Returns the first on-screen row holder whose action buttons fall inside the list's padded
     * area, or null. Only the first and last visible positions are examined. For a staggered grid
     * these are taken per span, so a middle row is never a candidate. Any other layout manager, or
     * a missing RecyclerView, yields null.
     */
    public static FavoriteShowItem.ViewHolder findFirstVisibleItem(FavoriteShowsFragment fragment) {
        FavoriteShowItem.ViewHolder result = null;

        RecyclerView recyclerView = fragment.recyclerView;
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int[] positions;

            // GridLayoutManager extends LinearLayoutManager, so grid layouts take this branch too.
            if (layoutManager instanceof LinearLayoutManager) {
                int[] range = new int[2];
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                range[0] = linearLayoutManager.findFirstVisibleItemPosition();
                range[1] = linearLayoutManager.findLastVisibleItemPosition();
                // distinct removes the duplicate when a single item is visible; for example, first
                // 4 and last 4 give [4], while first 3 and last 7 give [3, 7].
                positions = IntStream.of(range).distinct().toArray();
            } else {
                if (!(layoutManager instanceof StaggeredGridLayoutManager)) {
                    return result;
                }

                StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) layoutManager;

                // Passing null makes the manager allocate an array with one entry per span.
                IntStream firstPositionSpans = IntStream.of(gridLayoutManager.findFirstVisibleItemPositions(null));
                IntStream lastPositionSpans = IntStream.of(gridLayoutManager.findLastVisibleItemPositions(null));

                // With two spans, first [0, 1] and last [4, 5] give [0, 1, 4, 5]; candidates are
                // then checked in this order, so earlier positions win.
                positions = IntStream.concat(firstPositionSpans, lastPositionSpans).distinct().toArray();
            }

            int listTop = layoutManager.getPaddingTop();
            // For example, a height of 1000 with a bottom padding of 48 gives 952 as the lower
            // bound a holder must respect.
            int listBottom = layoutManager.getHeight() - layoutManager.getPaddingBottom();

            IntStream positionStream = IntStream.of(positions).filterNot(UnselectedIndexPredicate.INSTANCE);
            // findViewHolderForLayoutPosition gives null for a position that is not laid out;
            // select keeps only instances of the row holder class, which drops nulls and any other
            // holder type.
            IntFunction findHolder = fragment.recyclerView::findViewHolderForLayoutPosition;
            Stream holders = positionStream.mapToObj(findHolder)
                    .select(FavoriteShowItem.ViewHolder.class);

            // Keep only holders lying between the list's top and bottom padding.
            ActionButtonsPredicate filter = new ActionButtonsPredicate(fragment, listTop, listBottom);
            ObjFilter visibleHolders = new ObjFilter<>(holders.iterator(), filter);

            // Takes just the first holder that passes the filter; the iterator is lazy, so later
            // positions are never looked up once one matches.
            Optional first;
            if (visibleHolders.hasNext()) {
                Object holder = visibleHolders.next();
                first = Optional.of(holder);
            } else {
                first = Optional.empty();
            }
            result = (FavoriteShowItem.ViewHolder) first.orElse(null);
        }

        return result;
    }

    /**
     * Builds the walkthrough over the subscribe button and then the auto-enqueue button, each
     * mapped through ButtonTapTargetFunction and then ThemedTapTargetFunction. continueOnCancel
     * lets the sequence move on when one target is dismissed, and considerOuterCircleCanceled
     * treats a tap on the outer circle as such a dismissal.
     */
    public static TapTargetSequence createActionGroup(FavoriteShowsFragment fragment, FavoriteShowItem.ViewHolder holder) {
        Context context = fragment.requireContext();

        Stream buttons = Stream.of(new MaterialButton[]{holder.subscribeButton, holder.autoEnqueueButton});
        ButtonTapTargetFunction paramValueMapper = new ButtonTapTargetFunction(context);
        ObjMap mappedButtons = new ObjMap<>(buttons.iterator(), paramValueMapper);
        ThemedTapTargetFunction actionItemMapper = new ThemedTapTargetFunction(context);
        ObjMap actionItems = new ObjMap<>(mappedButtons, actionItemMapper);

        // Drains the mapped targets into a list and copies them into a TapTarget array. The
        // prototype is sized to the list, so toArray fills it directly; the fallback copy moves
        // zero elements because the source prototype is empty. With the two buttons here, items[0]
        // is the subscribe target and items[1] the auto-enqueue one, which fixes the order the
        // sequence shows them.
        ArrayList list = new ArrayList<>();
        while (actionItems.hasNext()) {
            list.add(actionItems.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] prototype = new Object[0];
        try {
            prototype = Arrays.copyOf(prototype, size);
        } catch (NoSuchMethodError e) {
            Object[] copy = (Object[]) ArrayUtils.newArray(prototype, size);
            System.arraycopy(prototype, 0, copy, 0, Math.min(size, 0));
            prototype = copy;
        }
        Object[] collected = list.toArray(prototype);
        TapTarget[] items = new TapTarget[size];
        System.arraycopy(collected, 0, items, 0, size);

        // The sequence is bound to the activity, so requireActivity throws if the fragment is no
        // longer attached.
        TapTargetSequence group = new TapTargetSequence(fragment.requireActivity());
        group.targets(items);
        group.continueOnCancel(true);
        group.considerOuterCircleCanceled(true);
        return group;
    }

    /**
     * Never intercepts (always returns false), so taps still reach the rows and their click
     * handlers after the location is recorded.
     */
    public final RecyclerView.SimpleOnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Only update the touch point if the user finalizes the gesture.
                lastTouchPoint = ViewUtils.getOffsetLocation(recyclerView, motionEvent.getX(), motionEvent.getY());
            }
            return false;
        }
    };

    /**
     * When scrolling settles on a suitable row, the listeners are removed and the flag is stored
     * before the walkthrough starts, so later scrolls or layouts cannot start a second one.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                FavoriteShowItem.ViewHolder holder = findFirstVisibleItem(FavoriteShowsFragment.this);
                if (holder != null) {
                    detachListeners(true);
                    createActionGroup(FavoriteShowsFragment.this, holder).start();
                }
            }
        }
    };

    /**
     * Registered together with scrollListener in onViewCreated and removed together with it in
     * detachListeners.
     */
    public final LayoutChangeListener layoutChangeListener = new LayoutChangeListener(this);

    /**
     * Arms the walkthrough after a layout pass, but only while the fragment's user-visible hint is
     * true; the flag is stored and both listeners are removed at once, and ShowActionsRunnable is
     * posted to the view 100 ms later.
     */
    public static final class LayoutChangeListener implements View.OnLayoutChangeListener {
        public final FavoriteShowsFragment fragment;

        public LayoutChangeListener(FavoriteShowsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            FavoriteShowItem.ViewHolder holder = fragment.getUserVisibleHint() ? findFirstVisibleItem(fragment) : null;
            if (holder != null) {
                fragment.detachListeners(true);
                v.postDelayed(new ShowActionsRunnable(this), 100L);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // After onDestroy the adapter is null, so a reset arriving then has nothing to clear.
        if (adapter == null) {
            return;
        }
        adapter.swapCursor(null, false);
    }

    @Override
    public void onUpdateEmptyDataView(int oldItemCount) {
        // Called only while a view exists; emptyView is null after onDestroyView.
        if (emptyView == null) {
            return;
        }

        // Unlike onCreateLoader, this test does not trim, so a whitespace-only FILTER counts as a search here.
        boolean isSearch = !TextUtils.isEmpty(getArguments().getString("FILTER"));
        // In search mode the headline is given resource 0 and the subhead uses the empty-filter
        // text; for example, FILTER "jazz" with no matches selects R.string.empty_filter.
        emptyView.setHeadlineText(isSearch ? 0 : R.string.empty_data_favorite_shows_headline);
        emptyView.setSubheadText(isSearch ? R.string.empty_filter : R.string.empty_data_favorite_shows_subhead);
    }

    @Override
    public void onUpdateEmptyFilterView(int viewType) {
        // Every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to each fragment in turn, so a hidden page returns
        // false and leaves the item for the visible one.
        if (!getUserVisibleHint()) {
            return false;
        }

        ContextMenu.ContextMenuInfo abstractInfo = item.getMenuInfo();
        if (abstractInfo == null) {
            return false;
        }

        FlexibleRecyclerView.RecyclerContextMenuInfo contextMenuInfo =
                abstractInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo ?
                        (FlexibleRecyclerView.RecyclerContextMenuInfo) abstractInfo :
                        null;

        // When the menu info is not a recycler entry, position stays NO_POSITION and listItem
        // stays null, so the method falls through to false.
        int position = contextMenuInfo == null ?
                RecyclerView.NO_POSITION :
                contextMenuInfo.position;

        IFlexible listItem = contextMenuInfo == null ?
                null :
                adapter.getItem(position);

        if (listItem instanceof FavoriteShowItem) {

            FavoriteShowItem favoriteShowItem = (FavoriteShowItem) listItem;

            switch (item.getItemId()) {
                case R.id.get_show_information: {
                    // Reuses the row-click path, so the info view opens at lastTouchPoint exactly
                    // as a tap would.
                    onItemClick(recyclerView, position);
                    return true;
                }

                case R.id.open_show_web_page: {
                    // The page address comes from playlistBuilder applied to the show id, then is
                    // converted to a Uri for a custom tab.
                    HttpUrl current = ArchiveEpisodeLoader.playlistBuilder(favoriteShowItem.getShowId()).build();

                    AppHelpers.openCustomTab(requireContext(), Uri.parse(current.toString()));
                    return true;
                }

                case R.id.remove_show_from_bookmarks: {
                    // The task returned by removeBookmark is ignored, and the item counts as
                    // handled even when no host is attached.
                    if (callbacks != null) {
                        callbacks.removeBookmark(favoriteShowItem.getId());
                    }

                    return true;
                }

                case R.id.share_show: {
                    ContentValues values = favoriteShowItem.values;

                    // Joins the non-empty title, DJ names and description with newlines; a title
                    // "Night Shift", no DJ names and a description "Late music" give "Night
                    // Shift\nLate music". When all three are empty, nothing is shared.
                    String extraText = TextUtils.join("\n", Stream.of(new String[]{
                            values.getAsString(ShowBookmarkColumns.TITLE.columnName()),
                            values.getAsString(ShowBookmarkColumns.DJ_NAMES.columnName()),
                            values.getAsString(ShowBookmarkColumns.DESCRIPTION.columnName())})
                            .filterNot(TextUtils::isEmpty)
                            .collect(Collectors.toList()));

                    if (!TextUtils.isEmpty(extraText)) {
                        Intent sendIntent = ArrayUtils.createIntent(Intent.ACTION_SEND, "text/plain", Intent.EXTRA_TEXT, extraText);

                        PackageManager pm = requireContext().getPackageManager();
                        // The send intent is resolved before the chooser is built, and a
                        // SecurityException from starting it is swallowed, so a share that cannot
                        // be carried out still reports the item as handled.
                        ComponentName sendName = sendIntent.resolveActivity(pm);
                        if (sendName != null) {
                            try {
                                Intent chooser = Intent.createChooser(sendIntent, getText(R.string.title_share_via));
                                if (chooser.resolveActivity(pm) != null) {
                                    startActivity(chooser);
                                }
                            } catch (SecurityException e) {
                            }
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean handleIntent(Intent value) {
        // Forwards the intent to the child dialog tagged "DIALOG" when that dialog handles
        // intents; the dialog's own return value is ignored and true is returned.
        Fragment dialog = getChildFragmentManager().findFragmentByTag("DIALOG");
        if (dialog instanceof IntentHandler) {
            ((IntentHandler) dialog).handleIntent(value);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity; null entries fail select, so with
        // neither implementing Callbacks the field stays null.
        callbacks = (Callbacks) Stream.of(new Object[]{getParentFragment(), getActivity()})
                .select(Callbacks.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onUserVisibleHintChanged(boolean isVisibleToUser) {
        // A reload happens only for a load deferred in onLoadFinished, and only while attached;
        // initLoader reuses loader 0 with the same FILTER rather than creating a new query.
        if (isVisibleToUser && getContext() != null && refreshPending) {
            refreshPending = false;

            LoaderManager manager = LoaderManager.getInstance(this);

            Bundle args = new Bundle(1);

            String filter = getArguments().getString("FILTER");
            if (filter != null) {
                args.putString("FILTER", filter);
            }

            manager.initLoader(0, args, this);
        }

        if (isVisibleToUser && recyclerView != null) {
            // Runs on every show, whether or not a reload was pending.
            ViewUtils.nudgeScrollBars(recyclerView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter outlives each view and is re-attached by onViewCreated or onAttached;
        // headers are shown from the first display.
        adapter = new FavoriteShowAdapter(this, requireContext());
        adapter.setDisplayHeadersAtStartUp(true);

        if (savedInstanceState != null) {
            // Kept until onAttached can restore it into the adapter.
            savedAdapterState = savedInstanceState.getBundle("ADAPTER_STATE");
        }

        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_favorite_shows, container, false);
    }

    /**
     * Removing queued messages and cancelling the signal stops pending task results from reaching
     * a fragment without an adapter. onLoadFinished and onLoaderReset check the adapter for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        cancellationSignal.cancel();

        // The listener is removed before the adapter is released, so it no longer calls back into
        // this fragment.
        adapter.removeListener(this);
        adapter = null;
    }

    /**
     * Read back from "ADAPTER_STATE" in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle adapterState = new Bundle();
        // The adapter must still exist here, since this runs before onDestroy clears it.
        adapter.onSaveInstanceState(adapterState);
        outState.putBundle("ADAPTER_STATE", adapterState);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // requireViewById throws if the layout lacks either view.
        recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(rootView, R.id.recycler);
        emptyView = (EmptyFrameLayout) ViewCompat.requireViewById(rootView, R.id.empty_data);

        rootView.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
        emptyView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);

        Context context = requireContext();

        recyclerView.setHasFixedSize(false);
        // The item animator comes from ViewConfigFactory for this context.
        recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));
        recyclerView.addOnItemTouchListener(touchListener);
        // Makes this fragment build the menu for a long-pressed row.
        recyclerView.setOnCreateContextMenuListener(this);

        // The walkthrough listeners are added only until detachListeners(true) has stored the
        // flag.
        if (!PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("_favorite_shows_subscription_sequence_started", false)) {
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.addOnLayoutChangeListener(layoutChangeListener);
        }

        {
            TypedValue margin = new TypedValue();
            // The final true resolves references, so margin holds the dimension's own value.
            getResources().getValue(R.dimen.margin_dense, margin, true);

            FlexibleItemDecoration itemDecoration = new FlexibleItemDecoration(context);
            // complexToFloat returns the number in the dimension's own unit without converting to
            // pixels; a dimension of 8dp gives 8.
            itemDecoration.addItemViewType(R.layout.item_favorite_show, (int) TypedValue.complexToFloat(margin.data));
            // withEdge(true) also applies the offset at the list's outer edges.
            itemDecoration.withEdge(true);

            recyclerView.addItemDecoration(itemDecoration);
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // The span lookup is set only for grid managers and is cleared again in onDestroyView.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(gridLayoutManager, adapter, true));
        }

        // On a fresh start the adapter is installed at once with sticky headers; after a restore,
        // onAttached installs it and applies the saved state instead.
        if (savedInstanceState == null) {
            recyclerView.setAdapter(adapter);
            adapter.setStickyHeaders(true);
        }

        // Loader 0 starts here with the current FILTER. onUserVisibleHintChanged restarts it with the same arguments.
        emptyView.setOnInteractionListener(new NavigationLinkListener(this));

        {
            LoaderManager manager = LoaderManager.getInstance(this);

            Bundle args = new Bundle(1);

            String filter = getArguments().getString("FILTER");
            if (filter != null) {
                args.putString("FILTER", filter);
            }

            manager.initLoader(0, args, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ShowBookmarkColumns labelColumn = ShowBookmarkColumns.TITLE;

        Stream[] projectionStreams = new Stream[3];
        Stream showColumns = Stream.of(FavoriteShowItem.SHOW_COLUMNS);
        Function showColumnName = (Function<ShowBookmarkColumns, String>) ShowBookmarkColumns::qualifiedName;
        projectionStreams[0] = showColumns.map(showColumnName);
        Stream playlistColumns = Stream.of(FavoriteShowItem.PLAYLIST_COLUMNS);
        Function playlistColumnName = (Function<PlaylistColumns, String>) PlaylistColumns::qualifiedName;
        projectionStreams[1] = playlistColumns.map(playlistColumnName);
        projectionStreams[2] = Stream.of(new String[]{String.format(
                "%s AS %s",
                PlaylistColumns.TITLE.qualifiedName(),
                TITLE_COLUMN)});

        Stream projectionStream = Stream.of(projectionStreams);
        // Flattening with the identity function yields one sequence of names in group order;
        // ObjDistinct then keeps the first copy of any repeated name.
        ObjFlatMap flattened = new ObjFlatMap(projectionStream.iterator(), StreamIdentityFunction.INSTANCE);
        String[] projection = (String[]) Stream.of(new ObjDistinct<>(flattened))
                .toArray(ColumnNameArrayFactory.INSTANCE);

        String predicate;
        String[] predicateArgs;

        {
            String rawFilter = args == null ? null : args.getString("FILTER");
            String searchFilter = rawFilter == null ?
                    null :
                    rawFilter.trim();

            if (TextUtils.isEmpty(searchFilter)) {
                predicate = null;
                predicateArgs = null;
            } else {
                // The searched columns stay in the order title, DJ names, description, and the
                // argument count below is taken from this array's length.
                ShowBookmarkColumns[] searchFilterColumns = (ShowBookmarkColumns[]) Stream.of(new ShowBookmarkColumns[]{
                        labelColumn,
                        ShowBookmarkColumns.DJ_NAMES,
                        ShowBookmarkColumns.DESCRIPTION})
                        .toArray(ShowBookmarkColumnsArrayFactory.INSTANCE);

                Stream columnStream = Stream.of(searchFilterColumns);
                ObjMap columnNames = new ObjMap<>(columnStream.iterator(), showColumnName);
                // Each qualified column name is mapped to its clause by LikeClauseFunction.
                Iterator clauses = new ObjMap<>(columnNames, LikeClauseFunction.INSTANCE);

                // Copy the clauses into a String array.
                ArrayList list = new ArrayList<>();
                while (clauses.hasNext()) {
                    list.add(clauses.next());
                }
                int size = list.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] prototype = new Object[0];
                try {
                    prototype = Arrays.copyOf(prototype, size);
                } catch (NoSuchMethodError e) {
                    Object[] copy = (Object[]) ArrayUtils.newArray(prototype, size);
                    System.arraycopy(prototype, 0, copy, 0, Math.min(size, 0));
                    prototype = copy;
                }
                Object[] collected = list.toArray(prototype);
                String[] clauseArray = new String[size];
                System.arraycopy(collected, 0, clauseArray, 0, size);

                // The clauses are combined with OR, so a match in any one searched column keeps
                // the row.
                predicate = CursorUtils.joinWithOperator("OR", clauseArray);

                // One LIKE argument per searched column.
                String likePattern = String.format("%%%s%%", searchFilter);
                UnaryOperator supplier = UnaryOperator.Util.identity();
                // ObjIterate with identity repeats the same pattern without end, and ObjLimit
                // stops it at the column count, three here.
                ObjIterate repeated = new ObjIterate<>(likePattern, supplier);
                long maxSize = searchFilterColumns.length;
                if (maxSize < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                predicateArgs = (String[]) (maxSize == 0L ?
                        Stream.empty() :
                        Stream.of(new ObjLimit<>(repeated, maxSize)))
                        .toArray(StringArrayFactory.INSTANCE);
            }
        }

        // COALESCE falls back to the title when the sort title is null, and COLLATE NOCASE sorts
        // both case-insensitively.
        String sortOrder = String.format("COALESCE(%s, %s) COLLATE NOCASE ASC",
                ShowBookmarkColumns.SORT_TITLE.qualifiedName(),
                labelColumn.qualifiedName());

        // An empty predicate becomes a null selection and an empty argument array becomes null, so
        // an unfiltered load queries every bookmark.
        return new CursorLoader(
                requireContext(),
                ProviderContract.ShowBookmarks.CONTENT_URI,
                projection,
                TextUtils.isEmpty(predicate) ? null : predicate,
                predicateArgs != null && predicateArgs.length == 0 ? null : predicateArgs,
                sortOrder);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo abstractInfo) {
        // The activity adds its own items first; this fragment then adds the show menu only for
        // its own list.
        requireActivity().onCreateContextMenu(menu, v, abstractInfo);

        if (v != recyclerView) {
            return;
        }

        FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo =
                abstractInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo ?
                        (FlexibleRecyclerView.RecyclerContextMenuInfo) abstractInfo :
                        null;

        if (menuInfo == null) {
            return;
        }

        // Header and other non-show rows get no show menu.
        IFlexible listItem = adapter.getItem(menuInfo.position);
        if (!(listItem instanceof FavoriteShowItem)) {
            return;
        }

        // Shows dividers between the menu's groups.
        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuInflater menuInflater = requireActivity().getMenuInflater();
        menuInflater.inflate(R.menu.context_favorite_show, menu);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // onLoaderReset and onDestroy can leave the adapter null, so a late result is dropped
        // here.
        Cursor cursor = (Cursor) data;

        if (adapter == null) {
            return;
        }

        // When this check fails the cursor is not swapped in. refreshPending makes onUserVisibleHintChanged restart
        // loader 0 with the same FILTER the next time the fragment is reported visible.
        if (!getUserVisibleHint()) {
            refreshPending = true;
            return;
        }

        // The position is kept only once onAttached has installed the adapter and the adapter is
        // attached to a RecyclerView; the first load after a fresh start passes false.
        boolean keepPosition = adapterSet && adapter.getRecyclerView() != null;
        adapter.swapCursor(cursor, keepPosition);
    }

    @Override
    public void onAttached(FlexibleAdapter adapter) {
        // Ignores calls that arrive after onDestroy has cancelled the signal, and calls from any adapter
        // other than the current one.
        if (cancellationSignal.isCanceled() ||
                adapter != this.adapter) {
            return;
        }

        // Installs the adapter only when the list has none, which is the restore case, and applies
        // the saved state once before clearing it.
        if (recyclerView != null && !adapterSet) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(this.adapter);

                if (savedAdapterState != null) {
                    this.adapter.onRestoreInstanceState(savedAdapterState);
                    savedAdapterState = null;
                }
            }

            adapterSet = true;
        }

        if (emptyStateHelper == null && emptyView != null) {
            // Made once per view, because onDestroyView clears it.
            emptyStateHelper = new VisibilityBinder(this.adapter, emptyView, null, this);
        }

        if (callbacks != null) {
            // The host is told about this fragment on every accepted call.
            callbacks.registerFragment(this);
        }
    }

    @Override
    public void onActionClick(View view, int position) {
        if (callbacks == null ||
                adapter == null) {
            return;
        }

        FavoriteShowItem item = (FavoriteShowItem) FavoriteShowItem.class.cast(
                adapter.getItem(position));

        final long showId = item.getId();

        switch (view.getId()) {
            case R.id.auto_enqueue: {
                Bundle extras = new Bundle(2);
                extras.putLong("FAVORITE_SHOW_ID", item.getId());

                Long playlistId = item.getEnqueuePlaylistId();
                if (playlistId != null) {
                    extras.putLong("CURRENT_PLAYLIST_ID", playlistId);
                }

                PlaylistDialogFragment.PlaylistMembershipLoader task
                        = new PlaylistDialogFragment.PlaylistMembershipLoader(requireContext(), cancellationSignal);
                // The result comes back on the handler under the prepare-select-dialog step, and
                // the task stops once the shared signal is cancelled.
                task.setCallback(handler, PostExecuteStep.ON_POST_EXECUTE_PREPARE_SHOW_SELECT_PLAYLIST_DIALOG.ordinal());
                task.title = getText(R.string.title_auto_enqueue_playlist);
                task.extras = extras;
                task.execute(new Long[0]);

                break;
            }

            case R.id.subscribe: {
                // Requests the opposite of the current subscription state.
                callbacks.toggleSubscription(showId, !item.isSubscribed());
                break;
            }

            default: {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Writes the playlist id used for auto-enqueue into the bookmark; a null playlistId clears it,
     * which is the neutral-button case. The result arrives on the handler under the update step,
     * and new-episode notification is switched off for this write.
     */
    public final ProviderBatchOps.EpisodesNotifyTask updateFavoriteShow(long favoriteShowId, Long playlistId) {
        ContentValues values = new ContentValues(2);
        values.put(ShowBookmarkColumns._ID.columnName(), favoriteShowId);
        values.put(ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID.columnName(), playlistId);

        ProviderBatchOps.EpisodesNotifyTask task = new ProviderBatchOps.EpisodesNotifyTask(
                requireContext(), null, cancellationSignal);
        task.setCallback(handler, PostExecuteStep.ON_POST_EXECUTE_UPDATE_ENQUEUE_PLAYLIST_ID.ordinal());
        task.notifyNewEpisodes = false;

        return (ProviderBatchOps.EpisodesNotifyTask) task.execute(new ContentValues[]{values});
    }

    @Override
    public boolean onItemClick(View anchor, int position) {
        if (callbacks == null) {
            return false;
        }

        IFlexible listItem = adapter.getItem(position);

        if (!(listItem instanceof FavoriteShowItem)) {
            return false;
        }

        FavoriteShowItem favoriteShowItem = (FavoriteShowItem) listItem;

        String showId = favoriteShowItem.getShowId();
        String title = favoriteShowItem.values.getAsString(ShowBookmarkColumns.TITLE.columnName());
        CharSequence description = favoriteShowItem.getDescription();
        String djName = favoriteShowItem.values.getAsString(ShowBookmarkColumns.DJ_NAMES.columnName());

        // DJ names go to the host as a one-element array, or null when empty.
        String[] djs = TextUtils.isEmpty(djName) ? null : new String[]{djName};

        callbacks.showShowInfo(lastTouchPoint,
                showId,
                title,
                AppHelpers.toStringOrNull(description),
                djs);

        return true;
    }

    @Override
    public void onNewPlaylistRequested(PlaylistDialogFragment dialogFragment) {
        Parcelable extras = dialogFragment.getExtras();
        CharSequence title = getText(R.string.action_add);

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag("DIALOG");

        FragmentTransaction ft = fragmentManager.beginTransaction();
        {
            if (prev != null) {
                ft.remove(prev);
            }
            CreatePlaylistDialog newDialog = CreatePlaylistDialog.newInstance(title, extras);
            newDialog.show(ft, "DIALOG");
        }
    }

    @Override
    public void onPlaylistChosen(PlaylistDialogFragment dialog, long playlistId, int position) {
        Bundle extras = (Bundle) dialog.getExtras();
        long favoriteShowId = extras.getLong("FAVORITE_SHOW_ID");
        updateFavoriteShow(favoriteShowId, playlistId);
    }

    @Override
    public void onNeutralClick(PlaylistDialogFragment dialog) {
        Bundle extras = (Bundle) dialog.getExtras();
        long favoriteShowId = extras.getLong("FAVORITE_SHOW_ID");
        updateFavoriteShow(favoriteShowId, null);
    }

    @Override
    public void onCreatePlaylist(CreatePlaylistDialog dialog, CharSequence name, boolean disablePause) {
        ContentValues[] values = {
                ProviderBatchOps.ShowInsertTask.buildShowValues(name.toString(), Instant.now(), disablePause)
        };
        ProviderBatchOps.ShowInsertTask task = new ProviderBatchOps.ShowInsertTask(
                requireContext(), cancellationSignal, null);
        task.extras = dialog.getExtras();
        task.setCallback(handler, PostExecuteStep.ON_POST_EXECUTE_INSERT_PLAYLISTS.ordinal());

        task.execute(values);
    }

    /**
     * Needs recyclerView, so onDestroyView calls this before clearing it; removing a listener that
     * was never added has no effect.
     */
    public final void detachListeners(boolean saveState) {
        // Only a finished sequence stores the flag. onDestroyView passes false, so a view torn down early
        // still shows the sequence next time.
        if (saveState) {
            Context context = requireContext();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("_favorite_shows_subscription_sequence_started", true).apply();
        }

        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.removeOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        recyclerView.setOnCreateContextMenuListener(null);

        emptyStateHelper = null;
        emptyView = null;

        detachListeners(false);
        recyclerView.setAdapter(null);
        recyclerView.removeOnItemTouchListener(touchListener);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(null);
        }

        recyclerView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this every Callbacks use sees null and returns early, until the next onAttach.
        callbacks = null;
    }
}
