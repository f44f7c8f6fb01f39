/*
 * Shows playlists as pages of a pager, with a search mode that lists the playlists holding
 * matching entries instead. onCreate builds the cursor adapter and registers a provider observer,
 * and onViewCreated binds the views and calls reloadPlaylists. That method either restarts the
 * PLAYLISTS loader at once or posts a LOAD_PLAYLIST_ENTRIES_NOW message to handler4, optionally
 * delayed. onLoadFinished swaps the cursor into the adapter, and adapterObserver then updates the
 * empty views and notifies sheetHost. Background tasks for creating, renaming, deleting, toggling
 * auto-download and finding the last played entry report back through handler4, using
 * PlaylistEvent ordinals as message codes.
 */
package app.actions;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.OperationCanceledException;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.collection.ArraySet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;
import com.annimon.stream.Stream;
import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.content.WFMUContentProvider;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import download.DownloadHelper;

import app.playlist3.ConfirmDeleteDialog;
import app.playlist3.CreatePlaylistDialog;
import app.playlist3.RenamePlaylistDialog;

import app.util.AppHelpers;

import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;

import app.feed.UriQueryLoader;

import app.archive.segments.ProviderBatchOps;

import app.episode.PlaybackStates;

import app.playlist4.PlaylistFragment;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import androidx.preference.PreferenceManager;

import app.player2.ShowDialogFragment;

import ui.statustoken.StatusToken;

import util.ArrayUtils;
import util.DownloadPermissions;

import task.ContextTask;

import app.util2.IndexChecks;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import org.threeten.bp.Instant;

/**
 * Serves as the loader callback for both list types, as the listener for the create, rename and
 * delete dialogs and for the search view's text, and as the shared-preference listener while the
 * fragment is resumed.
 */
