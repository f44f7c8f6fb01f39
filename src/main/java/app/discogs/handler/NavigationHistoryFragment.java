/*
 * Shows the navigation history as two pager pages, episodes and tracks, with one search box that
 * filters them and a menu action that clears history by age. onQueryTextSubmit normalises the
 * typed text and keeps it in stateBundle. scheduleFilter then posts it to handler as message 0,
 * debounced when the query is non-empty. The pager adapter lives from onCreate to onDestroy, while
 * the pager, search item and menu references live only as long as the view. Episode and segment
 * actions from the pages arrive through the implemented interfaces and go to the inherited
 * playlist helpers, or to info dialogs shown under one shared tag.
 */
package app.discogs.handler;

import android.app.Activity;
import android.app.SearchManager;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;
import com.google.android.material.tabs.TabLayout;

import app.archive.segments.ProviderBatchOps;
import app.data.functions.HistorySegmentsFragment;
import app.dialog2.CarouselAdapter;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.SegmentsParser;
import app.history.RemoveOldEntriesTask;
import app.media.AbstractPlaylistFragment;
import app.media.FragmentCallbacks;
import app.media.SubtitleProvider;
import app.player2.ShowDialogFragment;
import app.playback3.HistoryEpisodesFragment;
import app.playlist3.PlaylistDialogFragment;
import app.util.AppHelpers;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import java.util.Collections;
import java.util.Locale;

import app.menu.MenuUtils;

