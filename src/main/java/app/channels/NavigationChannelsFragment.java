/*
 * Shows the channel list in a grid with each channel's current live segment, and lets the user
 * play, refresh, inspect and drag-reorder channels. A channel-list loader with id -1 delivers
 * channels. updateChannels stores them and applySortedChannels orders them by the saved sort
 * preference before handing them to the adapter. Each channel then gets its own segment loader
 * keyed by its channel id, whose results go into the adapter's segmentsByChannel map and refresh
 * that channel's item. Loaders are created only while the fragment is user-visible, and
 * updateRefreshEnabled flips their started flag as visibility and resume state change. Playback
 * state from the media session marks the now-playing channel in the adapter.
 */
package app.channels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.IntegerRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.IntPredicate;
import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import app.actionbar.VisibilityBinder;
import app.archive.segments.ProviderBatchOps;
import app.detail.SegmentInfoDialog;
import app.detail.SegmentPagerAdapter;
import app.episode.MediaSessionCallback;
import app.feed.NetworkLoader;
import app.feed2.ChannelListParser;
import app.feed2.LiveShowLoader;
import app.json.SpotifyAuth;
import app.media.AbstractPlaylistFragment;
import app.media.FragmentCallbacks;
import app.player2.ShowDialogFragment;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.NetworkConnectivityUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;
import channel.sort.SortChannelsDialog;
import contextmenu.ContextMenuOwner;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import app.ui.listeners.NoOpInsetsListener;
import app.ui.listeners.InsetsPaddingListener;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import app.menu.MenuUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is itself the listener for adapter attach, empty views, item moves, swipe refresh,
 * preference changes and item clicks, so all of these callbacks read and write the same fields
 * below.
 */
