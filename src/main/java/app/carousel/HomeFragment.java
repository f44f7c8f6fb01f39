/*
 * Drives a home screen made of three pagers: an image carousel built from scraped HTML elements, a
 * live-segments pager with one page per channel and a floating action button whose context menu
 * lists that channel's streams, and a tabbed pager of configurable home pages. Three loaders,
 * keyed by LoaderType ordinals, fill the three adapters, and DataSetObservers bind each adapter to
 * its pager once data arrives and replay the page listeners so the button, tabs and timers follow
 * the new contents. One gate (receiverRegistered, the user-visible hint, isScreenInteractive and
 * no DialogFragment showing) decides whether loaders start, adapters count as visible, the banner
 * is selected and auto-advance timers run; refreshAll re-evaluates all four. Adapters live from
 * onCreate to onDestroy, while view fields exist only between view creation and onDestroyView.
 */
package app.carousel;

import android.app.assist.AssistContent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.json.SpotifyAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.feed2.ChannelListParser;
import app.feed2.HomeConfigLoader;
import app.feed2.LiveShowLoader;
import app.media.AbstractPlaylistFragment;
import app.media.FragmentCallbacks;
import app.news.NewsFeedFragment;
import app.playback.SpotifyPlaylistFragment;
import app.search.FloatingSearchFragment;
import app.webview.WebFragment;
import app.detail.SegmentInfoDialog;
import app.player2.ShowDialogFragment;
import app.settings.SettingsFragment;
import app.util.AppHelpers;
import app.feed.HtmlPreviewLoader;
import app.widget.CarouselPageTransformer;
import channel.sort.SortChannelsDialog;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import org.jsoup.select.Elements;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.iterator.LsaExtIterator;
import com.annimon.stream.operator.ObjDistinctBy;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

/** <p>Runs a carousel using {@link CarouselAdapter}.
 *
 * @see androidx.viewpager.widget.PagerAdapter PagerAdapter
 */
