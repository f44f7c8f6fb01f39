/*
 * Shows favorites as three swipeable pages (shows, episodes, segments) in a pager and filters all
 * of them from a toolbar search box. Typed text is trimmed, lowercased and stored in searchState,
 * then scheduleSearch posts it to searchHandler; SearchMessageHandler later sets it as the
 * adapter's filter and refreshes the pages. Menu, assist and subtitle requests are forwarded to
 * whichever page is current, while episode, show and bookmark actions from the pages are routed to
 * the AbstractPlaylistFragment helpers. onCreate must build pagerAdapter before onViewCreated
 * attaches it, and onDestroyView cancels cancellationSignal so searches queued after the view is
 * gone are dropped.
 */
package app.favorites4;

import android.app.Activity;
import android.app.SearchManager;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;
import com.google.android.material.tabs.TabLayout;

import app.archive.segments.ProviderBatchOps;
import app.dialog2.CarouselAdapter;
import app.episodes2.FavoriteEpisodesFragment;
import app.favorites2.FavoriteSegmentsFragment;
import app.favorites3.FavoriteShowAdapter;
import app.favorites3.FavoriteShowItem;
import app.favorites3.FavoriteShowsFragment;
import app.feed2.ArchiveEpisodeLoader;
import app.media.AbstractPlaylistFragment;
import app.media.ArrayFactory;
import app.media.FragmentCallbacks;
import app.media.ObjectArrayFactory;
import app.playlist3.PlaylistDialogFragment;
import app.player2.ShowDialogFragment;
import app.menu.MenuUtils;
import app.util.AppHelpers;

import androidx.core.view.ViewCompat;

import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;
import com.annimon.stream.Stream;

import androidx.fragment.app.FragmentManager;

import java.util.Collections;
import java.util.Locale;
import org.threeten.bp.Duration;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.internal.Params;
import com.annimon.stream.function.Predicate;

/**
 * Acts as the callback target for all three page fragments, the search view and the carousel
 * adapter, so each page calls back into this fragment.
 */
public final class FavoritesFragment extends AbstractPlaylistFragment implements FavoriteShowsFragment.Callbacks, FavoriteEpisodesFragment.Actions, FavoriteSegmentsFragment.ActionListener, SearchView.OnQueryTextListener, CarouselAdapter.Listener {
    /**
     * Cancelled in onDestroyView and never reset. SearchMessageHandler checks it and drops searches that
     * arrive after the view is gone.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Created in onCreate and cleared in onDestroy, so it survives onDestroyView and a recreated
     * pager is given the same adapter in onViewCreated.
     */
    public FavoritesPagerAdapter pagerAdapter;
    /**
     * Runs on page changes and is also called directly from onPrimaryItemSet; it tells the host
     * which playlist is shown and rebuilds the options menu so the new page can add its own items.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            PlaylistHost playlistHost = sheetHost;
            if (playlistHost != null) {
                playlistHost.onPlaylistShown(FavoritesFragment.this);
            }

            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    };
    /**
     * Set in onViewCreated and nulled in onDestroyView; getCurrentFragment and the child inset
     * callbacks treat null as having no page.
     */
    public ViewPager2 pager;
    /**
     * Carries what 0 messages whose obj is the query; scheduleSearch removes any pending one
     * before posting, so at most one search waits here.
     */
    public final Handler searchHandler = new Handler(new SearchMessageHandler(this));
    /**
     * The expanded search menu item, or null while search is collapsed; it changes only through
     * setSearchItem, which keeps the host and pager swiping in step.
     */
    public MenuItem searchItem;
    /**
     * Holds QUERY_SEARCH. It is copied whole in onSaveInstanceState, and onCreate reads the same key back.
     */
    public final Bundle searchState = new Bundle();

    /**
     * Message codes for searchHandler: the ordinal is the message what, so the 0 posted by
     * scheduleSearch means APPLY_SEARCH_NOW.
     */
    public enum PendingAction {
        APPLY_SEARCH_NOW
    }

    /**
     * Channel playback is not offered from favorites; any call throws.
     */
    @Override
    public void playChannel(ShowDialogFragment dialogFragment, int action, boolean episodeActions) {
        throw new UnsupportedOperationException();
    }

