/*
 * Handles the periodic refresh message of the comments fragment. It stamps the adapter with the
 * current instant and marks every row changed, then reposts a copy of itself after arg1
 * milliseconds.
 */
package app.comments;

import android.os.Handler;
import android.os.Message;

import org.threeten.bp.Instant;

/**
 * Refreshes the "now" the comment ages are measured against. The message repeats itself every
 * arg1 milliseconds while arg1 > 0.
 */
public final class UpdateHandlerCallback implements Handler.Callback {
    public final CommentsBaseFragment owner;

    public UpdateHandlerCallback(CommentsBaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message what is read as an UpdateAction ordinal; every action but UPDATE_ADAPTER_NOW
        // throws.
        switch (CommentsBaseFragment.UpdateAction.values()[msg.what]) {
            case UPDATE_ADAPTER_NOW: {
                CommentsModel adapter = owner.adapter;
                if (adapter != null) {
                    adapter.timeZone = Instant.now();
                    // CHANGE_PUBLISH_TIME goes along as the payload, so a binder that checks it
                    // can update just the times.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount(), CommentsModel.CommentChange.CHANGE_PUBLISH_TIME);
                }
                int interval = msg.arg1;
                // An arg1 of zero or less ends the repetition after this run.
                if (interval > 0) {
                    // A copy is sent because the handled message is recycled once dispatch
                    // returns; the copy keeps the target, what and arg1.
                    Message msg2 = Message.obtain(msg);
                    msg2.getTarget().sendMessageDelayed(msg2, (long) interval);
                }
                return true;
            }
            default:
                throw new IllegalStateException();
        }
    }
}
