/*
 * Shows one episode as a ViewPager with a playlist tab and a comments tab, built by PagesAdapter
 * from this fragment's own arguments. In onAttach the host is taken from the parent fragment or
 * the activity, and every child event and menu action is passed on to it. For an archived episode,
 * loader 0 looks for a favourites row matching its archive and episode ids and sets bookmarked.
 * That flag decides which of the two favourite menu items is visible. Menu rebuilds always go
 * through the host's onPagerUpdated.
 */
package app.episode2;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.einzelcode.woofmoo.R;
import com.google.android.material.tabs.TabLayout;

import app.comments.CommentsFragment;
import app.dialog2.RevealFragment;
import app.dialog2.RevealOnLayoutListener;
import app.feed2.CommentsParser;
import app.feed2.SegmentsParser;
import app.segments.SegmentsFragment;
import data.provider.EpisodeBookmarkColumns;
import data.provider.ProviderContract;
import dialog.DismissableCheck;

import com.annimon.stream.Stream;

/**
 * The page of one episode: its playlist and its comments, one tab each. An archived episode is
 * given by ARCHIVE_ID, EPISODE_ID and SEGMENTS_URI; a channel's current episode by CHANNEL_ID.
 * The menu of an archived episode adds it to the favourites, or removes it once it is one.
 */
