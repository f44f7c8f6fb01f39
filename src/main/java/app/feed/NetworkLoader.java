/*
 * Adds network awareness and a retry timer to AsyncTaskLoader. onStartLoading registers a
 * connectivity callback unless a network is pinned, then arms the timer. Network events reach
 * handleMessage directly on the main thread, or are posted to the main-looper handler as
 * MSG_NETWORK_EVENT. An available network counts as a content change when reloadOnNetwork is set.
 * The timer is a single MSG_REFRESH_INTERVAL_ELAPSED message on the same handler; removeMessages
 * before each send keeps at most one pending. The started flag, isStarted() and a non-zero
 * retryPolicy together gate it, and onReset unregisters the callback and drops the timer.
 */
package app.feed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;
import androidx.loader.content.AsyncTaskLoader;
import app.util.AppHelpers;
import app.util2.NetworkConnectivityUtils;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.IntStream;

public abstract class NetworkLoader<T> extends AsyncTaskLoader<T> {
    public boolean reloadOnNetwork;

    public NetworkLoader(Context context, boolean reloadOnNetwork) {
        super(context);
        this.reloadOnNetwork = reloadOnNetwork;
        // Messages sent through this handler are dispatched to the LoaderMessageHandler callback
        // on the main looper.
        handler = new Handler(Looper.getMainLooper(), new LoaderMessageHandler(this));
    }

    /**
     * Separate from Loader.isStarted(): scheduleRefresh arms the timer only when both are true,
     * and setStarted toggles this one.
     */
    public boolean started = false;
    public Instant lastRefreshTime;
    /**
     * Delay between scheduled refreshes; zero, the default, disables the timer.
     */
    public Duration retryPolicy = Duration.ZERO;

    public Parcelable savedState;
    /**
     * When set, no connectivity callback is registered, and HttpLoader binds its client's sockets
     * to this network.
     */
    public Network network;

