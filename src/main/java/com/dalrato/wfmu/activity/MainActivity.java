/*
 * Hosts one navigation screen at a time in R.id.container and the player fragment in the bottom
 * sheet. A menu selection or navigation intent goes through selectNavigationItem, which runs
 * showFragment directly or posts a MenuSelectionTask. showFragment swaps the container's fragment
 * and files the leaving screen's fragment and app bar state by item id; that state survives
 * recreation and can be restored later. A lifecycle callback inflates each screen's content view
 * into the app bar background and refreshes the app bar, which screens also trigger through
 * PlaylistHost events.
 */
package com.dalrato.wfmu.activity;

import android.app.assist.AssistContent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dalrato.wfmu.fragment.player.PlayerFragment;
import com.dalrato.wfmu.material.navigation.NavigationView2;
import com.einzelcode.woofmoo.R;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.constants.IntentKeys;
import app.actions.PlaylistsFragment;
import app.archive.NavigationPresenter;
import app.carousel.HomeFragment;
import app.channels.NavigationChannelsFragment;
import app.discogs.handler.NavigationHistoryFragment;
import app.favorites4.FavoritesFragment;
import app.media.AbstractPlaylistFragment;
import app.media.FragmentCallbacks;
import app.media.IntentHandler;
import app.media.TabSwitcher;
import app.ui.listeners.AssistContentApplier;
import app.ui.listeners.ClearOverlayCallback;
import app.ui.listeners.FragmentMapUpdater;
import app.ui.listeners.LayerTypeResetListener;
import app.ui.listeners.MainBottomSheetTask;
import app.ui.listeners.MainClickListener;
import app.ui.listeners.MainSparseArrayTask;
import app.ui.listeners.MainStringArrayFactory;
import app.ui.listeners.MainStringArrayFactory2;
import app.ui.listeners.MainStringArrayFactory3;
import app.ui.listeners.MainUpperCaseMapper;
import app.ui.listeners.MainUpperCaseMapper2;
import app.ui.listeners.MediaBrowserActivity;
import app.ui.listeners.MenuSelectionTask;
import app.ui.listeners.ThemedActivity;
import app.ui.listeners.TopPaddingInsetsListener;
import app.schedule.NavigationSchedulesFragment;
import app.util2.ViewUtils;
import ui.downloads.DownloadsFragment;

import com.annimon.stream.Stream;

/**
 * The launcher: the navigation screens, one per item of the navigation view, with the player in a
 * bottom sheet below them.
 */