public final class NavigationChannelsFragment extends AbstractPlaylistFragment
        implements StickyHeaderAdapter.AttachListener, EmptyViewHelper.OnEmptyViewListener,
            FlexibleAdapter.OnItemMoveListener, ContextMenuOwner,
            SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback,
            FragmentCallbacks, SharedPreferences.OnSharedPreferenceChangeListener,
            ChannelListFragment.OnItemClickListener {
    /**
     * onUpdateEmptyDataView redraws the empty view only when called with this value; any other
     * state is ignored.
     */
    public static final int INITIAL_STATE = 0;
    /**
     * Key in the saved-instance bundle under which the adapter's own state bundle is nested;
     * onCreate reads it back.
     */
    private static final String ADAPTER_STATE = "ADAPTER_STATE";

    /**
     * Created in onCreate and cleared in onDestroy, so it outlives view recreation; methods that
     * can run late check it for null.
     */
    public ChannelListFragment adapter;

    /**
     * Last array delivered by the channel loader, in loader order rather than sorted order; null
     * before the first load or after a reset, which getChannels turns into an empty array.
     */
    public ChannelListParser.Channel[] channels;

    /**
     * Adapter state held from onCreate until onAttached applies it once and then clears it.
     */
    public Bundle savedAdapterState;
    /**
     * Set to true only in onAttached, so later attach callbacks skip the adapter binding and drag
     * setup.
     */
    public boolean adapterAttached;

    /**
     * Built lazily in onAttached once both empty views exist; dropped with the views in
     * onDestroyView.
     */
    public VisibilityBinder listController;

    /**
     * These views are looked up in onViewCreated and nulled in onDestroyView, so callbacks that
     * can arrive without a view test them for null first.
     */
    public FlexibleRecyclerView recyclerView;
    public EmptyFrameLayout emptyDataView, emptyFilterView;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Only observes touches: each finger lift records its point, converted by
     * ViewUtils.getOffsetLocation, so a later long-press dialog can reveal from where the user
     * touched.
     */
    public final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                lastTouchPoint = ViewUtils.getOffsetLocation(rv, e.getX(), e.getY());
            }
            // Returning false lets the event continue to the list's children, so clicks and drags
            // still work.
            return false;
        }
    };
    /**
     * Null until the first ACTION_UP; passed unchanged to the dialog's setRevealLocation.
     */
    public PointF lastTouchPoint;

    /**
     * Mirrors the ItemTouchHelper action state reported to onActionStateChanged; canChildScrollUp
     * reads it to block pull-to-refresh while an item is dragged.
     */
    public int scrollState = ItemTouchHelper.ACTION_STATE_IDLE;

    @Override
    public CharSequence getTitle() {
        return getString(R.string.title_navigation_channels);
    }

    @Override
    public void onUpdateEmptyDataView(int initialState) {
        // Only the initial state with a live view is handled; the rest of the method picks icon,
        // tint and texts from current connectivity.
        if (initialState != INITIAL_STATE || emptyDataView == null) return;

        Context context = requireContext();
        boolean isConnected = NetworkConnectivityUtils.isConnected(context.getApplicationContext());

        ImageView iconView = emptyDataView.getIconImageView();
        ColorStateList tint = null;
        if (isConnected) {
            // The image comes from the src attribute of a style resource; a resource id of 0 means
            // the style sets no src, and the image is cleared.
            @SuppressLint("ResourceType") TypedArray a = context.obtainStyledAttributes(
                    R.style.EmptyFrame_Sad_NoLand, new int[] { android.R.attr.src });
            try {
                final int drawable = a.getResourceId(0, 0);
                emptyDataView.setImageDrawable(drawable == 0 ? null : AppCompatResources.getDrawable(context, drawable));
            } finally {
                // Recycling in finally returns the TypedArray even when the lookup throws.
                a.recycle();
            }
        } else {
            emptyDataView.setImageResource(R.drawable.ic_ext_mdi_pipe_disconnected_black_24dp);
            // Let's colorize the empty state network icon.
            @SuppressLint("ResourceType") TypedArray a = context.obtainStyledAttributes(
                    new int[] { android.R.attr.textColorSecondaryNoDisable });
            try {
                // The tint comes from the theme's secondary text color, so the network icon
                // follows the current theme.
                tint = a.getColorStateList(0);
            } finally {
                a.recycle();
            }
        }
        // In the connected branch tint stays null, which clears any tint left over from an earlier
        // disconnected rendering of the same view.
        iconView.setImageTintList(tint);

        // Headline and subhead switch together with the icon, so all three always describe the
        // same connectivity state.
        emptyDataView.setHeadlineText(isConnected ? R.string.empty_data_channels_headline
                : R.string.empty_data_headline_default_network_not_active);
        emptyDataView.setSubheadText(isConnected ? R.string.empty_data_channels_subhead
                : R.string.empty_data_subhead_default_network_not_active);
    }

    @Override
    public CharSequence getSubtitle() {
        Context context = getContext();
        if (context == null || adapter == null) return null;
        // Counts positions from 0 to the size of segmentsByChannel that LiveSegmentPredicate
        // accepts; for example, three stored segments of which two pass give a count of 2.
        long channelsForTitle = IntStream.range(0, adapter.segmentsByChannel.size())
                .filter(new LiveSegmentPredicate(adapter))
                .count();
        // A count of zero returns null, so no subtitle is shown instead of a zero-count text.
        if (channelsForTitle != 0) {
            // The count is passed both as the plural selector, cast to int, and as the format
            // argument.
            return context.getResources().getQuantityString(R.plurals.count_channels_live,
                    (int) channelsForTitle, channelsForTitle);
        }
        return null;
    }

    @Override
    public void onScreenStateChanged(boolean visible) {
        // Screen on or off changes whether loaders should run, so their started flags are
        // recomputed.
        updateRefreshEnabled();
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        if (visible && getContext() != null) {
            LoaderManager lm = LoaderManager.getInstance(this);

            // The channel list loader uses id -1; segment loaders use the channel id.
            Loader<List<ChannelListParser.Channel>> channelsLoader = lm.getLoader(-1);
            // initLoader is called only when there is no channel loader or it is not started;
            // initLoader keeps an existing loader with that id instead of replacing it.
            if (channelsLoader == null || !channelsLoader.isStarted()) {
                lm.initLoader(-1, Bundle.EMPTY, channelsLoaderCallbacks);
            }

            // Every channel id that VisibleItemPredicate accepts gets a segment loader whose
            // loader id is the channel id itself, so channel ids share one id space with the
            // channel list loader's -1.
            Stream.of(getChannels())
                    .mapToInt(ChannelIdExtractor.INSTANCE)
                    .filter(new VisibleItemPredicate(lm))
                    .forEach(channelId -> {
                        // Find the live show segment for the channel.
                        Bundle args = new Bundle(1);
                        // segmentLoaderCallbacks.onCreateLoader reads the channel back under this
                        // same key.
                        args.putInt("CHANNEL_ID", channelId);
                        lm.initLoader(channelId, args, segmentLoaderCallbacks);
                    });
        }
        if (visible && recyclerView != null) {
            ViewUtils.nudgeScrollBars(recyclerView);
        }
        // Runs whether the fragment became visible or hidden, so loaders are stopped as well as
        // started.
        updateRefreshEnabled();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Kept aside rather than applied now, because the adapter is not yet bound to a list;
            // onAttached applies it.
            savedAdapterState = savedInstanceState.getBundle(ADAPTER_STATE);
        }

        // The adapter is built here, before any view, so it and its segment map survive the view
        // being destroyed and recreated.
        adapter = new ChannelListFragment(null, this, requireContext());
        adapter.setNotifyMoveOfFilteredItems(true);

        // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActionStateChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // Every action state is recorded for canChildScrollUp, not just the idle one.
        scrollState = actionState;
        // When a drag or swipe ends, the adapter's current order is saved as an array of channel
        // ids, so the next applySortedChannels reproduces it.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && adapter != null) {
            Context context = requireContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            SortChannelsDialog.saveSortOrder(editor, Stream.of(adapter.getChannels())
                    .mapToInt(ChannelIdMapper.INSTANCE)
                    .toArray());
            // apply writes the preferences asynchronously, so the drag callback does not block on
            // disk.
            editor.apply();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is kept in the inherited optionsMenu field for later use by the base class.
        this.optionsMenu = menu;
        MenuUtils.setOptionalIconsVisible(menu, true);
        inflater.inflate(R.menu.fragment_navigation_channels, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only after super.onDestroy so that teardown in the base class still sees the
        // adapter.
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        listController = null;

        // Listeners are removed before the views are dropped so that the layout cannot call back
        // into this fragment after its view is gone.
        swipeRefreshLayout.setOnRefreshListener(null);
        swipeRefreshLayout.setOnChildScrollUpCallback(null);
        swipeRefreshLayout = null;
        emptyDataView = emptyFilterView = null;
        // The adapter lives longer than the view, so it is detached from the old RecyclerView
        // before the reference is released.
        recyclerView.setAdapter(null);
        recyclerView.removeOnItemTouchListener(touchListener);
        recyclerView = null;
    }

    @Override
    public void onAttached(@NonNull FlexibleAdapter flexibleAdapter) {
        // Attach events from any other adapter are ignored.
        if (flexibleAdapter != adapter) return;
        if (recyclerView != null && !adapterAttached) {
            // On the restored-state path onViewCreated leaves the list without an adapter; it is
            // bound here, the saved state is applied once and cleared, and the menu is rebuilt.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
                if (savedAdapterState != null) {
                    adapter.onRestoreInstanceState(savedAdapterState);
                    savedAdapterState = null;
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
            adapterAttached = true;
            // Long-press drag is enabled only after the adapter is attached, which is when
            // reordering becomes possible.
            adapter.setLongPressDragEnabled(true);
        }
        if (listController == null && emptyDataView != null && emptyFilterView != null) {
            // Created once, the first time both empty views are present after an attach.
            listController = new VisibilityBinder(adapter, emptyDataView, emptyFilterView, this);
        }
        if (sheetHost != null) {
            // The sheet host is told each time the list is attached; the segment loader also calls
            // this whenever a segment changes.
            sheetHost.onPlaylistShown(this);
        }
    }

    @Override
    public void onProvideAssistContent(@NonNull AssistContent outContent) {
        // Assist requests get the web address produced by the application's URL builder.
        outContent.setWebUri(Uri.parse(WFMUApplication.newWfmuUrlBuilder().build().toString()));
    }

    @NonNull
    public final ChannelListParser.Channel[] getChannels() {
        // Never returns null, so callers can iterate without checks; before any load they get an
        // empty array.
        return channels == null ? new ChannelListParser.Channel[0] : channels;
    }

    @Override
    public void updateCurrentQueueId() {
        super.updateCurrentQueueId();
        if (adapter != null) {
            // Both values stay null unless playback is active and the current queue item carries
            // the expected extras, which clears the now-playing mark.
            @Nullable Integer channelId = null;
            @Nullable Uri mediaArtUrl = null;
            PlaybackStateCompat playbackState = getPlaybackState();
            if (playbackState != null && AppHelpers.isPlaybackStateActive(playbackState)) {
                MediaSessionCompat.QueueItem item = getCurrentQueueItem();
                MediaDescriptionCompat description = item == null ? null : item.getDescription();
                @Nullable Bundle extras = description == null ? null : description.getExtras();
                if (extras != null) {
                    Object archiveValue = extras.get(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID);
                    // The instanceof checks turn a missing or non-Integer extra into null instead
                    // of throwing a ClassCastException.
                    @Nullable Integer archiveId = archiveValue instanceof Integer ? (Integer) archiveValue : null;
                    Object episodeValue = extras.get(MediaSessionCallback.DESCRIPTION_EPISODE_ID);
                    @Nullable Integer episodeId = episodeValue instanceof Integer ? (Integer) episodeValue : null;
                    // The channel id is whatever ProviderBatchOps.ifEqual returns for the archive
                    // and episode ids; the art URI is read only when that result is not null.
                    channelId = ProviderBatchOps.ifEqual(archiveId, episodeId);
                    if (channelId != null) {
                        mediaArtUrl = extras.getParcelable(MediaSessionCallback.DESCRIPTION_ART_URI);
                    }
                }
            }

            // Nothing is redrawn when both the channel id and the art URI are unchanged.
            if (!(Objects.equals(adapter.nowPlayingChannelId, channelId)
                    && Objects.equals(adapter.nowPlayingUri, mediaArtUrl))) {
                // Despite the name, this gathers adapter positions of both the new and the old
                // channel, dropping nulls and positions NoPositionPredicate matches; a set keeps
                // one entry when both are the same channel. For example, switching from the
                // channel at position 2 to the one at position 5 gives {2, 5}.
                Set<Integer> previousChannelIds = Stream.of(channelId, adapter.nowPlayingChannelId)
                        .withoutNulls()
                        .mapToInt(Integer::intValue)
                        .map(adapter::findPositionByChannelId)
                        .filter(IntPredicate.Util.negate(NoPositionPredicate.INSTANCE))
                        .boxed()
                        .collect(Collectors.toSet());

                // The fields change before the notification so that rebinding items already sees
                // the new now-playing values.
                adapter.nowPlayingChannelId = channelId;
                adapter.nowPlayingUri = mediaArtUrl;

                // Update item now-playing state.
                adapter.notifyRangesChanged(previousChannelIds, ChannelListFragment.ChangeType.CHANGE_LIVE_SEGMENT);
            }
        }
    }

    /**
     * Returns false, showing nothing, when there is no adapter or no loaded segment for the
     * channel; otherwise it replaces any dialog under the shared tag in the same transaction and
     * returns true.
     */
    public final boolean showNavigationDialog(ChannelItem channelItem, final @Nullable SegmentPagerAdapter.Segment initialTab) {
        if (adapter == null) return false;

        LiveShowLoader.LiveSegment channelSegment = adapter.getSegmentForChannel(channelItem.channel.channelId);
        if (channelSegment == null) {
            return false;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("NAVIGATION_DIALOG");
        if (prev != null) {
            ft.remove(prev);
        }

        SegmentInfoDialog.Builder builder = new SegmentInfoDialog.Builder(channelSegment);
        builder.setShouldLoadLiveSegment(true);
        if (initialTab != null) {
            // The requested tab goes under INITIAL_PAGE in the dialog's arguments; with null the
            // argument is left out.
            builder.arguments.putSerializable("INITIAL_PAGE", initialTab);
        }
        SegmentInfoDialog dialog = builder.build();
        // runOnCommit makes reportShortcutUsed run only once the transaction that show commits has
        // been applied.
        ft.runOnCommit(dialog::reportShortcutUsed);
        dialog.show(ft, "NAVIGATION_DIALOG");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads every channel's segment with a forced network fetch.
        if (id == R.id.refresh_channels) {
            loadAllSegments();
            return true;
        }
        if (id == R.id.sort_channels) {
            final ChannelListParser.Channel[] channels = getChannels();
            // The sort dialog opens only with at least two channels, but the item is consumed
            // either way by returning true.
            if (channels.length >= 2) {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The sort dialog uses the same tag as the other dialogs, so any of them that is
                // open is removed before it is shown.
                DialogFragment prev = (DialogFragment) fm.findFragmentByTag("NAVIGATION_DIALOG");
                if (prev != null) {
                    ft.remove(prev);
                }
                DialogFragment dialogFragment = SortChannelsDialog.newInstance(Arrays.asList(channels));
                dialogFragment.show(ft, "NAVIGATION_DIALOG");
            }
            return true;
        }
        return false;
    }

    public final Loader<LiveShowLoader.LiveSegmentResult> loadSegment(int channelId, boolean byUser, boolean restartLoader) {
        // The loader arguments copy the channel id and add two flags: FORCE_NETWORK from byUser
        // and SWIPE_REFRESHING from restartLoader.
        Bundle bundle = new Bundle(1);
        bundle.putInt("CHANNEL_ID", channelId);
        Bundle args = new Bundle(bundle);
        args.putBoolean("FORCE_NETWORK", byUser);
        args.putBoolean("SWIPE_REFRESHING", restartLoader);
        // Only a call with restartLoader set shows the refresh spinner, and that call's loader is
        // the one whose onLoadFinished hides it again.
        if (restartLoader) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }
        // restartLoader always replaces any loader with this id, so a new fetch starts even when
        // one already exists.
        return LoaderManager.getInstance(this).restartLoader(channelId, args, segmentLoaderCallbacks);
    }

    public final void loadAllSegments() {
        int index = 0;
        for (ChannelListParser.Channel channel : getChannels()) {
            // All channels force the network, but only the first one starts the spinner and
            // carries SWIPE_REFRESHING; with channels a, b and c the calls are (a, true, true),
            // (b, true, false) and (c, true, false).
            loadSegment(channel.channelId, true, index == 0);
            index++;
        }
    }

    public final boolean applySortedChannels(boolean animate) {
        // A local copy of the field, so the whole method works on one adapter reference after the
        // null check.
        ChannelListFragment adapter = this.adapter;
        if (adapter == null) return false;

        // SortChannelsDialog.loadSortedChannels orders the loaded channels by the saved
        // preference, and each is wrapped in a ChannelItem for the adapter.
        final List<ChannelItem> items = SortChannelsDialog
                .loadSortedChannels(requireContext(), Stream.of(getChannels()))
                .map(ChannelItem::new)
                .collect(Collectors.toList());

        boolean dataSetUpdated = false;
        // The data set is replaced only when the item lists differ by equals, which avoids a
        // redundant update when reapplying an unchanged order; the return value reports whether it
        // changed.
        if (!Objects.equals(adapter.getCurrentItems(), items)) {
            adapter.updateDataSet(items, animate);
            dataSetUpdated = true;
        }
        return dataSetUpdated;
    }

    public boolean updateChannels(ChannelListParser.Channel[] channels, boolean load) {
        boolean dataSetUpdated;
        // Arrays.equals also treats two nulls as equal, so passing null when channels is already
        // null changes nothing and returns false.
        if (dataSetUpdated = !Arrays.equals(this.channels, channels)) {
            this.channels = channels;
            // A real load animates the reorder, while a reset passes false.
            applySortedChannels(load);
            // Rerunning the visibility handler starts segment loaders for channels that are new in
            // this array.
            onUserVisibleHintChanged(getUserVisibleHint());
        }
        return dataSetUpdated;
    }

    public final void updateRefreshEnabled() {
        // Loaders should run only while the menu is visible, the fragment is user-visible and it
        // is resumed; any of the three being false stops them.
        final boolean started = isMenuVisible() && getUserVisibleHint() && isResumed();

        if (getContext() != null) {
            LoaderManager lm = LoaderManager.getInstance(this);

            // The channel list loader is looked up under its fixed id -1.
            NetworkLoader<?> channelLoader = (NetworkLoader<?>) lm.getLoader(-1);

            if (channelLoader != null) {
                channelLoader.setStarted(started);
            }

            // Each channel's loader is looked up by channel id; select keeps only LiveShowLoader
            // instances, so channels without a loader give null and are skipped, and the rest are
            // passed to BooleanFlagConsumer with the flag.
            Stream.of(getChannels())
                    .mapToInt(ChannelIdSelector.INSTANCE)
                    .mapToObj(lm::<LiveShowLoader.LiveSegmentResult>getLoader)
                    .select(LiveShowLoader.class)
                    .forEach(new BooleanFlagConsumer(started));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The adapter's state is nested under ADAPTER_STATE, which onCreate reads back after
        // recreation.
        Bundle adapterState = new Bundle();
        adapter.onSaveInstanceState(adapterState);
        outState.putBundle(ADAPTER_STATE, adapterState);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateRefreshEnabled();

        Context context = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered here and removed in onStop, so sort changes made elsewhere are only picked up
        // between start and stop.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture runs the same full reload as the refresh menu item.
        loadAllSegments();
    }

    @Override
    public void onStop() {
        super.onStop();
        updateRefreshEnabled();

        Context context = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle learnMoreRead) {
        if (sheetHost != null) {
            // The bottom-sheet callback is added only when a sheet host is present.
            sheetHost.addCallback(bottomSheetCallback);
        }

        recyclerView = ViewCompat.requireViewById(view, R.id.recycler);
        swipeRefreshLayout = ViewCompat.requireViewById(view, R.id.swipe_refresh);
        emptyDataView = ViewCompat.requireViewById(view, R.id.empty_data);
        emptyFilterView = ViewCompat.requireViewById(view, R.id.empty_filter);

        // The container gets NoOpInsetsListener while both empty views get InsetsPaddingListener.
        ViewCompat.requireViewById(view, R.id.container).setOnApplyWindowInsetsListener(NoOpInsetsListener.INSTANCE);
        emptyDataView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);
        emptyFilterView.setOnApplyWindowInsetsListener(InsetsPaddingListener.INSTANCE);

        Context context = requireContext();
        Resources res = getResources();

        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(touchListener);
        recyclerView.setItemAnimator(ViewConfigFactory.createConfig(context));

        // The dense margin is read as a raw TypedValue, converted with complexToFloat and then
        // truncated to int for the item_channel view type.
        final float margin;
        {
            TypedValue tv = new TypedValue();
            res.getValue(R.dimen.margin_dense, tv, true);
            margin = TypedValue.complexToFloat(tv.data);
        }
        final RecyclerView.ItemDecoration decoration;
        {
            FlexibleItemDecoration tempDecoration = new FlexibleItemDecoration(context);
            tempDecoration.addItemViewType(R.layout.item_channel, (int)margin);
            // All four outer edges get the margin as well as the gaps between items.
            tempDecoration.withTopEdge(true);
            tempDecoration.withBottomEdge(true);
            tempDecoration.withLeftEdge(true);
            tempDecoration.withRightEdge(true);
            decoration = tempDecoration;
        }
        recyclerView.addItemDecoration(decoration);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Two spans are set only when the list's layout manager is a staggered grid; any other
        // manager is left unchanged.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(2);
        }

        // On a fresh start the adapter is bound right away with handle drag off; after recreation
        // it stays unbound here so that onAttached can bind it and restore the saved state.
        if (learnMoreRead == null) {
            recyclerView.setAdapter(adapter);
            adapter.setHandleDragEnabled(false);
        }

        // The initial sort is not animated, since the items are shown for the first time.
        applySortedChannels(false);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnChildScrollUpCallback(this);
        emptyDataView.setOnInteractionListener(new EmptyStateListener(this));
        // When the fragment is already visible, the hint callback will not fire again, so loaders
        // are started here.
        if (getUserVisibleHint()) {
            onUserVisibleHintChanged(true);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the segment-info view gets the channel menu; context menus for any other view are
        // handed to the activity.
        if (v.getId() == R.id.segment_info) {
            requireActivity().getMenuInflater().inflate(R.menu.context_channel, menu);
            MenuUtils.setOptionalIconsVisible(menu, true);
            menu.setHeaderTitle(R.string.action_get_information);

            SharedPreferences prefs = getPreferences();
            Context context = requireContext();
            // Without fragment preferences the Spotify check falls back to hasConnectedAccount;
            // with preferences it requires loadTokens to return tokens.
            boolean hasToken =
                    prefs == null ? SpotifyAuth.hasConnectedAccount(context)
                    : SpotifyAuth.loadTokens(context, prefs) != null;
            menu.findItem(R.id.segment_info_spotify).setEnabled(hasToken);

            // One listener carrying the menu info is shared by every item, so it knows which entry
            // the menu was opened for.
            ContextMenuItemClickListener itemClickListener = new ContextMenuItemClickListener(this, menuInfo);

            IntStream.range(0, menu.size())
                    .mapToObj(menu::getItem)
                    .forEach(item -> item.setOnMenuItemClickListener(itemClickListener));
        } else {
            requireActivity().onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public void onUpdateEmptyFilterView(int position) {
        // ignore
    }

    @Override
    public void onItemMove(int position, int state) {
        // ignore
    }

    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        // ignore
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the sort-order key matters; it re-applies the saved order with animation, and
        // applySortedChannels skips the update when the order already matches.
        switch (key) {
            case "_CHANNEL_SORT_IDS":
                applySortedChannels(true);
                break;
        }
    }

    @Override
    public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
        // Returning true stops the pull-to-refresh gesture, which happens while an item is dragged
        // or while the list can still scroll up, since -1 means the upward direction.
        return scrollState == ItemTouchHelper.ACTION_STATE_DRAG
                || (recyclerView != null && recyclerView.canScrollVertically(-1));
    }

    @Override
    public void onItemClick(View view, int position) {
        if (adapter == null) {
            return;
        }
        ChannelItem channelItem = adapter.getItem(position);
        int id = view.getId();
        if (id == R.id.listen) {
            // The listen button sends the channel's custom action with the flag set to true.
            sendCustomActionFor(channelItem.channel, true);
        } else if (id == R.id.refresh) {
            // Refresh reloads only this channel, forcing the network but without the spinner.
            loadSegment(channelItem.channel.channelId, true, false);
        } else if (id == R.id.segment_info) {
            showNavigationDialog(channelItem, null);
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public boolean onChildLongClick(View child, int position) {
        // A dialog opens only when the channel's segment has an episode id; the long click is
        // consumed by returning true whether or not a dialog is shown.
        ChannelItem item = adapter.getItem(position);
        if (item != null && adapter != null) {
            int channelId = item.channel.channelId;
            LiveShowLoader.LiveSegment segment = adapter.segmentsByChannel.get(channelId);
            boolean showDialog = segment != null && segment.episodeId != null;

            if (showDialog) {
                LiveShowLoader.LiveSegment channelSegment = adapter.getSegmentForChannel(channelId);
                boolean currentlyPlayingSegment = channelSegment.episodeId != null;
                if (currentlyPlayingSegment) {
                    FragmentManager fm = getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment prev = fm.findFragmentByTag("NAVIGATION_DIALOG");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // The program title is wrapped in a one-element array, or passed as null when
                    // absent.
                    final String djName = channelSegment.getParsedDjName();
                    final String programTitle = channelSegment.getParsedProgramTitle();
                    ShowDialogFragment dialogFragment = ShowDialogFragment.newEpisodeDialog(channelId,
                            channelSegment.episodeId, djName, null,
                            programTitle == null ? null : new String[] { programTitle },
                            null);
                    // The dialog reveals from the last finger lift recorded by touchListener, or
                    // from null if none has been seen.
                    dialogFragment.setRevealLocation(lastTouchPoint);
                    dialogFragment.show(ft, "NAVIGATION_DIALOG");
                }
            }
        }
        return true;
    }

    @Override
    public void playChannel(ShowDialogFragment dialog, int channelId, boolean upVoted) {
        // The first adapter channel with a matching id is played with the dialog's vote flag and
        // the dialog is closed; without a match the dialog stays open.
        Stream.ofNullable(adapter == null ? null : adapter.getChannels())
                .filter(new ChannelIdPredicate(channelId))
                .findFirst()
                .ifPresent(channel -> {
                    sendCustomActionFor(channel, upVoted);
                    dialog.dismiss();
                });
    }

    public final LoaderManager.LoaderCallbacks<List<ChannelListParser.Channel>> channelsLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<ChannelListParser.Channel>>() {
        @NonNull
        @Override
        public Loader<List<ChannelListParser.Channel>> onCreateLoader(int id, Bundle args) {
            // A new channel list loader is built on each create; FORCE_NETWORK in its arguments
            // makes the fresh request bypass the cache.
            ChannelListParser loader = new ChannelListParser(requireContext(), true);
            if (args != null && args.getBoolean("FORCE_NETWORK", false)) {
                loader.freshCacheControl = CacheControl.FORCE_NETWORK;
            }

            // The stale limit resource is in milliseconds and is turned into whole seconds for
            // maxStale; for example 90000 becomes 90, and 1500 truncates to 1. Zero leaves the
            // stale policy unset.
            Duration staleDuration = Duration.ofMillis(getResources()
                    .getInteger(R.integer.max_stale_response_channels));
            if (!staleDuration.isZero()) {
                loader.staleCacheControl = new CacheControl.Builder()
                        .maxStale((int) staleDuration.getSeconds(), TimeUnit.SECONDS)
                        .build();
            }
            // The retry period resource is in seconds; a nonzero value that differs from the
            // loader's current policy is applied and a refresh is scheduled.
            Duration retryPeriod = Duration.ofSeconds(getResources()
                    .getInteger(R.integer.nav_schedules_channels_force_load_period));
            if (!retryPeriod.isZero()
                    && !retryPeriod.equals(loader.retryPolicy)) {
                loader.retryPolicy = retryPeriod;
                loader.scheduleRefresh();
            }

            // The arguments are kept on the loader so onLoadFinished can check SWIPE_REFRESHING;
            // initLoader passes Bundle.EMPTY, where that flag reads false.
            loader.savedState = args;

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<List<ChannelListParser.Channel>> loader,
                                   List<ChannelListParser.Channel> data) {
            // The loader has finished loading the data.
            if (swipeRefreshLayout != null) {
                Bundle savedState = (Bundle) ((ChannelListParser) loader).savedState;
                // The spinner is stopped only for a load that was flagged as started by a swipe
                // refresh.
                if (savedState != null && savedState.getBoolean("SWIPE_REFRESHING")) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            // Null data becomes an empty array, so updateChannels always receives an array here.
            ChannelListParser.Channel[] channels = Stream.ofNullable(data)
                    .toArray(SegmentArrayFactory.INSTANCE);
            updateChannels(channels, true);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<List<ChannelListParser.Channel>> loader) {
            // Clear all data.
            if (swipeRefreshLayout != null) {
                // A reset clears the spinner unconditionally and then empties the channel list
                // without animation.
                swipeRefreshLayout.setRefreshing(false);
            }

            updateChannels(null, false);
        }
    };

    public final LoaderManager.LoaderCallbacks<LiveShowLoader.LiveSegmentResult> segmentLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<LiveShowLoader.LiveSegmentResult>() {
        @NonNull
        @Override
        public Loader<LiveShowLoader.LiveSegmentResult> onCreateLoader(int id, Bundle args) {
            // Both callers put CHANNEL_ID in the arguments, which is what this loader is bound to.
            int channelId = args.getInt("CHANNEL_ID");

            LiveShowLoader loader = new LiveShowLoader(requireContext(), channelId);
            // Only user-triggered loads set FORCE_NETWORK; those started by visibility may be
            // served from cache.
            if (args.getBoolean("FORCE_NETWORK")) {
                loader.freshCacheControl = CacheControl.FORCE_NETWORK;
            }
            // Always set here, so onLoadFinished can cast savedState to Bundle.
            loader.savedState = args;

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<LiveShowLoader.LiveSegmentResult> loader,
                                   LiveShowLoader.LiveSegmentResult data) {
            LiveShowLoader liveLoader = (LiveShowLoader) loader;
            // The loader has finished loading the data.
            if (swipeRefreshLayout != null && ((Bundle) liveLoader.savedState).getBoolean("SWIPE_REFRESHING")) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Update the minimum refresh frequency.
            @IntegerRes final int duration = liveLoader.hasValidators
                    ? R.integer.fragment_live_segment_force_load_period_conditional
                    : R.integer.fragment_live_segment_force_load_period_unconditional;
            Duration retryPeriod = Duration.ofSeconds(getResources().getInteger(duration));
            // A refresh is rescheduled only when the period changes, so each finished load does
            // not reset the timer.
            if (!retryPeriod.equals(liveLoader.retryPolicy)) {
                liveLoader.retryPolicy = retryPeriod;
                liveLoader.scheduleRefresh();
            }

            ChannelListFragment adapter = NavigationChannelsFragment.this.adapter;
            if (adapter != null) {
                int channelId = liveLoader.channel;
                LiveShowLoader.LiveSegment segment = data == null ? null : data.segment;
                boolean changed = false;
                // Null data stores a null segment; the map and the item change only when the new
                // segment differs. The map is updated even when the channel is not in the list,
                // where the position is -1 and no item is notified.
                if (!Objects.equals(adapter.segmentsByChannel.get(channelId), segment)) {
                    adapter.segmentsByChannel.put(channelId, segment);
                    int position = adapter.findPositionByChannelId(channelId);
                    if (position != -1) {
                        adapter.notifyItemChanged(position, ChannelListFragment.ChangeType.CHANGE_LIVE_SEGMENT);
                    }
                    changed = true;
                }
                // The sheet host hears about the list again only when a segment actually changed.
                if (changed && sheetHost != null) {
                    sheetHost.onPlaylistShown(NavigationChannelsFragment.this);
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<LiveShowLoader.LiveSegmentResult> loader) {
            // A segment loader reset only stops the spinner; its segment stays in
            // segmentsByChannel.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };
}