    //================================================================================
    // Content refresh
    //================================================================================

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // restart retry policy when refresh is forced
        if (started && !retryPolicy.isZero()) {
            // A change pushes the next tick back to a full retryPolicy from now: with 60 s and a
            // tick due in 5 s, the tick moves to 60 s away.
            handler.removeMessages(MSG_REFRESH_INTERVAL_ELAPSED);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_INTERVAL_ELAPSED, retryPolicy.toMillis());
        }
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();

        lastRefreshTime = Instant.now();
    }

    protected static final int MSG_REFRESH_INTERVAL_ELAPSED = 1;
    static final int MSG_NETWORK_EVENT = 0;

    public final Handler handler;

    //================================================================================
    // Start/stop loading
    //================================================================================

    @Override
    public void onReset() {
        if (callbackRegistered) {
            ConnectivityManager cm = ContextCompat.getSystemService(getContext().getApplicationContext(), ConnectivityManager.class);
            if (cm != null) {
                cm.unregisterNetworkCallback(networkCallback);
                callbackRegistered = false;
            }
        }

        // cancel without scheduling another refresh
        boolean wasStarted = started;
        try {
            // With started cleared, the scheduleRefresh inside onStopLoading() schedules nothing; finally
            // restores the flag even if onStopLoading() throws.
            started = false;
            onStopLoading();
        } finally {
            started = wasStarted;
        }

        // Any tick already queued is removed, so a reset loader is not refreshed by an old timer.
        handler.removeMessages(MSG_REFRESH_INTERVAL_ELAPSED);
    }

    @Override
    public void onStartLoading() {
        // start listening for network changes
        if (network == null && !callbackRegistered) {
            // network callbacks are best-effort: without permission for them
            // the refresh interval still applies
            ConnectivityManager cm = ContextCompat.getSystemService(getContext().getApplicationContext(), ConnectivityManager.class);
            if (cm != null) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // Only networks that offer every capability in
                // NetworkConnectivityUtils.CAPABILITIES produce callbacks.
                IntStream.of(NetworkConnectivityUtils.CAPABILITIES).forEach(builder::addCapability);
                NetworkRequest request = builder.build();
                try {
                    // From API 26 the callback runs on this handler's main-looper thread, so
                    // onNetworkEvent takes its direct path; older releases call back on another
                    // thread, and the event is posted instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        cm.registerNetworkCallback(request, networkCallback, handler);
                    } else {
                        cm.registerNetworkCallback(request, networkCallback);
                    }
                    // Set only after registration succeeds, so onReset() never unregisters a callback
                    // that failed to register.
                    callbackRegistered = true;
                } catch (SecurityException e) {
                    callbackRegistered = false;
                }
            }
        }

        scheduleRefresh();
    }

    //================================================================================
    // Cancel loading
    //================================================================================

    @Override
    public void onStopLoading() {
        // scheduleRefresh first removes any pending tick; Loader.stopLoading clears isStarted()
        // before calling this, so there it arms nothing new.
        cancelLoad();
        scheduleRefresh();
    }

    //================================================================================
    // Scheduled refresh interval and network callback
    //================================================================================

    public boolean callbackRegistered = false;
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        public final void onNetworkEvent(Network network, NetworkEvent event) {
            // The event ordinal travels in arg1 and the network in obj, the layout handleMessage
            // decodes.
            Message m = handler.obtainMessage(MSG_NETWORK_EVENT, event.ordinal(), 0, network);
            if (AppHelpers.isOnMainThread()) {
                try {
                    // Here handleMessage is the enclosing loader's method; the message is recycled
                    // afterwards because it is never queued.
                    handleMessage(m);
                } finally {
                    m.recycle();
                }
            } else {
                m.sendToTarget();
            }
        }

        @Override
        public void onAvailable(Network network) {
            onNetworkEvent(network, NetworkEvent.AVAILABLE);
        }

        @Override
        public void onLost(Network network) {
            onNetworkEvent(network, NetworkEvent.LOST);
        }
    };

    public enum NetworkEvent { AVAILABLE, LOST }
    public enum RefreshTrigger { NETWORK_CALLBACK, CHANGE_CONTENT }

    public final boolean handleMessage(Message msg) {
        final int networkEvent = msg.arg1;
        final Network network = (Network) msg.obj;

        // arg1 must be an ordinal of NetworkEvent; any other value fails with an array index
        // exception.
        switch (NetworkLoader.NetworkEvent.values()[networkEvent]) {
            case AVAILABLE:
                if (network != null) {
                    if (reloadOnNetwork) {
                        // a newly available network counts as a content change
                        onContentChanged();
                    }
                }
                break;
            case LOST:
                break;
            default:
                throw new IllegalStateException();
        }
        return true;
    }

    public final void scheduleRefresh() {
        handler.removeMessages(MSG_REFRESH_INTERVAL_ELAPSED);

        // only schedule while started with a non-zero retry policy
        final boolean shouldScheduleRefresh = isStarted() && started && !retryPolicy.isZero();
        if (shouldScheduleRefresh) {
            // Counts down from the last forced load: with a 60 s policy and a refresh 45 s ago the
            // delay is 15 s, while 90 s ago gives -30 s, clamped to 0 so the tick fires at once.
            // Before any load the full policy applies.
            Duration interval = lastRefreshTime == null
                    ? retryPolicy
                    : retryPolicy.minus(Duration.between(lastRefreshTime, Instant.now()));

            if (interval.isNegative()) {
                interval = Duration.ZERO;
            }

            // enforce the retry policy by rescheduling the event to its proper time
            handler.sendEmptyMessageDelayed(MSG_REFRESH_INTERVAL_ELAPSED, Math.max(0L, interval.toMillis()));
        }
    }

    public NetworkLoader<T> setStarted(boolean started) {
        // Reschedules only on an actual change, and returns this so calls can be chained.
        if (started != this.started) {
            this.started = started;
            scheduleRefresh();
        }
        return this;
    }
}
