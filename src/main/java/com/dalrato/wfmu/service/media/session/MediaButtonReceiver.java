/*
 * Turns media key presses into MediaSession commands for PlayerMediaBrowserService.
 * createPendingIntent maps a PlaybackStateCompat action to a key code and wraps a KeyEvent in a
 * broadcast to this receiver. onReceive accepts the system media-button action or the app's own
 * action, calls goAsync, and connects a MediaBrowserCompat to the service.
 * MediaBrowserConnectionCallback then builds a controller from the session token, dispatches the
 * KeyEvent, and disconnects, either right away (finishing the pending result) or after a delay run
 * by DisconnectTask on the thread pool.
 */
package com.dalrato.wfmu.service.media.session;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.constants.IntentKeys;

import app.episode.ArtistStringArrayFactory;
import app.episode.IntentActionFilter;
import app.episode.MediaStringArrayFactory;
import app.episode.ToUpperMapper;
import app.episode.UpperCaseEnglishMapper;

import java.lang.ref.WeakReference;

import com.annimon.stream.operator.ObjMap;

import com.annimon.stream.Stream;

import task.ContextTask;

import org.threeten.bp.Duration;

public final class MediaButtonReceiver extends BroadcastReceiver {
    public static final String mediaButtonAction;
    public static final String delayDisconnectExtra;

    static {
        // Each constant is its IntentKeys prefix and a fixed suffix, passed through the named
        // mapper and joined with ".".
        final Stream actionPrefix = Stream.of(new String[]{IntentKeys.actionKey});
        final Stream actionName = Stream.of(new String[]{"MEDIA_BUTTON"});
        mediaButtonAction = TextUtils.join(".", Stream.concat(actionPrefix,
                actionName.map(UpperCaseEnglishMapper.INSTANCE))
                .toArray(MediaStringArrayFactory.INSTANCE));

        final Stream extraPrefix = Stream.of(new String[]{IntentKeys.extraKey});
        final Stream extraName = Stream.of(new String[]{"DELAY_MEDIA_BROWSER_DISCONNECT"});
        delayDisconnectExtra = TextUtils.join(".", Stream.concat(extraPrefix,
                extraName.map(ToUpperMapper.INSTANCE))
                .toArray(ArtistStringArrayFactory.INSTANCE));
    }

    /**
     * This default applies only when an incoming intent lacks delayDisconnectExtra; intents built
     * by createPendingIntent always carry 0.
     */
    public static Duration defaultDelay = Duration.ofSeconds(4);

