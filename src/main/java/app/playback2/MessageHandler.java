/*
 * Dispatches queue-screen messages for QueueFragment on its Handler: message.what is read as a
 * QueueEvent ordinal and message.obj carries that event's payload. The branches cover repeating
 * playback refreshes, ending the swipe-refresh spinner, redrawing tracks whose status tokens
 * changed, starting a background insert of queue rows, and showing snackbars once inserts,
 * removals or a love request finish. Every handled event first checks the fragment's
 * cancellationSignal, so messages arriving after cancellation do nothing; the same signal is
 * passed on to the insert task and to the added, removed and loved snackbars.
 */
package app.playback2;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.ArrayMap;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import app.archive.segments.ProviderBatchOps;
import eu.davidea.flexibleadapter.items.IFlexible;
import app.json.LastFmUtil;
import data.provider.SegmentColumns;
import app.segments.SegmentAdapter;
import androidx.collection.ArraySet;
import util.ArrayUtils;
import com.annimon.stream.function.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;

public final class MessageHandler implements Handler.Callback {

    public final QueueFragment presenter;

    public MessageHandler(QueueFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public final boolean handleMessage(Message message) {
        QueueFragment presenter = this.presenter;
        // A what outside the enum's range throws ArrayIndexOutOfBoundsException here, before any
        // branch runs.
        QueueFragment.QueueEvent event = QueueFragment.QueueEvent.values()[message.what];

        switch (event) {

            case REFRESH_LIST: {
                if (presenter.cancellationSignal.isCanceled()) {
                    break;
                }

                // A state carried in obj is used once; without one, the fragment's current
                // playback state is fetched instead.
                Object object = message.obj;
                PlaybackStateCompat state;
                if (object != null) {
                    state = (PlaybackStateCompat) object;
                } else {
                    state = presenter.getPlaybackState();
                }
                if (state != null) {
                    presenter.handlePlaybackStateChanged(state);
                }

                // arg1 holds the delay after which the refresh repeats
                long delay = message.arg1;
                if (delay > 0L) {
                    // The copy keeps what, arg1 and the target handler but drops obj, so each
                    // repeat fetches fresh state; with arg1 = 1000 the refresh reruns every second
                    // until cancelled, and an arg1 of zero or less makes it one-shot.
                    Message next = Message.obtain(message);
                    next.obj = null;
                    next.getTarget().sendMessageDelayed(next, delay);
                }
                break;
            }

            case REFRESH_LIST_ON_ACTION_COMPLETION: {
                if (presenter.cancellationSignal.isCanceled()) {
                    break;
                }

                // The layout field may be null, in which case nothing happens.
                SwipeRefreshLayout refreshLayout = presenter.refreshLayout;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                break;
            }

            case REFRESH_TRACK_STATUS_TOKENS: {
                if (presenter.cancellationSignal.isCanceled()
                        || presenter.adapter == null
                        || presenter.currentTrack == null) {
                    break;
                }

                Object object = message.obj;

                @SuppressWarnings("unchecked")
                ArrayList<ContentValues> data = (ArrayList<ContentValues>) object;
                if (data == null) {
                    break;
                }

                // Maps each row's SegmentColumns._ID to its value under
                // SegmentUpdateTask.ID_ALIAS; rows lacking that value are left out, and a repeated
                // _ID keeps its last value.
                ArrayMap<Long, Long> pendingValues = new ArrayMap<>(data.size());
                String idAlias = SegmentColumns._ID.columnName();

                for (ContentValues values : data) {
                    Long id = values.getAsLong(ProviderBatchOps.SegmentUpdateTask.ID_ALIAS);
                    if (id != null) {
                        pendingValues.put(values.getAsLong(idAlias), id);
                    }
                }

                PlaybackListAdapter adapter = presenter.adapter;

                // Union of the ids that had a value before and those that have one now, so tracks
                // that lost their value are redrawn as well as those that gained one.
                ArraySet<Long> changedIdentifiers = new ArraySet<>(adapter.favoriteIds.keySet());
                changedIdentifiers.addAll(pendingValues.keySet());

                int itemCount = adapter.getItemCount();
                ArraySet<Integer> flaggedPositions = new ArraySet<>(changedIdentifiers.size());
                // Positions of track items seen so far, keyed by item id
                androidx.collection.ArrayMap<Long, Integer> entityPositionCache = new androidx.collection.ArrayMap<>(itemCount);
                Iterator<Long> iter2 = changedIdentifiers.iterator();
                Iterator<Long> iter = null;

                // Finds the adapter position of each changed id by scanning from position 0,
                // caching the position of every TrackItem passed; ids not present in the list are
                // skipped. Example: with track 7 at position 0 and track 5 at position 2, looking
                // up 5 first caches 7→0 and 5→2, so the later lookup of 7 is answered from the
                // cache and the flagged positions are {2, 0}.
                outer: while (true) {
                    if (iter == null) {
                        iter = iter2;
                    }
                    if (!iter.hasNext()) {
                        break;
                    }

                    long id = iter.next();

                    Integer position = entityPositionCache.get(id);
                    if (position != null) {
                        flaggedPositions.add(position);
                        continue;
                    }

                    int k = 0;
                    while (true) {
                        position = k;
                        if (position >= itemCount) {
                            continue outer;
                        }

                        IFlexible item = adapter.getItem(position);
                        if (item instanceof TrackItem) {
                            long itemId = ((TrackItem) item).getItemId();
                            entityPositionCache.put(itemId, position);

                            if (itemId == id) {
                                flaggedPositions.add(position);
                                continue outer;
                            }
                        }

                        k = position + 1;
                    }
                }

                // favoriteIds is replaced before notifying, so rebinding with the STATUS_TOKENS
                // partial payload reads the new values; only the flagged positions are redrawn.
                entityPositionCache.clear();
                adapter.favoriteIds = pendingValues;
                adapter.notifyRangesChanged(flaggedPositions, SegmentAdapter.PartialUpdate.STATUS_TOKENS);
                break;
            }

            case ADD_TREE_TO_QUEUE: {
                if (presenter.cancellationSignal.isCanceled()) {
                    break;
                }

                Object object = message.obj;
                ContentValues[] contentValuesArray = (ContentValues[]) object;
                // A null or empty array starts no task.
                if (contentValuesArray != null && contentValuesArray.length > 0) {
                    ProviderBatchOps.InsertSegmentsTask segmentTask = new ProviderBatchOps.InsertSegmentsTask(
                            presenter.getHostContext(),
                            presenter.contentObserver,
                            presenter.cancellationSignal);
                    // The task is given presenter.handler and code 4 for its completion callback.
                    segmentTask.setCallback(presenter.handler, 4);

                    segmentTask.execute(contentValuesArray);
                }
                break;
            }

            case ON_ADD_TASK_COMPLETION: {
                if (presenter.cancellationSignal.isCanceled()) {
                    break;
                }

                // Without a view to anchor a snackbar, the result is dropped.
                View view = presenter.createDialogView();
                if (view == null) {
                    break;
                }

                Object contentProviderResults = message.obj;
                // ofNullable turns a null result array into an empty stream, so a missing result
                // ends as an empty Uri array and no snackbar.
                Stream resultStream = Stream.ofNullable((ContentProviderResult[]) contentProviderResults);

                ResultUriMapper resultUriMapper = ResultUriMapper.INSTANCE;
                ObjMap contentProviderResultUriIterator =
                        new ObjMap<>(resultStream.iterator(), resultUriMapper);
                Predicate nonNullPredicate = Predicate.Util.notNull();
                ObjFilter iter = new ObjFilter<>(contentProviderResultUriIterator, nonNullPredicate);

                ArrayList<Object> newUriList = new ArrayList<>();
                while (iter.hasNext()) {
                    newUriList.add(iter.next());
                }
                int newUriListSize = newUriList.size();
                // Guards the array allocation below against sizes within 8 of Integer.MAX_VALUE.
                if (newUriListSize >= Integer.MAX_VALUE - 8) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }

                // Arrays.copyOf grows the empty array to the list size; the NoSuchMethodError
                // fallback builds an array of the same size through ArrayUtils.newArray, and
                // toArray then fills it with the collected Uris.
                Object[] newObjectArray = new Object[0];
                try {
                    newObjectArray = Arrays.copyOf(newObjectArray, newUriListSize);
                } catch (NoSuchMethodError e) {
                    Object[] tmpArray = (Object[]) ArrayUtils.newArray(newObjectArray, newUriListSize);
                    int size = Math.min(newUriListSize, newObjectArray.length);
                    System.arraycopy(newObjectArray, 0, tmpArray, 0, size);
                    newObjectArray = tmpArray;
                }

                Object[] objectArray = newUriList.toArray(newObjectArray);
                // The Object[] is copied element by element into a Uri[], the type
                // createAddedSnackbar takes.
                Uri[] newUriArray = new Uri[newUriListSize];
                System.arraycopy(objectArray, 0, newUriArray, 0, newUriListSize);

                Iterator iter2 = Stream.of(newUriArray).iterator();
                boolean hasAnyUri = false;
                while (iter2.hasNext()) {
                    Uri uri = (Uri) iter2.next();
                    // ContentUris.parseId returns -1 when the uri has no last path segment; a
                    // single uri ending in an id such as 12 is enough to show the snackbar.
                    if (ContentUris.parseId(uri) != -1) {
                        hasAnyUri = true;
                        break;
                    }
                }
                if (hasAnyUri) {
                    Context context = presenter.getHostContext();
                    Snackbar snackbar = ProviderBatchOps.InsertSegmentsTask.createAddedSnackbar(context,
                            view,
                            newUriArray,
                            presenter.contentObserver,
                            presenter.cancellationSignal);
                    int id = R.id.system_window_inset_bottom;

                    ArrayUtils.showSnackbar(snackbar, id, snackbar, 80);
                }
                break;
            }

            case REMOVE_SELECTION_FROM_QUEUE: {
                if (presenter.cancellationSignal.isCanceled()) {
                    break;
                }

                Object object = message.obj;
                ProviderBatchOps.RemoveSegmentsTask.Result result = (ProviderBatchOps.RemoveSegmentsTask.Result) object;
                // A null result counts as zero removals, and zero removals show nothing.
                int count = 0;

                if (result != null) {
                    count = result.count;
                }

                if (count == 0) {
                    break;
                }

                View view = presenter.createDialogView();
                if (view == null) {
                    break;
                }

                Context context = presenter.getHostContext();

                // result is non-null here because count was non-zero; its values go to the
                // snackbar together with the observer and the signal.
                Snackbar snackbar = ProviderBatchOps.RemoveSegmentsTask.createRemovedSnackbar(context,
                        view,
                        result.values,
                        presenter.contentObserver,
                        presenter.cancellationSignal);

                int id = R.id.system_window_inset_bottom;

                ArrayUtils.showSnackbar(snackbar, id, snackbar, 80);
                break;
            }

            case ON_LASTFM_CALL_COMPLETION:
                if (presenter.cancellationSignal.isCanceled()
                        || presenter.currentTrack == null) {
                    break;
                }

                Object data = message.obj;
                LastFmUtil.ResultHolder holder = (LastFmUtil.ResultHolder) data;
                View view = presenter.createDialogView();
                // A missing view or holder leaves args null, so object is null and nothing is
                // shown.
                Object[] args = view != null && holder != null ? holder.data : null;
                Object object = ArrayUtils.ofNullable(args).orElse(null);

                if (object != null) {
                    Snackbar snackbar;
                    // A JSONObject result gets the loved snackbar, naming the track by the TITLE
                    // and ARTIST strings in holder.parcelable; any other non-null result shows the
                    // error message instead.
                    if (object instanceof JSONObject) {
                        Bundle bundle = (Bundle) holder.parcelable;
                        String title = bundle.getString("TITLE");
                        String artist = bundle.getString("ARTIST");
                        Context context = presenter.getHostContext();

                        snackbar = LastFmUtil.showLovedSnackbar(context,
                                view,
                                title,
                                artist,
                                presenter.cancellationSignal);
                    } else {
                        snackbar = ArrayUtils.makeSnackbar(view, R.string.snackbar_lastfm_love_error, view, 0);
                    }
                    int id = R.id.system_window_inset_bottom;
                    ArrayUtils.showSnackbar(snackbar, id, snackbar, 80);
                }
                break;

            // An event with no branch here is rejected as an illegal state.
            default:
                throw new IllegalStateException();
        }

        // Returning true tells the Handler the message was consumed.
        return true;
    }
}