public final class PlaylistsFragment extends PlaylistEntryFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, CreatePlaylistDialog.Listener,
        RenamePlaylistDialog.Listener, ConfirmDeleteDialog.Listener, SearchView.OnQueryTextListener,
        SharedPreferences.OnSharedPreferenceChangeListener, ShowDialogFragment.ActionListener {
    /**
     * Created in onCreate and set to null in onDestroy; methods below that use it without a null
     * check assume they run between those two calls.
     */
    public PlaylistCursorAdapter pagerAdapter;
    /**
     * Compared with each tab's tag in attachTabLayout to pick the tab that gets the playing icon;
     * while it is null, no tag compares equal.
     */
    public Long playingPlaylistId;
    /**
     * Set in onViewCreated and cleared in onDestroyView, together with the two empty views below;
     * onDestroyView dereferences all three, so it relies on onViewCreated having run.
     */
    public ViewPager2 viewPager;
    public EmptyFrameLayout filterEmptyView;
    public EmptyFrameLayout dataEmptyView;
    /**
     * Shared by the insert, delete and last-played tasks and checked in onLoadFinished; onDestroy
     * cancels it once, and a cancelled signal cannot be reset, so this instance stops loading for
     * good after that.
     */
    public final CancellationSignal cancellationSignal2 = new CancellationSignal();
    /**
     * Holds the single key QUERY_SEARCH; a null or empty value means search is off, and the whole
     * bundle is copied into the saved instance state.
     */
    public final Bundle searchBundle = new Bundle();
    /**
     * Receives messages whose what codes are PlaylistEvent ordinals, and dispatches them to
     * PlaylistMessageHandler; it also runs providerObserver's callbacks.
     */
    public final Handler handler4 = new Handler(new PlaylistMessageHandler(this));
    /**
     * Runs after every adapter change, including swapCursorWithQuery and the notifyDataSetChanged
     * issued while a deletion snackbar is shown.
     */
    public final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The adapter is set on the pager only when it is not already attached, so repeated
            // change notifications do not hand the pager the same adapter again.
            if (viewPager != null) {
                if (viewPager.getAdapter() != pagerAdapter) {
                    viewPager.setAdapter(pagerAdapter);
                }
            }

            // The two empty views never show together. With 0 pages and the query "jazz",
            // filterEmptyView is visible and dataEmptyView is gone; with 0 pages and no query, the
            // reverse holds. With any pages, both are gone.
            final int pageCount = pagerAdapter.getCount();
            if (filterEmptyView != null) {
                filterEmptyView.setVisibility(pageCount == 0 && isSearchActive()
                        ? View.VISIBLE : View.GONE);
            }
            // The sidebar is open only while at least one playlist page exists.
            setSidebarOpen(pagerAdapter != null && pagerAdapter.getCount() > 0);
            if (dataEmptyView != null) {
                dataEmptyView.setVisibility(pageCount == 0 && !isSearchActive()
                        ? View.VISIBLE : View.GONE);
            }
            setSidebarOpen(pagerAdapter != null && pagerAdapter.getCount() > 0);

            // sheetHost hears attached, shown and selected in this order so it can refresh for
            // whatever page the new data put in front.
            if (sheetHost != null) {
                sheetHost.onPlaylistAttached(PlaylistsFragment.this);
                sheetHost.onPlaylistShown(PlaylistsFragment.this);
                sheetHost.onPlaylistSelected(PlaylistsFragment.this);
            }
        }

        @Override
        public void onInvalidated() {
        }
    };
    /**
     * Keeps the search action view in step with the options menu and tells sheetHost when the
     * pager's scroll state or page changes.
     */
    public final ViewPager2.PageTrackingListener pageChangeListener = new ViewPager2.PageTrackingAdapter() {
        @Override
        public void onScrollStateTransition(int prevScrollState, int scrollState) {
            // Collapse the search action view if the options menu no longer has it
            final MenuItem searchItem = PlaylistsFragment.this.searchItem;
            final Menu contextMenu = optionsMenu;
            if (searchItem != null && contextMenu != null) {
                // The current options menu is checked to find out whether it still contains the
                // search item.
                final int itemId = searchItem.getItemId();
                final boolean hasItem = IntStream
                        .range(0, contextMenu.size())
                        .mapToObj(contextMenu::getItem)
                        .anyMatch(item -> item.getItemId() == itemId);
                // A menu without the search item, for example after the menu is rebuilt, would
                // otherwise leave an expanded search view with no menu item to collapse it.
                if (!hasItem) {
                    searchItem.collapseActionView();
                }
            }

            if (sheetHost != null) {
                sheetHost.onPlaylistShown(PlaylistsFragment.this);
                sheetHost.onPlaylistAttached(PlaylistsFragment.this);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (sheetHost != null) {
                sheetHost.onPlaylistAttached(PlaylistsFragment.this);
            }
        }
    };
    /**
     * Callbacks are dispatched on handler4. This means removeCallbacksAndMessages in onDestroyView also drops
     * change notifications that have not yet been delivered.
     */
    public final ContentObserver providerObserver = new ContentObserver(handler4) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The URI-less onChange above delegates here with null, so notifications that carry no
            // URI are ignored.
            if (uri == null) {
                return;
            }

            // The URI is classified through the provider's matcher; only the URI types at ordinals
            // 2 and 3 restart the last-played lookup, and any other match is ignored.
            int match = WFMUContentProvider.URI_MATCHER.match(uri);
            int ordinal = WFMUContentProvider.UriType.fromCode(match).ordinal();
            if (ordinal == 2 || ordinal == 3) {
                PlaylistsFragment.this.startLastPlayedLoad();
            }
        }
    };

    /**
     * Ordinals double as loader IDs, PLAYLISTS being 0 and PLAYLIST_ENTRIES 1; onCreateLoader maps
     * an ID back with values()[id], so reordering the constants changes which query each loader
     * runs.
     */
    public enum ListType {
        PLAYLISTS,
        PLAYLIST_ENTRIES
    }

    /**
     * Ordinals are the Message what codes posted to handler4 and set as task callback codes, so
     * reordering the constants changes which event each code means.
     */
    public enum PlaylistEvent {
        ON_LAST_UPDATED_PLAYLIST_QUERIED, // Called when the last updated playlist ID is queried
        LOAD_PLAYLIST_ENTRIES_NOW,
        ON_POST_DELETE_PLAYLISTS,
        ON_POST_INSERT_PLAYLISTS
    }

    @Override
    public int getActionMenuRes() {
        return R.menu.action_mode_playlist;
    }

    /**
     * Writes the AUTO_DOWNLOAD column for each (playlist ID, flag) pair in the background and
     * returns the IDs whose update touched exactly one row.
     */
    public static final class ToggleAutoDownloadTask extends ContextTask<Pair<Long, Boolean>, Void, long[]> {
        public ToggleAutoDownloadTask(Context context, ContentObserver observer) {
            super(context, null, null);
        }

        @Override
        public long[] doInBackground(Pair<Long, Boolean>... params) {
            Context context = getContext();
            // Without a context nothing is written and the result is null rather than an empty
            // array.
            if (context == null) {
                return null;
            }

            // Apply updates
            final ArraySet<Long> updatedIds =
                    new ArraySet<>(params.length);
            final ContentResolver cr = context.getContentResolver();
            for (Pair<Long, Boolean> op : params) {
                final long playlistId = op.first;
                final boolean autoDownload = op.second;

                final ContentValues values = new ContentValues(1);
                values.put(PlaylistColumns.AUTO_DOWNLOAD.columnName(),
                        autoDownload);

                // rowsUpdated stays 0 when the batch update throws, so a failed playlist is left
                // out of the result instead of ending the loop.
                int rowsUpdated = 0;
                try {
                    rowsUpdated = ProviderBatchOps.updateRecordsOfType(
                            cr, values, null /* selection */,
                            null /* selectionArgs */, observer,
                            playlistId);
                } catch (RemoteException | OperationApplicationException e) {
                    // Ignore
                }

                // Only a count of exactly 1 counts as success. For pairs (5,true) and (9,false)
                // where playlist 9 matches no row, the result is just [5].
                if (rowsUpdated == 1) {
                    updatedIds.add(playlistId);
                }
            }

            return Stream
                    .of(updatedIds)
                    .mapToLong(Long::longValue)
                    .toArray();
        }
    }

    /**
     * Binds the tabs to the pager only once the pager has an adapter, otherwise passes null, then
     * tags each tab with its playlist row ID for attachTabLayout to read. Returns true only when
     * at least one tab exists.
     */
    @Override
    public boolean shouldSelectTab(TabLayout tabs) {
        ViewPager2 mp = viewPager != null && viewPager.getAdapter() != null ? viewPager :
                null;
        tabs.setupWithViewPager(mp, false);

        // Tag each tab with its playlist ID
        final int tabCount = tabs.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // The tag is the value that attachTabLayout later unboxes as a Long, so each tab needs
            // a row ID here before icons are assigned.
            tab.setTag(pagerAdapter.getRowId(i));
        }

        // Load the last played playlist, if any.
        startLastPlayedLoad();

        return tabCount != 0;
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.title_navigation_queues);
    }

    /**
     * Inserts a playlist with the current instant as its creation date; because both loaders sort
     * by DATE_CREATED ascending, the new playlist becomes the last page. The outcome arrives on
     * handler4 as ON_POST_INSERT_PLAYLISTS.
     */
    @Override
    public void onCreatePlaylist(CreatePlaylistDialog dialog, CharSequence title,
                                 boolean autoDownload) {
        ProviderBatchOps.ShowInsertTask task =
                new ProviderBatchOps.ShowInsertTask(requireContext(), cancellationSignal2, null);
        task.setCallback(handler4, PlaylistEvent.ON_POST_INSERT_PLAYLISTS.ordinal());
        // Insert the Playlist record
        final ContentValues showValues =
                ProviderBatchOps.ShowInsertTask.buildShowValues(title.toString(),
                        Instant.now(), autoDownload);
        task.execute(new ContentValues[] {showValues});
    }

    /**
     * Passing a null cursor with the loader's ID lets the adapter drop the cursor of just that
     * list type; nothing happens once onDestroy has cleared the adapter.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (pagerAdapter != null) {
            pagerAdapter.swapCursorWithQuery(null, loader.getId(), null);
        }
    }

    /**
     * While playback is active the inherited tint is used; otherwise the theme's colorAccent is
     * returned. A null playback state is treated as state 0.
     */
    @Override
    public final ColorStateList getIconTint() {
        PlaybackStateCompat state = getPlaybackState();
        if (PlaybackStates.isPlaybackActive(state == null ? 0 : state.getState())) {
            return super.getIconTint();
        }
        final TypedArray a =
                requireContext().obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        try {
            return a.getColorStateList(0);
        } finally {
            // The TypedArray is recycled in finally so it is released even though the value is
            // returned from inside the try.
            a.recycle();
        }
    }

    /**
     * Only views whose parent is the pager itself, that is new pages, trigger a new insets pass,
     * so the fresh page receives the window insets.
     */
    @Override
    public void onChildViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        if (viewPager != null) {
            if (v.getParent() == viewPager) {
                viewPager.requestApplyInsets();
            }
        }
    }

    /**
     * Shows the current page's title, or no subtitle when no page fragment is showing.
     */
    @Override
    public CharSequence getSubtitle() {
        PlaylistFragment frag = getCurrentPageFragment();
        return frag == null ? null : frag.getTitle();
    }

    /**
     * The inherited handling gets the first chance; the current page fragment sees the intent only
     * if that declines it.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        if (super.handleIntent(intent)) {
            return true;
        }

        PlaylistFragment frag = getCurrentPageFragment();
        return frag != null && frag.handleIntent(intent);
    }

    @Override
    public void onChildFragmentDetached(FragmentManager fm, Fragment f) {
        // A detached page changes what the pager holds, so insets are applied again for the
        // remaining pages.
        if (f instanceof PlaylistFragment) {
            // Refresh window insets
            if (viewPager != null) {
                viewPager.requestApplyInsets();
            }
        }
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        if (pagerAdapter != null) {
            pagerAdapter.setUserVisible(visible);
        }
    }

    /**
     * The adapter and the observers are created here, before any view exists, so they outlive view
     * recreation and are released only in onDestroy.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        Context c = requireContext();

        // Configure the adapter
        pagerAdapter = new PlaylistCursorAdapter(getChildFragmentManager(), c);
        // The adapter starts with the fragment's current visibility hint; onUserVisibleHintChanged
        // keeps it updated.
        pagerAdapter.setUserVisible(getUserVisibleHint());
        pagerAdapter.registerDataSetObserver(adapterObserver);
        // Passing true also reports changes to URIs below the entries URI, which providerObserver
        // then filters by URI type.
        c.getContentResolver().registerContentObserver(
                ProviderContract.PlaylistEntries.CONTENT_URI, true,
                providerObserver);

        // QUERY_SEARCH matches the key that onSaveInstanceState copies from searchBundle.
        if (saved != null) {
            // Restore the last search query
            String query = saved.getString("QUERY_SEARCH");
            setSearchQuery(query);
        }

        // Menu creation is needed for search, new, rename, delete and the toggle items handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /**
     * Only a request from the page now in front starts playback; the URI is the playlists URI with
     * the ID appended, so ID 12 plays CONTENT_URI/12.
     */
    @Override
    public void onPlaylistPlayRequested(PlaylistFragment frag) {
        if (frag == getCurrentPageFragment()) {
            final long playlistId = frag.getPlaylistId();
            playUri(ContentUris.withAppendedId(ProviderContract.Playlists.CONTENT_URI,
                    playlistId));
        }
    }

    @Override
    public PlaylistFragment.StorageUsage getStorageUsage() {
        return PlaylistFragment.StorageUsage.NONE;
    }

    @Override
    public EnumSet<StatusToken> getStatusTokens() {
        return EnumSet.allOf(StatusToken.class);
    }

    /**
     * Three results: false when there is no adapter, null while the adapter has no primary item
     * yet, otherwise whether frag is that exact primary item.
     */
    @Override
    public Boolean isPrimary(PlaylistFragment frag) {
        if (pagerAdapter == null) {
            return false;
        }

        final Object primaryItem = pagerAdapter.primaryItem;
        return primaryItem == null ? null : (frag == primaryItem);
    }

    /**
     * The loader ID selects the list type; the search query from args matters only for
     * PLAYLIST_ENTRIES, and both lists are ordered by playlist creation date, oldest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String query = args == null ? null : args.getString("SEARCH_QUERY");
        final ListType listType = ListType.values()[id];
        final String[] projection;
        final String sortOrder = String.format("%1$s ASC",
                PlaylistColumns.DATE_CREATED.qualifiedName());
        Uri contentUri;
        String selection;
        String[] selectionArgs;

        switch (listType) {
            case PLAYLISTS:
                contentUri = ProviderContract.Playlists.CONTENT_URI;
                projection = Stream
                        .of(PlaylistColumns._ID, PlaylistColumns.TITLE, PlaylistColumns.AUTO_DOWNLOAD)
                        .map(PlaylistColumns::qualifiedName)
                        .toArray(String[]::new);
                // Hide the ad-hoc playlist unless it is visible
                final boolean includeAdHocPlaylist =
                        isAdHocPlaylistVisible();
                // The selection "IS NOT ?" with argument "0" drops only the playlist with ID 0,
                // the same ID passed to adHocPlaylistTitle in onPrepareOptionsMenu.
                selection = includeAdHocPlaylist ? null :
                        (String.format("%1$s IS NOT ?", PlaylistColumns._ID.qualifiedName()));
                selectionArgs = includeAdHocPlaylist ? null :
                        (new String[] { String.valueOf(0L) });
                break;
            case PLAYLIST_ENTRIES:
                // DISTINCT on the entry's playlist ID, aliased as _id, yields one row per playlist
                // that has matching entries, shaped like the PLAYLISTS rows so the adapter reads
                // both alike.
                contentUri = ProviderContract.PlaylistEntries.CONTENT_URI;
                projection = new String[] {
                        String.format("DISTINCT %1$s AS %2$s",
                                PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(),
                                PlaylistColumns._ID.columnName()),
                        PlaylistColumns.TITLE.qualifiedName(),
                };
                final Pair<String, String[]> pair =
                        PlaylistCursorAdapter.buildSearchArgs(query);
                selection = pair.first;
                selectionArgs = pair.second;
                break;
            // An ID outside the enum never gets here, because values()[id] has already thrown
            // ArrayIndexOutOfBoundsException.
            default:
                throw new IllegalArgumentException();
        }

        final UriQueryLoader l =
                new UriQueryLoader(requireContext(),
                        contentUri, projection, selection, selectionArgs, sortOrder);
        // The query is stored on the loader itself so onLoadFinished reports the query this cursor
        // was built for, even if the search text has changed meanwhile.
        final Bundle loaderArgs = new Bundle(1);
        loaderArgs.putString("SEARCH_QUERY", query);
        l.savedState = loaderArgs;
        return l;
    }

    /**
     * Pages attached off-screen are ignored; only the page in front updates the sheet.
     */
    @Override
    public void onPageAttached(PlaylistFragment frag) {
        if (sheetHost != null && frag == getCurrentPageFragment()) {
            sheetHost.onPlaylistAttached(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so the page listener can check whether the search item is still present and so
        // onDestroyView can detach the search action view.
        this.optionsMenu = menu;
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.fragment_navigation_playlists, menu);

        Context context = requireContext();

        AppHelpers.tintMenuForActionBar(context, menu,
                R.id.search,
                R.id.new_playlist);

        // Search action view
        final MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setActiveMenuItem(null);

                searchBundle.putString("QUERY_SEARCH", null);
                reloadPlaylists(false);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                PlaylistsFragment.this
                        .onMenuItemActionExpand(item);
                return true;
            }
        });

        SearchView searchView =
                (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // The IME shows a search action and filter-style text input, and without a submit
            // button only typing drives the search.
            searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchView.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_FILTER);
            searchView.setQueryHint(getText(R.string.search_playlists));
            searchView.setSubmitButtonEnabled(false);
            final SearchManager searchManager =
                    ContextCompat.getSystemService(context,
                            SearchManager.class);
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(
                        requireActivity().getComponentName()));
            }

            // Set the last search query
            String query = getSearchQuery();
            if (!TextUtils.isEmpty(query)) {
                searchItem.expandActionView();
                searchView.setQuery(query, false);
            }

            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        return inflater.inflate(R.layout.fragment_navigation_playlists,
                parent, false);
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops the tasks and makes any later onLoadFinished return early, before
        // the adapter is set to null below.
        super.onDestroy();

        // Cancel queries
        cancellationSignal2.cancel();

        requireContext().getContentResolver().unregisterContentObserver(providerObserver);

        pagerAdapter.unregisterDataSetObserver(adapterObserver);
        pagerAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping queued messages, including a debounced entry load and pending observer
        // callbacks, keeps them from running after the views are released.
        handler4.removeCallbacksAndMessages(null);

        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager = null;

        dataEmptyView.setOnInteractionListener(null);
        dataEmptyView = null;
        filterEmptyView = null;

        // Removing the search item's action view and expand listener keeps the menu from holding
        // the SearchView, and stops a later collapse from calling reloadPlaylists without a view.
        final Menu menu = optionsMenu;
        if (menu != null) {
            IntStream
                    .of(R.id.search)
                    .mapToObj(menu::findItem)
                    .filter(item -> item != null)
                    .forEach(item -> {
                        item.setActionView(null);
                        item.setOnActionExpandListener(null);
                    });
        }
    }

    @Override
    public CharSequence getSheetTitle() {
        return getText(R.string.description_play_episode);
    }

    /**
     * Puts the playing icon on the tab whose tag equals playingPlaylistId and clears the icon on
     * all other tabs; nothing happens when there are no tabs.
     */
    @Override
    public void attachTabLayout(TabLayout tabs) {
        final int tabCount = tabs.getTabCount();
        if (tabCount == 0) {
            return;
        }

        // Assign playing playlist icon
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // The tag is unboxed, so every tab needs a non-null Long tag, as set in
            // shouldSelectTab.
            if (Objects.equals((long) (Long) tab.getTag(), playingPlaylistId)) {
                tab.setIcon(R.drawable.ic_volume_up_black_24dp);
            } else {
                tab.setIcon(null);
            }
        }
    }

    /**
     * {@link RenamePlaylistDialog.Listener}
     */
    @Override
    public void onRename(RenamePlaylistDialog dialog, CharSequence text) {
        Context context = getContext();
        new RenamePlaylistDialog.RenameTask(context, null)
                .execute(
                        Pair.create(
                                ((Bundle) dialog.getArguments().getParcelable("EXTRAS"))
                                        .getLong("PLAYLIST_ID"),
                                text.toString()));
    }

    /**
     * The floating button starts playback from the first entry of the page in front and does
     * nothing when no page is showing.
     */
    @Override
    public void attachFab(FloatingActionButton fab) {
        PlaylistFragment fragment = getCurrentPageFragment();
        if (fragment != null) {
            fragment.playFirstEntry();
        }
    }

    /**
     * All three dialogs share the tag NAVIGATION_DIALOG, and a previous dialog with that tag is
     * removed in the same transaction, so at most one is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_playlist: {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft =
                        fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("NAVIGATION_DIALOG");
                if (prev != null) {
                    ft.remove(prev);
                }

                // The pager position is checked by IndexChecks against 0 and the page count before
                // it is used to read the row.
                final int tabIndex = viewPager.getCurrentItem();
                IndexChecks.checkIndex(tabIndex, 0, pagerAdapter.getCount());

                long playlistId = pagerAdapter.getRowId(tabIndex);
                Bundle extras = ArrayUtils.bundleOf(1,
                        "PLAYLIST_ID", playlistId);
                Bundle args = new Bundle(1);
                args.putParcelable("EXTRAS", extras);
                // Create the dialog
                ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
                dialog.setArguments(args);
                dialog.show(ft, "NAVIGATION_DIALOG");
                return true;
            }
            case R.id.new_playlist:
                showNewPlaylistDialog();
                return true;
            case R.id.rename_playlist: {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft =
                        fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("NAVIGATION_DIALOG");
                if (prev != null) {
                    ft.remove(prev);
                }

                final int tabIndex = viewPager.getCurrentItem();
                IndexChecks.checkIndex(tabIndex, 0, pagerAdapter.getCount());

                long playlistId = pagerAdapter.getRowId(tabIndex);
                CharSequence title = pagerAdapter.getPageTitle(tabIndex);
                Bundle extras = ArrayUtils.bundleOf(1,
                        "PLAYLIST_ID", playlistId);
                // A null page title leaves INPUT_TEXT out of the arguments instead of storing the
                // text "null".
                String inputText = Objects.toString(title, null);
                Bundle args = new Bundle(2);
                if (inputText != null) {
                    args.putCharSequence("INPUT_TEXT", inputText);
                }
                args.putParcelable("EXTRAS", extras);
                // Show the dialog
                RenamePlaylistDialog dialog = new RenamePlaylistDialog();
                dialog.setArguments(args);
                dialog.show(ft, "NAVIGATION_DIALOG");
                return true;
            }
            case R.id.toggle_auto_download_playlist: {
                final int tabIndex = viewPager.getCurrentItem();
                IndexChecks.checkIndex(tabIndex, 0, pagerAdapter.getCount());

                long playlistId = pagerAdapter.getRowId(tabIndex);
                // The stored flag is unboxed and inverted, so the menu always writes the opposite
                // of the current page's value.
                Boolean autoDownload = pagerAdapter.isAutoDownload(tabIndex);
                autoDownload = !autoDownload;

                // Storage permission is requested only when turning auto-download on; turning it
                // off never prompts.
                if (autoDownload) {
                    FragmentActivity a = requireActivity();
                    if (!DownloadHelper.EnqueueDownloadsTask.hasStoragePermissions(a)) {
                        // nextInt(0xFFFF) yields 0 to 65534, which fits the 16 bits that
                        // permission request codes are limited to.
                        final int requestCode =
                                new Random().nextInt(0xFFFF);
                        // The receiver is keyed by request code and playlist ID and listens for
                        // MainActivity.ACTION_PERMISSIONS_RESULT. The new state is still written below
                        // whether or not permission is granted.
                        PendingActionReceiver r =
                                new PendingActionReceiver(this, requestCode,
                                        playlistId);
                        LocalBroadcastManager.getInstance(a)
                                .registerReceiver(r,
                                        new IntentFilter(
                                                MainActivity.ACTION_PERMISSIONS_RESULT));
                        ActivityCompat.requestPermissions(a,
                                DownloadPermissions.PERMISSIONS, requestCode);
                    }
                }

                // The inverted flag is written at once; the permission request above does not
                // delay or block it.
                setAutoDownload(playlistId, autoDownload);
                return true;
            }
            case R.id.toggle_visibility_playlist_ad_hoc: {
                boolean visible = !isAdHocPlaylistVisible();
                Context c = requireContext();
                // Nothing reloads here. The write reaches onSharedPreferenceChanged, which reloads
                // the list, but only while the listener registered in onResume is active, that is until
                // onPause.
                PreferenceManager.getDefaultSharedPreferences(c)
                        .edit()
                        .putBoolean("show_ad_hoc_playlist", visible)
                        .apply();
                return true;
            }
        }

        return false;
    }

    /**
     * Without a search the PLAYLISTS loader restarts at once; with one, a
     * LOAD_PLAYLIST_ENTRIES_NOW message carrying the query goes to handler4, delayed by the
     * debounce resource when withDebounce is set and that value is non-zero.
     */
    public final void reloadPlaylists(boolean withDebounce) {
        final boolean searchEnabled = isSearchActive();
        final String filterText = getSearchQuery();

        // Always clear any pending message to load entries
        handler4.removeMessages(PlaylistEvent.LOAD_PLAYLIST_ENTRIES_NOW.ordinal());

        switch (searchEnabled ? ListType.PLAYLIST_ENTRIES : ListType.PLAYLISTS) {
            case PLAYLISTS:
                LoaderManager.getInstance(this)
                        .restartLoader(ListType.PLAYLISTS.ordinal(), null,
                                this);
                break;
            case PLAYLIST_ENTRIES:
                final Message m =
                        handler4.obtainMessage(PlaylistEvent.LOAD_PLAYLIST_ENTRIES_NOW.ordinal(), filterText);
                if (withDebounce) {
                    final int debounce = getResources().getInteger(R.integer.debounce_filter_items);
                    if (debounce != 0) {
                        // The message target is handler4, so the delayed send reuses the message
                        // already built, and break skips the immediate send below.
                        m.getTarget().sendMessageDelayed(m, debounce);
                        break;
                    }
                }
                m.sendToTarget();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Returns null when there is no pager, no adapter or no pages, or when the pager's position is
     * outside the page range.
     */
    public final PlaylistFragment getCurrentPageFragment() {
        if (viewPager == null || pagerAdapter == null || pagerAdapter.getCount() == 0) {
            return null;
        }
        final int index = viewPager.getCurrentItem();
        return index >= 0 && index < pagerAdapter.getCount() ? ((PlaylistFragment) pagerAdapter.getFragment(index)) : null;
    }

    @Override
    public void onPause() {
        super.onPause();

        Context c = requireContext();

        // Paired with the registration in onResume, so preference changes reload the list only
        // while the fragment is resumed.
        PreferenceManager.getDefaultSharedPreferences(c)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public final String getSearchQuery() {
        return searchBundle.getString("QUERY_SEARCH");
    }

    @Override
    public void onPlaylistBound(PlaylistFragment frag) {
        if (sheetHost != null && frag == getCurrentPageFragment()) {
            sheetHost.onPlaylistShown(this);
        }
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        super.onPlaybackStateUpdated(state);
        if (sheetHost != null) {
            sheetHost.onPlaylistShown(this);
            sheetHost.onPlaylistSelected(this);
        }
    }

    /**
     * An empty string counts the same as null, so a blank search shows the plain playlist list.
     */
    public final boolean isSearchActive() {
        return !TextUtils.isEmpty(getSearchQuery());
    }

    /**
     * getCurrentPageFragment is dereferenced only after isActive returned true, and isActive
     * already requires that fragment to be non-null.
     */
    @Override
    public int getSelectedTab() {
        return isActive() && getCurrentPageFragment().searchItem != null ?
                R.drawable.ic_volume_up_black_24dp : 0;
    }

    /**
     * Playlist row ID 0 and a missing page both disable the manage and auto-download groups. A
     * front page with ID 0 gets disabled groups and the enable-auto-download title.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Get the current active playlist
        final Long playlistId;
        final int tabIndex = viewPager.getCurrentItem();
        if (tabIndex >= 0 && tabIndex < pagerAdapter.getCount()) {
            playlistId =
                    pagerAdapter.getRowId(tabIndex);
        } else {
            playlistId = null;
        }
        final boolean modifiersEnabled = playlistId != null &&
                playlistId != 0L;
        IntStream.of(
                R.id.group_editable_manage,
                R.id.group_editable_auto_download)
                .forEach(groupId -> menu.setGroupEnabled(groupId, modifiersEnabled));

        // Custom titles
        Boolean autoDownload = !modifiersEnabled ? null :
                pagerAdapter.isAutoDownload(tabIndex);
        menu
                .findItem(R.id.toggle_auto_download_playlist)
                .setTitle(getText(autoDownload != null && autoDownload ?
                        R.string.title_disable_auto_download :
                        R.string.title_enable_auto_download));

        // The toggle's title names the playlist with ID 0 and reads as hide while it is listed,
        // show while it is hidden.
        boolean adHocVisible = isAdHocPlaylistVisible();
        menu
                .findItem(R.id.toggle_visibility_playlist_ad_hoc)
                .setTitle(getString(
                        adHocVisible ?
                                R.string.title_format_hide_playlist :
                                R.string.title_format_show_playlist,
                        PlaylistFragment.adHocPlaylistTitle(getResources(), 0L)));
    }

    /**
     * With no stored value the playlist with ID 0 is shown, which also makes onCreateLoader drop
     * the ID filter.
     */
    public final boolean isAdHocPlaylistVisible() {
        Context context = requireContext();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("show_ad_hoc_playlist", true);
    }

    /**
     * Prefers the current page's anchor and falls back to the inherited anchor when no page exists
     * or the page has none.
     */
    @Override
    public View getAnchorView() {
        PlaylistFragment frag = getCurrentPageFragment();
        View anchor = frag == null ? null : frag.getAnchorView();
        if (anchor == null) {
            anchor = super.getAnchorView();
        }
        return anchor;
    }

    /**
     * Starts a task for one playlist and returns it; the new flag is written in the background,
     * and the returned IDs are not used here.
     */
    public final ToggleAutoDownloadTask setAutoDownload(long playlistId,
                                                        boolean autoDownload) {
        // Set the new state
        return (ToggleAutoDownloadTask) new ToggleAutoDownloadTask(requireContext(), null)
                .execute(Pair.<Long, Boolean>create(playlistId, autoDownload));
    }

    /**
     * Stores the query as given; null or an empty string turns search off for isSearchActive.
     */
    public final void setSearchQuery(String query) {
        searchBundle.putString("QUERY_SEARCH", query);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context c = requireContext();

        // Registered here and removed in onPause, so the preference listener is live only while
        // the fragment is resumed.
        PreferenceManager.getDefaultSharedPreferences(c)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Builds the create dialog and shows it under NAVIGATION_DIALOG after removing any dialog
     * already using that tag.
     */
    public final void showNewPlaylistDialog() {
        // Show the dialog
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft =
                fm.beginTransaction();
        DialogFragment dialog = CreatePlaylistDialog.newInstance(null, null);
        Fragment prev = fm.findFragmentByTag("NAVIGATION_DIALOG");
        if (prev != null) {
            ft.remove(prev);
        }
        dialog.show(ft, "NAVIGATION_DIALOG");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the search query is saved. onCreate reads it back under the same key.
        outState.putAll(searchBundle);
    }

    /**
     * Each call starts a new task that shares cancellationSignal2, so all of them stop once onDestroy
     * cancels it.
     */
    public final LastPlayedLoader startLastPlayedLoad() {
        LastPlayedLoader loader = new LastPlayedLoader(requireContext(),
                cancellationSignal2);
        // The last played playlist comes back on handler4 as ON_LAST_UPDATED_PLAYLIST_QUERIED.
        loader.setCallback(handler4, PlaylistEvent.ON_LAST_UPDATED_PLAYLIST_QUERIED.ordinal());
        return (LastPlayedLoader) loader.execute();
    }

    /**
     * Binds the pager and both empty views, wires listeners, then loads; the load comes last so
     * its result finds the views and the page listener in place.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = ViewCompat.requireViewById(view, R.id.pager);
        filterEmptyView = ViewCompat.requireViewById(view, R.id.empty_filter);
        dataEmptyView = ViewCompat.requireViewById(view, R.id.empty_data);

        view.setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);

        // Both empty views take the window insets as padding through InsetsPaddingListener.
        dataEmptyView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);
        filterEmptyView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);

        viewPager.addOnPageChangeListener(pageChangeListener);
        // The no-data empty view opens the new playlist flow when touched.
        dataEmptyView.setOnInteractionListener(new NewPlaylistClickListener(this));

        // The first load runs without debounce, and picks the search or plain list depending on
        // any query restored in onCreate.
        reloadPlaylists(false);
    }

    @Override
    public void populateEmptyState(PlaylistFragment frag, EmptyFrameLayout empty) {
        // Each page's empty view shows the playlist headline and subhead, and its interaction goes
        // to ArchiveScheduleListener.
        empty.setImageResource(0);
        empty.setHeadlineText(R.string.empty_data_playlist_headline);
        empty.setSubheadText(R.string.empty_data_playlist_subhead);
        empty.setOnInteractionListener(
                new ArchiveScheduleListener(PlaylistsFragment.this));
    }

    /**
     * Submitting runs the same path as typing; returning true tells SearchView the submit was
     * handled, so it does not launch its own search.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        onQueryTextChange(query);
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the ad-hoc visibility key reloads, because onCreateLoader reads it to build the
        // PLAYLISTS selection.
        if ("show_ad_hoc_playlist".equals(key)) {
            reloadPlaylists(false);
        }
    }

    /**
     * Text is trimmed and lowercased in the default locale, and empty becomes null. "  Jazz "
     * becomes "jazz", and if "jazz" is already stored nothing reloads; otherwise the query is
     * stored and a debounced reload follows.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        newText = newText.trim().toLowerCase(Locale.getDefault());
        if (TextUtils.isEmpty(newText)) {
            newText = null;
        }
        final String original =
                newText == null ? null :
                        (newText.trim().toLowerCase(Locale.getDefault()));
        if (!AppHelpers.stringsMatchIgnoreCase(original,
                getSearchQuery())) {
            // Search
            setSearchQuery(newText);
            reloadPlaylists(true);
        }
        return true;
    }

    @Override
    public boolean isActive() {
        // The pager must be idle (scroll state 0) and hold at least one page before the current
        // page and the inherited check are asked.
        if (viewPager == null || viewPager.getScrollState() != 0 ||
                pagerAdapter == null || pagerAdapter.getCount() <= 0) {
            return false;
        }
        PlaylistFragment frag = getCurrentPageFragment();
        return frag != null &&
                frag.shouldRetainState() &&
                super.isActive();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cursors arriving after onDestroy has cancelled the shared signal are dropped, because
        // pagerAdapter has been set to null by then.
        if (cancellationSignal2.isCanceled()) {
            return;
        }

        UriQueryLoader l = (UriQueryLoader) loader;
        final int loaderId = loader.getId();
        // The query comes from the loader's saved arguments, so the adapter learns which search
        // this cursor answers.
        final Bundle args = (Bundle) l.savedState;
        final String query = args.getString("SEARCH_QUERY");

        // Passing the loader ID tells the adapter whether these rows came from the plain list or
        // the search.
        pagerAdapter.swapCursorWithQuery(data, loaderId, query);

        // Destroy unused loader(s)
        final LoaderManager lm = LoaderManager.getInstance(this);
        // Each list-type ordinal is a loader ID; the ones not matching the loader that just
        // finished are destroyed, so switching between search and plain mode leaves a single live
        // loader.
        Stream
                .of(ListType.values())
                .mapToInt(Enum::ordinal)
                .filterNot(new EqualsIntPredicate(loaderId))
                .forEach(lm::destroyLoader);
    }

    /**
     * {@link ConfirmDeleteDialog.Listener}
     */
    @Override
    public void onConfirm(ConfirmDeleteDialog dialog) {
        // Get the deleted playlist ID
        final long playlistId = ((Bundle) dialog.getArguments().getParcelable("EXTRAS"))
                .getLong("PLAYLIST_ID");

        // Delete the Playlist record once the snackbar is dismissed. The snackbar action
        // allows the operation to be undone.
        final View convertView = getAnchorView();
        // Without an anchor view no snackbar appears and no delete is started, so confirming the
        // dialog then has no effect.
        if (convertView != null) {
            final Snackbar sb = ArrayUtils.makeSnackbar(convertView,
                    R.string.snackbar_playlist_deleted,
                    convertView, -1);
            // The undo action is handled by RemoveEntryClickListener with this fragment and the
            // playlist ID.
            sb.setAction(R.string.action_undo,
                    new RemoveEntryClickListener(this, playlistId));
            sb.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    Context context =
                            PlaylistsFragment.this.getContext();
                    // The delete runs only when the snackbar is dismissed other than by its undo
                    // action, and only if getContext() still returns a context. The result is posted as
                    // ON_POST_DELETE_PLAYLISTS.
                    if (context != null && event != DISMISS_EVENT_ACTION) {
                        // Delete the Playlist
                        ProviderBatchOps.BookmarkLookupTask task =
                                new ProviderBatchOps.BookmarkLookupTask(context, null, cancellationSignal2);
                        task.setCallback(handler4, PlaylistEvent.ON_POST_DELETE_PLAYLISTS.ordinal());
                        task.execute(new Long[] {playlistId});
                    }
                }

                // Adding the ID to the adapter's selectedIds and notifying it runs
                // adapterObserver, which updates the empty views and sheetHost for the changed
                // pages.
                @Override
                public void onShown(Snackbar transientBottomBar) {
                    // Hide the playlist while the snackbar is shown
                    pagerAdapter.selectedIds.addAll(
                            LongStream.of(new long[] {playlistId}).boxed().toList());
                    pagerAdapter.notifyDataSetChanged();
                }
            });
            // Shown through ArrayUtils with the bottom system inset view ID and the value 80.
            ArrayUtils.showSnackbar(sb, R.id.system_window_inset_bottom, sb, 80);
        }
    }

    /**
     * The action-mode callbacks here do nothing: creation always succeeds, item clicks are not
     * handled, and selection and dragging are reported as disabled.
     */
    @Override
    public boolean onCreateActionMode(PlaylistFragment fragment, ActionMode callback,
                                      Menu menu, long[] selectedIds) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(PlaylistFragment fragment, ActionMode callback,
                                       MenuItem item, long[] selectedIds) {
        return false;
    }

    @Override
    public void onDestroyActionMode(PlaylistFragment fragment, ActionMode callback) {

    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public boolean isDragEnabled() {
        return false;
    }

    @Override
    public void onPrepareActionMode(PlaylistFragment fragment, ActionMode callback,
                                    Menu menu, long[] selectedIds) {
    }

    @Override
    public boolean shouldRetainSelection() {
        return true;
    }

    /**
     * Finds the most recently played playlist entry in the background, delivers a LastPlayedResult
     * through the task callback and returns that entry's playlist ID.
     */
    public static final class LastPlayedLoader extends ContextTask<Void, Void, Long> {
        /**
         * Passed through unchanged into each LastPlayedResult.
         */
        public Parcelable extras;

        public static final class LastPlayedResult {
            public final Long playlistId;
            public final Parcelable extras;

            /**
             * Keeps only the playlist ID and extras; the entry ID and title are accepted but not
             * stored.
             */
            public LastPlayedResult(Long playingPlaylistId, Long playingEntryId, String entryTitle, Parcelable extras) {
                this.playlistId = playingPlaylistId;
                this.extras = extras;
            }

        }

        public LastPlayedLoader(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
        }

        @Override
        public Long doInBackground(Void... voids) {
            Context context = getContext();
            if (context == null) return null;

            final PlaylistEntryColumns[] columns = {
                    PlaylistEntryColumns._ID,
                    PlaylistEntryColumns.PLAYLIST_ID,
                    PlaylistEntryColumns.TITLE
            };
            String[] projection =
                    Stream
                            .of(columns)
                            .map(PlaylistEntryColumns::qualifiedName)
                            .toArray(String[]::new);
            // Entries that were never played have a null DATE_PLAYED and are excluded.
            String selection =
                    String.format("%s IS NOT NULL",
                            PlaylistEntryColumns.DATE_PLAYED.columnName());
            // LIMIT 1 is added to the sort order, so the provider returns at most the single
            // latest row: of entries played at times t1 < t2, only the t2 row.
            String orderBy = String.format("%s DESC LIMIT 1",
                    PlaylistEntryColumns.DATE_PLAYED.columnName());
            LastPlayedResult result;
            Long playingPlaylistId = null;
            Long playingEntryId = null;
            String entryTitle = null;
            try (Cursor cursor = context.getContentResolver()
                    .query(ProviderContract.PlaylistEntries.CONTENT_URI,
                            projection, selection, null /* selectionArgs */, orderBy, cancellationSignal)) {
                // A null cursor returns before anything is delivered; an empty cursor instead
                // delivers a result whose playlist ID is null.
                if (cursor == null) {
                    return null;
                } else if (cursor.moveToFirst()) {
                    playingPlaylistId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(PlaylistEntryColumns.PLAYLIST_ID.columnName()));
                    playingEntryId = cursor.getLong(cursor.getColumnIndexOrThrow(PlaylistEntryColumns._ID.columnName()));
                    entryTitle = cursor.getString(
                            cursor.getColumnIndexOrThrow(PlaylistEntryColumns.TITLE.columnName()));
                }
            } catch (OperationCanceledException e) {
                // A cancelled query returns null without delivering a result.
                return null;
            }

            result = new LastPlayedResult(playingPlaylistId, playingEntryId, entryTitle, extras);
            // The result goes through deliverResult to the callback handler set by
            // startLastPlayedLoad, and the playlist ID is also returned.
            deliverResult(result, 0, 0);
            return playingPlaylistId;
        }
    }
}
