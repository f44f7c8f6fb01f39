/*
 * Shows the tracks of one Spotify playlist and lets the user filter, refresh, page through, play,
 * queue, copy and share them. Loader 0, keyed by the PLAYLIST_ID argument, fills
 * PlaylistQueueAdapter. Swipe and menu refresh restart that loader to force a network fetch from
 * offset 0, and endless scrolling moves its offset. Track actions go through withConnection, which
 * caches one app-remote connection in appRemote until onStop disconnects it, and refuses to
 * connect once onDestroyView has cancelled cancellationSignal. Adapter state is saved under
 * ADAPTER_STATE, held in savedAdapterState, and restored in onAttached when the recycler receives
 * the adapter.
 */
package app.playback;

import android.app.Activity;
import android.app.SearchManager;
import android.app.assist.AssistContent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;
import com.spotify.android.appremote.api.ConnectionParams;

import app.detail.ItemDetailFragment;

import app.json.SpotifyAuth;

import app.dialog2.HomePagesLoader;

import app.ui.listeners.NoOpInsetsListener;

import app.util2.DurationFormat;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;

import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;

import app.spotify.loader.PagedLoader;
import app.spotify.loader.PlaylistTracksLoader;

import app.ui.headers.StickyHeaderAdapter;

import app.util.AppHelpers;

import dialog.MessageDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjZip;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.items.IFlexible;
import util.ArrayUtils;

