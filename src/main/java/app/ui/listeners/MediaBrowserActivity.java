/*
 * Keeps the activity connected to the media browser service while it is started, and passes each
 * connection event on to a list of registered callbacks. onCreate builds the local queue
 * controller, the cast bridge and the browser; onStart registers the bridge with the cast session
 * manager and connects; onStop disconnects and unregisters; onDestroy removes content observers
 * and clears the media controller. The connected flag lets callbacks that join late be told at
 * once. Subclasses must call super in each lifecycle method, because onStart and onStop use
 * objects that onCreate creates.
 */
package app.ui.listeners;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import java.util.concurrent.CopyOnWriteArrayList;

import app.cast.MediaSessionBridge;
import app.dialog2.PlaybackController;
import app.media.queue.PlaybackQueueController;
import app.util.AppHelpers;
import data.provider.ProviderContract;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Base activity that connects to the player media browser service and shares that connection
 * with the registered callbacks.
 */
public abstract class MediaBrowserActivity extends ThemedActivity implements PlaybackController.MediaHost {

    /**
     * Copy-on-write, so a callback can add or remove callbacks during a notification loop without
     * a ConcurrentModificationException; each loop sees the list as it was when the loop began.
     */
    public final CopyOnWriteArrayList<MediaBrowserCompat.ConnectionCallback> callbacks = new CopyOnWriteArrayList<MediaBrowserCompat.ConnectionCallback>();

    /**
     * Created in onCreate and set to null in onDestroy; onStart and onStop use it without a null
     * check, so they must run between those two.
     */
    public MediaBrowserCompat mediaBrowser;
    /**
     * True only from a successful onConnected, after the media controller is set, until the next
     * suspension, failure or onStop.
     */
    public boolean connected;

    /**
     * Created in onCreate and set to null in onDestroy.
     */
    public PlaybackQueueController observerHelper;
    public @Override PlaybackQueueController getLocalPlayer() {
        return observerHelper;
    }

    /**
     * Created in onCreate, added as a session listener in onStart, removed as a listener in
     * onStop, and released in onDestroy.
     */
    public MediaSessionBridge recentHelper;
    public @Override MediaSessionBridge getCastPlayer() {
        return recentHelper;
    }

    /**
     * Returns true only if the callback was in the list.
     */
    public @Override boolean removeCallback(MediaBrowserCompat.ConnectionCallback callback) {
        return callbacks.remove(callback);
    }

