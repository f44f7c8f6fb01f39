/*
 * Shows the comments of one episode, whose URI and ongoing flag come from the fragment arguments,
 * and adds a search view in the options menu that filters the list. Host callbacks are found in
 * onAttach and consulted when the filter item expands or collapses and when the swipe-to-refresh
 * layout asks whether the list can scroll up. Each query change or submit sets the adapter filter
 * and reapplies it, and collapsing clears it. onCreateOptionsMenu restores an active filter into
 * the search view, and onDestroyView detaches what it and onViewCreated installed.
 */
package app.comments;

import android.app.SearchManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.einzelcode.woofmoo.R;

import app.util.AppHelpers;

import app.util2.ViewConfigFactory;

import dialog.DismissableCheck;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjFilter;

/** Comments screen for an episode, with a filter for the listed comments in the options menu. */
public final class CommentsFragment extends CommentsBaseFragment implements SearchView.OnQueryTextListener
{
    public final static int DEFAULT_MODE = 0;

    @Nullable private CommentsCallbacks callbacks;

    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);

        // The parent fragment is checked before the activity; the first that implements
        // CommentsCallbacks is used, and with neither the field stays null.
        this.callbacks = Stream.of(new Object[]{this.getParentFragment(), this.getActivity()})
                .select(CommentsCallbacks.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater)
    {
        // Kept so onDestroyView can detach the filter item later.
        this.optionsMenu = menu;
        inflater.inflate(R.menu.fragment_comments_base, menu);
        inflater.inflate(R.menu.fragment_comments_episode, menu);

        final var context = this.requireContext();
        AppHelpers.tintMenuForActionBar(context, menu, R.id.filter);
        final var filterItem = menu.findItem(R.id.filter);
        filterItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(@NonNull final MenuItem item)
            {
                // Without host callbacks, expanding is always allowed.
                var expand = callbacks == null || callbacks.onMenuItemActionExpand(item);
                return expand;
            }

            @Override
            public boolean onMenuItemActionCollapse(@NonNull final MenuItem item)
            {
                var collapse = callbacks == null || callbacks.onMenuItemActionCollapse(item);

                // The filter is cleared only when the collapse is allowed, so a vetoed collapse
                // keeps the list filtered.
                if (collapse) {
                    adapter.setFilter(null);
                    applyFilter(false);
                }

                return collapse;
            }
        });

        final var searchView = (SearchView) filterItem.getActionView();
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
        searchView.setQueryHint(this.getText(R.string.filter_comments));
        searchView.setSubmitButtonEnabled(false); // Do not show submit button.

        SearchManager searchManager = ContextCompat.getSystemService(context, SearchManager.class);
        // getSystemService can return null; the search view then has no searchable info.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(
                    this.requireActivity().getComponentName()));
        }

        // Expands before putting getFilter() back into the search view, so an active filter is visible
        // again.
        if (this.adapter.hasFilter()) {
            filterItem.expandActionView();
            searchView.setQuery(this.adapter.getFilter(String.class), false);
        }

        // Attached after the query is restored, so restoring it does not call onQueryTextSubmit.
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onDestroyView()
    {
        // The finally block makes super.onDestroyView run even if detaching the menu item throws.
        try {
            // Removes the callback registered in onViewCreated.
            this.refreshLayout.setOnChildScrollUpCallback(null);

            // The menu is null if onCreateOptionsMenu never ran, and then there is nothing to
            // detach.
            final var menu = this.optionsMenu;
            if (menu != null) {
                // Looks up the filter item by id and drops it when findItem returns null.
                final var ids = IntStream.of(R.id.filter);
                final IntFunction<MenuItem> findItem = menu::findItem;
                final var found = new IntMapToObj<>(ids.iterator(), findItem);
                final var items = Stream.of(new ObjFilter<>(found, Predicate.Util.notNull()));

                // Detach the action view and listener from the filter item, if it exists.
                while (items.iterator().hasNext()) {
                    final var item = (MenuItem) items.iterator().next();
                    item.setActionView(null);
                    item.setOnActionExpandListener(null);
                }
            }
        } finally {
            super.onDestroyView();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so menu and scroll checks stop calling a host the fragment has left.
        this.callbacks = null;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Lets canChildScrollUp decide when a pull may start a refresh.
        this.refreshLayout.setOnChildScrollUpCallback(this);
        this.commentsList.setItemAnimator(ViewConfigFactory.createConfig(this.requireContext()));
    }

    @Override
    public boolean canChildScrollUp(@NonNull final SwipeRefreshLayout parent, @Nullable final View child)
    {
        final var tabList = this.commentsList;
        final var essential = this.callbacks;
        // Returning true blocks the pull-to-refresh gesture, which happens while the host reports
        // itself dismissable or while the list is not at its top; a list scrolled down by any
        // amount gives true.
        return essential != null && essential.isDismissable()
                || tabList != null && tabList.canScrollVertically(-1);
    }

    @Override
    public boolean onQueryTextSubmit(@NonNull final String query)
    {
        // Before the adapter exists, queries are reported as not handled.
        if (this.adapter == null) return false;

        // The filter is reapplied only when hasNewFilter accepts the query. True is returned either way, so
        // the SearchView treats every query as handled.
        if (this.adapter.hasNewFilter(query)) {
            this.adapter.setFilter(query);
            this.applyFilter(true);
        }

        return true;
    }

    /**
     * Text changes and onQueryTextSubmit share one path, so filtering happens while typing.
     */
    @Override
    public boolean onQueryTextChange(@NonNull final String query) { return this.onQueryTextSubmit(query); }

    /**
     * Requires arguments holding a parcelable under "URI"; a missing key returns null.
     */
    @Override
    public Uri getCommentsUri() { return this.getArguments().getParcelable("URI"); }

    /**
     * A missing "ONGOING" key reads as false.
     */
    @Override
    public boolean isOngoing() { return this.getArguments().getBoolean("ONGOING"); }

    /**
     * The host implements this to veto menu expand and collapse and to report whether it is
     * dismissable for canChildScrollUp.
     */
    public interface CommentsCallbacks extends CommentsBaseFragment.OnMenuExpandListener, DismissableCheck { }
}