    /**
     * Actions are matched by equality, so a combined bitmask such as ACTION_PLAY | ACTION_PAUSE,
     * or any unlisted action, yields keyCode 0 and a null PendingIntent.
     */
    public static PendingIntent createPendingIntent(final Context context, final long action) {
        int keyCode;
        if (action == PlaybackStateCompat.ACTION_PLAY) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
        } else if (action == PlaybackStateCompat.ACTION_PAUSE) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
        } else if (action == PlaybackStateCompat.ACTION_SKIP_TO_NEXT) {
            keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
        } else if (action == PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        } else if (action == PlaybackStateCompat.ACTION_STOP) {
            keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
        } else if (action == PlaybackStateCompat.ACTION_FAST_FORWARD) {
            keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        } else if (action == PlaybackStateCompat.ACTION_REWIND) {
            keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
        } else if (action == PlaybackStateCompat.ACTION_PLAY_PAUSE) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        } else {
            keyCode = 0;
        }

        PendingIntent pendingIntent;
        if (keyCode == 0) {
            pendingIntent = null;
        } else {
            final Context appContext = context.getApplicationContext();

            final Intent intent = new Intent(appContext, MediaButtonReceiver.class);
            intent.setAction(mediaButtonAction);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            // A delay of 0 makes the callback disconnect and finish right after dispatching.
            intent.putExtra(delayDisconnectExtra, 0L);

            // Using the key code as the request code gives each key its own PendingIntent; intents
            // that differ only in extras would otherwise match the same one.
            pendingIntent = PendingIntent.getBroadcast(context, keyCode, intent, 0);
        }

        return pendingIntent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The negated noneMatch passes when IntentActionFilter accepts at least one of the two
        // action strings.
        if ((intent != null)
                && intent.hasExtra(Intent.EXTRA_KEY_EVENT)
                && !Stream.of(new String[]{Intent.ACTION_MEDIA_BUTTON, mediaButtonAction}).noneMatch(new IntentActionFilter(intent))) {
            final Context appContext = context.getApplicationContext();
            // goAsync keeps the broadcast open after onReceive returns; the callback releases it
            // through finishWithDelay.
            final PendingResult pendingResult = goAsync();

            final MediaBrowserConnectionCallback callback = new MediaBrowserConnectionCallback(appContext, intent, pendingResult);
            final ComponentName component = new ComponentName(appContext, PlayerMediaBrowserService.class);

            final MediaBrowserCompat browser = new MediaBrowserCompat(appContext, component, callback, null);
            // The browser is assigned before connect because onConnected and finishWithDelay read
            // it.
            callback.mediaBrowser = browser;

            // connect to get the session token asynchronously
            browser.connect();

            // The KeyEvent will be passed through onConnected
        }
    }

    public static final class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        public final WeakReference<Context> contextRef;
        public final PendingResult pendingResult;
        public final Intent intent;

        public MediaBrowserCompat mediaBrowser;

        public MediaBrowserConnectionCallback(final Context context, final Intent intent, final PendingResult pendingResult) {
            contextRef = new WeakReference<>(context);
            this.intent = intent;
            this.pendingResult = pendingResult;
        }

        @Override
        public void onConnected() {
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }

            MediaControllerCompat controller = null;
            Duration delay = Duration.ZERO;

            try {
                final MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                controller = new MediaControllerCompat(context, token);

                // A missing extra gives 4000 ms and a negative value is clamped to 0. For example,
                // -5 becomes 0, which disconnects at once, while 4000 waits 4 s.
                long delayMs = intent.getLongExtra(delayDisconnectExtra, defaultDelay.toMillis());
                delayMs = Math.max(0L, delayMs);
                delay = delayMs == 0
                        ? Duration.ZERO
                        : Duration.ofMillis(delayMs);
            } catch (final Exception ignored) {
                controller = null;
                delay = Duration.ZERO;
            }

            if (controller != null) {
                final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent == null) {
                    // This throws when the extra is present but holds no KeyEvent; the exception
                    // escapes onConnected before finishWithDelay runs.
                    throw new IllegalArgumentException("KeyEvent may not be null");
                }
                controller.dispatchMediaButtonEvent(keyEvent);
            }

            finishWithDelay(delay);
        }

        @Override
        public void onConnectionSuspended() {
            finishWithDelay(Duration.ZERO);
        }

        @Override
        public void onConnectionFailed() {
            finishWithDelay(Duration.ZERO);
        }

        public final void finishWithDelay(final Duration delayMe) {
            // A zero delay disconnects and finishes on the calling thread. Otherwise the task
            // sleeps, then disconnects in onPostExecute, and receives pendingResult.
            if (delayMe.isZero()) {
                mediaBrowser.disconnect();
                pendingResult.finish();
            } else {
                final DisconnectTask task = new DisconnectTask(mediaBrowser);
                task.pendingResult = pendingResult;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, delayMe);
            }
        }
    }

    public static final class DisconnectTask extends ContextTask<Duration, Void, Void> {
        public final MediaBrowserCompat browser;

        public DisconnectTask(final MediaBrowserCompat browser) {
            super(null, null);
            this.browser = browser;
        }

        @Override
        public Void doInBackground(final Duration[] delayMe) {
            // If no argument is passed, there is no wait and disconnect follows straight away.
            if (delayMe.length > 0) {
                final Duration delay = delayMe[0];
                if (!delay.isNegative() && !delay.isZero()) {
                    try {
                        // toMillis gives the whole milliseconds and getNano() % 1000000 gives the
                        // remainder. For example, 1.5 ms becomes sleep(1, 500000). An interrupt
                        // ends the wait early, and disconnect still happens.
                        Thread.sleep(delay.toMillis(), delay.getNano() % 1000000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            // The finally block makes super.onPostExecute run even if browser.disconnect() throws.
            try {
                browser.disconnect();
            } finally {
                super.onPostExecute(result);
            }
        }
    }
}