public final class NavigationHistoryFragment extends AbstractPlaylistFragment
        implements SearchView.OnQueryTextListener,
        HistoryEpisodesFragment.EpisodeActions,
        HistorySegmentsFragment.SegmentActions,
        CarouselAdapter.Listener,
        ClearHistoryDialogFragment.PeriodListener
{
    public enum PendingAction {
        APPLY_SEARCH_NOW,
        ON_FINISH_DELETE_SEGMENTS;
    }

    public NavigationPagerAdapter pagerAdapter;
    public ViewPager2 viewPager;
    public MenuItem searchMenuItem;
    /**
     * Shared by every RemoveOldEntriesTask started from onPeriodSelected; onDestroyView cancels
     * it.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Receives the filter query as message 0 from scheduleFilter and is also the callback target,
     * with code 1, of the clear-history task.
     */
    public final Handler handler = new Handler(new HistoryMessageHandler(this));

    /**
     * Holds the search query under "QUERY_SEARCH". onSaveInstanceState copies it into the saved state and onCreate reads
     * it back, so the query survives recreation.
     */
    public final Bundle stateBundle = new Bundle();

    @Override
    public boolean shouldSelectTab(TabLayout tabLayout) {
        ViewPager viewPager = this.viewPager;
        // With no adapter yet, the tab layout is bound to no pager; autoRefresh is off, so later
        // adapter changes do not rebuild the tabs. The result is true only when tabs were
        // produced.
        tabLayout.setupWithViewPager((viewPager != null && viewPager.getAdapter() != null) ? viewPager : null, false);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        return (tabLayout.getTabCount() != 0);
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.title_navigation_history);
    }

    @Override
    public void onChildViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        // Only a page's own view, whose parent is the pager, starts a new insets pass, so a
        // freshly added page receives window insets.
        if (viewPager != null && v.getParent() == viewPager) {
            viewPager.requestApplyInsets();
        }
    }

    @Override
    public CharSequence getSubtitle() {
        Fragment f = getCurrentFragment();
        return (f instanceof SubtitleProvider ? ((SubtitleProvider) f).getSubtitle() : null);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        if (super.handleIntent(intent)) {
            return true;
        }

        // The search item's action view may exist while collapsed. When it is a SearchView, the
        // intent's query extra is written into it without submitting, and the intent counts as
        // handled even if the extra is missing.
        View v = (searchMenuItem == null ? null : searchMenuItem.getActionView());
        if (v instanceof SearchView) {
            ((SearchView) v).setQuery(intent.getStringExtra("query"), false);
            return true;
        }

        return false;
    }

    @Override
    public void onChildFragmentDetached(FragmentManager fm, Fragment fragment) {
        if (viewPager == null) {
            return;
        }

        // Only pages of this pager need the insets to be applied again
        if (Stream.of(NavigationPagerAdapter.Tab.values())
                .map(FieldExtractor.INSTANCE)
                .anyMatch(clazz -> ((Class<?>) clazz).isInstance(fragment))) {
            // Reached when the detached fragment is an instance of a class mapped from one of the
            // Tab entries.
            viewPager.requestApplyInsets();
        }
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        // Before onCreate and after onDestroy there is no adapter, so the hint is dropped here;
        // onCreate seeds a new adapter with the current hint instead.
        NavigationPagerAdapter adapter = this.pagerAdapter;
        if (adapter != null) {
            adapter.setUserVisible(visible);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than with the view, so it outlives view recreation. onViewCreated
        // attaches it to each new pager, and onDestroy releases it.
        this.pagerAdapter = new NavigationPagerAdapter(getChildFragmentManager(), requireContext());
        pagerAdapter.setUserVisible(getUserVisibleHint());
        // Registers for onPrimaryItemSet. addIfAbsent keeps out a second registration, and
        // onDestroy removes it.
        pagerAdapter.listeners.addIfAbsent(this);

        if (savedInstanceState != null) {
            // Restores the query saved by onSaveInstanceState before any page exists.
            setQuery(savedInstanceState.getString("QUERY_SEARCH"));
        }

        setHasOptionsMenu(true);
    }

    @Override
    public ProviderBatchOps.ArchiveEpisodeValuesTask addToBookmarks(ArchiveEpisodeLoader.Episode episode, Instant at, @Nullable String showId, @Nullable Uri artUri) {
        return executeInsertEntries(ProviderBatchOps.ArchiveEpisodeValuesTask.episodeValuesFor(episode, at, showId, artUri));
    }

    @Override
    public void addToPlaylist(ArchiveEpisodeLoader.Episode episode, @Nullable String showId) {
        addToQueue(episode, showId, null);
    }

    @Override
    public void addToQueue(ArchiveEpisodeLoader.Episode episode, @Nullable String showId, @Nullable SegmentsParser.Segment segment) {
        // The keys EPISODE, SHOW_ID and SEGMENT must match what onPlaylistChosen reads back from
        // the picker's extras; a missing optional key comes back as null there.
        Bundle b = new Bundle(3);
        b.putParcelable("EPISODE", episode);
        if (showId != null) {
            b.putString("SHOW_ID", showId);
        }
        if (segment != null) {
            b.putParcelable("SEGMENT", segment);
        }
        prepareSelectPlaylistDialog(getText(R.string.action_add_to_woofmoo_playlist), b, episode);
    }

    @Override
    public void playNext(ArchiveEpisodeLoader.Episode episode, @Nullable String showId) {
        // Queues just this one episode to play next, with no segment.
        startPlaylistTask(Collections.singleton(episode), showId, null);
    }

    @Override
    public boolean playSegment(ArchiveEpisodeLoader.Episode episode, @Nullable String showId, Duration offset) {
        return sendParcelableArray(new EpisodeRequest(episode, showId, offset));
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Every keystroke takes the submit path, so filtering follows typing and scheduleFilter
        // debounces it.
        return onQueryTextSubmit(query);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The text is trimmed and lower-cased in the default locale, and an empty result becomes
        // null, so "  Jazz " and "jazz" count as the same query.
        query = query.trim().toLowerCase(Locale.getDefault());
        if (TextUtils.isEmpty(query)) {
            query = null;
        }

        // Only a changed query is stored and rescheduled; retyping the stored text, or clearing an
        // already empty query, leaves pending messages alone.
        if (!AppHelpers.stringsMatchIgnoreCase((query == null ? query : query.trim().toLowerCase(Locale.getDefault())), getQuery())) {
            setQuery(query);
            scheduleFilter(true);
        }

        // Returning true marks the submit as handled, so SearchView does not fire its own search
        // intent.
        return true;
    }

    @Override
    public int showEpisodeInfo(PointF origin, ArchiveEpisodeLoader.Episode episode, String showId) {
        FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Any dialog already under NAVIGATION_DIALOG is removed in the same transaction, so only
        // one info or clear-history dialog is shown at a time.
        Fragment f = fm.findFragmentByTag("NAVIGATION_DIALOG");
        if (f != null) {
            ft.remove(f);
        }
        final ShowDialogFragment fragment = ShowDialogFragment.newEpisodeOnlyDialog(episode, showId, null);
        fragment.setRevealLocation(origin);
        // show commits the transaction and returns its commit identifier.
        return fragment.show(ft, "NAVIGATION_DIALOG");
    }

    @Override
    public int showShowInfo(PointF origin, String syShowId, @Nullable String extId, final String title, @Nullable String[] titles, @Nullable String creator) {
        FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentByTag("NAVIGATION_DIALOG");
        if (f != null) {
            ft.remove(f);
        }
        final ShowDialogFragment fragment = ShowDialogFragment.newShowDialog(syShowId, extId, null, titles, null, null);
        fragment.setRevealLocation(origin);
        return fragment.show(ft, "NAVIGATION_DIALOG");
    }

    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        Fragment fragment = getCurrentFragment();
        // Assist content comes from the visible page, and only when that page implements
        // FragmentCallbacks.
        if (fragment instanceof FragmentCallbacks) {
            ((FragmentCallbacks) fragment).onProvideAssistContent(outContent);
        }
    }

    @Override
    public ProviderBatchOps.LoadSegmentsTask removeFromBookmarks(int archiveId, int episodeId) {
        return setEntryFlags(archiveId, episodeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (sheetHost != null) {
            sheetHost.addCallback(bottomSheetCallback);
        }

        this.viewPager = ViewCompat.requireViewById(view, R.id.pager);
        // onDestroyView passes this same listener back to the pager before dropping the pager reference.
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onDataReady() {
        if (this.sheetHost != null) {
            sheetHost.onPlaylistShown(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the reference dropped, getCurrentFragment and onUserVisibleHintChanged return
        // early.
        pagerAdapter.listeners.remove(this);
        this.pagerAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops any clear-history task still holding the shared signal.
        cancellationSignal.cancel();

        viewPager.removeOnPageChangeListener(pageChangeListener);
        this.viewPager = null;

        // The menu can outlive the view. Its expand listener calls setSearchItem, which
        // dereferences the pager, so the search item loses both that listener and its SearchView
        // here.
        Menu menu = this.optionsMenu;
        if (menu != null) {
            IntStream.of(R.id.search)
                    .mapToObj(menu::findItem)
                    .withoutNulls()
                    .forEach(item -> {
                        item.setActionView(null);
                        item.setOnActionExpandListener(null);
                    });
        }
    }

    @Override
    public void onPrimaryItemSet(CarouselAdapter adapter, ViewGroup container, int position, Object object) {
        // Reports the first primary page through the same path as later page changes, then
        // unregisters, so this runs once per registration; later selections arrive through
        // pageChangeListener on the pager.
        pageChangeListener.onPageSelected(position);

        adapter.listeners.remove(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that onDestroyView can detach the search action view.
        this.optionsMenu = menu;
        MenuUtils.setOptionalIconsVisible(menu, true);

        inflater.inflate(R.menu.fragment_navigation_history, menu);

        final Context context = requireContext();
        AppHelpers.tintMenuForActionBar(context, menu, R.id.search);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Collapses a different search item that is still expanded, so only one search is
                // open at a time.
                if (searchMenuItem != null && item.getItemId() != searchMenuItem.getItemId()) {
                    searchMenuItem.collapseActionView();
                }
                setSearchItem(item);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the query and refilters at once, without the debounce.
                setSearchItem(null);
                setQuery(null);
                scheduleFilter(false);

                return true;
            }
        });

        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
            searchView.setQueryHint(getText(R.string.search_history));
            searchView.setSubmitButtonEnabled(false);

            SearchManager searchManager = ContextCompat.getSystemService(context, SearchManager.class);
            if (searchManager != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
            }

            // A query restored from saved state reopens the search. The text is set before the
            // listener is attached, so restoring it does not go through onQueryTextChange.
            String query = getQuery();
            if (!TextUtils.isEmpty(query)) {
                searchItem.expandActionView();
                searchView.setQuery(query, false);
            }
            searchView.setOnQueryTextListener(this);
        }

        // The visible page adds its own items after this fragment's; pageChangeListener
        // invalidates the menu so this runs again for each newly selected page.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear-history dialog is added to the child fragment manager, so its onAttach finds
        // this fragment as the PeriodListener; it replaces any info dialog under the shared tag.
        if (item.getItemId() == R.id.clear_history) {
            FragmentManager fm = getChildFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            Fragment f = fm.findFragmentByTag("NAVIGATION_DIALOG");
            if (f != null) {
                ft.remove(f);
            }
            final ClearHistoryDialogFragment fragment = new ClearHistoryDialogFragment();
            fragment.show(ft, "NAVIGATION_DIALOG");

            return true;
        }

        Fragment fragment = getCurrentFragment();
        return (fragment != null && fragment.onOptionsItemSelected(item));
    }

    public final void setSearchItem(MenuItem item) {
        // Passing the same item again does nothing, so the sheet host callbacks fire only on a
        // real change.
        if (item == this.searchMenuItem) {
            return;
        }

        MenuItem prevItem = this.searchMenuItem;
        this.searchMenuItem = item;

        // The sheet host is told in a fixed order: attached, then the new item or, on collapse,
        // the previous one, then hidden.
        if (this.sheetHost != null) {
            sheetHost.onPlaylistAttached(this);

            if (searchMenuItem != null) {
                sheetHost.handleMenuItem(this, searchMenuItem);
            } else if (prevItem != null) {
                sheetHost.handleContextItem(this, prevItem);
            }

            sheetHost.onPlaylistHidden(this);
        }

        // Paging is disabled while the search view is expanded
        boolean enabled = (item == null);

        // viewPager is used without a null check, so this must only run while the view exists,
        // between onViewCreated and onDestroyView.
        final ViewPager2 viewPager = this.viewPager;
        viewPager.setEnabled(enabled);
    }

    public final void setQuery(String query) {
        // A null query is stored as a null value, which getQuery returns as null just like an
        // absent key.
        stateBundle.putString("QUERY_SEARCH", query);
    }

    public final String getQuery() {
        return stateBundle.getString("QUERY_SEARCH");
    }

    @Override
    public int getSelectedTab() {
        return 0;
    }

    public final Fragment getCurrentFragment() {
        // Returns null before the view or adapter exist, after onDestroy, or for a position
        // outside the two tabs.
        if (this.pagerAdapter == null || this.viewPager == null) {
            return null;
        }

        int position = this.viewPager.getCurrentItem();
        if (position < 0) {
            return null;
        }

        Fragment f = null;
        NavigationPagerAdapter.Tab[] tabs = NavigationPagerAdapter.Tab.values();
        if (position < tabs.length) {
            f = this.pagerAdapter.getFragment(position);
        }
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the search query is carried into the saved state, since stateBundle holds nothing
        // else.
        outState.putAll(stateBundle);
    }

    public final void scheduleFilter(boolean delay) {
        // Typing "ja", for example, waits debounce_filter_items milliseconds; collapsing search
        // (delay false) or an empty query posts immediately.
        final boolean applyNow = (delay && !TextUtils.isEmpty(getQuery()));
        final String query = getQuery();

        // Dropping earlier code-0 messages means only the latest query is delivered, and each
        // keystroke restarts the wait.
        this.handler.removeMessages(0);

        // A non-empty typed query is debounced, anything else is applied at once
        int millis = applyNow ? getResources().getInteger(R.integer.debounce_filter_items) : 0;

        final Message msg = handler.obtainMessage(0, query);
        // The target is handler itself, and msg.obj carries the query, which is null when there is
        // no filter.
        msg.getTarget().sendMessageDelayed(msg, millis);
    }

    @Override
    public void onPlaylistChosen(PlaylistDialogFragment playlistPicker, long id, int position) {
        // Reads back the bundle given to prepareSelectPlaylistDialog in addToQueue; any missing
        // optional key leaves a null field in the request.
        Bundle b = (Bundle) playlistPicker.getExtras();

        final ArchiveEpisodeLoader.Episode episode = b.getParcelable("EPISODE");
        final String showId = b.getString("SHOW_ID");
        final SegmentsParser.Segment segment = b.getParcelable("SEGMENT");
        final Uri artUri = b.getParcelable("ART_URI");

        final ShowDialogFragment.ActionListener.PlayRequest arg = new ShowDialogFragment.ActionListener.PlayRequest(episode, showId, artUri, segment);
        // The single request is inserted into the chosen playlist at the picked position.
        insertPlaylistEntries(id, position, Collections.singleton(arg));
    }

    /**
     * Runs on each page selection, and once for the initial page through onPrimaryItemSet;
     * invalidating the options menu lets the new page supply its own items.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (sheetHost != null) {
                sheetHost.onPlaylistShown(NavigationHistoryFragment.this);
            }

            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    };

    @Override
    public void onPeriodSelected(ClearHistoryDialogFragment dialog, Duration age) {
        RemoveOldEntriesTask task = new RemoveOldEntriesTask(requireContext(), null, cancellationSignal);
        task.setCallback(handler, 1);
        // The task gets a start and an end instant. A null age passes EPOCH and MAX, covering the
        // whole history; otherwise the end is now, so a 24-hour age at time T passes T minus 24
        // hours and T.
        if (age == null) {
            task.execute(Instant.EPOCH, Instant.MAX);
        } else {
            final Instant until = Instant.now();
            task.execute((Instant) age.subtractFrom(until), until);
        }
    }

    @Override
    public void playChannel(ShowDialogFragment dialog, int which, boolean checked) {
        // This screen does not support it; every call throws.
        throw new UnsupportedOperationException();
    }
}
