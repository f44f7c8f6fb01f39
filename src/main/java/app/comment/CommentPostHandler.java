/*
 * Handles messages that carry comment-status results, comment-post results and refresh requests
 * for the comments fragment, choosing the action from message.what read as a PendingTask ordinal.
 * Each case first checks the owner's cancel signal, and the two list cases also need the adapter
 * to exist. A status result sets whether the episode accepts comments. A post result either shows
 * an error dialog, or scrolls to the top and reloads at once or later. REFRESH_NOW performs that
 * reload.
 */
package app.comment;

import android.os.Handler;
import android.os.Message;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.util.Objects;

import dialog.MessageDialogFragment;
import androidx.fragment.app.FragmentManager;

public final class CommentPostHandler implements Handler.Callback {
    public final ExpandedPlayerCommentsFragment owner;
    
    public CommentPostHandler(ExpandedPlayerCommentsFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public boolean handleMessage(Message message) {
        final ExpandedPlayerCommentsFragment f = owner;
        // Every message is reported as handled, including ones whose work is skipped because of
        // cancellation.
        final boolean result = true;
        // message.what must be a PendingTask ordinal; an out-of-range value makes this array
        // lookup throw before the switch is reached.
        final ExpandedPlayerCommentsFragment.PendingTask task =
                ExpandedPlayerCommentsFragment.PendingTask.values()[message.what];
        switch (task) {
            case ON_POST_EXECUTE_QUERY_COMMENT_POSTING_ENABLED:
                if (!f.cancelSignal.isCanceled()) {
                    Integer playlistId;
                    boolean commentsEnabled;
                    // Only a CommentsStatusResult with a 2xx response code is used; anything else,
                    // such as a 404 or a null obj, disables posting and clears the playlist id.
                    if ((message.obj instanceof PlaylistCommentsStatusTask.CommentsStatusResult)
                            && (((PlaylistCommentsStatusTask.CommentsStatusResult) message.obj)
                                    .responseCode >= 200)
                            && (((PlaylistCommentsStatusTask.CommentsStatusResult) message.obj)
                                    .responseCode < 300)) {
                        final PlaylistCommentsStatusTask.CommentsStatusResult r =
                                ((PlaylistCommentsStatusTask.CommentsStatusResult) message.obj);
                        playlistId = r.playlistId;
                        // Comparing against Boolean.TRUE treats a null flag the same as false.
                        commentsEnabled = Objects.equals(Boolean.TRUE, r.commentPostingEnabled);
                    } else {
                        playlistId = null;
                        commentsEnabled = false;
                    }
                    f.setEpisodeState(playlistId, commentsEnabled);
                }
                break;
            case REFRESH_NOW:
                if (!f.cancelSignal.isCanceled() && (f.adapter != null)) {
                    // arg1 carries the first reloadComments flag as 0 or 1; the post-success path
                    // below schedules this case with arg1 set to 1.
                    f.reloadComments(message.arg1 != 0, false);
                }
                break;
            case ON_POST_EXECUTE_COMMENT_CONFIRMATION:
                if (!f.cancelSignal.isCanceled() && (f.adapter != null)) {
                    boolean success;
                    CharSequence dialogMessage = null;
                    // An exception from the post is shown by its localized message, or by a
                    // generic text naming its class when that message is empty.
                    if (message.obj instanceof Exception) {
                        success = false;
                        final Exception e = (Exception) message.obj;
                        if (!(e instanceof OperationCanceledException)) {
                            dialogMessage = e.getLocalizedMessage();
                            if (TextUtils.isEmpty(dialogMessage)) {
                                dialogMessage = f.getString(R.string.message_exception,
                                        e.getClass().getSimpleName());
                            }
                        } else {
                            // A cancelled post leaves the switch here, so it shows no dialog and
                            // schedules no reload.
                            break;
                        }
                    } else if (message.obj instanceof CommentPostTask.PostResult) {
                        final CommentPostTask.PostResult r =
                                ((CommentPostTask.PostResult) message.obj);
                        // A 2xx reply counts as success only when errorCode is exactly 0; a null
                        // code gives the unknown-error text, and any other code is shown with the
                        // server's message.
                        if ((r.statusCode >= 200) && (r.statusCode < 300)) {
                            if (Objects.equals(Integer.valueOf(0), r.errorCode)) {
                                success = true;
                            } else {
                                success = false;
                                final Integer errorCode = r.errorCode;
                                dialogMessage = ((errorCode != null) ?
                                        f.getString(R.string.message_error_code_with_message,
                                                Integer.toString(errorCode),
                                                r.message) :
                                        f.getText(R.string.message_error_code_unknown));
                            }
                        } else {
                            // Non-2xx statuses, e.g. 500, are reported as an HTTP error showing
                            // that code.
                            success = false;
                            dialogMessage = f.getString(R.string.download_manager_reason_error_http_error,
                                    r.statusCode);
                        }
                    } else {
                        // Any other payload, such as null, is a failure with no dialog.
                        success = false;
                    }
                    if (dialogMessage != null) {
                        final FragmentManager fm = f.getChildFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        // Removing an earlier dialog under the same tag in this transaction keeps
                        // repeated failures from stacking dialogs.
                        final Fragment prev = fm.findFragmentByTag("COMMENT_CONFIRMATION_ERROR");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        final MessageDialogFragment fragment = MessageDialogFragment.newInstance(f
                                .getText(R.string.error_wfmu_title), dialogMessage, null);
                        fragment.show(ft, "COMMENT_CONFIRMATION_ERROR");
                    } else if (success && (f.commentsList != null)) {
                        f.commentsList.smoothScrollToPosition(0);
                    }
                    if (success) {
                        // Dropping any queued REFRESH_NOW first leaves a single pending reload for
                        // this post.
                        f.taskHandler.removeMessages(ExpandedPlayerCommentsFragment.PendingTask.REFRESH_NOW
                                .ordinal());
                        final int reloadDelay = f.getResources().getInteger(
                                R.integer.delay_refresh_after_comment_posted);
                        // A configured delay of zero or less reloads at once; a positive delay,
                        // say 2000, posts REFRESH_NOW with arg1 1 that many milliseconds later,
                        // giving the same first flag.
                        if (reloadDelay <= 0) {
                            f.reloadComments(true, false);
                        } else {
                            f.taskHandler.sendMessageDelayed(f.taskHandler.obtainMessage(
                                            ExpandedPlayerCommentsFragment.PendingTask.REFRESH_NOW
                                                    .ordinal(),
                                            1,
                                            0),
                                    reloadDelay);
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        return result;
    }
}
