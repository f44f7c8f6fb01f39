/*
 * Shows the tracks of the current media-session queue item as a list and keeps their playing marks
 * current. refreshList rebuilds the list only when the listed queue id changes, and then
 * handlePlaybackStateChanged projects the playback position onto the adapter. scheduleRefresh
 * keeps at most one delayed REFRESH_LIST message on the handler, and only while the page is
 * visible and playing. A pull to refresh starts a forced segment reload whose completion comes
 * back to the same handler. The cancellation signal stops that reload once the fragment is
 * destroyed.
 */
package app.playback2;

import android.app.assist.AssistContent;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.einzelcode.woofmoo.R;

import app.dialog2.PlaybackController;
import app.episode.MediaSessionCallback;
import app.media.FragmentCallbacks;
import app.nowplaying.player.BundleKeyPredicate;
import app.segments.SegmentAdapter;
import app.ui.headers.StickyHeaderAdapter;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.threeten.bp.Duration;

/**
 * The expanded player's queue page: the tracks of the item playing, the one playing marked and its
 * progress shown. A tap on a track plays from its start.
 */
public final class QueueFragment extends PlaybackController
        implements FlexibleAdapter.OnItemClickListener, StickyHeaderAdapter.HeaderClickListener,
        SwipeRefreshLayout.OnRefreshListener, PlaybackListAdapter.CurrentItemListener, FragmentCallbacks {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Message codes (by ordinal) of the handler.
     */
    public enum QueueEvent {
        /**
         * The ordinal of each constant is its message code, so inserting a constant shifts every
         * later code. This class itself sends only REFRESH_LIST and
         * REFRESH_LIST_ON_ACTION_COMPLETION.
         */
        REFRESH_LIST,
        REFRESH_LIST_ON_ACTION_COMPLETION,
        REFRESH_TRACK_STATUS_TOKENS,
        ADD_TREE_TO_QUEUE,
        ON_ADD_TASK_COMPLETION,
        REMOVE_SELECTION_FROM_QUEUE,
        ON_LASTFM_CALL_COMPLETION
    }

    /**
     * The expanded player, which shows this page's menu on its toolbar.
     */
    public interface QueueHost {
        void invalidateOptionsMenu();
    }

    /**
     * Passed to every segment reload, so the cancel in onDestroy reaches loads that are still
     * running.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, and
     * MessageHandler is given this fragment.
     */
    public final Handler handler = new Handler(new MessageHandler(this));

    /**
     * Because the observer is built with the handler, changes reach refreshList on the handler's
     * thread. refreshList does nothing until the adapter exists.
     */
    public final ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            refreshList();
        }
    };

    public final View.OnLayoutChangeListener layoutChangeListener = new TouchTargetLayoutListener(this);

    /**
     * Found in onAttach and cleared in onDetach. It is null when neither the parent fragment nor
     * the activity implements QueueHost.
     */
    @Nullable
    public QueueHost host;

    /**
     * Created in onCreate with an empty list, so it outlives the view. refreshList and
     * handlePlaybackStateChanged return early while it is null.
     */
    public PlaybackListAdapter adapter;

    /**
     * Set by onCurrentItemChanged and read when assist content is requested.
     */
    @Nullable
    public TrackItem currentTrack;

    public SwipeRefreshLayout refreshLayout;

    public RecyclerView list;

    public EmptyFrameLayout emptyView;

    /**
     * The queue item whose tracks the list shows.
     */
    public long listedQueueId = MediaSessionCompat.QueueItem.UNKNOWN_ID;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity, so a QueueHost parent wins over a
        // QueueHost activity.
        host = Stream.of(getParentFragment(), getActivity())
                .select(QueueHost.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        adapter = new PlaybackListAdapter(Collections.emptyList(), this, requireContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_queue, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        refreshLayout = ViewCompat.requireViewById(view, R.id.refresh_layout);
        list = ViewCompat.requireViewById(view, R.id.list);
        emptyView = ViewCompat.requireViewById(view, R.id.empty_data);
        emptyView.setHeadlineText(R.string.empty_data_playlist_headline);
        emptyView.setOnInteractionListener(new RefreshInteractionListener(this));

        refreshLayout.setOnRefreshListener(this);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(adapter);

        // Resetting the listed id makes the next refreshList rebuild the list for the new view,
        // even when the queue item is unchanged.
        listedQueueId = MediaSessionCompat.QueueItem.UNKNOWN_ID;
        refreshList();
    }

    @Override
    public void onDestroyView() {
        // A pending tick must not reach views that are about to be released.
        handler.removeMessages(QueueEvent.REFRESH_LIST.ordinal());
        refreshLayout.setOnRefreshListener(null);
        list.setAdapter(null);
        emptyView.setOnInteractionListener(null);
        refreshLayout = null;
        list = null;
        emptyView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops reloads still running. removeCallbacksAndMessages(null) then drops
        // every message already queued on the handler.
        cancellationSignal.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the tick that onStop removed.
        scheduleRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeMessages(QueueEvent.REFRESH_LIST.ordinal());
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        // scheduleRefresh rechecks visibility, so hiding the page stops the tick and showing it
        // restarts the tick.
        scheduleRefresh();
    }

    @Override
    public void updateCurrentQueueId() {
        super.updateCurrentQueueId();
        // Runs after the base has updated the current queue id, so refreshList compares the new id
        // with listedQueueId.
        refreshList();
    }

    @Override
    public void onQueueUpdated() {
        super.onQueueUpdated();
        // The same queue id may now carry other segments, so forgetting the listed id forces a
        // rebuild.
        listedQueueId = MediaSessionCompat.QueueItem.UNKNOWN_ID;
        refreshList();
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        super.onPlaybackStateUpdated(state);
        // The marks move at once, while the tick is only restarted or stopped to match the new
        // state.
        handlePlaybackStateChanged(state);
        scheduleRefresh();
    }

    /**
     * Repeats REFRESH_LIST while the page is seen and something plays; otherwise none is pending.
     */
    public final void scheduleRefresh() {
        // Removing first keeps at most one REFRESH_LIST pending, however often this method runs.
        handler.removeMessages(QueueEvent.REFRESH_LIST.ordinal());
        if (!receiverRegistered || !visibleToUser) {
            return;
        }
        PlaybackStateCompat state = getPlaybackState();
        if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // The period both delays the message and rides along in arg1. A value of zero or less
            // sends nothing.
            int period = getResources().getInteger(R.integer.transport_progress_update_period);
            if (period > 0) {
                Message message = handler.obtainMessage(QueueEvent.REFRESH_LIST.ordinal(), period, 0);
                handler.sendMessageDelayed(message, period);
            }
        }
    }

    /**
     * Puts the tracks of the current queue item in the list when that item changed.
     */
    public final void refreshList() {
        if (adapter == null) {
            return;
        }
        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        long queueId = item == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID : item.getQueueId();
        // With no current item the list is rebuilt, and so stays empty, on every call, because an
        // UNKNOWN_ID match alone would otherwise keep a stale list.
        if (queueId != listedQueueId || item == null) {
            listedQueueId = queueId;
            Bundle extras = item == null ? null : item.getDescription().getExtras();
            ArrayList<Bundle> segments = extras == null ? null
                    : extras.getParcelableArrayList(MediaSessionCallback.SEGMENTS);
            List<IFlexible> tracks = new ArrayList<>();
            if (segments != null) {
                // Segments that fail BundleKeyPredicate are dropped before each remaining one
                // becomes a LIST_SEGMENT track item.
                tracks.addAll((List<IFlexible>) Stream.of(segments)
                        .filter(BundleKeyPredicate.INSTANCE)
                        .map(new TrackItemFactory(SegmentAdapter.ItemKind.LIST_SEGMENT))
                        .collect(Collectors.toList()));
            }
            adapter.updateDataSet(tracks);
        }
        if (emptyView != null) {
            // The empty view follows the adapter's count whether or not the list was rebuilt.
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
        PlaybackStateCompat state = getPlaybackState();
        // The marks are refreshed on every call, including when the list was kept.
        if (state != null) {
            handlePlaybackStateChanged(state);
        }
    }

    /**
     * Moves the marks of the tracks to the state's position.
     */
    public final void handlePlaybackStateChanged(PlaybackStateCompat state) {
        if (adapter == null) {
            return;
        }
        adapter.playbackState = state.getState();
        // Between position reports the position advances at the state's speed.
        long position = state.getPosition();
        // A zero update time gives no time base, so the reported position is used as is. Example:
        // 10,000 ms reported 2,000 ms ago at speed 1.5 gives 10,000 + 3,000 = 13,000 ms.
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING && state.getLastPositionUpdateTime() != 0L) {
            position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime())
                    * state.getPlaybackSpeed());
        }
        // Both positions are clamped at zero before they are turned into Durations.
        adapter.setPlaybackPositions(Duration.ofMillis(Math.max(0L, position)),
                Duration.ofMillis(Math.max(0L, state.getBufferedPosition())));
    }

    /**
     * Loads the tracks of the current item again from the station.
     */
    public final void refreshQueue() {
        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        // Nothing is reloaded here and no completion message will come, so the spinner is stopped
        // directly.
        if (item == null || getContext() == null) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }
        MediaSessionCallback.SegmentsUpdateTask task = new MediaSessionCallback.SegmentsUpdateTask(
                requireContext(), cancellationSignal, null);
        task.forceRefresh = true;
        // Completion arrives as REFRESH_LIST_ON_ACTION_COMPLETION on this fragment's handler.
        task.setCallback(handler, QueueEvent.REFRESH_LIST_ON_ACTION_COMPLETION.ordinal());
        // The thread pool keeps the reload from queuing behind other AsyncTasks on the default
        // serial executor. The queue id selects the item whose segments are reloaded.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getQueueId());
    }

    public final Context getHostContext() {
        return requireContext();
    }

    /**
     * The view snackbars are shown on, or null without a view.
     */
    @Nullable
    public final View createDialogView() {
        return getView();
    }

    @Override
    public void onRefresh() {
        refreshQueue();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Headers and other non-track rows return false. A track passes its item id with a zero
        // offset to seekTo, and the click returns seekTo's result.
        IFlexible item = adapter.getItem(position);
        if (!(item instanceof TrackItem)) {
            return false;
        }
        return seekTo(((TrackItem) item).getItemId(), Duration.ZERO);
    }

    @Override
    public void onHeaderClick(View headerView, int adapterPos) {
    }

    @Override
    public void onSaveState(Bundle outState) {
    }

    /**
     * The track playing, as the expanded player's page asks: its schema.org data.
     */
    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        // Without a current track, or when the extractor gives null, no structured data is set.
        JSONObject data = currentTrack == null ? null : (JSONObject) StructuredDataExtractor.INSTANCE.apply(currentTrack);
        if (data != null) {
            outContent.setStructuredData(data.toString());
        }
    }

    @Override
    public void onCurrentItemChanged(PlaybackListAdapter adapter, @Nullable TrackItem currentItem) {
        // The host is asked to rebuild its options menu on every change of current track,
        // including a change to null.
        currentTrack = currentItem;
        if (host != null) {
            host.invalidateOptionsMenu();
        }
    }
}
