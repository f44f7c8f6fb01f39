package start;

import android.media.session.MediaController;
import android.media.session.MediaSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * Robolectric's framework session keeps no queue, so its controllers answer getQueue with null. On
 * a device a controller reads the queue its session was last given; these shadows do the same.
 */
public final class SessionQueueShadows {

    private static final Map<MediaSession.Token, List<MediaSession.QueueItem>> QUEUES = new HashMap<>();

    private SessionQueueShadows() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            QUEUES.put(session.getSessionToken(), queue);
        }

        /** The sessions of a test are gone after it. */
        @Resetter
        public static void reset() {
            QUEUES.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            return QUEUES.get(controller.getSessionToken());
        }
    }
}