    /**
     * A callback that is already present is ignored and false is returned, so each callback hears
     * each event once.
     */
    public @Override boolean addCallback(MediaBrowserCompat.ConnectionCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            //If browser connection is already established, then automatically trigger callback setup
            // sequence.
            if (this.connected) {
                MediaControllerCompat.getMediaController(this);
                // Without this call, a callback added after connection would never get
                // onConnected, because the notification loop has already run.
                callback.onConnected();
            }
            return true;
        }
        return false;
    }

    public @Override void onCreate(Bundle startInstanceState) {
        super.onCreate(startInstanceState);

        PlaybackQueueController observer = observerHelper;
        observerHelper = new PlaybackQueueController(this);
        // If the context has been cleared, no observers are registered, but the controller is
        // still marked enabled and still loads its queue.
        if (!observerHelper.enabled) {
            observerHelper.cancellationSignal = new CancellationSignal();
            Context context = observerHelper.contextRef.get();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                // Observes both the Items and the Queue URIs, including descendant URIs.
                resolver.registerContentObserver(ProviderContract.Items.CONTENT_URI, true, observerHelper.entryObserver);
                resolver.registerContentObserver(ProviderContract.Queue.CONTENT_URI, true, observerHelper.queueObserver);
            }
            observerHelper.enabled = true;
            observerHelper.loadQueue();
        }

        MediaSessionBridge recent = this.recentHelper;
        recentHelper = new MediaSessionBridge(this);
        // Unlike the queue controller, the bridge is marked in use only when its context still
        // exists, so with a cleared context onDestroy skips it.
        if (!recentHelper.inUse) {
            Context context = recentHelper.contextRef.get();
            if (context != null) {
                recentHelper.cancellationSignal = new CancellationSignal();
                context.getContentResolver().registerContentObserver(ProviderContract.Queue.CONTENT_URI, true, recentHelper.contentObserver);
                recentHelper.inUse = true;
            }
        }

        MediaBrowserCompat oldMediaBrowser = this.mediaBrowser;
        ComponentName serviceComponent = new ComponentName(this, PlayerMediaBrowserService.class);
        // The browser is only built here and connects in onStart; the null final argument sends no
        // root hints to the service.
        mediaBrowser = new MediaBrowserCompat(this, serviceComponent,
                new MediaBrowserCompat.ConnectionCallback() {

                    // The media controller is attached before connected is set and callbacks are
                    // told, so callbacks can already read the controller.
                    public @Override void onConnected() {
                        MediaBrowserActivity activity = MediaBrowserActivity.this; {
                            MediaSessionCompat.Token token = activity.mediaBrowser.getSessionToken();
                            MediaControllerCompat controller;
                            try {
                                controller = new MediaControllerCompat(activity, token);
                            } catch (Exception ignored) {
                                return;
                            }
                            MediaControllerCompat.setMediaController(activity, controller);

                            activity.connected = true;

                            for (MediaBrowserCompat.ConnectionCallback callback : activity.callbacks) {
                                callback.onConnected();
                            }
                        }
                    }

                    // Callbacks are told before the controller is removed, so they can still reach
                    // it while handling the suspension.
                    public @Override void onConnectionSuspended() {
                        MediaBrowserActivity activity = MediaBrowserActivity.this; {
                            activity.connected = false;

                            for (MediaBrowserCompat.ConnectionCallback callback : activity.callbacks) {
                                callback.onConnectionSuspended();
                            }
                            MediaControllerCompat.setMediaController(activity, null);
                        }
                    }

                    // A failed connection never attached a controller, so only the flag and the
                    // callbacks are updated.
                    public @Override void onConnectionFailed() {
                        MediaBrowserActivity activity = MediaBrowserActivity.this; {
                            activity.connected = false;
                            for (MediaBrowserCompat.ConnectionCallback callback : activity.callbacks) {
                                callback.onConnectionFailed();
                            }
                        }
                    }
                }, null);
    }

    public @Override void onDestroy() {
        super.onDestroy();

        MediaBrowserCompat oldMediaBrowser = this.mediaBrowser;
        this.mediaBrowser = null;

        PlaybackQueueController observer = observerHelper;
        // Only a controller that onCreate enabled has observers to undo; its cancellation signal
        // is cancelled before the observers are removed.
        if (observer.enabled) {
            CancellationSignal signal = observer.cancellationSignal;
            if (signal != null) {
                signal.cancel();
                observer.cancellationSignal = null;
            }

            Context context = observer.contextRef.get();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();

                // Removes both observers that onCreate registered for this controller.
                final ContentObserver[] observers = new ContentObserver[] {
                    observer.entryObserver, observer.queueObserver,
                };
                for (ContentObserver obs : observers) {
                    resolver.unregisterContentObserver(obs);
                }
            }
            observer.enabled = false;
        }
        observerHelper = null;

        MediaSessionBridge recent = this.recentHelper;
        // inUse was set in onCreate together with the cancellation signal, so the signal is
        // present here.
        if (recent.inUse) {
            Context context = recent.contextRef.get();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                final ContentObserver[] observers = {
                    recent.contentObserver
                };

                for (ContentObserver obs : observers) {
                    resolver.unregisterContentObserver(obs);
                }
                // If the context is gone, this block is skipped, the bridge stays marked in use
                // and its signal is not cancelled.
                recent.cancellationSignal.cancel();
                recent.cancellationSignal = null;
                recent.inUse = false;
            }
        }
        recentHelper = null;

        // Detaches any media controller left over from the last connection.
        MediaControllerCompat.setMediaController(this, null);
    }

    public @Override void onStart() {
        super.onStart();

        MediaSessionBridge recent = this.recentHelper;
        // onStop resets registered, so the listener is added once per start and stop cycle.
        if (!recent.registered) {
            CastContext services = null;

            Context context = recent.contextRef.get();
            if (context != null) {
                services = AppHelpers.getRemoteContextIfAvailable(context);
            }
            // services stays null when the context is gone or the helper returns null; the bridge
            // then stays unregistered and is tried again on the next onStart.
            if (services != null) {
                SessionManager sessionManager = services.getSessionManager();

                sessionManager.addSessionManagerListener(recent, CastSession.class);
                recent.registered = true;

                // Pick up a cast session that is already running.
                CastSession session = sessionManager.getCurrentCastSession();
                if (session != null) {
                    session.getSessionId();
                    // Stores the running session, registers the remote client, drops any pending
                    // load, then refreshes playback state and the queue, passing false to
                    // refreshQueue.
                    recent.castSession = session;
                    recent.registerRemoteClient();
                    recent.pendingLoad = null;
                    recent.refreshPlaybackState();
                    recent.refreshQueue(false);
                }
            }
        }

        MediaBrowserCompat mediaBrowser = this.mediaBrowser;

        // connect throws IllegalStateException if a connection attempt is already under way; that
        // exception is ignored so onStart still completes.
        if (!mediaBrowser.isConnected()) {
            try {
                mediaBrowser.connect();
            } catch (IllegalStateException ignored) {}
        }
    }

    public @Override void onStop() {
        super.onStop();
        // The flag is cleared directly, not through the connection callback, so a callback added
        // after this point is not told it is connected.
        connected = false;

        MediaBrowserCompat mediaBrowser = this.mediaBrowser;
        mediaBrowser.disconnect();

        MediaSessionBridge recent = this.recentHelper;
        // Bridge listeners are released on every stop; the session manager listener is removed
        // only if onStart added it, and registered is reset even when no cast context is found.
        recent.unregisterListeners();
        if (recent.registered) {
            CastContext services = null;

            Context context = recent.contextRef.get();
            if (context != null) {
                services = AppHelpers.getRemoteContextIfAvailable(context);
            }
            if (services != null) {
                SessionManager sessionManager = services.getSessionManager();
                sessionManager.removeSessionManagerListener(recent, CastSession.class);
            }
            recent.registered = false;
        }
    }
}