public final class SpotifyPlaylistFragment extends HomePagesLoader implements
        LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnChildScrollUpCallback,
        SearchView.OnQueryTextListener,
        FragmentCallbacks,
        FlexibleAdapter.EndlessScrollListener,
        FlexibleAdapter.OnItemClickListener,
        StickyHeaderAdapter.AttachListener,
        ItemDetailFragment.AnnotationClickListener {


    /**
     * Built by joining the simple class name and a suffix with a dot, giving
     * "SpotifyPlaylistFragment.DIALOG_GENERIC". showDialog uses it to find and replace a dialog
     * that is already showing.
     */
    public static final String GENERIC_DIALOG_TAG =
            TextUtils.join(".", new String[] {
                    SpotifyPlaylistFragment.class.getSimpleName(),
                    "DIALOG_GENERIC"});

    /**
     * Built the same way as the generic tag, giving "SpotifyPlaylistFragment.DIALOG_UPSELL".
     */
    public static final String UPSELL_DIALOG_TAG =
            TextUtils.join(".", new String[] {
                    SpotifyPlaylistFragment.class.getSimpleName(),
                    "DIALOG_UPSELL"});

    /**
     * Cancelled in onDestroyView and never reset. From then on, withConnection fails every
     * callback with OperationCanceledException instead of connecting.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    public SharedPreferences preferences;

    public PlaylistQueueAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Set to true the first time onAttached wires up this fragment's adapter, so that work runs
     * only once; the shown code never clears it.
     */
    public boolean recyclerAttached;
    /**
     * Holds the adapter bundle read in onCreate until onAttached restores it into the adapter and
     * sets it back to null.
     */
    public Bundle savedAdapterState;

    /**
     * Holds the live connection that withConnection reuses. onStop disconnects it and nulls it, so
     * the next track action connects again.
     */
    public SpotifyAppRemote appRemote;

    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Holds the parent fragment or activity that implements FilterListener, or null. When it is
     * null, the filter action view may always expand and collapse.
     */
    public FilterListener filterListener;

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Swipe-to-refresh may only start when the list cannot scroll further up; direction -1
        // checks upward scrolling.
        return recyclerView != null && recyclerView.canScrollVertically(-1);
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        // Loading is lazy: loader 0 is created only when the page becomes visible and no started
        // loader exists. The fragment arguments must contain PLAYLIST_ID.
        if (visible && getContext() != null) {
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            Loader loader = loaderManager.getLoader(0);
            if (loader == null || !loader.isStarted()) {
                Bundle args = new Bundle();
                args.putString("PLAYLIST_ID",
                        getArguments().getString("PLAYLIST_ID"));

                loaderManager.initLoader(0, args, this);
            }
        }

        if (visible && recyclerView != null) {
            ViewUtils.nudgeScrollBars(recyclerView);
        }
    }

    /**
     * Checks run in this order: after cancellation it fails at once; otherwise a cached connection
     * is reused; otherwise it connects with the auth view shown. The callback therefore receives
     * exactly one of onConnected or onFailure.
     */
    public final void withConnection(final Connector.ConnectionListener callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onFailure(new OperationCanceledException());
            return;
        }

        if (appRemote != null) {
            callback.onConnected(appRemote);
            return;
        }

        // Throws if the fragment is no longer attached.
        final Context context = requireContext();

        ConnectionParams connectionParams =
                SpotifyAuth.newConnectionParams()
                .showAuthView(true)
                .build();

        SpotifyAppRemote.connect(context, connectionParams, new Connector.ConnectionListener() {
            @Override
            public void onConnected(SpotifyAppRemote spotifyAppRemote) {
                // The connection is stored before the caller is notified, so later actions reuse
                // it rather than connecting again.
                appRemote = spotifyAppRemote;

                if (callback != null) {
                    callback.onConnected(spotifyAppRemote);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * The message is the first non-empty string of the localized message and toString(), falling
     * back to error_unknown, formatted into message_exception. For example, an exception with no
     * message but a toString of "java.io.IOException" shows that text.
     */
    public static int showErrorDialog(SpotifyPlaylistFragment fragment, Throwable exception) {
        return fragment.showDialog(
                fragment.getString(R.string.message_exception, Stream.of(new String[] {
                        exception.getLocalizedMessage(),
                        exception.toString()}).select(CharSequence.class)
                        .filterNot(TextUtils::isEmpty)
                        .findFirst()
                        .orElse(fragment.getText(R.string.error_unknown))),
                GENERIC_DIALOG_TAG,
                null);
    }

    /**
     * The removal of an earlier dialog with the same tag and the showing of the new one go through
     * one transaction, so only one dialog per tag exists. State loss is allowed, so this also
     * works after the fragment state has been saved; the return value is whatever
     * showAllowingStateLoss returns.
     */
    public final int showDialog(CharSequence message,
                                String tag,
                                CharSequence buttonLabel) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        return MessageDialogFragment.newInstanceWithButtons(
                getText(R.string.error_spotify_title), message,
                null, null, buttonLabel, null)
                .showAllowingStateLoss(ft, tag);
    }

    public final boolean copyWebUrl(HttpUrl url) {
        // Uses the application context, and returns false when no clipboard service is available.
        ClipboardManager clipboardManager = ContextCompat.getSystemService(requireContext().getApplicationContext(), ClipboardManager.class);
        if (clipboardManager == null) {
            return false;
        }

        // The URL is stored as a URI clip, with no label and no content resolver.
        clipboardManager.setPrimaryClip(ClipData.newUri(null, null, Uri.parse(
                url.toString())));

        return true;
    }

    /**
     * Returns the component that handled the custom tab, or null when the track has no "spotify"
     * URL.
     */
    public final ComponentName openWebPage(SpotifyAuth.JsonParsers.Track track) {
        HttpUrl externalUrl = track.externalUrls.get("spotify");
        if (externalUrl != null) {
            return AppHelpers.openCustomTab(requireContext(), Uri.parse(externalUrl.toString()));
        }

        return null;
    }

    public final void applyFilter(boolean isSearch) {
        final boolean isFiltered = adapter.hasFilter();

        // Swipe refresh is disabled for as long as a filter is active.
        swipeRefreshLayout.setEnabled(!isFiltered);

        if (isSearch) {
            // Only typed searches are debounced, and only when the resource value is non-zero and
            // a filter is set. Clearing the filter or filtering for other reasons runs at once;
            // for example, with a resource value of 0 every keystroke filters immediately.
            int debounceMillis = getResources().getInteger(R.integer.debounce_filter_items);
            if (debounceMillis != 0 && isFiltered) {
                adapter.filterItems(debounceMillis);
                return;
            }
        }

        adapter.filterItems();
    }

    /**
     * Implemented by the host. refreshPlaylist passes its requestedBySwipe value as fromIntent.
     * The expand and collapse results decide whether the filter action view may change state.
     */
    public interface FilterListener {
        void onRefreshRequested(boolean fromIntent);
        boolean onMenuItemActionCollapse(MenuItem mi);
        boolean onMenuItemActionExpand(MenuItem mi);
    }

    @Override
    public Loader<PagedLoader.PageCollection<SpotifyAuth.JsonParsers.TrackPage>> onCreateLoader(int id, Bundle args) {
        // The spinner is turned off again in onLoadFinished or onLoaderReset.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        Context context = requireContext();
        // The loader is built from the bundle; only PLAYLIST_ID is required. LOADER_FORCE_NETWORK
        // makes the fetch bypass the cache, and OFFSET and LIMIT are applied only when present.
        PlaylistTracksLoader loader = new PlaylistTracksLoader(context, false, preferences,
                        args.getString("PLAYLIST_ID"));

        if (args.getBoolean("LOADER_FORCE_NETWORK")) {
            loader.freshCacheControl = CacheControl.FORCE_NETWORK;
        }

        if (args.containsKey("OFFSET")) {
            final int offset = args.getInt("OFFSET");
            loader.setOffset(offset);
        }

        if (args.containsKey("LIMIT")) {
            final int limit = args.getInt("LIMIT");
            loader.setLimit(limit);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        PagedLoader.PageCollection data = (PagedLoader.PageCollection) result;

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (adapter != null) {
            if (data != null) {
                // The total from the page collection becomes the endless-scroll target, so loading
                // more stops once the adapter reaches that count.
                adapter.setEndlessTargetCount(data.getTotal());
            }

            // A null result still reaches setItems. The flag is true only when the adapter is
            // currently attached to a RecyclerView.
            adapter.setItems(data, adapter.getRecyclerView() != null);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (adapter == null) {
            return;
        }

        // A reset stops the spinner and empties the list, unless the adapter has already been
        // dropped in onDestroy.
        adapter.setItems(null, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is checked before the activity; the first one that implements
        // FilterListener wins, and the result is null if neither does.
        filterListener = Stream.of(new Object[] {getParentFragment(), getActivity()})
                .select(FilterListener.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Bundle retainedState = savedAdapterState;
            // Adapter state from the previous instance is kept here until onAttached can restore
            // it into the new adapter.
            savedAdapterState = savedInstanceState.getBundle("ADAPTER_STATE");
        }

        final Context context = requireContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        PlaylistQueueAdapter previousAdapter = adapter;
        // A new adapter is created in every onCreate with this fragment as its listener; onDestroy
        // removes the listener and drops the adapter.
        adapter = new PlaylistQueueAdapter(null, this, context);
        adapter.setDisplayHeadersAtStartUp(true);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter.removeListener(this);

        preferences = null;
        adapter = null;
    }

    @Override
    public void onSaveState(Bundle outState) {
        FragmentCallbacksKt.dispatchCreate(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_spotify_playlist,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // requireViewById throws if the layout lacks one of these ids.
        recyclerView = (RecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
        swipeRefreshLayout = (SwipeRefreshLayout) ViewCompat.requireViewById(view, R.id.swipe_refresh);
        ViewCompat.requireViewById(view, R.id.container).setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);

        final Context context = requireContext();
        final Resources resources = getResources();

        recyclerView.setHasFixedSize(true);

        recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));
        recyclerView.setOnCreateContextMenuListener(this);

        // The adapter is set here only on a fresh start. After recreation, onAttached sets it and
        // then restores savedAdapterState.
        if (savedInstanceState == null) {
            recyclerView.setAdapter(adapter);
            adapter.setStickyHeaders(false);

            if (adapter.hasFilter()) {
                applyFilter(false);
            }
        }

        final TypedValue tv = new TypedValue();
        // complexToFloat returns the number as written in the resource, not scaled to pixels; a
        // value of 8dp, for example, gives a spacing of 8 for track rows.
        resources.getValue(R.dimen.margin_dense, tv, true);

        final float dim = TypedValue.complexToFloat(tv.data);

        final FlexibleItemDecoration itemDecoration = new FlexibleItemDecoration(context);
        itemDecoration.addItemViewType(R.layout.item_spotify_playlist_track, (int) dim);
        itemDecoration.withEdge(true);
        recyclerView.addItemDecoration(itemDecoration);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The span lookup is installed only when the layout declares a GridLayoutManager; other
        // layout managers keep their defaults.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(
                    gridLayoutManager, adapter, true));
        }

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnChildScrollUpCallback(this);

        // If the page is already visible, loading starts now, because the visibility hint may not
        // change again.
        if (getUserVisibleHint()) {
            onUserVisibleHintChanged(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter writes into its own bundle, which is nested under ADAPTER_STATE and read
        // back in onCreate.
        Bundle adapterState = new Bundle();
        adapter.onSaveInstanceState(adapterState);
        outState.putBundle("ADAPTER_STATE", adapterState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this, every withConnection call fails at once, even while an app-remote connection
        // is still cached.
        cancellationSignal.cancel();

        swipeRefreshLayout.setOnRefreshListener(null);
        swipeRefreshLayout.setOnChildScrollUpCallback(null);
        swipeRefreshLayout = null;

        recyclerView.setAdapter(null);
        recyclerView.setOnCreateContextMenuListener(null);
        recyclerView = null;

        // The filter item's SearchView and expand listener are detached, so the menu stops
        // referring to the destroyed view and to this fragment.
        final Menu menu = optionsMenu;
        if (menu != null) {
            IntStream filterItemIds = IntStream.of(R.id.filter_home_spotify_playlist);
            IntFunction findItem = id -> menu.findItem(id);
            // Looks up each filter item in the menu, skipping ids that are not present.
            Iterator menuItems = new ObjFilter<>(new IntMapToObj<>(filterItemIds.iterator(), findItem), Predicate.Util.notNull());
            while (menuItems.hasNext()) {
                MenuItem mi = (MenuItem) menuItems.next();
                mi.setActionView(null);
                mi.setOnActionExpandListener(null);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        filterListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is stored even when the page is hidden, so onDestroyView can clear it later.
        // Hidden pages inflate nothing.
        optionsMenu = menu;

        if (!getUserVisibleHint()) {
            return;
        }

        MenuCompat.setGroupDividerEnabled(menu, true);

        inflater.inflate(R.menu.fragment_home_spotify_playlist, menu);

        final Context context = requireContext();

        AppHelpers.tintMenuForActionBar(context, menu, R.id.filter_home_spotify_playlist);

        MenuItem filter = menu.findItem(R.id.filter_home_spotify_playlist);
        filter.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return filterListener == null || filterListener.onMenuItemActionExpand(menuItem);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The filter is cleared and reapplied only if the host agrees to the collapse;
                // otherwise the filter stays in place.
                boolean wantsCollapse = filterListener == null || filterListener.onMenuItemActionCollapse(menuItem);
                if (wantsCollapse) {
                    adapter.setFilter(null);
                    applyFilter(false);
                }

                return wantsCollapse;
            }
        });

        // The menu resource must declare an appcompat SearchView as this item's action view, or
        // this cast fails.
        SearchView searchView = (SearchView) filter.getActionView();
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
        searchView.setQueryHint(getText(R.string.filter_playlist));
        searchView.setSubmitButtonEnabled(false);

        SearchManager searchManager = ContextCompat.getSystemService(context, SearchManager.class);
        if (searchManager != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(requireActivity().getComponentName()));
        }

        // An active filter is shown again after the menu is recreated. setQuery runs before the
        // listener is attached, so it does not trigger onQueryTextChange.
        if (adapter.hasFilter()) {
            filter.expandActionView();
            searchView.setQuery(adapter.getFilter(String.class), false);
        }

        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.spotify_playlist_open_web_page) {
            // Opens the playlist URI passed in the EXTERNAL_PLAYLIST_URI argument.
            AppHelpers.openCustomTab(requireContext(),
                    (Uri) getArguments().getParcelable("EXTERNAL_PLAYLIST_URI"));

            return true;
        }

        if (itemId == R.id.refresh_spotify_playlist) {
            refreshPlaylist(false);
            return true;
        }

        return false;
    }

    /**
     * Runs only while attached. Restarting loader 0 discards the current loader, and the copied
     * arguments force a network fetch starting from offset 0. The host is then notified, with
     * requestedBySwipe telling a swipe from the menu item apart.
     */
    public final void refreshPlaylist(boolean requestedBySwipe) {
        if (getContext() == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("PLAYLIST_ID",
                getArguments().getString("PLAYLIST_ID"));

        Bundle requestArgs = new Bundle(args);
        requestArgs.putBoolean("LOADER_FORCE_NETWORK", true);
        requestArgs.putInt("OFFSET", 0);

        LoaderManager.getInstance(this)
                .restartLoader(0, requestArgs, this);

        if (filterListener != null) {
            filterListener.onRefreshRequested(requestedBySwipe);
        }
    }

    @Override
    public void onRefresh() {
        refreshPlaylist(true);
    }

    @Override
    public void noMoreLoad(int newItemsSize) {
    }

    @Override
    public void onLoadMore(int lastPosition, int currentPage) {
        // The offset is the next page number times the adapter's itemCount. For example, with
        // currentPage 1 and an itemCount of 20, it becomes 2 × 20 = 40.
        final int page = currentPage + 1;

        LoaderManager lm = LoaderManager.getInstance(this);
        PlaylistTracksLoader loader = (PlaylistTracksLoader) lm.getLoader(0);
        if (loader == null) {
            return;
        }

        final int pageSize = adapter != null ? adapter.itemCount : 0;
        // A zero page size would give offset 0 and reload the first page, so it is skipped.
        if (pageSize == 0) {
            return;
        }

        // The loader reloads only if the offset actually changed and the loader is started.
        if (loader.setOffset(page * pageSize)) {
            if (loader.isStarted()) {
                loader.onForceLoad();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final Activity activity = requireActivity();
        // The activity's context items are added first; track items are added only for rows of
        // this list that hold an EpisodeListItem.
        activity.onCreateContextMenu(menu, v, menuInfo);
        MenuCompat.setGroupDividerEnabled(menu, true);

        if (v != recyclerView) {
            return;
        }

        if (adapter == null) {
            return;
        }

        FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo2 =
                (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo;
        IFlexible item = adapter.getItem(menuInfo2.position);
        if (!(item instanceof EpisodeListItem)) {
            return;
        }

        activity.getMenuInflater().inflate(R.menu.context_spotify_track, menu);

        final SpotifyAuth.JsonParsers.Track track = ((EpisodeListItem) item).episode;

        final Context context = requireContext();

        // The play group is enabled only when the Spotify app is installed.
        menu.setGroupEnabled(R.id.group_spotify_track_play, SpotifyAppRemote.isSpotifyInstalled(context));

        boolean hasTrackUrl = track.externalUrls.get("spotify") != null;
        menu.findItem(R.id.spotify_track_open_web_page).setEnabled(hasTrackUrl);
        menu.findItem(R.id.spotify_track_copy_web_url).setEnabled(hasTrackUrl);

        MenuItem copyCoverImageUrl = menu.findItem(R.id.spotify_track_copy_cover_image_url);
        // Copying the cover URL requires an album that has a cover image.
        copyCoverImageUrl.setEnabled(track.album != null && track.album.getCoverImage() != null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Hidden pages return false, so they do not act on a context menu opened on another page.
        if (!getUserVisibleHint()) {
            return false;
        }

        FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo =
                (FlexibleRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        // A missing menu info is treated as handled.
        if (menuInfo == null) {
            return true;
        }

        IFlexible listItem = this.adapter.getItem(menuInfo.position);
        if (!(listItem instanceof EpisodeListItem)) {
            return false;
        }

        final SpotifyAuth.JsonParsers.Track track =
                ((EpisodeListItem) listItem).episode;

        final int itemId = item.getItemId();
        // Play and queue both go through withConnection, and their callbacks get either the
        // connection or the failure.
        if (itemId == R.id.spotify_track_play) {
            withConnection(
                    new PlayTrackCallback(this, track));
            return true;
        }

        if (itemId == R.id.spotify_track_queue) {
            withConnection(
                    new ResponseHandler(this, track));
            return true;
        }

        if (itemId == R.id.spotify_track_open_web_page) {
            openWebPage(track);
            return true;
        }

        if (itemId == R.id.spotify_track_copy_web_url) {
            copyWebUrl(track.externalUrls.get("spotify"));

            return true;
        }

        if (itemId == R.id.spotify_track_copy_cover_image_url) {
            // Relies on the menu state, since this item is enabled only when the album has a cover
            // image.
            copyWebUrl(track.album.getCoverImage().url);

            return true;
        }

        if (itemId == R.id.spotify_track_share) {
            final Context context = requireContext();

            // The share text is built from an optional album name, an optional cover URL and a
            // comma-joined list of artist names.
            String albumName = track.album != null ? track.album.name : null;

            HttpUrl coverUrl = null;
            if (track.album != null && track.album.getCoverImage() != null) {
                coverUrl = track.album.getCoverImage().url;
            }

            // Artist names, without empty ones.
            Iterator artistNames = new ObjFilter<>(
                    new ObjMap<>(Stream.of(track.artists).iterator(), ItemUriExtractor.INSTANCE),
                    Predicate.Util.negate((Predicate<String>) TextUtils::isEmpty));
            List<Object> artistList = new ArrayList<>();
            while (artistNames.hasNext()) {
                artistList.add(artistNames.next());
            }
            String artists = TextUtils.join(", ", artistList);

            // There are ten labels in the same order as the ten values below, and they are zipped
            // by position. Reordering or adding to one list means changing the other the same way.
            Stream headersLabels = IntStream.of(
                    R.string.header_title,
                    R.string.header_album,
                    R.string.header_cover_image_url,
                    R.string.header_artist,
                    R.string.header_track_number,
                    R.string.header_disc_number,
                    R.string.header_duration,
                    R.string.header_explicit,
                    R.string.header_web_url,
                    R.string.header_preview_url)
                    .boxed();

            Stream headerValues = Stream.of(new Object[] {
                    track.name,
                    albumName,
                    coverUrl,
                    artists,
                    track.trackNumber,
                    track.discNumber,
                    DurationFormat.formatDuration(
                            track.duration,
                            DurationFormat.DurationStyle.LONG,
                            context),
                    track.explicit,
                    track.externalUrls.get("spotify"),
                    track.previewUrl
                    });

            // Pairs each header label with its value, one line per non-null result.
            Iterator headerValueTexts = new ObjMap<>(headerValues.iterator(), ToStringMapper.INSTANCE);
            Iterator labeledLines = new ObjZip<>(headersLabels.iterator(), headerValueTexts,
                    new LabeledTextFormatter(this));
            // Lines are joined with newlines; null results from the formatter are dropped before
            // joining.
            String shareText = TextUtils.join("\n",
                    (Iterable) Stream.of(new ObjFilter<>(labeledLines, Predicate.Util.notNull()))
                            .collect(Collectors.toList()));

            if (!TextUtils.isEmpty(shareText)) {
                Intent sendIntent = ArrayUtils.createIntent(
                        Intent.ACTION_SEND,
                        "text/plain",
                        android.content.Intent.EXTRA_TEXT, shareText);

                final PackageManager pm = requireContext().getPackageManager();

                // The chooser starts only when an activity can handle the send intent. A
                // SecurityException is swallowed, so a failed share does not crash the fragment.
                if (sendIntent.resolveActivity(pm) != null) {
                    Intent sendChooserIntent = Intent.createChooser(sendIntent, getText(R.string.title_share_via));
                    try {
                        if (sendChooserIntent.resolveActivity(pm) != null) {
                            startActivity(sendChooserIntent);
                        }
                    } catch (SecurityException ignored) {
                    }
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onAttached(FlexibleAdapter adapter) {
        // Attach events from other adapters are ignored. The work below runs once, guarded by
        // recyclerAttached.
        if (adapter != this.adapter) {
            return;
        }

        if (recyclerView != null && !recyclerAttached) {
            // The adapter is set here only when onViewCreated did not set it, which is the
            // recreation path. Saved state is restored once, the options menu is rebuilt, and any
            // active filter is reapplied.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(this.adapter);

                if (savedAdapterState != null) {
                    this.adapter.onRestoreInstanceState(savedAdapterState);
                    savedAdapterState = null;
                }

                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }

                if (this.adapter.hasFilter()) {
                    applyFilter(false);
                }
            }

            recyclerAttached = true;
        }
    }

    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        // The assist web URI is the default URL from the application's URL builder, not the
        // playlist's own URL.
        outContent.setWebUri(Uri.parse(WFMUApplication.newWfmuUrlBuilder().build().toString()));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is handled the same way as editing the text.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        final StickyHeaderAdapter adapter = this.adapter;
        if (adapter == null) {
            return false;
        }

        // The list is refiltered, with debounce, only when the text differs from the current
        // filter.
        if (adapter.hasNewFilter(newText)) {
            this.adapter.setFilter(newText);
            applyFilter(true);
        }

        return true;
    }

    @Override
    public boolean onItemClick(View view, int position) {
        IFlexible listItem = adapter.getItem(position);
        if (listItem instanceof EpisodeListItem) {
            // Tapping a track opens its web page when it has a "spotify" URL; the method returns
            // false in every case.
            openWebPage(((EpisodeListItem) listItem).episode);
        }

        return false;
    }

    @Override // from ItemDetailFragment.AnnotationClickListener
    public void onAnnotationClick(View annotationView) {
        // Opens the default Spotify web URL, whichever annotation was clicked.
        Uri webUriAsset =
                Uri.parse(SpotifyAuth.createSpotifyWebUrlBuilder().build().toString());

        AppHelpers.openCustomTab(requireContext(), webUriAsset);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The connection is dropped on every stop; the next track action connects again through
        // withConnection.
        if (appRemote != null) {
            SpotifyAppRemote.disconnect(appRemote);
            appRemote = null;
        }
    }
}
