/*
 * Handler callback that applies the results of the SegmentInfoDialog's background work on the
 * handler's thread. The message's what selects a PostExecuteAction by ordinal, and obj carries the
 * result: bookmark query rows, a removal result or a love reply. Every branch first checks the
 * dialog's cancellation signal so late results are dropped, then updates the bookmark ids or loved
 * state, or shows a snackbar.
 */
package app.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.archive.segments.ProviderBatchOps;
import app.json.LastFmUtil;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import data.provider.SegmentBookmarkColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

import com.annimon.stream.function.ToLongFunction;
import com.annimon.stream.function.Predicate;

import com.annimon.stream.internal.Operators;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Stream;
import util.ArrayUtils;

public final class MessageHandler
        implements Handler.Callback {

    public final SegmentInfoDialog fragment;

    public MessageHandler(final SegmentInfoDialog fragment_) {
        fragment = fragment_;
    }

    @Override
    public final boolean handleMessage(final Message msg_) {
        final SegmentInfoDialog fragment_ = fragment;
        Objects.requireNonNull(fragment_);
        int i = msg_.what;
        // what must be a valid ordinal; a value past the enum's size throws
        // ArrayIndexOutOfBoundsException before the default branch is reached.
        switch (SegmentInfoDialog.PostExecuteAction.values()[i]) {
            case ON_POST_EXECUTE_QUERY_FAVORITE_SEGMENTS:
                // Query results are dropped while fragment_.getView() is null or after the signal is
                // cancelled.
                if (fragment_.getView() != null) {
                    if (!fragment_.cancellationSignal.isCanceled()) {
                        final ArrayList arrayList = (ArrayList) msg_.obj;
                        final String string = SegmentBookmarkColumns._ID.columnName();
                        // Collect the bookmark ids of the queried rows
                        final Stream stream = Stream.ofNullable(arrayList);
                        // Each row's _ID column is read as a Long and rows without one are
                        // dropped; for example ids 5, missing and 9 give the array {5, 9}, and a
                        // null list gives an empty array.
                        final ObjMap ids = new ObjMap<>(stream.iterator(), new ContentValueLookup(string));
                        final ObjFilter filteredIds = new ObjFilter<>(ids, Predicate.Util.notNull());
                        final ToLongFunction toLong = (ToLongFunction<Long>) Long::valueOf;
                        final long[] longs = Operators.toLongArray(new ObjMapToLong<>(filteredIds, toLong));
                        // Only a changed id array replaces bookmarkedIds and calls onSearchTypeChanged, so a
                        // repeated identical query causes no refresh. Order counts: {1, 2} and {2,
                        // 1} differ.
                        if (!Arrays.equals(longs, fragment_.bookmarkedIds)) {
                            // The new array is stored before onSearchTypeChanged runs, so the
                            // refresh sees the updated ids.
                            fragment_.bookmarkedIds = longs;
                            fragment_.onSearchTypeChanged();
                        }
                    }
                }
                break;
            case ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS:
                if (!fragment_.cancellationSignal.isCanceled()) {
                    final ProviderBatchOps.RemoveSegmentsTask.Result result = (ProviderBatchOps.RemoveSegmentsTask.Result) msg_.obj;
                    // A null result counts as zero removed, and zero removed skips the snackbar.
                    final int count = result != null ? result.count : 0;
                    if (count != 0) {
                        // The view is needed to anchor the snackbar, which is also handed the
                        // removed values, the content observer and the signal.
                        final View view = fragment_.getView();
                        if (view != null) {
                            ProviderBatchOps
                                    .RemoveSegmentsTask
                                    .createRemovedSnackbar(
                                            fragment_.requireContext(), view,
                                            result.values, fragment_.contentObserver,
                                            fragment_.cancellationSignal)
                                    .show();
                        }
                    }
                }
                break;
            case ON_POST_EXECUTE_LASTFM_LOVE:
                if (!fragment_.cancellationSignal.isCanceled()) {
                    // The loved flag is set before the reply is inspected, so it becomes true even
                    // when the error snackbar follows.
                    fragment_.setUserLoved(Boolean.TRUE);
                    final LastFmUtil.ResultHolder result = (LastFmUtil.ResultHolder) msg_.obj;
                    final View view2 = fragment_.getView();
                    // notEmpty keeps result.data from being read when the reply is null or the
                    // view is gone.
                    final boolean notEmpty = view2 != null && result != null;
                    final Object response = ArrayUtils.ofNullable(notEmpty ? result.data : null).orElse(null);
                    if (response != null) {
                        Snackbar snackbar;
                        // A JSONObject reply shows the success snackbar naming the track from the
                        // TITLE and ARTIST bundle entries; any other non-null reply shows the love
                        // error message.
                        if (response instanceof JSONObject) {
                            final Bundle bundle = (Bundle) result.parcelable;
                            snackbar = LastFmUtil.showLovedSnackbar(fragment_.requireContext(), view2,
                                    bundle.getString("TITLE"), bundle.getString("ARTIST"),
                                    fragment_.cancellationSignal);
                        }
                        else
                            snackbar = ArrayUtils.makeSnackbar(view2,
                                    R.string.snackbar_lastfm_love_error,
                                    view2, 0);
                        snackbar.show();
                    }
                }
                break;
            case ON_POST_EXECUTE_LASTFM_UNLOVE:
                if (!fragment_.cancellationSignal.isCanceled()) {
                    // Mirrors the love case, with the flag cleared and the unlove messages.
                    fragment_.setUserLoved(Boolean.FALSE);
                    final LastFmUtil.ResultHolder result = (LastFmUtil.ResultHolder) msg_.obj;
                    final View view2 = fragment_.getView();
                    final boolean notEmpty = view2 != null && result != null;
                    final Object response = ArrayUtils.ofNullable(notEmpty ? result.data : null).orElse(null);
                    if (response != null) {
                        Snackbar snackbar;
                        if (response instanceof JSONObject) {
                            final Bundle bundle = (Bundle) result.parcelable;
                            snackbar = LastFmUtil.showUnlovedSnackbar(fragment_.requireContext(), view2,
                                    bundle.getString("TITLE"), bundle.getString("ARTIST"),
                                    fragment_.cancellationSignal);
                        }
                        else
                            snackbar = ArrayUtils.makeSnackbar(view2,
                                    R.string.snackbar_lastfm_unlove_error,
                                    view2, 0);
                        snackbar.show();
                    }
                }
                break;
            default: throw new IllegalArgumentException();
        }
        // Every handled message returns true, so the Handler does not pass it on to its own
        // handleMessage.
        return true;
    }
}
