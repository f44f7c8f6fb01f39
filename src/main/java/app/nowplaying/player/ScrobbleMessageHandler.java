/*
 * Handler callback that finishes asynchronous segment, favorite and lastfm love work for
 * BasePlayerSegmentFragment on the handler's thread. msg.what is read as an ordinal of
 * PostExecuteAction, and msg.obj carries the task result. A query result binds its first row. A
 * favorite-mapping result starts an insert task whose callback posts back here under the insert
 * action, which then shows a snackbar for the added rows. Delete, love and unlove results show
 * snackbars, and love and unlove also update the loved flag and notify the host. Every branch
 * first checks the cancellation signal, and some also need a live view, so results that arrive
 * after teardown are dropped.
 */
package app.nowplaying.player;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import util.ArrayUtils;
import app.json.LastFmUtil;
import app.archive.segments.ProviderBatchOps;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.annimon.stream.internal.Compat;

public final class ScrobbleMessageHandler implements Handler.Callback {

    public final BasePlayerSegmentFragment owner;

    public ScrobbleMessageHandler(BasePlayerSegmentFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {

        final BasePlayerSegmentFragment owner = this.owner;

        // An ordinal outside the enum throws ArrayIndexOutOfBoundsException. A known action with
        // no case here reaches the IllegalArgumentException.
        switch (BasePlayerSegmentFragment.PostExecuteAction.values()[msg.what]) {
            case ON_POST_EXECUTE_QUERY_SEGMENTS:

                // Both checks keep a late query result from binding into a destroyed view or a
                // cancelled fragment.
                if (owner.getView() != null && !owner.cancellationSignal.isCanceled()) {

                    final ArrayList<ContentValues> results = (ArrayList<ContentValues>) msg.obj;

                    // Only the first row is used; for example, two rows bind row 0 and ignore row
                    // 1. A null or empty result clears the field but skips binding, so whatever
                    // was bound before stays on screen.
                    owner.segmentValues = (results == null || results.isEmpty()) ? null
                            : results.get(0);

                    if (owner.segmentValues != null) {
                        owner.bindSegmentValues(owner.segmentValues);
                    }
                }
                return true;
            case ON_POST_EXECUTE_MAP_FAVORITE_SEGMENTS:

                if (!owner.cancellationSignal.isCanceled()) {

                    final ContentValues[] values = (ContentValues[]) msg.obj;

                    // A null or empty mapping starts no insert, so no snackbar follows.
                    if (values != null && values.length > 0) {

                        final ProviderBatchOps.InsertSegmentsTask task =
                                new ProviderBatchOps.InsertSegmentsTask(
                                        owner.requireContext(),
                                        owner.infoObserver,
                                        owner.cancellationSignal
                                );
                        // Routes the insert result back to this same handler under the insert
                        // action, which the next case handles.
                        task.setCallback(
                                owner.handler,
                                BasePlayerSegmentFragment.PostExecuteAction.ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS.ordinal()
                        );
                        task.execute(values);
                    }
                }
                return true;
            case ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS:

                if (!owner.cancellationSignal.isCanceled()) {

                    // Supplies the snackbar's parent view. When it is null, the insert results are
                    // ignored and nothing is shown.
                    final View parentView = owner.buildContentView();

                    if (parentView != null) {

                        // Collect the non-null URIs of the insert results
                        final Stream results = Stream.ofNullable((ContentProviderResult[]) msg.obj);
                        // Takes each result's uri. Results from operations other than inserts
                        // carry a null uri and are removed by the filter next.
                        final ObjMap mapped = new ObjMap<>(results.iterator(), ResultUriFunction.INSTANCE);
                        final ObjFilter filtered = new ObjFilter<>(mapped, Predicate.Util.notNull());
                        final ArrayList list = new ArrayList<>();
                        while (filtered.hasNext()) {
                            list.add(filtered.next());
                        }
                        final int size = list.size();
                        // The bound 2147483639 is Integer.MAX_VALUE minus 8, checked before an
                        // array of that size is allocated.
                        if (size >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        // Builds an Object array of exactly size elements. When Arrays.copyOf is
                        // missing at runtime it falls back to Compat.newArrayCompat. Nothing is
                        // copied, because the template starts empty and Math.min(size, 0) is 0 for
                        // any valid size.
                        Object[] template = new Object[0];
                        try {
                            template = Arrays.copyOf(template, size);
                        } catch (NoSuchMethodError e) {
                            final Object[] created = (Object[]) Compat.newArrayCompat(template, size);
                            System.arraycopy(template, 0, created, 0, Math.min(size, 0));
                            template = created;
                        }
                        // The presized array is filled in place, so collected holds exactly size
                        // non-null URIs.
                        final Object[] collected = list.toArray(template);
                        // Copied into a Uri array so the element type matches what is passed to
                        // the snackbar below. Every element is a Uri, since each came from
                        // ContentProviderResult.uri.
                        final Uri[] uris = new Uri[size];
                        System.arraycopy(collected, 0, uris, 0, size);

                        // Check whether any row was actually inserted
                        boolean success = false;
                        final Iterator iterator = Stream.of(uris).iterator();
                        while (iterator.hasNext()) {
                            // Any URI whose last path segment is a row id counts as a success; for
                            // example, a last segment of 42 gives 42. A URI with no path segments
                            // gives -1, and a non-numeric last segment throws
                            // NumberFormatException.
                            if (ContentUris.parseId((Uri) iterator.next()) != -1L) {
                                success = true;
                                break;
                            }
                        }

                        // Shows nothing when no row id was found, for example when the result
                        // array was null or empty.
                        if (success) {

                            // Present undo snackbar
                            final Snackbar snackbar = ProviderBatchOps.InsertSegmentsTask.createAddedSnackbar(
                                    owner.requireContext(),
                                    parentView,
                                    uris,
                                    owner.infoObserver,
                                    owner.cancellationSignal
                            );
                            ArrayUtils.showSnackbar(
                                    snackbar,
                                    R.id.system_window_inset_bottom,
                                    snackbar,
                                    Gravity.BOTTOM
                            );
                        }
                    }
                }
                return true;
            case ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS:

                if (!owner.cancellationSignal.isCanceled()) {

                    final ProviderBatchOps.RemoveSegmentsTask.Result result =
                            (ProviderBatchOps.RemoveSegmentsTask.Result) msg.obj;

                    // A null result or a count of 0 shows nothing. result is dereferenced below
                    // only after this check passes.
                    if ((result != null ? result.count : 0) != 0) {

                        // When no parent view is available the removal is still done, but no
                        // snackbar appears.
                        final View parentView = owner.buildContentView();

                        if (parentView != null) {

                            final Snackbar snackbar = ProviderBatchOps.RemoveSegmentsTask.createRemovedSnackbar(
                                    owner.requireContext(),
                                    parentView,
                                    result.values,
                                    owner.infoObserver,
                                    owner.cancellationSignal
                            );
                            ArrayUtils.showSnackbar(
                                    snackbar,
                                    R.id.system_window_inset_bottom,
                                    snackbar,
                                    Gravity.BOTTOM
                            );
                        }
                    }
                }
                return true;
            case ON_POST_EXECUTE_LASTFM_LOVE:

                // Cancellation is checked first, so a cancelled fragment's view is never queried.
                if (!owner.cancellationSignal.isCanceled() && owner.getView() != null) {

                    final LastFmUtil.ResultHolder progress = (LastFmUtil.ResultHolder) msg.obj;

                    final View parentView = owner.buildContentView();

                    // Null when the view is gone or no response arrived
                    final Object data = ArrayUtils.ofNullable(
                            parentView != null && progress != null ?
                                    progress.data :
                                    null
                    ).orElse(null);

                    // Null data skips any snackbar. Any non-null value that is not a JSONObject is
                    // treated as a failed request.
                    if (data != null) {

                        final Snackbar snackbar;

                        // Only a JSONObject response counts as success. Data of any other type
                        // shows the love error instead.
                        if (data instanceof JSONObject) {

                            // The flag is set before the host is notified below, so the host can
                            // read the new loved state.
                            owner.lastfmLoved = true;

                            // progress.parcelable must be a Bundle; a null one throws here. A
                            // missing LASTFM_TITLE or LASTFM_ARTIST key just yields null.
                            final Bundle bundle = (Bundle) progress.parcelable;
                            final Context context = owner.requireContext();
                            final String title = bundle.getString("LASTFM_TITLE");
                            final String artist = bundle.getString("LASTFM_ARTIST");

                            // Only builds the snackbar here; the shared show call after the if
                            // displays it.
                            snackbar = LastFmUtil.showLovedSnackbar(
                                    context,
                                    parentView,
                                    title,
                                    artist,
                                    owner.cancellationSignal
                            );

                            if (owner.host != null) {
                                owner.host.onSegmentChanged(owner);
                            }
                        } else {
                            snackbar = ArrayUtils.makeSnackbar(
                                    parentView,
                                    R.string.snackbar_lastfm_love_error,
                                    parentView,
                                    0
                            );
                        }

                        // Both the success and error snackbars go through this one show call with
                        // the same anchor and gravity.
                        ArrayUtils.showSnackbar(
                                snackbar,
                                R.id.system_window_inset_bottom,
                                snackbar,
                                Gravity.BOTTOM
                        );
                    }
                }
                return true;
            case ON_POST_EXECUTE_LASTFM_UNLOVE:

                // Follows the love branch step for step, but sets the loved flag to false and uses
                // the unlove messages.
                if (!owner.cancellationSignal.isCanceled() && owner.getView() != null) {

                    final LastFmUtil.ResultHolder progress = (LastFmUtil.ResultHolder) msg.obj;

                    final View parentView = owner.buildContentView();

                    // Null when the view is gone or no response arrived
                    final Object data = ArrayUtils.ofNullable(
                            parentView != null && progress != null ?
                                    progress.data :
                                    null
                    ).orElse(null);

                    if (data != null) {

                        final Snackbar snackbar;

                        // As with love, only a JSONObject response counts as success.
                        if (data instanceof JSONObject) {

                            // Cleared before the host is notified below, so the host sees the item
                            // as no longer loved.
                            owner.lastfmLoved = false;

                            // The same Bundle contract as for love: title and artist keys, and a
                            // null parcelable throws.
                            final Bundle bundle = (Bundle) progress.parcelable;
                            final Context context = owner.requireContext();
                            final String title = bundle.getString("LASTFM_TITLE");
                            final String artist = bundle.getString("LASTFM_ARTIST");

                            snackbar = LastFmUtil.showUnlovedSnackbar(
                                    context,
                                    parentView,
                                    title,
                                    artist,
                                    owner.cancellationSignal
                            );

                            if (owner.host != null) {
                                owner.host.onSegmentChanged(owner);
                            }
                        } else {

                            // Any non-JSONObject response shows the unlove error string.
                            snackbar = ArrayUtils.makeSnackbar(
                                    parentView,
                                    R.string.snackbar_lastfm_unlove_error,
                                    parentView,
                                    0
                            );
                        }

                        ArrayUtils.showSnackbar(
                                snackbar,
                                R.id.system_window_inset_bottom,
                                snackbar,
                                Gravity.BOTTOM
                        );
                    }
                }
                return true;
            default:
                // Reached only by a PostExecuteAction that has no case above.
                throw new IllegalArgumentException();
        }
    }
}
