/*
 * The two shadows share two static maps keyed by session token. registerCallback records the
 * controller under its session's token, and setQueue stores the queue and posts onQueueChanged to
 * every callback of every recorded controller. getQueue reads the stored queue back, and reset
 * empties both maps between tests.
 */
package start;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric's framework session keeps no queue, so its controllers answer getQueue with null and
 * hear of no queue change. On a device a controller reads the queue its session was last given, and
 * its callbacks are told when it changes; these shadows do the same.
 */
public final class SessionQueueShadows {

    private static final Map<MediaSession.Token, List<MediaSession.QueueItem>> QUEUES = new HashMap<>();
    private static final Map<MediaSession.Token, List<MediaController>> CONTROLLERS = new HashMap<>();

    private SessionQueueShadows() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            // The list is stored as given, and getQueue returns that same list.
            QUEUES.put(session.getSessionToken(), queue);
            // A session with no recorded controllers only stores its queue.
            for (MediaController controller : CONTROLLERS.getOrDefault(session.getSessionToken(), new ArrayList<>())) {
                for (MediaController.Callback callback : ((Controller) Shadow.extract(controller)).getCallbacks()) {
                    // The change is posted to the main looper rather than called directly, so
                    // callbacks hear it when the test drains that looper, not inside setQueue.
                    new Handler(Looper.getMainLooper()).post(() -> callback.onQueueChanged(queue));
                }
            }
        }

        /** The sessions of a test are gone after it. */
        @Resetter
        public static void reset() {
            // Without clearing, the static maps would keep the tokens and controllers of earlier
            // tests.
            ShadowMediaSession.reset();
            QUEUES.clear();
            CONTROLLERS.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            // The base shadow keeps the callback list that setQueue later reads through
            // getCallbacks.
            super.registerCallback(callback, handler);
            CONTROLLERS.computeIfAbsent(controller.getSessionToken(), token -> new ArrayList<>()).add(controller);
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            // Null until the session has set a queue, as under plain Robolectric.
            return QUEUES.get(controller.getSessionToken());
        }
    }
}
