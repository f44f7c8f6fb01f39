/*
 * Runs on the Handler that receives FavoriteSegmentsFragment's background task results and shows
 * the matching snackbar. Each message carries the action in what and the task's result in obj.
 * handleMessage first decodes the action. It then returns early when the fragment's signal is
 * cancelled, when it has no view, or when there is no dialog view to anchor to. Otherwise it
 * builds at most one snackbar for the action and shows it through ArrayUtils.showSnackbar. Every
 * message is reported as handled.
 */
package app.favorites2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import app.archive.segments.ProviderBatchOps;
import app.json.LastFmUtil;
import util.ArrayUtils;

/**
 * Turns FavoriteSegmentsFragment task results into snackbars. Results that arrive after the
 * signal is cancelled, or without a view to anchor to, are dropped.
 */
public final class HandlerCallback implements Handler.Callback {
    public final FavoriteSegmentsFragment fragment;

    public HandlerCallback(FavoriteSegmentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // msg.what must be a PostExecuteAction ordinal; any other value throws.
        final FavoriteSegmentsFragment.PostExecuteAction action = FavoriteSegmentsFragment.PostExecuteAction.values()[msg.what];
        // Checked first, so a result that lands after the fragment was torn down or its work was
        // cancelled never touches a dead view; true still marks the message as consumed.
        if (fragment.cancellationSignal.isCanceled() || fragment.getView() == null) {
            return true;
        }
        // The snackbar anchors to findDialogView's result rather than to the fragment view; when
        // there is none, the result is dropped.
        final View anchor = fragment.findDialogView();
        if (anchor == null) {
            return true;
        }
        final Context context = fragment.requireContext();
        Snackbar snackbar = null;
        switch (action) {
            case ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS:
                // The loader picks up the new row from the provider's change notification.
                break;
            case ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS: {
                final ProviderBatchOps.RemoveSegmentsTask.Result result = (ProviderBatchOps.RemoveSegmentsTask.Result) msg.obj;
                // A missing result, or a removal that deleted zero rows, shows nothing; otherwise
                // the snackbar is built from the removed values.
                if (result != null && result.count != 0) {
                    snackbar = ProviderBatchOps.RemoveSegmentsTask.createRemovedSnackbar(
                            context, anchor, result.values, null, fragment.cancellationSignal);
                }
                break;
            }
            case ON_POST_EXECUTE_LASTFM_LOVE: {
                final LastFmUtil.ResultHolder result = (LastFmUtil.ResultHolder) msg.obj;
                // A missing holder or missing data shows nothing at all, not even the error
                // snackbar.
                if (result != null && result.data != null) {
                    // A JSONObject answer counts as success; anything else shows the love error.
                    if (result.data.length != 0 && result.data[0] instanceof JSONObject) {
                        // parcelable carries the TITLE and ARTIST strings of the loved track.
                        final Bundle loveParams = (Bundle) result.parcelable;
                        snackbar = LastFmUtil.showLovedSnackbar(context, anchor,
                                loveParams.getString("TITLE"), loveParams.getString("ARTIST"),
                                fragment.cancellationSignal);
                    } else {
                        snackbar = ArrayUtils.makeSnackbar(anchor, R.string.snackbar_lastfm_love_error, anchor, Snackbar.LENGTH_SHORT);
                    }
                }
                break;
            }
            case ON_POST_EXECUTE_EXPORT:
                // A failure arrives as the exception, a finished export as null.
                snackbar = ArrayUtils.makeSnackbar(anchor, msg.obj instanceof Exception
                        ? R.string.snackbar_download_copy_error
                        : R.string.snackbar_favorite_segments_exported, anchor, Snackbar.LENGTH_SHORT);
                break;
            // Reached only by an action constant that was added without a case here; it fails
            // loudly instead of silently dropping the result.
            default:
                throw new IllegalStateException();
        }
        // Nothing is shown for INSERT, or for the cases above that left snackbar unset.
        if (snackbar != null) {
            ArrayUtils.showSnackbar(snackbar, R.id.system_window_inset_bottom, snackbar, Gravity.BOTTOM);
        }
        return true;
    }
}