    /**
     * Registers this fragment on the adapter so onPrimaryItemSet runs once the pager picks its
     * first page, and passes the current visibility hint on. A saved query is put back here,
     * before onCreateOptionsMenu reads it to re-expand search.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final FavoritesPagerAdapter favoritesPagerAdapter = new FavoritesPagerAdapter(getChildFragmentManager(), requireContext());
        this.pagerAdapter = favoritesPagerAdapter;
        favoritesPagerAdapter.listeners.addIfAbsent(this);
        this.pagerAdapter.setUserVisible(getUserVisibleHint());
        if (bundle != null) {
            setSearchQuery(bundle.getString("QUERY_SEARCH"));
        }
        setHasOptionsMenu(true);
    }

    /**
     * Binds the tab strip to the pager only when the pager exists and has an adapter, otherwise
     * passes null; the result is true only when the strip ends up with at least one tab.
     */
    @Override
    public boolean shouldSelectTab(TabLayout tabLayout) {
        ViewPager viewPager = this.pager;
        tabLayout.setupWithViewPager(viewPager != null && viewPager.getAdapter() != null ? this.pager : null, false);
        tabLayout.setTabMode(1);
        tabLayout.setTabGravity(0);
        return tabLayout.getTabCount() != 0;
    }

    @Override
    public ProviderBatchOps.EpisodesNotifyTask toggleSubscription(long j, boolean z) {
        return updateShowSubscription(j, z, true);
    }

