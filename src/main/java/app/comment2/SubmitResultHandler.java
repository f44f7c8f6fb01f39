/*
 * Handles the message posted after a comment submission, turning its payload into either an error
 * text or a token. An error shows a retry dialog and clears the submitting state. A non-empty
 * token goes to the parent's listener or, lacking one, to a CommentPostTask, and the dialog is
 * then dismissed. Only ON_COMMENT_SUBMITTED is accepted.
 */
package app.comment2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;

import app.comment.CommentPostTask;
import app.comment.PlaylistCommentTask;

import dialog.MessageDialogFragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public final class SubmitResultHandler implements Handler.Callback {
    public final NewCommentDialog fragment;

    /**
     * Creates a new handler to handle the results of submitting the comment.
     * @param fragment The parent creating this callback
     */
    public SubmitResultHandler(final NewCommentDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean handleMessage(final Message msg) {
        final NewCommentDialog parent = fragment;
        // msg.what must be a valid CommentEvent ordinal; an out-of-range value throws
        // ArrayIndexOutOfBoundsException before the switch is reached.
        switch (NewCommentDialog.CommentEvent.values()[msg.what]) {
            case ON_COMMENT_SUBMITTED:
                // Results that arrive after cancellation, or while getContext() returns null, are dropped.
                if (!parent.cancellationSignal.isCanceled() && parent.getContext() != null) {
                    final Object messageObject = msg.obj;
                    final String token;
                    CharSequence errorMsg;
                    if (messageObject instanceof Exception) {
                        final Exception e = (Exception) messageObject;
                        // A cancelled operation is silent: no dialog, no state change, yet the
                        // message counts as handled.
                        if (e instanceof OperationCanceledException) {
                            return true;
                        }

                        // Prefers the exception's own localized text; when that is null, a generic
                        // message built from the simple class name, such as IOException, is used.
                        final String localizedMessage = e.getLocalizedMessage();
                        errorMsg = localizedMessage == null ?
                                parent.getString(R.string.message_exception, e.getClass().getSimpleName()) :
                                localizedMessage;

                        token = null;
                    } else if (messageObject instanceof PlaylistCommentTask.CommentPostResult) {
                        final PlaylistCommentTask.CommentPostResult result = (PlaylistCommentTask.CommentPostResult) messageObject;
                        final int responseCode = result.responseCode;
                        // Only 2xx codes are inspected further; for example 404 skips to the HTTP
                        // error message carrying that code.
                        if (responseCode >= 200 && responseCode < 300) {
                            // With a null or positive error code the token decides: an empty token
                            // becomes an error, quoting the code when present and a generic text
                            // otherwise.
                            if (result.errorCode == null || result.errorCode > 0) {
                                token = result.token;
                                errorMsg = TextUtils.isEmpty(token) ?
                                        result.errorCode != null ?
                                                parent.getString(R.string.message_error_code, result.errorCode) :
                                                parent.getText(R.string.message_error_code_unknown) :
                                        null;
                            } else {
                                // Zero or negative error codes are not reported; if the token is
                                // also empty, neither branch below runs and the dialog stays
                                // submitting.
                                token = result.token;
                                errorMsg = null;
                            }
                        } else {
                            errorMsg = parent.getString(R.string.download_manager_reason_error_http_error, responseCode);
                            token = null;
                        }
                    } else {
                        return true;
                    }

                    if (errorMsg != null) {
                        // The dialog appears only while receiverRegistered is true, but submitting
                        // is cleared either way.
                        if (parent.receiverRegistered) {
                            final FragmentManager fm = parent.getChildFragmentManager();
                            final FragmentTransaction ft = fm.beginTransaction();
                            // Removing any earlier dialog with this tag in the same transaction
                            // avoids stacking duplicates.
                            final Fragment prev = fm.findFragmentByTag("COMMENT_SUBMITTED_ERROR");
                            if (prev != null) {
                                ft.remove(prev);
                            }

                            final MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithButtons(
                                    parent.getText(R.string.error_wfmu_title),
                                    errorMsg,
                                    parent.getText(R.string.action_try_again),
                                    parent.getText(android.R.string.cancel),
                                    null,
                                    null);
                            dialog.showAllowingStateLoss(ft, "COMMENT_SUBMITTED_ERROR");
                        }

                        parent.setSubmitting(false);
                    } else if (!TextUtils.isEmpty(token)) {
                        final NewCommentDialog.Callbacks listener = parent.listener;
                        if (listener != null) {
                            listener.onLinkClicked(parent, token);
                        } else {
                            // Without a listener the token goes to a CommentPostTask on the shared
                            // pool; requireContext is covered by the earlier null check.
                            new CommentPostTask(parent.requireContext(), null)
                                    .executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            token
                                    );
                        }

                        // Dismissal happens only after a token has been handed off.
                        parent.dismiss();
                    }
                }
                break;
            default:
                throw new IllegalStateException();
        }
        return true;
    }
}