public final class EpisodeFragment extends RevealFragment
        implements SegmentsFragment.SegmentsHost, CommentsFragment.CommentsCallbacks, ViewPager.OnPageChangeListener {

    /**
     * The host of the page, the parent fragment or the activity.
     */
    public interface EpisodeCallbacks extends DismissableCheck {
        /**
         * The bookmarked argument is whether this one segment is among the playlist's favourites,
         * not whether the episode is.
         */
        void onCreateEpisodeContextMenu(@NonNull EpisodeFragment fragment, @NonNull SegmentsParser.Segment segment,
                boolean bookmarked, @NonNull ContextMenu menu);

        /**
         * segmentId is the segment's favourite row id, or null when it is no favourite or the
         * playlist has no adapter.
         */
        boolean onEpisodeItemSelected(@NonNull EpisodeFragment fragment, @NonNull SegmentsParser.Segment segment,
                @Nullable Long segmentId, @NonNull MenuItem item);

        boolean onEpisodeItemLongClick(@NonNull EpisodeFragment fragment, @NonNull SegmentsParser.Segment segment);

        boolean onActionExpand(@NonNull EpisodeFragment fragment, @NonNull MenuItem item);

        boolean onActionCollapse(@NonNull EpisodeFragment fragment, @NonNull MenuItem item);

        boolean onAddBookmark(@NonNull EpisodeFragment fragment);

        void onRemoveBookmark(@NonNull EpisodeFragment fragment);

        /**
         * Called on page selection and from invalidateOptionsMenu; it is the only way this
         * fragment asks for its menu to be rebuilt.
         */
        void onPagerUpdated(@NonNull EpisodeFragment fragment);
    }

    /**
     * The tabs, in pager order.
     */
    public enum Page {
        /**
         * A constant's ordinal is its pager position: getItem, getPageTitle and
         * onPageScrollStateChanged all use it, so reordering the constants reorders the tabs.
         */
        SEGMENTS(R.string.title_playlist),
        COMMENTS(R.string.title_comments);

        public final int titleRes;

        Page(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    /**
     * Null outside attach; every use checks for null first.
     */
    public EpisodeCallbacks callbacks;
    public PagesAdapter pagesAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Whether the archived episode is among the favourites, as the bookmark loader last found.
     */
    public boolean bookmarked;

    public final LoaderManager.LoaderCallbacks<Cursor> bookmarkCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
            Bundle args = getArguments();
            // Only the _ID column is fetched, since only whether a matching row exists is used.
            return new CursorLoader(requireContext(), ProviderContract.EpisodeBookmarks.CONTENT_URI,
                    new String[] {EpisodeBookmarkColumns._ID.qualifiedName()},
                    String.format("%s = ? AND %s = ?", EpisodeBookmarkColumns.ARCHIVE_ID.qualifiedName(),
                            EpisodeBookmarkColumns.EPISODE_ID.qualifiedName()),
                    new String[] {String.valueOf(args.getInt("ARCHIVE_ID")), String.valueOf(args.getInt("EPISODE_ID"))},
                    null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            // The menu changes only when the state does.
            boolean found = cursor != null && cursor.getCount() > 0;
            if (found != bookmarked) {
                bookmarked = found;
                invalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
    };

    //
    // Arguments
    //

    /**
     * The EXTRAS bundle the host put in the arguments.
     */
    public final Parcelable getExtras() {
        return getArguments().getParcelable("EXTRAS");
    }

    /**
     * A channel page follows what the channel plays now; an archived page is complete.
     */
    public final boolean isOngoing() {
        // Decided only by whether CHANNEL_ID is present, so a channel id wins over archive
        // arguments in both URI getters.
        return getArguments().containsKey("CHANNEL_ID");
    }

    public final Uri getSegmentsUri() {
        Bundle args = getArguments();
        if (isOngoing()) {
            // The request builder's string is parsed back into an Android Uri.
            return Uri.parse(SegmentsParser.buildCurrentPlaylistRequest(args.getInt("CHANNEL_ID")).build().toString());
        }
        return args.getParcelable("SEGMENTS_URI");
    }

    public final Uri getCommentsUri() {
        Bundle args = getArguments();
        if (isOngoing()) {
            return Uri.parse(CommentsParser.buildCommentsRequest(args.getInt("CHANNEL_ID")).build().toString());
        }
        // Comments of an archived episode are looked up by EPISODE_ID alone.
        return Uri.parse(CommentsParser.buildShowCommentsRequest(args.getInt("EPISODE_ID")).build().toString());
    }

    //
    // Reveal
    //

    /**
     * The colour the page is covered with while it is revealed.
     */
    public final int getDatePublishedTheme() {
        // Reads the theme's colorBackground, or 0 if the theme lacks it; the array is recycled
        // even if reading it throws.
        TypedArray a = requireContext().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Animates the colour of the page's foreground; null without a view.
     */
    @Nullable
    public final ValueAnimator createRevealAnimator(int fromColor, int toColor) {
        View view = getView();
        if (view == null) {
            return null;
        }
        // The animator only changes this foreground drawable; the caller must start it and deal
        // with the drawable it leaves behind.
        ColorDrawable foreground = new ColorDrawable(fromColor);
        view.setForeground(foreground);
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.addUpdateListener(animation -> foreground.setColor((Integer) animation.getAnimatedValue()));
        return animator;
    }

    //
    // Fragment
    //

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The parent fragment is checked before the activity; null entries and objects that do not
        // implement EpisodeCallbacks are skipped, so callbacks may stay null.
        callbacks = (EpisodeCallbacks) Stream.of(new Object[] {getParentFragment(), getActivity()})
                .select(EpisodeCallbacks.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment never calls its old host.
        callbacks = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is made once per fragment and uses the child fragment manager, so the pages
        // belong to this fragment and outlive its views.
        pagesAdapter = new PagesAdapter(getChildFragmentManager());
        if (getArguments().containsKey("ARCHIVE_ID")) {
            // Only archived episodes have a favourite state; LoaderManager keeps loader 0 across
            // configuration changes and delivers its last result again.
            LoaderManager.getInstance(this).initLoader(0, null, bookmarkCallbacks);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_episode, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = ViewCompat.requireViewById(view, R.id.pager);
        tabLayout = ViewCompat.requireViewById(view, R.id.tabs);

        viewPager.setAdapter(pagesAdapter);
        viewPager.addOnPageChangeListener(this);
        // The tab titles come from PagesAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // The page is revealed from the point the host gave, once it is laid out.
        Bundle args = getArguments();
        // The reveal is off unless the host sets REVEAL_ON_VIEW_CREATED to true.
        if (!animated && args != null && args.getBoolean("REVEAL_ON_VIEW_CREATED", false)) {
            view.addOnLayoutChangeListener(new RevealOnLayoutListener(this, view));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener is removed and the adapter detached before the fields are cleared, so the
        // pager cannot call back into a fragment without a view; getCurrentFragment then returns
        // null.
        viewPager.removeOnPageChangeListener(this);
        viewPager.setAdapter(null);
        viewPager = null;
        tabLayout = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is the current page's.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            // The page's own items go in first, and the favourite items are added after them.
            fragment.onCreateOptionsMenu(menu, inflater);
        }
        // An archived episode can be a favourite.
        if (getArguments().containsKey("ARCHIVE_ID")) {
            inflater.inflate(R.menu.fragment_episode, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onPrepareOptionsMenu(menu);
        }
        // addItem is null when the favourite menu was never inflated (no ARCHIVE_ID); otherwise
        // exactly one of the pair shows, for example only the remove item when bookmarked is true.
        MenuItem addItem = menu.findItem(R.id.add_episode_to_bookmarks);
        if (addItem != null) {
            addItem.setVisible(!bookmarked);
            menu.findItem(R.id.remove_episode_from_bookmarks).setVisible(bookmarked);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.add_episode_to_bookmarks) {
            // Adding reports whatever the host returns; removing reports handled whenever there is
            // a host.
            return callbacks != null && callbacks.onAddBookmark(this);
        }
        if (item.getItemId() == R.id.remove_episode_from_bookmarks) {
            if (callbacks != null) {
                callbacks.onRemoveBookmark(this);
            }
            return callbacks != null;
        }
        // Every other item is offered to the current page.
        Fragment fragment = getCurrentFragment();
        return fragment != null && fragment.onOptionsItemSelected(item);
    }

    @Nullable
    public final Fragment getCurrentFragment() {
        if (viewPager == null) {
            return null;
        }
        // The current page exists only after the pager has added it, so this can still be null
        // while a view exists.
        return pagesAdapter.getFragment(viewPager.getCurrentItem());
    }

    //
    // ViewPager.OnPageChangeListener
    //

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Each page has its own menu.
        if (callbacks != null) {
            callbacks.onPagerUpdated(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Scroll state is passed only to the playlist page; instanceof also skips it when that
        // page has not been added yet.
        Fragment fragment = pagesAdapter.getFragment(Page.SEGMENTS.ordinal());
        if (fragment instanceof SegmentsFragment) {
            ((SegmentsFragment) fragment).onPageScrollStateChanged(state);
        }
    }

    //
    // SegmentsFragment.SegmentsHost, CommentsFragment.CommentsCallbacks
    //

    @Override
    public void populateContextMenu(SegmentsFragment fragment, SegmentsParser.Segment segment, ContextMenu contextMenu) {
        if (callbacks != null) {
            // This local flag concerns the single segment and hides the episode-level bookmarked
            // field inside this method.
            boolean bookmarked = fragment.adapter != null && fragment.adapter.favoriteIds.containsKey(segment);
            callbacks.onCreateEpisodeContextMenu(this, segment, bookmarked, contextMenu);
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        if (callbacks != null) {
            callbacks.onPagerUpdated(this);
        }
    }

    @Override
    public boolean onSegmentClick(SegmentsFragment fragment, SegmentsParser.Segment segment) {
        // Without a host, the click is reported as not handled.
        return callbacks != null && callbacks.onEpisodeItemLongClick(this, segment);
    }

    @Override
    public boolean onSegmentMenuItemClick(SegmentsFragment fragment, SegmentsParser.Segment segment, MenuItem menuItem) {
        if (callbacks == null) {
            return false;
        }
        // favoriteIds maps a segment to its favourite row id; there is no id without an adapter.
        Long segmentId = fragment.adapter == null ? null : fragment.adapter.favoriteIds.get(segment);
        return callbacks.onEpisodeItemSelected(this, segment, segmentId, menuItem);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Without a host, expanding and collapsing are allowed, while isDismissable returns false.
        return callbacks == null || callbacks.onActionExpand(this, item);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return callbacks == null || callbacks.onActionCollapse(this, item);
    }

    @Override
    public boolean isDismissable() {
        return callbacks != null && callbacks.isDismissable();
    }

    /**
     * The playlist and comments pages of the episode.
     */
    public final class PagesAdapter extends FragmentPagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            // Pages are told when they become visible through setUserVisibleHint rather than
            // through lifecycle limits.
            super(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public int getCount() {
            return Page.values().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getText(Page.values()[position].titleRes);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Bundle args = getArguments();
            // The capacity of 6 is only a sizing hint for the bundle.
            Bundle pageArgs = new Bundle(6);
            pageArgs.putBoolean("ONGOING", isOngoing());
            Fragment fragment;
            switch (Page.values()[position]) {
                case SEGMENTS:
                    pageArgs.putParcelable("URI", getSegmentsUri());
                    if (args.containsKey("ARCHIVE_ID")) {
                        pageArgs.putInt("ARCHIVE_ID", args.getInt("ARCHIVE_ID"));
                    }
                    if (args.containsKey("EPISODE_ID")) {
                        pageArgs.putInt("EPISODE_ID", args.getInt("EPISODE_ID"));
                    }
                    // Passed on as false unless the host asked for it.
                    pageArgs.putBoolean("REQUIRE_SEGMENT_START_OFFSET", args.getBoolean("REQUIRE_SEGMENT_START_OFFSET", false));
                    fragment = new SegmentsFragment();
                    break;
                case COMMENTS:
                    pageArgs.putParcelable("URI", getCommentsUri());
                    fragment = new CommentsFragment();
                    break;
                default:
                    // Reached only if a Page constant is added without a case here.
                    throw new IllegalStateException();
            }
            fragment.setArguments(pageArgs);
            return fragment;
        }

        /**
         * The page fragment at position, once the pager has added it.
         */
        @Nullable
        public Fragment getFragment(int position) {
            // Matches the tag FragmentPagerAdapter gives its fragments, with getItemId equal to
            // the position by default: position 1 looks up "android:switcher:", the pager id,
            // ":1". Returns null before the pager has made that page.
            return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + getItemId(position));
        }
    }
}