public final class MainActivity extends MediaBrowserActivity
        implements AbstractPlaylistFragment.PlaylistHost, PlayerFragment.PlayerHost,
                   NavigationView.OnNavigationItemSelectedListener, ThemedActivity.PreferencesProvider {
    /*
     * Constants/types
     */

    /**
     * Opens the navigation item whose menu id is in {@link #EXTRA_NAVIGATION_ITEM_ID}.
     */
    public static final String ACTION_SHOW_NAVIGATION_ITEM;
    /**
     * A download notification of a playlist entry was clicked; opens the downloads.
     */
    public static final String ACTION_DOWNLOAD_CLICKED;
    /**
     * Local broadcast of every permission result, with {@link #EXTRA_REQUEST_CODE} and
     * {@link #EXTRA_GRANT_RESULTS}.
     */
    public static final String ACTION_PERMISSIONS_RESULT;

    public static final String EXTRA_NAVIGATION_ITEM_ID;
    public static final String EXTRA_REQUEST_CODE;
    public static final String EXTRA_GRANT_RESULTS;

    static {
        // the action prefix followed by the mapped name, joined with "."
        ACTION_SHOW_NAVIGATION_ITEM = TextUtils.join(".", Stream.concat(
                Stream.of(new String[]{IntentKeys.actionKey}),
                Stream.of(new String[]{"SHOW_NAVIGATION_ITEM"}).map(MainUpperCaseMapper.INSTANCE))
                .toArray(MainStringArrayFactory.INSTANCE));
        // handleIntent compares incoming actions with these strings by equals, so any change to
        // how they are built must keep the three distinct.
        ACTION_DOWNLOAD_CLICKED = TextUtils.join(".", Stream.concat(
                Stream.of(new String[]{IntentKeys.actionKey}),
                Stream.of(new String[]{"DOWNLOAD_CLICKED"}).map(MainUpperCaseMapper2.INSTANCE))
                .toArray(MainStringArrayFactory2.INSTANCE));
        ACTION_PERMISSIONS_RESULT = TextUtils.join(".", Stream.concat(
                Stream.of(new String[]{IntentKeys.actionKey}),
                Stream.of(new String[]{"PERMISSIONS_RESULT"}).map(MainUpperCaseMapper.INSTANCE))
                .toArray(MainStringArrayFactory3.INSTANCE));

        // Extras skip the mapping step: each is the extra prefix, a dot and the fixed name as
        // written.
        EXTRA_NAVIGATION_ITEM_ID = TextUtils.join(".", new String[]{
            IntentKeys.extraKey,
            "NAVIGATION_ITEM_ID"
        });
        EXTRA_REQUEST_CODE = TextUtils.join(".", new String[]{
            IntentKeys.extraKey,
            "REQUEST_CODE"
        });
        EXTRA_GRANT_RESULTS = TextUtils.join(".", new String[]{
            IntentKeys.extraKey,
            "GRANT_RESULTS"
        });
    }

    /**
     * Request codes of the activity's own requests. Other permission requests take random codes
     * above these (see DownloadHelper.EnqueueDownloadsTask).
     */
    public enum RequestCode {
    }

    /**
     * Used when a fresh launch names no item and when showFragment finds no checked item.
     */
    public static final int DEFAULT_NAVIGATION_ITEM_ID = R.id.nav_home;

    /*
     * Variables
     */

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * State of the screens that were left, by navigation item id; restored when the item is
     * selected again.
     */
    public SparseArray<Fragment.SavedState> savedFragmentStates = new SparseArray<>();
    /**
     * View state of the app bar, by navigation item id.
     */
    public SparseArray<ViewUtils.SavedState> savedViewStates = new SparseArray<>();

    /**
     * Item whose screen is in the container; it is 0 until the first showFragment or a restore.
     * showFragment reads it as the leaving screen's key before overwriting it.
     */
    public int navigationItemId;
    /**
     * The target state, set before the animation starts, so it reads true for the whole opening
     * slide; the end listener and onBackPressed both read it.
     */
    public boolean navigationOpen;

    public NavigationView2 navigationView;
    public View scrim;
    /**
     * One spring on translationX, retargeted for both opening and closing.
     */
    public SpringAnimation navigationAnimation;
    /**
     * The animations of the navigation view; its layer is dropped when none of them runs.
     */
    public final ArrayList<DynamicAnimation> activeAnimations = new ArrayList<>();

    public AppBarLayout appBar;
    /**
     * Holds the navigation screen's content view, in the app bar above the toolbar.
     */
    public ViewGroup background;
    public Toolbar toolbar;
    public TabLayout tabs;
    public FloatingActionButton fab;

    /**
     * Its layout params must carry a BottomSheetBehavior, because BottomSheetBehavior.from throws
     * otherwise.
     */
    public View bottomSheet;
    /**
     * Callbacks of the fragments that follow the player sheet.
     */
    public final CopyOnWriteArrayList<BottomSheetBehavior.BottomSheetCallback> sheetCallbacks =
            new CopyOnWriteArrayList<>();
    /**
     * Forwards the sheet's changes to the registered callbacks.
     */
    public final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View sheet, int state) {
                    // CopyOnWriteArrayList iterates a snapshot, so a callback may add or remove
                    // itself while being notified, without a ConcurrentModificationException.
                    for (BottomSheetBehavior.BottomSheetCallback callback : sheetCallbacks) {
                        callback.onStateChanged(sheet, state);
                    }
                }

                @Override
                public void onSlide(@NonNull View sheet, float offset) {
                    for (BottomSheetBehavior.BottomSheetCallback callback : sheetCallbacks) {
                        callback.onSlide(sheet, offset);
                    }
                }
            };

    /**
     * The cast button's introductory overlay while it is shown.
     */
    public IntroductoryOverlay overlay;

    /*
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final MainClickListener clickListener = new MainClickListener(this);

        // requireViewById throws at once if the layout lacks a view, rather than failing later on
        // a null field.
        appBar = (AppBarLayout) ActivityCompat.requireViewById(this, R.id.app_bar);
        background = (ViewGroup) ViewCompat.requireViewById(appBar, R.id.background);
        toolbar = (Toolbar) ViewCompat.requireViewById(appBar, R.id.toolbar);
        tabs = (TabLayout) ViewCompat.requireViewById(appBar, R.id.tabs);
        fab = (FloatingActionButton) ActivityCompat.requireViewById(this, R.id.fab);
        bottomSheet = ActivityCompat.requireViewById(this, R.id.bottom_sheet);
        scrim = ActivityCompat.requireViewById(this, R.id.scrim);
        navigationView = (NavigationView2) ActivityCompat.requireViewById(this, R.id.navigation_view);
        appBar.setOnApplyWindowInsetsListener(TopPaddingInsetsListener.INSTANCE);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        toolbar.setNavigationOnClickListener(clickListener);
        fab.setOnClickListener(clickListener);
        scrim.setOnClickListener(clickListener);

        navigationView.setNavigationItemSelectedListener(this);
        // No bounce, so the view never overshoots past 0 or the hidden offset.
        navigationAnimation = new SpringAnimation(navigationView, DynamicAnimation.TRANSLATION_X);
        navigationAnimation.setSpring(new SpringForce()
                .setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                .setStiffness(SpringForce.STIFFNESS_MEDIUM));
        navigationAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                // The scrim is opaque while the view is all in and clear while it is all out.
                final int width = navigationView.getWidth();
                // Example: width 300 and value -150 give alpha 0.5; width 0, before layout, gives
                // 0 instead of dividing by zero.
                scrim.setAlpha(width == 0 ? 0F : 1F - Math.abs(value) / width);
            }
        });
        // End listeners run in the order they are added, so the layer is reset before the hiding
        // listener below.
        navigationAnimation.addEndListener(new LayerTypeResetListener(this));
        navigationAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                // navigationOpen is read when the animation ends, not when closing began, and a
                // cancelled end (as in onDestroy) skips hiding. Only a finished close hides the
                // scrim and the view.
                if (!canceled && !navigationOpen) {
                    scrim.setVisibility(View.GONE);
                    navigationView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Listed so that onDestroy cancels it.
        activeAnimations.add(navigationAnimation);

        final BottomSheetBehavior<View> behavior = getBottomSheetBehavior();
        if (behavior != null) {
            // Paired with the removal in onDestroy; this forwarding callback is the only one added
            // to the behavior here.
            behavior.addBottomSheetCallback(bottomSheetCallback);
        }

        final FragmentManager fm = getSupportFragmentManager();
        // The screen in the container gets its content view in the app bar while its view lives.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager manager, @NonNull Fragment fragment, @NonNull View view, Bundle savedState) {
                // The player in R.id.bottom_sheet and any container fragment that is not a
                // playlist screen are skipped.
                if (fragment.getId() != R.id.container || !(fragment instanceof AbstractPlaylistFragment))
                    return;
                // Cleared first, so a screen that returns no content view leaves the background
                // empty rather than showing the previous screen's.
                background.removeAllViews();
                final View contentView = ((AbstractPlaylistFragment) fragment).inflateContentView(getLayoutInflater(), background);
                if (contentView != null) {
                    background.addView(contentView);
                    ((AbstractPlaylistFragment) fragment).onContentViewCreated(contentView);
                }
                // The app bar shows the screen now on display, whether or not the screen tells its host.
                updateAppBar((AbstractPlaylistFragment) fragment);
            }

            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
                // Cleared for any container fragment, screen or not.
                if (fragment.getId() == R.id.container)
                    background.removeAllViews();
            }
        }, false);
        // After recreation the FragmentManager has already restored the player, so a player is
        // added only on a first start. It is kept off the back stack so Back never removes it.
        if (fm.findFragmentById(R.id.bottom_sheet) == null) {
            fm.beginTransaction()
                    .disallowAddToBackStack()
                    .replace(R.id.bottom_sheet, new PlayerFragment(), "PLAYER")
                    .commit();
        }

        // On restore the FragmentManager brings back the container's screen itself, so no
        // selection runs; only the maps, the id and the checked item are put back.
        if (savedInstanceState != null) {
            final SparseArray<Fragment.SavedState> fragmentStates =
                    savedInstanceState.getSparseParcelableArray("SAVED_FRAGMENT_STATES");
            if (fragmentStates != null)
                savedFragmentStates = fragmentStates;
            final SparseArray<ViewUtils.SavedState> viewStates =
                    savedInstanceState.getSparseParcelableArray("SAVED_VIEW_STATES");
            if (viewStates != null)
                savedViewStates = viewStates;
            // A missing key gives 0.
            navigationItemId = savedInstanceState.getInt("NAVIGATION_ITEM_ID");
            navigationView.setCheckedItem(navigationItemId);
        } else {
            // The launch intent names the first item, or the default item is opened.
            if (!handleIntent(getIntent())) {
                // With restoreState false the screen starts afresh and its selection is posted to
                // handler. The dispatch posted next runs after it, because the handler keeps
                // posting order.
                selectNavigationItem(DEFAULT_NAVIGATION_ITEM_ID, false);
                // A link goes to the screen once the posted selection has shown it.
                if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
                    handler.post(() -> dispatchIntent(getIntent()));
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The sheet's restored state reaches the callbacks once it is laid out.
        bottomSheet.post(new MainBottomSheetTask(this));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // So getIntent returns this intent from now on.
        setIntent(intent);

        // Navigation and download intents never reach the screen; other VIEW intents go straight
        // to the current screen, and everything else is ignored.
        if (!handleIntent(intent) && Intent.ACTION_VIEW.equals(intent.getAction()))
            dispatchIntent(intent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match those read back in onCreate.
        outState.putSparseParcelableArray("SAVED_FRAGMENT_STATES", savedFragmentStates);
        outState.putSparseParcelableArray("SAVED_VIEW_STATES", savedViewStates);
        outState.putInt("NAVIGATION_ITEM_ID", navigationItemId);
    }

    @Override
    public void onDestroy() {
        // The forwarding callback is removed so the behavior keeps no reference to this activity's
        // callback.
        final BottomSheetBehavior<View> behavior = getBottomSheetBehavior();
        if (behavior != null) {
            behavior.removeBottomSheetCallback(bottomSheetCallback);
        }
        if (overlay != null) {
            overlay.remove();
            overlay = null;
        }
        // A null token removes every pending runnable and message, so posted selections and menu
        // rebuilds never run after destruction.
        handler.removeCallbacksAndMessages(null);
        // Cancelling calls the end listeners with canceled true, so their hide branch is skipped.
        for (DynamicAnimation animation : activeAnimations) {
            animation.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the navigation view first, then collapses an expanded sheet, and only then
        // falls through to the default behaviour.
        if (navigationOpen) {
            setNavigationOpen(false);
            return;
        }
        final BottomSheetBehavior<View> behavior = getBottomSheetBehavior();
        if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Every permission result is broadcast locally; the receivers pick theirs by request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The permission names are not sent; receivers match on EXTRA_REQUEST_CODE and read
        // EXTRA_GRANT_RESULTS.
        final Intent intent = new Intent(ACTION_PERMISSIONS_RESULT);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_GRANT_RESULTS, grantResults);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);

        // The cast button of the screen's menu is introduced once, when it first shows.
        final MenuItem mediaRouteItem = menu.findItem(R.id.action_media_route);
        // The null check keeps a second overlay from being built while one exists; a menu without
        // a visible cast item skips the overlay.
        if (overlay == null && mediaRouteItem != null && mediaRouteItem.isVisible()) {
            overlay = new IntroductoryOverlay.Builder(this, mediaRouteItem)
                    .setSingleTime()
                    .setOnOverlayDismissedListener(new ClearOverlayCallback(this))
                    .build();
            overlay.show();
        }
        return result;
    }

    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        super.onProvideAssistContent(outContent);

        // A one-element stream: a null current screen, or one that is not FragmentCallbacks, gives
        // no call; otherwise AssistContentApplier runs once.
        Stream.of(new Fragment[]{getCurrentFragment()})
                .withoutNulls()
                .select(FragmentCallbacks.class)
                .forEach(new AssistContentApplier(outContent));
    }

    /*
     * Navigation
     */

    /**
     * Handles the navigation and download-clicked intents. Returns false for any other intent.
     */
    public boolean handleIntent(Intent intent) {
        if (intent == null)
            return false;

        final int itemId;
        if (ACTION_SHOW_NAVIGATION_ITEM.equals(intent.getAction())) {
            // A missing extra gives 0. The menu lookup below rejects unknown ids before anything
            // changes, so a rejected intent leaves the navigation view and the screen as they are.
            itemId = intent.getIntExtra(EXTRA_NAVIGATION_ITEM_ID, 0);
        } else if (ACTION_DOWNLOAD_CLICKED.equals(intent.getAction())) {
            itemId = R.id.nav_downloads;
        } else {
            return false;
        }
        // Ids of no navigation item are ignored.
        if (navigationView.getMenu().findItem(itemId) == null)
            return false;

        if (navigationOpen)
            setNavigationOpen(false);
        selectNavigationItem(itemId, false);
        return true;
    }

    /**
     * Hands an intent, such as a wfmu.org link, to the screen on display.
     */
    public void dispatchIntent(Intent intent) {
        // Runs any commit still pending, such as showFragment's asynchronous replace, so
        // getCurrentFragment sees the screen the intent is meant for.
        getSupportFragmentManager().executePendingTransactions();
        // A screen that is both types gets only handleDeepLink; any other screen, or none, drops
        // the intent.
        final Fragment current = getCurrentFragment();
        // A station link is opened by the screen as a deep link.
        if (current instanceof AbstractPlaylistFragment)
            ((AbstractPlaylistFragment) current).handleDeepLink(intent);
        else if (current instanceof IntentHandler)
            ((IntentHandler) current).handleIntent(intent);
    }

    /**
     * Opens the screen of a navigation item. With restoreState the screen gets back the state it
     * had when it was left; otherwise it starts afresh.
     */
    public void selectNavigationItem(int itemId, boolean restoreState) {
        // Settings opens its own activity; navigationItemId and the container stay as they were.
        if (itemId == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }

        // Created now, even on the posted path, where MenuSelectionTask carries it with the id.
        final AbstractPlaylistFragment fragment = newNavigationFragment(itemId);
        if (restoreState) {
            // Checked before showFragment, because showFragment takes the item id from the checked
            // item, not from its argument.
            navigationView.setCheckedItem(itemId);
            showFragment(fragment, true);
        } else {
            handler.post(new MenuSelectionTask(this, itemId, fragment));
        }
    }

    /**
     * Creates the screen of a navigation item.
     */
    public static AbstractPlaylistFragment newNavigationFragment(int itemId) {
        if (itemId == R.id.nav_channels)
            return new NavigationChannelsFragment();
        if (itemId == R.id.nav_schedules)
            return new NavigationSchedulesFragment();
        if (itemId == R.id.nav_archive)
            return new NavigationPresenter();
        if (itemId == R.id.nav_playlists)
            return new PlaylistsFragment();
        if (itemId == R.id.nav_downloads)
            return new DownloadsFragment();
        if (itemId == R.id.nav_favorites)
            return new FavoritesFragment();
        if (itemId == R.id.nav_history)
            return new NavigationHistoryFragment();
        return new HomeFragment();
    }

    /**
     * Replaces the screen on display with fragment, the screen of the checked navigation item. The
     * screen that is left keeps its state and its app bar state under its own item.
     */
    public final void showFragment(AbstractPlaylistFragment fragment, boolean restoreState) {
        // Callers must check the item first: the id comes from the navigation view, and with
        // nothing checked DEFAULT_NAVIGATION_ITEM_ID is used.
        final MenuItem checkedItem = navigationView.getCheckedItem();
        final int itemId = checkedItem != null ? checkedItem.getItemId() : DEFAULT_NAVIGATION_ITEM_ID;

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        // Screen swaps stay off the back stack, so Back never returns to an earlier screen.
        transaction.disallowAddToBackStack();

        final Fragment current = getCurrentFragment();
        // Nothing is saved on the first show, when there is no current screen, or when the same
        // item is shown again.
        if (current != null && navigationItemId != itemId) {
            if (!(current instanceof AbstractPlaylistFragment) || ((AbstractPlaylistFragment) current).shouldRetainState()) {
                // The state is taken now, while current is still attached. It is filed under the
                // old navigationItemId passed here, because navigationItemId changes below before
                // the commit runs.
                transaction.runOnCommit(new FragmentMapUpdater(this, fm.saveFragmentInstanceState(current), navigationItemId));
            }
            final SparseArray<Parcelable> values = new SparseArray<>();
            appBar.saveHierarchyState(values);
            // runOnCommit files both states only once the replace has actually run.
            transaction.runOnCommit(new MainSparseArrayTask(this, values, navigationItemId));
        }

        if (restoreState) {
            // A null entry, for an item never left with state, starts the screen afresh. Example:
            // after leaving archive for favorites, picking archive again from the menu gives it
            // back the state saved under nav_archive.
            fragment.setInitialSavedState(savedFragmentStates.get(itemId));
            // The app bar is restored right away, before the new screen's view exists.
            final ViewUtils.SavedState viewState = savedViewStates.get(itemId);
            if (viewState != null)
                appBar.restoreHierarchyState(viewState.states);
        }

        navigationItemId = itemId;
        // Tagged with the item id as text.
        transaction.replace(R.id.container, fragment, Integer.toString(itemId));
        // The commit is asynchronous; dispatchIntent runs pending transactions when it needs the
        // new screen at once.
        transaction.commit();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The app's preferences, for the screens and dialogs that ask their host for them.
     */
    @Override
    public SharedPreferences getPreferences() {
        // Read on each call; Android returns the same cached instance for the same file.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        setNavigationOpen(false);

        final int itemId = item.getItemId();
        // Reselecting the shown item only closes the navigation view; with an empty container the
        // screen is built again.
        if (itemId == navigationItemId && getCurrentFragment() != null)
            return true;
        selectNavigationItem(itemId, true);
        // Returning false for settings leaves the previously checked item checked, since
        // NavigationView checks an item only when the listener returns true.
        return itemId != R.id.nav_settings;
    }

    /**
     * Slides the navigation view in or out.
     */
    public void setNavigationOpen(boolean open) {
        navigationOpen = open;

        final int width = navigationView.getWidth();
        // The hidden offset is one view width past the start edge: width 280 gives -280 left to
        // right and 280 right to left.
        final float hidden = ViewCompat.getLayoutDirection(navigationView) == ViewCompat.LAYOUT_DIRECTION_RTL
                ? width : -width;
        if (open) {
            // Only an invisible view jumps to the hidden offset first; one still sliding keeps its
            // translation, so the spring turns around from where it is.
            if (navigationView.getVisibility() != View.VISIBLE) {
                navigationView.setTranslationX(hidden);
                navigationView.setVisibility(View.VISIBLE);
            }
            scrim.setVisibility(View.VISIBLE);
        } else if (navigationView.getVisibility() != View.VISIBLE) {
            // Closing an already invisible view does nothing beyond recording the state.
            return;
        }
        // The view is drawn from a layer while it moves; LayerTypeResetListener drops the layer.
        navigationView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // animateToFinalPosition starts the spring or retargets a running one; the update listener
        // keeps the scrim's alpha in step.
        navigationAnimation.animateToFinalPosition(open ? 0F : hidden);
    }

    /**
     * Clicks of the toolbar's navigation button, the scrim and the floating action button.
     */
    public void handleClick(View view) {
        // A screen that is not a TabSwitcher ignores the fab's click.
        if (view == fab) {
            final Fragment current = getCurrentFragment();
            if (current instanceof TabSwitcher)
                ((TabSwitcher) current).attachFab(fab);
        } else if (view == scrim) {
            setNavigationOpen(false);
        } else {
            // Any other view, the toolbar's navigation button among them, toggles the navigation
            // view.
            setNavigationOpen(!navigationOpen);
        }
    }

    /**
     * Shows the title, the tabs and the floating action button of the screen on display.
     */
    public void updateAppBar(TabSwitcher fragment) {
        // Reports from a screen not in the container, such as one being replaced, change nothing.
        if (fragment != getCurrentFragment())
            return;

        final CharSequence title = fragment.getTitle();
        final MenuItem checkedItem = navigationView.getCheckedItem();
        // The screen's title comes first, then the checked item's title, otherwise none.
        toolbar.setTitle(title != null ? title : checkedItem != null ? checkedItem.getTitle() : null);
        toolbar.setSubtitle(fragment.getSubtitle());

        // shouldSelectTab gets the shared TabLayout, and its answer sets the visibility; tab
        // colours are set only when the tabs show.
        final boolean hasTabs = fragment.shouldSelectTab(tabs);
        tabs.setVisibility(hasTabs ? View.VISIBLE : View.GONE);
        if (hasTabs)
            tabs.setTabTextColors(fragment.getTabTint(this));

        // Inactive screens hide the fab; active ones tint it and show it.
        if (fragment.isActive()) {
            fab.setImageTintList(fragment.getIconTint());
            fab.show();
        } else {
            fab.hide();
        }
        // Rebuilding the menu collapses its expanded search: that waits until a search that
        // expands now has expanded, and the menu stays while it shows.
        handler.post(() -> {
            // Checked when the post runs, not when it was posted.
            if (!toolbar.hasExpandedActionView())
                invalidateOptionsMenu();
        });
    }

    /*
     * Player sheet
     */

    public BottomSheetBehavior<View> getBottomSheetBehavior() {
        // Null only before onCreate has found the sheet.
        return bottomSheet == null ? null : BottomSheetBehavior.from(bottomSheet);
    }

    @Override
    public int getSheetState(@NonNull PlayerFragment fragment) {
        final BottomSheetBehavior<View> behavior = getBottomSheetBehavior();
        // Without a sheet the player is told it is hidden.
        return behavior == null ? BottomSheetBehavior.STATE_HIDDEN : behavior.getState();
    }

    @Override
    public View getSheetView(@NonNull PlayerFragment fragment) {
        return bottomSheet;
    }

    /**
     * The main window has no cradle around the player.
     */
    @Override
    public View getCradleView(@NonNull PlayerFragment fragment) {
        return null;
    }

    /**
     * The collapsed player's pages are swiped only while the sheet is collapsed.
     */
    @Override
    public boolean allowsSwipe(boolean hasPlayer) {
        final BottomSheetBehavior<View> behavior = getBottomSheetBehavior();
        // Also false when there is no sheet.
        return hasPlayer && behavior != null && behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * The sheet is hidden while the player has nothing to control, and peeks again once it has.
     */
    @Override
    public void onInteractiveChanged(@NonNull PlayerFragment fragment) {
        final BottomSheetBehavior<View> behavior = getBottomSheetBehavior();
        if (behavior == null)
            return;
        // An interactive player only lifts a hidden sheet to collapsed and leaves an expanded one
        // alone; a non-interactive one hides the sheet from any state.
        if (fragment.interactive) {
            if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN)
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Nothing waits for the player to be prepared.
     */
    @Override
    public boolean consumePrepared(@NonNull PlayerFragment fragment) {
        return false;
    }

    @Override
    public boolean addSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        // Duplicates are ignored and return false.
        return sheetCallbacks.addIfAbsent(callback);
    }

    @Override
    public boolean removeSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        // False when the callback was not registered.
        return sheetCallbacks.remove(callback);
    }

    /*
     * PlaylistHost
     */

    @Override
    public boolean addCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        // Screens and the player share the one callback list.
        return addSheetCallback(callback);
    }

    @Override
    public boolean removeCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        return removeSheetCallback(callback);
    }

    @Override
    public <F extends TabSwitcher> void onPlaylistUpdated(F fragment, boolean forActivation, boolean playHint) {
        // Every playlist event below reruns updateAppBar, which ignores screens not in the
        // container.
        updateAppBar(fragment);
    }

    @Override
    public <F extends TabSwitcher> void onPlaylistSelected(F fragment) {
        updateAppBar(fragment);
    }

    @Override
    public <F extends TabSwitcher> void onPlaylistAttached(F fragment) {
        updateAppBar(fragment);
    }

    @Override
    public <F extends TabSwitcher> void onPlaylistDetached(F fragment) {
        updateAppBar(fragment);
    }

    /**
     * An action view of the screen's menu was expanded.
     */
    @Override
    public <F extends TabSwitcher> void handleMenuItem(F fragment, MenuItem menuItem) {
        updateAppBar(fragment);
    }

    /**
     * An action view of the screen's menu was collapsed.
     */
    @Override
    public <F extends TabSwitcher> void handleContextItem(F fragment, MenuItem menuItem) {
        updateAppBar(fragment);
    }

    @Override
    public <F extends TabSwitcher> void onPlaylistShown(F fragment) {
        updateAppBar(fragment);
    }

    @Override
    public <F extends TabSwitcher> void onPlaylistHidden(F fragment) {
        updateAppBar(fragment);
    }

    @Override
    public <F extends TabSwitcher> void onPlaylistRemoved(F fragment) {
        // Only reattaches the tab layout for the current screen; the rest of the app bar is left
        // as it is.
        if (fragment == getCurrentFragment())
            fragment.attachTabLayout(tabs);
    }

    /**
     * Whether the player sheet leaves the screen in view.
     */
    @Override
    public boolean hasPendingChanges() {
        final BottomSheetBehavior<View> behavior = getBottomSheetBehavior();
        // True for a missing sheet and for every state but expanded, dragging and settling
        // included.
        return behavior == null || behavior.getState() != BottomSheetBehavior.STATE_EXPANDED;
    }
}
