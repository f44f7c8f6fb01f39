/*
 * Removes the single queue item at a fixed index while holding the ConcatenatingMediaSource lock.
 * QueueMessageCallback passes it as the completion action of an insert, so it runs on the message
 * handler after the add has been applied.
 */
package app.playlist.queue;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;

public final class ItemRemovalRunnable implements Runnable {
    public final PlaylistQueue queue;
    public final int index;
    public final Runnable onDone;

    @Override
    public final void run() {
        ConcatenatingMediaSource concatQueue = queue.queue;
        synchronized (concatQueue) {
            // A handler is passed only with a non-null onDone, so the handler and the action are
            // either both set or both null.
            concatQueue.removeMediaSourceRange(index, index + 1, onDone == null ? null : queue.messageHandler, onDone);
        }
    }

    public ItemRemovalRunnable(PlaylistQueue queue, int index, Runnable onDone) {
        this.queue = queue;
        this.index = index;
        this.onDone = onDone;
    }
}