    /**
     * Both this and fetchEpisode wrap the single id in a one-element boxed array for the
     * array-based task helpers.
     */
    @Override
    public ProviderBatchOps.ArchiveSegmentMergeTask removeBookmark(long j) {
        return runBulkTask(LongStream.of(j).boxed().toArray(ObjectArrayFactory.instance));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putAll(this.searchState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_navigation_favorites, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        PlaylistHost host = this.sheetHost;
        if (host != null) {
            host.addCallback(this.bottomSheetCallback);
        }
        // requireViewById throws if the layout has no pager id, so a broken layout fails here
        // rather than later on a null pager.
        ViewPager2 viewPager2 = (ViewPager2) ViewCompat.requireViewById(view, R.id.pager);
        this.pager = viewPager2;
        viewPager2.addOnPageChangeListener(this.pageChangeListener);
        // The adapter comes from onCreate, so onCreate must have run before the view is created.
        this.pager.setAdapter(this.pagerAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here makes any search message still queued in searchHandler a no-op, because
        // SearchMessageHandler checks the signal before touching the adapter.
        this.cancellationSignal.cancel();
        this.pager.removeOnPageChangeListener(this.pageChangeListener);
        this.pager = null;
        Menu menu = this.optionsMenu;
        if (menu != null) {
            // Detach the search action views from every search item still in the menu.
            IntStream itemIds = IntStream.of(R.id.search);
            IntFunction findItem = itemId -> menu.findItem(itemId);
            IntMapToObj items = new IntMapToObj<>(itemIds.iterator(), findItem);
            Predicate notNull = Predicate.Util.notNull();
            Stream menuItems = Stream.of(new ObjFilter<>(items, notNull));
            // Only R.id.search is looked up and nulls are filtered out, so this loop handles at
            // most one item.
            while (menuItems.iterator().hasNext()) {
                MenuItem menuItem = (MenuItem) menuItems.iterator().next();
                menuItem.setActionView(null);
                menuItem.setOnActionExpandListener(null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, getCurrentFragment returns null and onUserVisibleHintChanged does nothing until onCreate runs again.
        FavoritesPagerAdapter favoritesPagerAdapter = this.pagerAdapter;
        favoritesPagerAdapter.listeners.remove(this);
        this.pagerAdapter = null;
    }

    /**
     * Stashes the episode and optional show id in the dialog extras; onPlaylistChosen reads them
     * back by the same keys once the user picks a playlist.
     */
    @Override
    public void addToPlaylist(ArchiveEpisodeLoader.Episode episode, String showId) {
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("EPISODE", episode);
        if (showId != null) {
            bundle.putString("SHOW_ID", showId);
        }
        prepareSelectPlaylistDialog(getText(R.string.action_add_to_woofmoo_playlist), bundle, episode);
    }

    @Override
    public void onPlaylistChosen(PlaylistDialogFragment playlistDialogFragment, long j, int i) {
        // The extras are the bundle built in addToPlaylist, so the episode comes back as passed
        // and a missing show id reads as null.
        Bundle extras = (Bundle) playlistDialogFragment.getExtras();
        ArchiveEpisodeLoader.Episode episode = (ArchiveEpisodeLoader.Episode) extras.getParcelable("EPISODE");
        String string = extras.getString("SHOW_ID");
        Uri artUri = (Uri) extras.getParcelable("ART_URI");
        // Inserts exactly one entry built from the stashed values into the chosen playlist j,
        // passing i through unchanged.
        insertPlaylistEntries(j, i, Collections.singleton(new ShowDialogFragment.ActionListener.PlayRequest(episode, string, artUri, null)));
    }

    @Override
    public ProviderBatchOps.LoadSegmentsTask fetchEpisode(long j) {
        return runBatchTask(LongStream.of(j).boxed().toArray(ArrayFactory.instance));
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.title_navigation_favorites);
    }

    /**
     * Only the shows page gives a subtitle: it counts subscribed items and, among those, the ones
     * with an enqueue playlist. For example, 3 subscribed shows of which 1 has a playlist give the
     * queue form with 3 and 1, while 3 with none give the plain count form. No subscribed shows, a
     * missing adapter, a collected context or any other page give null.
     */
    @Override
    public CharSequence getSubtitle() {
        Fragment fragment = getCurrentFragment();
        String subtitle = null;
        if (fragment instanceof FavoriteShowsFragment) {
            FavoriteShowAdapter adapter = ((FavoriteShowsFragment) fragment).adapter;
            if (adapter != null) {
                int showCount = 0;
                int queuedCount = 0;
                for (FavoriteShowItem item : adapter.getCurrentItems()) {
                    if (item.isSubscribed()) {
                        showCount++;
                        if (item.getEnqueuePlaylistId() != null) {
                            queuedCount++;
                        }
                    }
                }
                if (showCount != 0) {
                    Context context = adapter.contextRef.get();
                    Resources resources;
                    if (context == null) {
                        resources = null;
                    } else {
                        resources = context.getResources();
                    }
                    if (resources != null) {
                        subtitle = queuedCount > 0
                                ? resources.getString(R.string.count_favorite_shows_with_queue, showCount, queuedCount)
                                : resources.getString(R.string.count_favorite_shows, showCount);
                    }
                }
            }
        }
        return subtitle;
    }

    @Override
    public int getSelectedTab() {
        return 0;
    }

    /**
     * Returns the page at the pager's current index, or null when the adapter or the pager is
     * absent or the index lies outside 0 to getCount() - 1, which is 0 to 2 with three tab types.
     */
    public final Fragment getCurrentFragment() {
        FavoritesPagerAdapter pagerAdapter = this.pagerAdapter;
        if (pagerAdapter != null) {
            ViewPager2 viewPager2 = this.pager;
            if (viewPager2 != null) {
                int currentItem = viewPager2.getCurrentItem();
                if (currentItem < 0 || currentItem >= pagerAdapter.getCount()) {
                    return null;
                }
                return pagerAdapter.getFragment(currentItem);
            }
        }
        return null;
    }

    /**
     * Null when no search text is set, because onQueryTextSubmit stores null instead of an empty
     * string.
     */
    public final String getSearchQuery() {
        return this.searchState.getString("QUERY_SEARCH");
    }

    /**
     * Intents the superclass does not consume are treated as search requests: the query extra is
     * written into the open SearchView without submitting. If search is not expanded, or its
     * action view is not a SearchView, the intent is left unhandled.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        if (super.handleIntent(intent)) {
            return true;
        }
        MenuItem menuItem = this.searchItem;
        View actionView = menuItem == null ? null : menuItem.getActionView();
        if (!(actionView instanceof SearchView)) {
            return false;
        }
        ((SearchView) actionView).setQuery(intent.getStringExtra("query"), false);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Kept so onDestroyView can later detach the search view and expand listener from this
        // menu.
        this.optionsMenu = menu;
        MenuUtils.setOptionalIconsVisible(menu, true);
        menuInflater.inflate(R.menu.fragment_navigation_favorites, menu);
        Context context = requireContext();
        AppHelpers.tintMenuForActionBar(context, menu, R.id.search);
        MenuItem findItem = menu.findItem(R.id.search);
        // This listener keeps searchItem, the stored query and the pending search in step as the
        // search item opens and closes.
        findItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing clears the query and applies the empty filter at once, since
                // scheduleSearch uses no delay when debounce is false.
                setSearchItem(null);
                searchState.putString("QUERY_SEARCH", null);
                scheduleSearch(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // A different search item that is still expanded is collapsed first, so only one
                // search item is open at a time.
                if (searchItem != null && menuItem.getItemId() != searchItem.getItemId()) {
                    searchItem.collapseActionView();
                }
                setSearchItem(menuItem);
                return true;
            }
        });
        SearchView searchView = (SearchView) findItem.getActionView();
        if (searchView != null) {
            searchView.setImeOptions(3);
            searchView.setInputType(177);
            searchView.setQueryHint(getText(R.string.search_favorites));
            searchView.setSubmitButtonEnabled(false);
            // Links the view to the activity's searchable configuration only when SearchManager is
            // available; without it the search view still filters through this fragment.
            SearchManager searchManager = ContextCompat.getSystemService(context, SearchManager.class);
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
            }
            // A restored query re-expands search and refills its text. The listener is attached
            // afterwards, so this refill does not call back into onQueryTextSubmit.
            String searchQuery = getSearchQuery();
            if (!TextUtils.isEmpty(searchQuery)) {
                findItem.expandActionView();
                searchView.setQuery(searchQuery, false);
            }
            searchView.setOnQueryTextListener(this);
        }
        // The current page adds its own items after the shared search item, which is why
        // onPageSelected invalidates the menu on every page change.
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onCreateOptionsMenu(menu, menuInflater);
        }
    }

    /**
     * Each keystroke takes the same path as submit, so results filter while the user types, with
     * scheduleSearch debouncing the work.
     */
    @Override
    public boolean onQueryTextChange(String str) {
        onQueryTextSubmit(str);
        return true;
    }

    /**
     * Does nothing when the item is unchanged, so the host is not notified twice. Otherwise it
     * brackets the change between onPlaylistAttached and onPlaylistHidden, passing the new item on
     * expand or the old one on collapse, and turns pager swiping off while search is open.
     */
    public final void setSearchItem(MenuItem menuItem) {
        MenuItem menuItem2 = this.searchItem;
        if (menuItem == menuItem2) {
            return;
        }
        this.searchItem = menuItem;
        PlaylistHost playlistHost = this.sheetHost;
        if (playlistHost != null) {
            playlistHost.onPlaylistAttached(this);
            MenuItem menuItem3 = this.searchItem;
            if (menuItem3 != null) {
                playlistHost.handleMenuItem(this, menuItem3);
            } else if (menuItem2 != null) {
                playlistHost.handleContextItem(this, menuItem2);
            }
            playlistHost.onPlaylistHidden(this);
        }
        this.pager.setEnabled(menuItem == null);
    }

    public final void setSearchQuery(String str) {
        this.searchState.putString("QUERY_SEARCH", str);
    }

    // Posts the current query to the adapter, delayed while the user is still typing.
    public final void scheduleSearch(boolean debounce) {
        // With debounce true a query such as "jazz" waits the debounce_filter_items interval,
        // while a null or empty query is sent with delay 0 so clearing search is never delayed.
        boolean hasQuery = !TextUtils.isEmpty(getSearchQuery());
        String searchQuery = getSearchQuery();
        // Dropping the pending message means only the newest query is applied; earlier keystrokes
        // inside the delay are discarded.
        this.searchHandler.removeMessages(0);
        int delay = debounce && hasQuery ? getResources().getInteger(R.integer.debounce_filter_items) : 0;
        Message message = this.searchHandler.obtainMessage(0, searchQuery);
        message.getTarget().sendMessageDelayed(message, delay);
    }

    /**
     * Normalises the text first: "  Jazz " becomes "jazz" and blank input becomes null. A search
     * is scheduled only when AppHelpers.stringsMatchIgnoreCase reports that the normalised text
     * differs from the stored query, so repeating the current query schedules nothing.
     */
    @Override
    public boolean onQueryTextSubmit(String str) {
        String lowerCase = str.trim().toLowerCase(Locale.getDefault());
        if (TextUtils.isEmpty(lowerCase)) {
            lowerCase = null;
        }
        if (!AppHelpers.stringsMatchIgnoreCase(lowerCase != null ? lowerCase.trim().toLowerCase(Locale.getDefault()) : lowerCase, getSearchQuery())) {
            setSearchQuery(lowerCase);
            scheduleSearch(true);
        }
        return true;
    }

    /**
     * Menu clicks go to the current page only; with no current page the item is reported as
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Fragment currentFragment = getCurrentFragment();
        return currentFragment != null && currentFragment.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Assist content comes from the current page when it implements FragmentCallbacks; otherwise
     * nothing is added.
     */
    @Override
    public void onProvideAssistContent(AssistContent assistContent) {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof FragmentCallbacks) {
            ((FragmentCallbacks) currentFragment).onProvideAssistContent(assistContent);
        }
    }

    /**
     * A one-shot hook: it runs the page-selected logic for the page that first becomes primary,
     * then unregisters itself so later changes are left to pageChangeListener.
     */
    @Override
    public void onPrimaryItemSet(CarouselAdapter adapter, ViewGroup container, int position, Object object) {
        this.pageChangeListener.onPageSelected(position);
        adapter.listeners.remove(this);
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        FavoritesPagerAdapter favoritesPagerAdapter = this.pagerAdapter;
        // The adapter is null before onCreate and after onDestroy.
        if (favoritesPagerAdapter != null) {
            favoritesPagerAdapter.setUserVisible(visible);
        }
    }

    /**
     * When a detached child is one of the three tab fragment types, the pager requests a new
     * insets pass; other children are ignored.
     */
    @Override
    public void onChildFragmentDetached(FragmentManager fragmentManager, Fragment childFragment) {
        if (this.pager != null) {
            // FragmentClassMapper turns each TabType into its fragment class, and the loop stops
            // at the first class the child is an instance of.
            Stream tabTypes = Stream.of(FavoritesPagerAdapter.TabType.values());
            ObjMap fragmentClasses = new ObjMap<>(tabTypes.iterator(), FragmentClassMapper.INSTANCE);
            boolean matches = false;
            while (fragmentClasses.hasNext()) {
                if (((Class) fragmentClasses.next()).isInstance(childFragment)) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                this.pager.requestApplyInsets();
            }
        }
    }

    /**
     * Only views placed directly inside the pager trigger an insets request; views attached
     * elsewhere are ignored.
     */
    @Override
    public void onChildViewCreated(FragmentManager fragmentManager, Fragment childFragment, View childView, Bundle bundle) {
        if (this.pager != null) {
            ViewParent parent = childView.getParent();
            ViewGroup viewPager2 = this.pager;
            if (parent == viewPager2) {
                viewPager2.requestApplyInsets();
            }
        }
    }

    /**
     * A page that registers is announced to the host as shown only when it is the current page, so
     * pages other than the current one are ignored.
     */
    @Override
    public void registerFragment(Fragment fragment) {
        PlaylistHost playlistHost = this.sheetHost;
        if (playlistHost != null) {
            if (fragment == getCurrentFragment()) {
                playlistHost.onPlaylistShown(this);
            }
        }
    }

    /**
     * Removes any dialog tagged NAVIGATION_DIALOG in the same transaction that shows the new one,
     * so a show dialog replaces an open show or episode dialog instead of stacking on it.
     */
    @Override
    public void showShowInfo(PointF pointF, String str, String str2, String str3, String[] strArr) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment existingDialog = fragmentManager.findFragmentByTag("NAVIGATION_DIALOG");
        if (existingDialog != null) {
            fragmentTransaction.remove(existingDialog);
        }
        ShowDialogFragment newShowDialog = ShowDialogFragment.newShowDialog(str, str2, null, strArr, str3, null);
        newShowDialog.setRevealLocation(pointF);
        newShowDialog.show(fragmentTransaction, "NAVIGATION_DIALOG");
    }

    /**
     * Both play-now methods go through sendParcelableArray; this one is playNow with no start
     * offset.
     */
    @Override
    public boolean playEpisodeNow(ArchiveEpisodeLoader.Episode episode, String str) {
        return sendParcelableArray(new AbstractPlaylistFragment.EpisodeRequest(episode, str, null));
    }

    @Override
    public boolean playNow(ArchiveEpisodeLoader.Episode episode, String str, Duration offset) {
        return sendParcelableArray(new AbstractPlaylistFragment.EpisodeRequest(episode, str, offset));
    }

    @Override
    public void playEpisodeNext(ArchiveEpisodeLoader.Episode episode, String str) {
        startPlaylistTask(Collections.singleton(episode), str, null);
    }

    /**
     * Same replace-then-show pattern as showShowInfo, but with an episode-only dialog; it returns
     * true because the dialog is always shown.
     */
    @Override
    public boolean canShowEpisodeMenu(PointF pointF, ArchiveEpisodeLoader.Episode episode, String str) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment existingDialog = fragmentManager.findFragmentByTag("NAVIGATION_DIALOG");
        if (existingDialog != null) {
            fragmentTransaction.remove(existingDialog);
        }
        ShowDialogFragment newEpisodeOnlyDialog = ShowDialogFragment.newEpisodeOnlyDialog(episode, str, null);
        newEpisodeOnlyDialog.setRevealLocation(pointF);
        newEpisodeOnlyDialog.show(fragmentTransaction, "NAVIGATION_DIALOG");
        return true;
    }
}