public final class HomeFragment extends AbstractPlaylistFragment implements
    LiveSegmentFragment.LiveSegmentListener,
    ShowDialogFragment.ActionListener,
    CarouselAdapter.ItemClickListener,
    NewsFeedFragment.NewsFeedListener,
    WebFragment.WebFragmentListener,
    SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Fallback page list holding a single NewsItem, used as the initial contents of
     * homePagesAdapter and whenever the config load yields null data or no items, so the home
     * pager always has at least one page; with exactly one page homePagesObserver hides the tabs.
     */
    public static final List<HomeConfigLoader.HomeItem> emptyPages = Collections.singletonList(new HomeConfigLoader.NewsItem());
    /**
     * A single string joining the three selectors with ", ", which in CSS selector syntax matches
     * an element fitting any of them: a link wrapping an image with a src, a bare image, or an
     * iframe, each a direct .item child of #slideshow-1.
     */
    public static final List<String> carouselSelectors = Collections.singletonList(TextUtils.join(", ", new String[] {
        "#slideshow-1 > .item > a:has(img[src])",
        "#slideshow-1 > .item > img[src]",
        "#slideshow-1 > .item > iframe[src]"}));

    /**
     * Holds the expanded action-view item, or null when none is expanded; only setSearchMenuItem
     * writes it, and homePageListener collapses it whenever a home page is selected.
     */
    public MenuItem searchMenuItem;
    public MediaPagerAdapter homePagesAdapter;
    /**
     * These view references are assigned in onViewCreated (carouselPager in onContentViewCreated)
     * and set back to null in onDestroyView, so listeners, observers and loader callbacks that can
     * run without a view check them for null before use.
     */
    public TextView bannerView;
    public ViewPager2 carouselPager;
    public ViewPager2 liveSegmentsPager;
    public FloatingActionButton fab;
    public ProgressBar progressBar;
    public View dividerEnd;
    public ViewPager2 homePager;
    public TabLayout homeTabs;

    /**
     * Read from getPreferences() in onCreate and cleared in onDestroy; when it is null, the
     * SpotifyAuth checks fall back to hasConnectedAccount instead of reading tokens from a
     * preferences file.
     */
    public SharedPreferences preferences;
    /**
     * The three adapters are created in onCreate, before any view exists, and survive view
     * recreation; loader callbacks and observers null-check them because onDestroy clears them.
     */
    public CarouselAdapter carouselAdapter;
    public SegmentPagerAdapter liveSegmentsAdapter;

    /**
     * Deadline of the pending automatic live-segment page change, set to now plus the period in
     * scheduleTimers and reset to null whenever that timer is cancelled or a live-segment page is
     * selected.
     */
    public Instant liveSegmentTimer;
    /**
     * Starts at ZERO and is replaced only when scheduleTimers schedules a nonzero live-segment
     * period, so it keeps the last period used rather than resetting with liveSegmentTimer.
     */
    public Duration liveSegmentPeriod = Duration.ZERO;

    /**
     * Any scroll state change cancels the pending carousel advance, and only a return to IDLE
     * schedules a new one; so the carousel never advances while the user drags it, and each settle
     * restarts the full hold period.
     */
    public final ViewPager.SimpleOnPageChangeListener carouselPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override public void onPageScrollStateChanged(final int state) {
            updateAdapterStates();
            updateBannerSelected();

            // Removing before any re-send keeps at most one SELECT_NEXT_CAROUSEL_PAGE message
            // queued, even when state changes arrive in quick succession.
            handler2.removeMessages(TimerMessage.SELECT_NEXT_CAROUSEL_PAGE.ordinal());

            switch (state) {
            case ViewPager.SCROLL_STATE_SETTLING:
            case ViewPager.SCROLL_STATE_DRAGGING: {
                break;
            }
            case ViewPager.SCROLL_STATE_IDLE: {
                // Wait for the pager to settle before selecting the next page
                final int carouselPeriod = HomeFragment.this.getResources().getInteger(R.integer.home_carousel_pager_hold_period);
                // The resource is a delay in milliseconds; for example 5000 advances the carousel
                // five seconds after it settles, while zero or a negative value turns auto-advance
                // off.
                if (carouselPeriod > 0) {
                    handler2.sendMessageDelayed(
                        handler2.obtainMessage(TimerMessage.SELECT_NEXT_CAROUSEL_PAGE.ordinal()),
                        carouselPeriod);
                }
                break;
            }
            // ViewPager reports only the three states above, so any other value throws instead of
            // being ignored.
            default: {
                throw new IllegalStateException();
            }
            }
        }
    };

    /**
     * Rebinds the live-segments pager the first time channels arrive, then feeds the listener the
     * pager's current scroll state and page, so the button visibility and live-segment timers are
     * recomputed from the new channel count.
     */
    public final DataSetObserver liveSegmentsObserver = new DataSetObserver() {
        @Override public void onChanged() {
            if (liveSegmentsPager != null) {
                // The adapter is attached only when the pager is not already showing it, so
                // repeated data changes do not rebind the same adapter.
                if (liveSegmentsPager.getAdapter() != liveSegmentsAdapter) {
                    liveSegmentsPager.setAdapter(liveSegmentsAdapter);
                }

                liveSegmentsPageListener.onPageScrollStateChanged(
                    liveSegmentsPager.getScrollState());

                liveSegmentsPageListener.onPageSelected(
                    liveSegmentsPager.getCurrentItem());
            }

            // Runs even without a pager, because the live-segment timer depends on the adapter's
            // count, not on a bound view.
            scheduleAllTimers();
        }
        @Override public void onInvalidated() {
            // Invalidation is not supported; this observer only handles onChanged.
            throw new UnsupportedOperationException();
        }
    };

    public final ViewPager.OnPageChangeListener liveSegmentsPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override public void onPageSelected(final int position) {
            // Reset the live segment timers whenever a page is selected
            final EnumSet<TimerMessage> requestedTimers = EnumSet.of(
                TimerMessage.SELECT_NEXT_LIVE_SEGMENTS_PAGE,
                TimerMessage.UPDATE_LIVE_SEGMENT_COUNTDOWN_PROGRESS_BAR);
            // Cleared here as well as in scheduleTimers, because scheduleTimers returns before
            // touching it when the fragment has no context.
            liveSegmentTimer = null;
            scheduleTimers(requestedTimers);
        }

        @Override public void onPageScrollStateChanged(final int state) {
            updateAdapterStates();
            updateBannerSelected();

            if (fab != null) {
                final boolean fabVisibility;
                // The button hides while the pager is moving and its tracking flag is set (or the
                // pager is gone); otherwise it shows only when there is at least one channel. For
                // example, with zero channels it stays hidden even when idle.
                if (state != ViewPager.SCROLL_STATE_IDLE && (liveSegmentsPager == null || liveSegmentsPager.tracking)) {
                    fabVisibility = false;
                } else {
                    fabVisibility = liveSegmentsAdapter != null && liveSegmentsAdapter.getCount() > 0;
                }
                // Acts only when the target differs from the button's current or pending state, so
                // the constraint transition runs once per show or hide, not on every scroll
                // callback.
                if (fabVisibility && !fab.isOrWillBeShown() || !fabVisibility && !fab.isOrWillBeHidden()) {
                    if (fabVisibility) {
                        fab.show();
                    } else {
                        fab.hide();
                    }

                    // Animate the divider's end anchor between the FAB guideline and the plain one
                    final ConstraintLayout constraintLayout = (ConstraintLayout) HomeFragment.this.getView();
                    // Ordering 0 is TransitionSet.ORDERING_TOGETHER, so the divider and progress
                    // bar animate at the same time, and a factor of 5 makes the motion start
                    // slowly and finish fast.
                    final TransitionSet div_progress_transition = new AutoTransition(); {
                        div_progress_transition.setOrdering(0);
                        div_progress_transition.setInterpolator(new AccelerateInterpolator(5.0F));
                    }
                    final int dividerId = dividerEnd.getId();
                    final int progressBarId = progressBar.getId();
                    // Restricting targets to the divider and progress bar means any other child
                    // moved by the new constraints snaps into place without animating.
                    final Stream targetIds = Stream.of(new Integer[] { dividerId, progressBarId });
                    while (targetIds.iterator().hasNext()) {
                        div_progress_transition.addTarget((Integer) targetIds.iterator().next());
                    }
                    // beginDelayedTransition has to run before the ConstraintSet is applied, so it
                    // records the starting layout and animates toward the one applyTo produces.
                    TransitionManager.beginDelayedTransition(constraintLayout, div_progress_transition);
                    {
                        final ConstraintSet constraintSet = new ConstraintSet(); {
                            constraintSet.clone(constraintLayout);
                            // The progress bar is scaled to zero and removed from layout when the
                            // button hides, and restored to full size when it shows.
                            constraintSet.setScaleX(progressBarId, fabVisibility ? 1f : 0f);
                            constraintSet.setScaleY(progressBarId, fabVisibility ? 1f : 0f);
                            constraintSet.setVisibility(progressBarId, fabVisibility ? View.VISIBLE : View.GONE);
                            constraintSet.connect(dividerId, /* END */ 7, fabVisibility ? R.id.guideline_end_divider_with_fab : R.id.guideline_end_divider, /* END */ 7);
                            constraintSet.applyTo(constraintLayout);
                        }
                        // Clearing the layout's stored ConstraintSet leaves the layout params
                        // written by applyTo in effect for the following layout passes.
                        constraintLayout.setConstraintSet(null);
                    }
                }
            }
        }
    };

    /**
     * On every adapter change: binds the adapter on first use, updates externalPlaylists when a
     * SpotifyItem page exists, replays the page listeners, and syncs and shows or hides the tabs.
     */
    public final DataSetObserver homePagesObserver = new TabLayoutObserver(this) {
        public static final int DEFAULT_VALUE = 0;

        @Override public void onChanged() {
            if (homePager != null) {
                if (homePager.getAdapter() != homePagesAdapter) {
                    homePager.setAdapter(homePagesAdapter);
                    // getPositionOf returns -1 when no page of that class exists, so the account
                    // check runs only for configs that include a SpotifyItem page.
                    if (homePagesAdapter.getPositionOf(HomeConfigLoader.SpotifyItem.class) != -1) {
                        final SharedPreferences preferences = getPreferences();
                        final Context context = requireContext();
                        // Without a preferences object the check falls back to
                        // hasConnectedAccount; otherwise an account counts as present when
                        // loadTokens returns non-null tokens.
                        final boolean externalPlaylists =
                            preferences == null ?
                                SpotifyAuth.hasConnectedAccount(context) :
                                SpotifyAuth.loadTokens(context, preferences) != null;
                        final MediaPagerAdapter adapter = homePagesAdapter;
                        final boolean changed;
                        // changed is true only when the flag flips, so the cache is cleared once
                        // per sign-in or sign-out, not on every data change.
                        if (adapter.externalPlaylists == externalPlaylists) {
                            changed = false;
                        } else {
                            adapter.externalPlaylists = externalPlaylists;
                            changed = true;
                        }
                        if (changed) {
                            final Runnable clearCache = new CacheClearRunnable(this);
                            // If a layout is already requested, the clear waits for the next
                            // layout change; the one-shot listener removes itself before running,
                            // so it fires only once.
                            if (!homePager.isLayoutRequested()) {
                                clearCache.run();
                            } else {
                                homePager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                    @Override public void onLayoutChange(final View view, final int l, final int t, final int r, final int b,
                                            int oldL, int oldT, int oldR, int oldB)
                                    {
                                        view.removeOnLayoutChangeListener(this);
                                        clearCache.run();
                                    }
                                });
                            }
                        }
                    }
                }

                homePageListener.onPageScrollStateChanged(
                    homePager.getScrollState());

                homePageListener.onPageSelected(
                    homePager.getCurrentItem());
            }

            if (homeTabs != null) {
                // Posting runs TabSyncRunnable after the current message finishes, when the
                // adapter change has reached the tab layout.
                homeTabs.post(new TabSyncRunnable(this));
                // Tabs show only with two or more pages; the single-page emptyPages fallback or a
                // null adapter hides them.
                homeTabs.setVisibility(
                    homePagesAdapter == null ||
                        homePagesAdapter.getCount() <= 1 ? View.GONE : View.VISIBLE);
            }
        }
        @Override public void onInvalidated() {
            throw new UnsupportedOperationException();
        }
    };

    public final ViewPager.OnPageChangeListener homePageListener = new ViewPager.SimpleOnPageChangeListener() {
        // Position of the last selected page, or null before the first selection; it is read back
        // against the current count because the adapter may have shrunk since.
        public Integer previousPosition;

        @Override public void onPageSelected(final int position) {
            if (searchMenuItem != null) {
                searchMenuItem.collapseActionView();
            }

            if (homePagesAdapter != null && position >= 0 && position < homePagesAdapter.getCount()) {
                final AbstractPlaylistFragment.PlaylistHost sheetHost = HomeFragment.this.sheetHost;
                if (sheetHost != null) {
                    // The host is told to update only when moving to a non-external page from an
                    // external one or from no valid previous page. For example, external to
                    // non-external notifies; non-external to non-external (previous FALSE) does
                    // not; the first selection (previous null) does.
                    final boolean sheetKeepsState = homePagesAdapter.isExternalPage(position);
                    final Boolean previousSheetKeepsState = previousPosition != null && previousPosition < homePagesAdapter.getCount() ?
                        Boolean.valueOf(homePagesAdapter.isExternalPage(previousPosition)) : null;
                    if (!sheetKeepsState && !Objects.equals(previousSheetKeepsState, Boolean.FALSE)) {
                        sheetHost.onPlaylistUpdated(HomeFragment.this, false, true);
                    }
                }
            }

            // Stored even when position is out of range; the bounds check on read keeps a stale
            // index from being used.
            previousPosition = position;
        }

        @Override public void onPageScrollStateChanged(final int state) {
            updateAdapterStates();
            updateBannerSelected();
        }
    };

    // Message "what" values are TimerMessage ordinals
    public final Handler handler2 = new Handler(new LiveSegmentHandler(this));

    /**
     * A DialogFragment appearing or going away changes the result of isNavigationDialogShown, so loaders,
     * adapter states, banner and timers are all re-evaluated.
     */
    public final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks2 = new FragmentManager.FragmentLifecycleCallbacks() {
        // Registered recursively in onCreate, so DialogFragments added to nested fragment
        // managers, including this fragment's own child dialogs, also trigger a refresh.
        @Override public void onFragmentCreated(final FragmentManager fm, final Fragment fragment, final Bundle savedInstanceState) {
            if (fragment instanceof DialogFragment) {
                HomeFragment.this.refreshAll();
            }
        }

        @Override public void onFragmentDestroyed(final FragmentManager fm, final Fragment fragment) {
            if (fragment instanceof DialogFragment) {
                HomeFragment.this.refreshAll();
            }
        }
    };

    public final LoaderManager.LoaderCallbacks<HomeConfigLoader.HomeData> homePagesLoaderCallbacks = new LoaderManager.LoaderCallbacks<HomeConfigLoader.HomeData>() {
        // A reset loader hands the adapter null so it drops the old pages.
        @Override public void onLoaderReset(final Loader<HomeConfigLoader.HomeData> loader) {
            if (homePagesAdapter != null) {
                homePagesAdapter.updateItems(null);
            }
        }

        @Override public Loader<HomeConfigLoader.HomeData> onCreateLoader(final int id, final Bundle args) {
            // The "REFRESH" argument switches the loader to OkHttp's FORCE_NETWORK cache control,
            // skipping the HTTP cache for this load.
            final HomeConfigLoader loader = new HomeConfigLoader(requireContext(), true);
            if (args != null && args.getBoolean("REFRESH", false)) {
                loader.freshCacheControl = CacheControl.FORCE_NETWORK;
            }
            return loader;
        }

        @Override public void onLoadFinished(final Loader<HomeConfigLoader.HomeData> loader, final HomeConfigLoader.HomeData data) {
            if (homePagesAdapter != null) {
                final List<HomeConfigLoader.HomeItem> pageItems;
                // Null data, null items and an empty list all fall back to emptyPages, so the
                // pager is never left with zero pages after a load.
                if (data != null && data.items != null && !data.items.isEmpty()) {
                    pageItems = data.items;
                } else {
                    pageItems = emptyPages;
                }
                homePagesAdapter.updateItems(pageItems);
            }

            if (bannerView != null) {
                final String bannerText = AppHelpers.trimOrNull(data == null ? null : data.bannerText);

                // TextUtils.isEmpty is true for both null and "", so a missing or
                // blank-after-trimOrNull banner hides the view.
                final boolean hasBanner = !TextUtils.isEmpty(bannerText);
                bannerView.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
                if (hasBanner) {
                    bannerView.setText(bannerText);

                    final Context context = bannerView.getContext();
                    final ColorStateList backgroundTint;
                    {
                        // An explicit background color from the config wins; otherwise the theme's
                        // colorAccent is used, and the TypedArray is recycled in finally even if
                        // the lookup throws.
                        final Integer bannerColor = data.backgroundColor;
                        if (bannerColor != null) {
                            backgroundTint = ColorStateList.valueOf(bannerColor);
                        } else {
                            final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
                            try {
                                backgroundTint = a.getColorStateList(0);
                            } finally {
                                a.recycle();
                            }
                        }
                    }
                    bannerView.setBackgroundTintList(backgroundTint);
                    {
                        // The same precedence applies to text: the config's textColor, else the
                        // theme's textColorPrimary.
                        final Integer bannerColor = data.textColor;
                        if (bannerColor != null) {
                            bannerView.setTextColor(bannerColor.intValue());
                        } else {
                            final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
                            try {
                                bannerView.setTextColor(a.getColorStateList(0));
                            } finally {
                                a.recycle();
                            }
                        }
                    }
                }
            }
        }
    };

    public final LoaderManager.LoaderCallbacks<List<ChannelListParser.Channel>> channelsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<ChannelListParser.Channel>>() {
        @Override public void onLoaderReset(final Loader<List<ChannelListParser.Channel>> loader) {
            if (liveSegmentsAdapter != null) {
                liveSegmentsAdapter.setChannels(null);
            }
        }

        @Override public Loader<List<ChannelListParser.Channel>> onCreateLoader(final int id, final Bundle args) {
            // Like the home config loader, the "REFRESH" argument forces a network fetch for this
            // load.
            final ChannelListParser loader = new ChannelListParser(requireContext(), true);
            if (args != null && args.getBoolean("REFRESH", false)) {
                loader.freshCacheControl = CacheControl.FORCE_NETWORK;
            }
            // The resource is in milliseconds and is cut down to whole seconds for max-stale; for
            // example 3600000 gives 3600 seconds and 1500 gives 1. Zero leaves staleCacheControl
            // unset.
            final Duration maxStale = Duration.ofMillis(getResources().getInteger(R.integer.max_stale_response_channels));
            if (!maxStale.isZero()) {
                final CacheControl.Builder builder = new CacheControl.Builder();
                builder.maxStale((int) maxStale.getSeconds(), TimeUnit.SECONDS);
                loader.staleCacheControl = builder.build();
            }
            return loader;
        }

        @Override public void onLoadFinished(final Loader<List<ChannelListParser.Channel>> loader, final List<ChannelListParser.Channel> data) {
            if (liveSegmentsAdapter != null) {
                // Non-null results are reordered by SortChannelsDialog.loadSortedChannels and made
                // unmodifiable; a null result is passed through as null.
                final List channels = data != null ?
                    (List) SortChannelsDialog.loadSortedChannels(loader.getContext(), Stream.of(data)).collect(Collectors.toUnmodifiableList()) :
                    data;
                liveSegmentsAdapter.setChannels(channels);
            }
        }
    };

    public final LoaderManager.LoaderCallbacks<HtmlPreviewLoader.PreviewResult> carouselLoaderCallbacks = new LoaderManager.LoaderCallbacks<HtmlPreviewLoader.PreviewResult>() {
        // Reset leaves an empty item list rather than null in the carousel adapter.
        @Override public void onLoaderReset(final Loader<HtmlPreviewLoader.PreviewResult> loader) {
            if (carouselAdapter != null) {
                carouselAdapter.setItems(Collections.emptyList());
            }
        }

        @Override public Loader<HtmlPreviewLoader.PreviewResult> onCreateLoader(final int id, final Bundle args) {
            final Context context = requireContext();
            final Resources resources = context.getResources();
            // The loader fetches its page from the site root built by newWfmuUrlBuilder, and its
            // selectors from the home config request URL.
            final HttpUrl baseUrl = HomeConfigLoader.buildConfigRequest().build();
            final HtmlPreviewLoader loader = new HtmlPreviewLoader(context, true);
            loader.url = WFMUApplication.newWfmuUrlBuilder().build();
            final HtmlPreviewLoader.BodyReader bodyReader = HtmlPreviewLoader.readerFor("_carousel");
            loader.selectorsUrl = baseUrl;
            loader.reader = bodyReader;
            loader.firstOnly = false;

            if (args != null && args.getBoolean("REFRESH", false)) {
                // For this loader the forced network control goes into primaryHeaders, and the
                // max-stale control below into fallbackHeaders.
                loader.primaryHeaders = CacheControl.FORCE_NETWORK;
            }
            final Duration maxStale = Duration.ofMillis(resources.getInteger(R.integer.max_stale_response_image_carousel_html_parser));
            if (!maxStale.isZero()) {
                final CacheControl.Builder builder = new CacheControl.Builder();
                builder.maxStale((int) maxStale.getSeconds(), TimeUnit.SECONDS);
                loader.fallbackHeaders = builder.build();
            }
            return loader;
        }

        @Override public void onLoadFinished(final Loader<HtmlPreviewLoader.PreviewResult> loader, final HtmlPreviewLoader.PreviewResult data) {
            final List carouselItems;
            if (data == null) {
                carouselItems = Collections.emptyList();
            } else {
                // Pipeline: drop empty element groups, flatten the rest to single elements, map
                // each through ElementToItemMapper, drop elements that map to null, then keep only
                // the first item for each FirstUriMapper key. For example, groups [[a, b], [],
                // [c]] where b maps to null and c shares a's key give [item(a)].
                final Stream elementGroups = Stream.of(data.elements).filterNot(ArrayList::isEmpty);
                final Function toStream = (Function<Elements, Stream>) Stream::of;
                final ObjFlatMap elements = new ObjFlatMap<>(elementGroups.iterator(), toStream);
                final ObjMap items = new ObjMap<>(elements, ElementToItemMapper.INSTANCE);
                final Predicate notNull = Predicate.Util.notNull();
                final ObjFilter nonNullItems = new ObjFilter<>(items, notNull);
                final LsaExtIterator carouselIterator = new ObjDistinctBy<>(nonNullItems, FirstUriMapper.INSTANCE);
                final Collector collector = (Collector) Collectors.toList();
                final Object container = collector.supplier().get();
                while (carouselIterator.hasNext()) {
                    final Object item = carouselIterator.next();
                    collector.accumulator().accept(container, item);
                }
                final Function finisher = collector.finisher();
                // The collector's finisher may be null, in which case the accumulated container is
                // the result list itself.
                carouselItems = (List) (finisher != null ? finisher.apply(container) : container);
            }

            carouselAdapter.setItems(carouselItems);

            // The carousel pager gets its adapter only after the first result, and only once.
            if (carouselPager != null) {
                if (carouselPager.getAdapter() != carouselAdapter) {
                    carouselPager.setAdapter(carouselAdapter);
                }
            }
        }
    };

    /**
     * Each menu item's order is the stream's index in streams, counted over every stream including
     * skipped ones, so onContextItemSelected can map item.getOrder() straight back to channel.streams. Only streams
     * with a non-null format outside ChannelListParser.WEB_FORMATS become items. For [web, mp3,
     * aac] the items get orders 1 and 2.
     */
    public static void addStreamMenuItems(final Context context, final Menu menu, final int groupId, final int itemId, final Iterable<ChannelListParser.Channel.Stream> streams) {
        // A null iterable throws here; an empty one adds no items.
        Objects.requireNonNull(streams);
        Iterator<ChannelListParser.Channel.Stream> iterator = null;
        int ordering = 0;
        for (;;) {
            if (iterator == null) {
                iterator = streams.iterator();
            }
            if (!iterator.hasNext()) {
                break;
            }

            if (iterator == null) {
                iterator = streams.iterator();
            }
            final ChannelListParser.Channel.Stream stream = iterator.next();
            // A stream becomes a menu item only when its format is non-null and not a web format.
            // Its title uses the stream title if non-empty, else the bitrate, else a generic
            // label; for example a stream with no title and bitrate 128 gets the bitrate title.
            if (stream.format != null && !ChannelListParser.WEB_FORMATS.contains(stream.format)) {
                final CharSequence title;
                if (!TextUtils.isEmpty(stream.title)) {
                    title = context.getString(R.string.action_play_stream_format_title, stream.title);
                } else if (stream.bitrate != null) {
                    title = context.getString(R.string.action_play_stream_format_bitrate, stream.bitrate);
                } else {
                    title = context.getText(R.string.action_play_stream_undefined);
                }
                menu.add(groupId, itemId, ordering, title);
            }

            // This also counts skipped streams. Moving it inside the if would break the
            // order-to-index mapping that onContextItemSelected relies on.
            ordering++;
        }
    }

    /**
     * Counts the streams accepted by PageMapper.INSTANCE by draining a filtering iterator; an
     * empty iterable gives 0, and null throws.
     */
    public static long countStreams(final Iterable<ChannelListParser.Channel.Stream> items) {
        Objects.requireNonNull(items);
        final LazyIterator iterator = new LazyIterator<>(items);
        final ObjFilter filtered = new ObjFilter<>(iterator, PageMapper.INSTANCE);
        long count = 0L;
        while (filtered.hasNext()) {
            filtered.next();
            count += 1L;
        }
        return count;
    }

    /**
     * Any dialog tagged NAVIGATION_DIALOG is removed in the same transaction that shows the new
     * one, so at most one such dialog exists. A null segment yields a null title and no image
     * URLs; otherwise its single image URL, if any, is wrapped in an array.
     */
    @Override public void onEpisodeInfoRequested(final LiveSegmentFragment fragment, final PointF origin, final int position) {
        final int channelId = fragment.getChannel().channelId;
        final LiveShowLoader.LiveSegment segment = fragment.model;
        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final Fragment dialog = fragmentManager.findFragmentByTag("NAVIGATION_DIALOG");
        if (dialog != null) {
            fragmentTransaction.remove(dialog);
        }
        final String showName = segment == null ? null : segment.getParsedProgramTitle();
        final String imageUrl = segment == null ? null : Objects.toString(segment.imageUri, null);
        final String[] imageUrls = imageUrl != null ? new String[] { imageUrl } : null;
        final ShowDialogFragment showDialog = ShowDialogFragment.newEpisodeDialog(channelId, position, showName, null, imageUrls, null);
        showDialog.setRevealLocation(origin);
        showDialog.show(fragmentTransaction, "NAVIGATION_DIALOG");
    }

    /**
     * Supplies the layout for the base class's content area, separate from the fragment's main
     * view built in onCreateView.
     */
    @Override public View inflateContentView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.background_navigation_home, container, false);
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_home, container, false);
    }

    /**
     * The menu is kept in optionsMenu, and group dividers are enabled before inflating so they
     * apply to the inflated groups.
     */
    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        optionsMenu = menu;

        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.fragment_navigation_home, menu);
    }

    /**
     * The carousel pager lives in the content view, not the main view, so it is bound here; the
     * third setPageTransformer argument, 2, is View.LAYER_TYPE_HARDWARE for the transformed pages.
     */
    @Override public void onContentViewCreated(final View view) {
        (carouselPager = (ViewPager2) ViewCompat.requireViewById(view, R.id.pager)).addOnPageChangeListener(carouselPageListener);
        final ViewPager pager = carouselPager;
        final CarouselPageTransformer transformer = new CarouselPageTransformer();
        transformer.enabled = true;
        transformer.amount = 70.0F;
        transformer.interpolator = new AccelerateInterpolator();
        pager.setPageTransformer(false, transformer, 2);

        // startLoaders leaves out the CAROUSEL loader while carouselPager is null, so calling it
        // again here lets that loader start once the pager exists.
        startLoaders();
    }

    @Override public void onStart() {
        super.onStart();

        // Re-evaluates the gate after super.onStart, so loaders, adapter visibility, banner and
        // timers reflect the started state.
        startLoaders();
        updateAdapterStates();
        updateBannerSelected();
        scheduleAllTimers();
        {
            final Context context = requireContext();
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
            // The listener is registered on both this fragment's own preferences (when present)
            // and the default preferences, matching the two files onStop unregisters from.
            if (preferences != null) {
                preferences.registerOnSharedPreferenceChangeListener(this);
            }

            // Replay the Spotify key against the first available preferences
            final Object first = Stream.of(new SharedPreferences[] { preferences, defaultSharedPreferences })
                .withoutNulls().findFirst().orElse(null);
            // The access-token key is fed through PreferenceChangeListener against this first
            // non-null file, with the fragment's own preferences preferred over the defaults.
            if (first != null) {
                final SharedPreferences cmp = (SharedPreferences) first;
                final Stream keys = Stream.of(new SettingsFragment.PreferenceKey[] { SettingsFragment.PreferenceKey.SPOTIFY_ACCESS_TOKEN });
                final ObjMap keyIt = new ObjMap<>(keys.iterator(), new StringResolver(context));
                final Consumer listener = new PreferenceChangeListener(this, cmp);
                while (keyIt.hasNext()) {
                    listener.accept(keyIt.next());
                }
            }
        }
    }

    /**
     * Mirrors onStart by unregistering from the same two preference files.
     */
    @Override public void onStop() {
        super.onStop();

        // Runs after super.onStop so the gate sees the stopped state; when it evaluates false,
        // adapters become invisible and scheduleTimers removes all timer messages without
        // scheduling new ones.
        updateAdapterStates();
        updateBannerSelected();
        scheduleAllTimers();

        final SharedPreferences[] allPreferences = new SharedPreferences[2];
        allPreferences[0] = preferences;
        final Context context = requireContext();
        allPreferences[1] = PreferenceManager.getDefaultSharedPreferences(context);
        final Stream stream = Stream.of(allPreferences).withoutNulls();
        while (stream.iterator().hasNext()) {
            final SharedPreferences sharedPreferences = (SharedPreferences) stream.iterator().next();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Visibility changes alter the gate, so everything it controls is re-evaluated.
     */
    @Override public void onUserVisibleHintChanged(final boolean visible) {
        refreshAll();
    }

    /**
     * When a child fragment's view is a direct page of homePager, insets are re-dispatched so the
     * new page receives them.
     */
    @Override public void onChildViewCreated(final FragmentManager fm, final Fragment f, final View v, final Bundle savedInstanceState) {
        if (homePager != null && homePager == v.getParent()) {
            homePager.requestApplyInsets();
        }
    }

    /**
     * Only resumed fragments of these page types, matched through FragmentInstanceFilter, trigger
     * an insets pass on the home pager.
     */
    @Override public void onChildFragmentResumed(final FragmentManager fm, final Fragment f) {
        if (homePager != null && Stream.of(new Class[] { NewsFeedFragment.class, SpotifyPlaylistFragment.class, FloatingSearchFragment.class, WebFragment.class })
            .anyMatch(new FragmentInstanceFilter(f)))
        {
            homePager.requestApplyInsets();
        }
    }

    /**
     * Returns a drawable resource id boxed as an Object.
     */
    @Override public Object getTitleImage() {
        return R.drawable.ic_wfmu_title_109dp;
    }

    @Override public boolean isTopLevel() {
        return true;
    }

    /**
     * Screen interactivity is part of the gate, so a screen change re-runs the full refresh.
     */
    @Override public void onScreenStateChanged(final boolean visible) {
        refreshAll();
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user-visible hint at creation sets the initial visibility of all three adapters
        // before any view exists.
        final boolean transientState = getUserVisibleHint();
        preferences = getPreferences();
        final CarouselAdapter carousel = new CarouselAdapter(this, null);
        carouselAdapter = carousel;
        carousel.listener = this;
        carousel.itemsVisible = transientState;
        carousel.hintLocked = true;
        final View currentView = carousel.currentView;
        if (currentView != null) {
            // The carousel may already hold a current view; its animation follows the same
            // visibility flag.
            carousel.setAnimating(currentView, transientState);
        }

        final FragmentManager fragmentManager = getChildFragmentManager();
        liveSegmentsAdapter = new SegmentPagerAdapter(fragmentManager, null);
        liveSegmentsAdapter.setUserVisible(transientState);
        liveSegmentsAdapter.registerDataSetObserver(liveSegmentsObserver);

        final Context context = requireContext();
        homePagesAdapter = new MediaPagerAdapter(fragmentManager, context, emptyPages);
        homePagesAdapter.setUserVisible(transientState);
        homePagesAdapter.registerDataSetObserver(homePagesObserver);

        // Registered on the activity's manager recursively so dialogs anywhere in it trigger
        // refreshAll; onDestroy unregisters it.
        requireActivity().getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks2, true);

        // refreshAll is only worth calling when visible, since a hidden fragment fails the gate
        // anyway.
        if (transientState) {
            refreshAll();
        }
        setHasOptionsMenu(true);
    }

    /**
     * Main-frame URLs stay in the WebView; any other URL opens in a custom tab and is blocked in
     * the WebView.
     */
    @Override public boolean shouldOverrideUrl(final WebFragment fragment, final WebView view, final String url, final boolean isForMainFrame) {
        if (isForMainFrame) {
            return false;
        }
        AppHelpers.openCustomTab(requireContext(), Uri.parse(url));
        return true;
    }

    @Override public boolean shouldOverrideRequest(final WebFragment fragment, final WebView view, final WebResourceRequest webResourceRequest) {
        // Request-based check: a main-frame navigation that is not a redirect opens in a custom
        // tab instead, while redirects and subframe requests load in the WebView.
        if (webResourceRequest.isForMainFrame() && !webResourceRequest.isRedirect()) {
            AppHelpers.openCustomTab(requireContext(), webResourceRequest.getUrl());
            return true;
        }
        return false;
    }

    @Override public void onPageFinished(final WebFragment fragment, final WebView view, final String url) {
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Every TimerMessage is removed before views are cleared, so no queued handler message
        // runs against the null views.
        final Iterator timers = Stream.of(TimerMessage.values()).iterator();
        while (timers.hasNext()) {
            handler2.removeMessages(((TimerMessage) timers.next()).ordinal());
        }
        bannerView = null;
        // Listeners are removed from each pager before its reference is dropped, so the pagers no
        // longer call back into this fragment.
        carouselPager.removeOnPageChangeListener(carouselPageListener);
        carouselPager = null;
        homePager.removeOnPageChangeListener(homePageListener);
        homePager = null;
        homeTabs = null;
        dividerEnd = null;
        progressBar = null;
        liveSegmentsPager.removeOnPageChangeListener(liveSegmentsPageListener);
        liveSegmentsPager = null;
        fab.setOnClickListener(null);
        fab.setOnCreateContextMenuListener(null);
        fab = null;
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Mirrors the registration in onCreate, using the same activity fragment manager.
        requireActivity().getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks2);

        // Observers are removed before the adapters are released, pairing the registrations in
        // onCreate.
        liveSegmentsAdapter.unregisterDataSetObserver(liveSegmentsObserver);
        liveSegmentsAdapter = null;

        homePagesAdapter.unregisterDataSetObserver(homePagesObserver);
        homePagesAdapter = null;

        final CarouselAdapter carousel = carouselAdapter;
        carousel.listener = null;
        preferences = null;
        // A pending carousel operation is cancelled and its signal cleared before the adapter is
        // dropped.
        final CancellationSignal cancellationSignal = carousel.cancellationSignal;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            carousel.cancellationSignal = null;
        }
        carouselAdapter = null;
    }

    @Override public boolean handleIntent(final Intent intent) {
        // The base class gets the intent first; only if it declines is the "query" extra placed in
        // the search view, without submitting it. This returns true whenever a SearchView is
        // present, even if the extra is absent.
        if (super.handleIntent(intent)) {
            return true;
        }
        final View actionView = this.searchMenuItem == null ? null : this.searchMenuItem.getActionView();
        if (actionView instanceof SearchView) {
            ((SearchView) actionView).setQuery(
                intent.getStringExtra("query"),
                false);
            return true;
        }
        return false;
    }

    public final void setSearchMenuItem(final MenuItem item) {
        final MenuItem oldItem = this.searchMenuItem;
        // Setting the same item again is a no-op, so the host is not notified twice.
        if (item == oldItem) {
            return;
        }
        this.searchMenuItem = item;

        final AbstractPlaylistFragment.PlaylistHost sheetHost = this.sheetHost;
        if (sheetHost != null) {
            // The host receives the new item when one expands, or the old one when it collapses,
            // and is always told the playlist is hidden.
            if (item != null) {
                sheetHost.handleMenuItem(this, item);
            } else if (oldItem != null) {
                sheetHost.handleContextItem(this, oldItem);
            }
            sheetHost.onPlaylistHidden(this);
        }
        // Swiping between home pages is disabled while an action view is expanded
        homePager.setEnabled(item == null);
    }

    @Override public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Collapsing any action view clears the tracked item and re-enables home page swiping.
        setSearchMenuItem(null);
        return true;
    }

    @Override public boolean onMenuItemActionExpand(final MenuItem item) {
        // Expanding a different item first collapses the current one, so only one action view is
        // tracked at a time.
        if (searchMenuItem != null && item.getItemId() != searchMenuItem.getItemId()) {
            searchMenuItem.collapseActionView();
        }
        setSearchMenuItem(item);
        return true;
    }

    @Override public void onProvideAssistContent(final AssistContent outContent) {
        Fragment fragment = null;
        if (homePagesAdapter != null && homePager != null) {
            final int pos = homePager.getCurrentItem();
            if (pos >= 0 && pos < homePagesAdapter.getCount()) {
                fragment = homePagesAdapter.getFragment(pos);
            }
        }
        // The current home page fragment fills the assist content first; structured data set below
        // from the live segment replaces any it set.
        if (fragment instanceof FragmentCallbacks) {
            ((FragmentCallbacks) fragment).onProvideAssistContent(outContent);
        }

        if (liveSegmentsPager != null && liveSegmentsAdapter != null) {
            final int pos = liveSegmentsPager.getCurrentItem();
            // Only the live-segments page currently shown contributes, and only when its fragment
            // and model exist.
            if (pos >= 0 && pos < liveSegmentsAdapter.getCount()) {
                final LiveSegmentFragment segmentFragment = (LiveSegmentFragment) liveSegmentsAdapter.getFragment(pos);
                if (segmentFragment != null) {
                    final LiveShowLoader.LiveSegment segment = segmentFragment.model;
                    if (segment != null) {
                        try {
                            final String showName = segment.getParsedProgramTitle();
                            // org.json's put removes a key when given null, so a missing image,
                            // artist, album or show leaves that field out of the structured data
                            // entirely.
                            outContent.setStructuredData(new JSONObject()
                                .put("@context", "http://schema.org")
                                .put("@type", "MusicRecording")
                                .put("image", Objects.toString(segment.imageUri, null))
                                .put("name", segment.title)
                                .put("byArtist", segment.artist == null ? null :
                                    new JSONObject()
                                        .put("@type", "MusicGroup")
                                        .put("name", segment.artist)
                                )
                                .put("inAlbum", segment.album == null ? null :
                                    new JSONObject()
                                        .put("@type", "MusicAlbum")
                                        .put("name", segment.album)
                                )
                                .put("isPartOf", showName != null ?
                                    new JSONObject()
                                        .put("@type", "RadioSeries")
                                        .put("name", showName)
                                : null)
                                .toString()
                            );
                        } catch (final JSONException ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.sort_channels: {
            // The sort dialog replaces any existing NAVIGATION_DIALOG and receives the adapter's
            // current channels; the item is reported handled even when there is no adapter.
            if (liveSegmentsAdapter != null) {
                final FragmentManager fragmentManager = getChildFragmentManager();
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                final DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("NAVIGATION_DIALOG");
                if (dialog != null) {
                    fragmentTransaction.remove(dialog);
                }
                SortChannelsDialog.newInstance(liveSegmentsAdapter.channels).show(fragmentTransaction, "NAVIGATION_DIALOG");
            }
            return true;
        }
        case R.id.open_web_page: {
            // Opens the site root from newWfmuUrlBuilder in a custom tab.
            AppHelpers.openCustomTab(requireContext(), Uri.parse(WFMUApplication.newWfmuUrlBuilder().build().toString()));
            return true;
        }
        }
        return false;
    }

    @Override public boolean onContextItemSelected(final MenuItem item) {
        // A hidden fragment returns false so context menu selections go to the fragment that is
        // actually showing.
        if (!getUserVisibleHint()) {
            return false;
        }
        if (item.getItemId() != R.id.play_stream) {
            return false;
        }
        final int pos = liveSegmentsPager.getCurrentItem();
        if (pos >= 0 && pos < liveSegmentsAdapter.getCount()) {
            final ChannelListParser.Channel channel = liveSegmentsAdapter.getChannel(pos);
            final int orderId = item.getOrder();
            // The item's order is the stream index set by addStreamMenuItems; the bounds check
            // guards against a channel list that changed after the menu was built.
            if (orderId >= 0 && orderId < channel.streams.size()) {
                sendCustomAction(channel, channel.streams.get(orderId));
            }
        }
        return true;
    }

    @Override public void onSegmentInfoRequested(final LiveShowLoader.LiveSegment segment) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // As elsewhere, the new dialog replaces any existing NAVIGATION_DIALOG in one transaction.
        final Fragment dialog = fragmentManager.findFragmentByTag("NAVIGATION_DIALOG");
        if (dialog != null) {
            fragmentTransaction.remove(dialog);
        }

        final SegmentInfoDialog.Builder builder = new SegmentInfoDialog.Builder(segment);
        builder.setShouldLoadLiveSegment(true);
        final SegmentInfoDialog secondDialog = builder.build();
        // reportShortcutUsed runs only after the transaction commits.
        fragmentTransaction.runOnCommit(() -> secondDialog.reportShortcutUsed());
        secondDialog.show(fragmentTransaction, "NAVIGATION_DIALOG");
    }

    @Override public void playChannel(final ShowDialogFragment host, final int channelId, final boolean visible) {
        final SegmentPagerAdapter adapter = liveSegmentsAdapter;
        if (adapter == null) {
            return;
        }
        // A channel already in the adapter is played directly; an unknown id instead restarts the
        // CHANNELS loader with a forced network fetch. The dialog is dismissed in both cases.
        final int channelIndex = adapter.findPositionByChannelId(channelId);
        if (channelIndex >= 0 && channelIndex < liveSegmentsAdapter.getCount()) {
            sendCustomActionFor(liveSegmentsAdapter.getChannel(channelIndex), true);
        } else {
            final LoaderManager loaderManager = LoaderManager.getInstance(this);
            final Stream loaderTypes = Stream.of(new LoaderType[] { LoaderType.CHANNELS });
            while (loaderTypes.iterator().hasNext()) {
                final LoaderType loaderType = (LoaderType) loaderTypes.iterator().next();
                final LoaderManager.LoaderCallbacks callbacks;
                switch (loaderType) {
                case HOME_PAGES:
                    callbacks = homePagesLoaderCallbacks;
                    break;
                case CAROUSEL: {
                    // A CAROUSEL loader would only be restarted if it already exists, since its
                    // callbacks need the carousel pager.
                    if (loaderManager.getLoader(loaderType.ordinal()) == null) {
                        continue;
                    }
                    callbacks = carouselLoaderCallbacks;
                    break;
                }
                case CHANNELS: {
                    callbacks = channelsLoaderCallbacks;
                    break;
                }
                default:
                    throw new IllegalStateException();
                }

                // "REFRESH" true makes each loader's onCreateLoader install its fresh cache control.
                final Bundle args = new Bundle(Bundle.EMPTY);
                args.putBoolean("REFRESH", true);
                loaderManager.restartLoader(loaderType.ordinal(), args, callbacks);
            }
        }
        host.dismiss();
    }

    @Override public void onFeedLoaded(final NewsFeedFragment newsFeedFragment) {
        // No badge is shown when the feed sits at the top (offset 0); when scrolled down, or when
        // the feed has no RecyclerView, the news tab's badge is made visible.
        final RecyclerView recyclerView = newsFeedFragment.recyclerView;
        if (recyclerView != null && recyclerView.computeVerticalScrollOffset() == 0) {
            return;
        }
        final Drawable tabBadge = getTabBadge();
        if (tabBadge != null) {
            tabBadge.setVisible(true, true);
        }
    }

    @Override public void onScrolledToTop(final NewsFeedFragment newsFeedFragment) {
        // Reaching the top hides the news tab's badge again.
        final Drawable tabBadge = getTabBadge();
        if (tabBadge != null) {
            tabBadge.setVisible(false, false);
        }
    }

    /**
     * Finds the tab at the NewsItem page position; returns null without tabs, adapter or news
     * page, and when TabLayout.Tab.getBadge finds no badge created for that tab.
     */
    public final BadgeDrawable getTabBadge() {
        if (homeTabs == null || homePagesAdapter == null) {
            return null;
        }
        final int pos = homePagesAdapter.getPositionOf(HomeConfigLoader.NewsItem.class);
        if (pos == -1) {
            return null;
        }
        final TabLayout.Tab tab = homeTabs.getTabAt(pos);
        return tab == null ? null : tab.getBadge();
    }

    @Override public void onModelLoaded(final LiveSegmentFragment liveSegmentFragment, final LiveShowLoader.LiveSegment model) {
    }

    @Override public void onAppBarLayoutChanged(final AppBarLayout layout, final boolean expanded) {
    }

    @Override public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final Context f4 = getContext();
        // Changes are ignored while detached or while receiverRegistered is false.
        if (f4 == null || !receiverRegistered) {
            return;
        }

        final SettingsFragment.PreferenceKey id = SettingsFragment.PreferenceKey.findByKey(f4, key);
        if (id != null) {
            // Only the known key with ordinal 23 is handled, and only while homePager shows
            // homePagesAdapter; if the account check passes, notifyDataSetChanged runs
            // homePagesObserver, which recomputes externalPlaylists.
            if (id.ordinal() == 23 && homePagesAdapter != null) {
                if (homePager != null && homePager.getAdapter() == homePagesAdapter) {
                    final boolean signedIn = preferences == null ?
                        SpotifyAuth.hasConnectedAccount(f4) :
                        SpotifyAuth.hasTokens(f4, preferences);
                    if (signedIn) {
                        homePagesAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            switch (key) {
            // This restarts the CHANNELS loader only if it already exists; its result is re-sorted
            // in onLoadFinished.
            case "_CHANNEL_SORT_IDS": {
                final LoaderManager loaderManager = LoaderManager.getInstance(this);
                // initLoader with an existing id keeps that loader, and if it already has data
                // LoaderManager delivers it again to onLoadFinished; nothing happens when the
                // loader does not exist.
                if (loaderManager.getLoader(LoaderType.CHANNELS.ordinal()) != null) {
                    loaderManager.initLoader(LoaderType.CHANNELS.ordinal(), Bundle.EMPTY, channelsLoaderCallbacks);
                }
                break;
            }
            }
        }
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        if (sheetHost != null) {
            // The bottom-sheet callback is attached only when a host is present.
            sheetHost.addCallback(bottomSheetCallback);
        }
        bannerView = (TextView) ViewCompat.requireViewById(view, R.id.banner);
        liveSegmentsPager = (ViewPager2) ViewCompat.requireViewById(view, R.id.pager_live_segments);
        homePager = (ViewPager2) ViewCompat.requireViewById(view, R.id.pager_home);
        homeTabs = (TabLayout) ViewCompat.requireViewById(view, R.id.tabs_home);
        fab = (FloatingActionButton) ViewCompat.requireViewById(view, R.id.fab);
        dividerEnd = ViewCompat.requireViewById(view, R.id.divider_end);
        progressBar = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress_bar);

        liveSegmentsPager.addOnPageChangeListener(liveSegmentsPageListener);
        homePager.addOnPageChangeListener(homePageListener);
        // One page on each side stays alive, so neighbouring home pages keep their state while
        // swiping.
        homePager.setOffscreenPageLimit(1);
        homeTabs.setupWithViewPager(homePager, true);
        // The button's click goes to ChannelLoaderHelper, and long press opens this fragment's
        // context menu.
        fab.setOnClickListener(new ChannelLoaderHelper(this));
        fab.setOnCreateContextMenuListener(this);
    }

    @Override public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        // The activity adds its own items first; stream items for the current channel are appended
        // after them.
        requireActivity().onCreateContextMenu(menu, view, menuInfo);

        // Only the FAB registers this listener in onViewCreated, so any other view is rejected.
        if (view != fab) {
            throw new IllegalArgumentException();
        }

        // An out-of-range position, such as before channels load, leaves only the activity's
        // items.
        final int liveSegmentsPosition = liveSegmentsPager.getCurrentItem();
        if (liveSegmentsPosition >= 0 && liveSegmentsPosition < liveSegmentsAdapter.getCount()) {
            final ChannelListParser.Channel channel = liveSegmentsAdapter.getChannel(liveSegmentsPosition);
            addStreamMenuItems(requireContext(), menu, Menu.NONE, R.id.play_stream, channel.streams);
        }
    }

    @Override public void requestRefresh(final boolean forceNetwork) {
        final LoaderType[] loaderTypes = LoaderType.values();
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Each LoaderType, including CAROUSEL, is passed to RefreshLoaderConsumer along with this
        // fragment's LoaderManager.
        Stream.of(loaderTypes).forEach(new RefreshLoaderConsumer(this, loaderManager));
    }

    /**
     * Order matters: loaders start first, adapter and banner states follow, and timers are
     * rescheduled last, after adapter counts are current.
     */
    public final void refreshAll() {
        startLoaders();

        updateAdapterStates();
        updateBannerSelected();

        scheduleAllTimers();
    }

    /**
     * Searches the activity's fragments with AppHelpers.findFragmentOfType for any DialogFragment,
     * not only ones tagged NAVIGATION_DIALOG; with no activity it returns false.
     */
    public final boolean isNavigationDialogShown() {
        final FragmentActivity host = getActivity();
        final FragmentManager fragmentManager = host == null ? null : host.getSupportFragmentManager();
        final DialogFragment fragment = fragmentManager == null ? null : (DialogFragment) AppHelpers.findFragmentOfType(
            fragmentManager.getFragments(), DialogFragment.class, true);
        return fragment != null;
    }

    public final void updateBannerSelected() {
        if (bannerView != null) {
            // The banner is selected only when the full gate holds.
            bannerView.setSelected(receiverRegistered && getUserVisibleHint() && isScreenInteractive() && !isNavigationDialogShown());
        }
    }

    public final void updateAdapterStates() {
        // Besides the gate, every non-null pager must pass VisibilityPredicate; with no pagers
        // allMatch is true, so the gate alone decides.
        final boolean visible = receiverRegistered && getUserVisibleHint() && isScreenInteractive() && !isNavigationDialogShown() && Stream.of(new ViewPager2[] { carouselPager, liveSegmentsPager, homePager })
            .withoutNulls()
            .allMatch(VisibilityPredicate.INSTANCE);
        // The one computed flag is pushed to all non-null adapters, so they never disagree about
        // visibility.
        Stream.of(new PagerAdapter[] { carouselAdapter, liveSegmentsAdapter, homePagesAdapter })
            .withoutNulls()
            .forEach(new VisibilityConsumer(visible));
    }

    public final void startLoaders() {
        // Unlike the other gate checks, this one also requires a context, since LoaderManager and
        // the loaders need it.
        final boolean enabled = receiverRegistered && getUserVisibleHint() && !isNavigationDialogShown() && isScreenInteractive() && getContext() != null;
        if (!enabled) {
            return;
        }

        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Loaders are considered in the order HOME_PAGES, CHANNELS, CAROUSEL, and CAROUSEL is left
        // out entirely while carouselPager is null.
        final Stream pairStream = Stream.of(new Pair[] {
            Pair.create(LoaderType.HOME_PAGES, homePagesLoaderCallbacks),
            Pair.create(LoaderType.CHANNELS, channelsLoaderCallbacks),
            carouselPager == null ? null : Pair.create(LoaderType.CAROUSEL, carouselLoaderCallbacks)
        })
            .withoutNulls();
        final IdleLoaderPredicate isNotStartedPredicate = new IdleLoaderPredicate(loaderManager);
        // IdleLoaderPredicate filters the pairs before PairForwarder starts each remaining loader
        // with its callbacks.
        final Iterator it = new ObjFilter<>(pairStream.iterator(), isNotStartedPredicate);
        final Consumer loaderStarter = new PairForwarder(this, loaderManager);
        while (it.hasNext()) {
            loaderStarter.accept(it.next());
        }
    }

    public final void scheduleAllTimers() {
        scheduleTimers(EnumSet.allOf(TimerMessage.class));
    }

    public final void scheduleTimers(final Collection<TimerMessage> requestedTimers) {
        if (getContext() == null) {
            return;
        }

        // Without a context this returns before cancelling anything, so already queued messages
        // stay queued.
        final boolean scheduleTimers =
            receiverRegistered && getUserVisibleHint() && isScreenInteractive() && !isNavigationDialogShown();

        Objects.requireNonNull(requestedTimers);
        // Requested timers are always cancelled first, even when the gate is false, so a failed
        // gate leaves them stopped.
        for (Iterator<TimerMessage> iterator = requestedTimers.iterator(); iterator.hasNext();) {
            final TimerMessage message = iterator.next();
            handler2.removeMessages(message.ordinal());
        }
        if (requestedTimers.contains(TimerMessage.SELECT_NEXT_LIVE_SEGMENTS_PAGE)) {
            liveSegmentTimer = null;
        }

        if (!scheduleTimers) {
            return;
        }

        final Resources resources = getResources();

        if (requestedTimers.contains(TimerMessage.SELECT_NEXT_CAROUSEL_PAGE)) {
            // The hold period is read in milliseconds; only exactly zero skips scheduling here.
            final Duration duration = Duration.ofMillis(resources.getInteger(R.integer.home_carousel_pager_hold_period));
            if (!duration.isZero()) {
                handler2.sendMessageDelayed(
                    handler2.obtainMessage(TimerMessage.SELECT_NEXT_CAROUSEL_PAGE.ordinal()),
                    duration.toMillis());
            }
        }
        if (requestedTimers.contains(TimerMessage.SELECT_NEXT_LIVE_SEGMENTS_PAGE)) {
            // Rotation needs more than one channel; for example with one channel no
            // SELECT_NEXT_LIVE_SEGMENTS_PAGE message is sent and liveSegmentTimer stays null.
            if ((liveSegmentsAdapter != null ? liveSegmentsAdapter.getCount() : 0) > 1) {
                final Duration duration = Duration.ofMillis(resources.getInteger(R.integer.fragment_live_segment_carousel_period));
                if (!duration.isZero()) {
                    liveSegmentPeriod = duration;
                    // The deadline is recorded together with the queued message so it matches the
                    // delay that was actually scheduled.
                    liveSegmentTimer = Instant.now().plus(duration);
                    handler2.sendMessageDelayed(
                        handler2.obtainMessage(TimerMessage.SELECT_NEXT_LIVE_SEGMENTS_PAGE.ordinal()),
                        duration.toMillis());
                }
            }
        }
        if (requestedTimers.contains(TimerMessage.UPDATE_LIVE_SEGMENT_COUNTDOWN_PROGRESS_BAR)) {
            // The countdown update is sent with no delay, so it runs on the next handler pass.
            handler2.sendEmptyMessage(TimerMessage.UPDATE_LIVE_SEGMENT_COUNTDOWN_PROGRESS_BAR.ordinal());
        }
    }

    /**
     * Ordinals are the Message.what codes on handler2. onDestroyView removes every value, so a new constant
     * is cleaned up automatically.
     */
    public enum TimerMessage {
        SELECT_NEXT_CAROUSEL_PAGE,
        SELECT_NEXT_LIVE_SEGMENTS_PAGE,
        UPDATE_LIVE_SEGMENT_COUNTDOWN_PROGRESS_BAR,
    }

    /**
     * Ordinals are used as LoaderManager ids, so reordering these constants changes which id each
     * loader uses.
     */
    public enum LoaderType {
        HOME_PAGES, CAROUSEL, CHANNELS,
    }
}
