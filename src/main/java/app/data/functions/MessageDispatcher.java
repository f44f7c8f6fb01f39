/*
 * Handler callback that turns messages for a HistorySegmentsFragment into UI feedback: clock
 * ticks, snackbars for counts, inserted rows, removed rows and track-love results, and the segment
 * edit dialog. msg.what picks a Trigger constant, while arg1, arg2 and obj carry the payload each
 * case expects. Every case except the clock tick first checks the fragment's cancellationSignal,
 * and snackbars also need an anchor view from the fragment's actions. So once the work is
 * canceled, or no anchor exists, nothing is shown. Every handled message returns true.
 */
package app.data.functions;

import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import data.provider.SegmentBookmarkColumns;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import app.archive.segments.ProviderBatchOps;
import util.ArrayUtils;
import app.json.LastFmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.threeten.bp.Instant;

import org.json.JSONObject;

import com.annimon.stream.Stream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.internal.Compat;

public final class MessageDispatcher implements Handler.Callback {
	@Override
	public final boolean handleMessage(Message msg) {
		boolean handled = false;
		HistorySegmentsFragment saveable = host;
		// msg.what indexes Trigger.values(), so it must be a valid ordinal. An out-of-range value
		// throws ArrayIndexOutOfBoundsException before the switch, and the default branch only
		// fires for Trigger constants past the sixth.
		switch(HistorySegmentsFragment.Trigger.values()[msg.what].ordinal()) {
			case 0 -> {
				// update the current time, repeating after arg1 milliseconds if positive
				saveable.adapter.setCurrentTime(Instant.now());
				if(msg.arg1 > 0) {
					// A copy is needed because msg is recycled after handling. Message.obtain(msg)
					// keeps what, arg1 and the target handler, so each tick schedules the next
					// with the same delay.
					Message updateMessage = Message.obtain(msg);
					Handler target = updateMessage.getTarget();
					target.sendMessageDelayed(updateMessage, msg.arg1);
				}
				handled = true;
			}
			case 1 -> {
				// report a count of segments
				if(!saveable.cancellationSignal.isCanceled()) {
					int count = msg.arg1;
					// A count of zero or less shows nothing; a null snackbar from
					// makeCountSnackbar is also skipped.
					if(count > 0) {
						HistorySegmentsFragment.SegmentActions actions = saveable.actions;
						View anchor = actions == null ? null : actions.getAnchorView();
						if(anchor != null) {
							Snackbar feedbackSnackbar = ProviderBatchOps.CountSnackbarTask.makeCountSnackbar(
									saveable.requireContext(), anchor, count, Long.class);
							if(feedbackSnackbar != null) {
								ArrayUtils.showSnackbar(feedbackSnackbar, R.id.system_window_inset_bottom, feedbackSnackbar, Gravity.BOTTOM);
							}
						}
					}
				}
				handled = true;
			} case 2 -> {
				// report inserted rows
				if(!saveable.cancellationSignal.isCanceled()) {
					HistorySegmentsFragment.SegmentActions actions = saveable.actions;
					
					View anchor = actions == null ? null : actions.getAnchorView();
					if(anchor != null) {
						// msg.obj holds the ContentProviderResult array of a batch; a null array
						// gives an empty stream, hence no URIs and no snackbar.
						final Stream batchResult = Stream.ofNullable((ContentProviderResult[]) msg.obj);
						// Each result is mapped to its uri and null uris are dropped, e.g. results
						// with uris [a, null, b] leave the list [a, b] and size 2.
						ObjFilter uriIterator = new ObjFilter<>(
								new ObjMap<>(batchResult.iterator(), UriExtractor.INSTANCE), Predicate.Util.notNull());
						ArrayList list = new ArrayList<>();
						while(uriIterator.hasNext()) {
							list.add(uriIterator.next());
						}
						int size = list.size();
						if(size >= 2147483639L) {
							throw new IllegalArgumentException("Stream size exceeds max array size");
						}
						// A zero-length template is grown to the list size so toArray fills it in
						// place; the catch path builds the same sized array through Compat when
						// Arrays.copyOf is unavailable.
						Object[] template = new Object[0];
						try {
							template = Arrays.copyOf(template, size);
						} catch(NoSuchMethodError e) {
							Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
							System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
							template = copy;
						}
						Object[] collected = list.toArray(template);
						// The collected objects are copied into a typed Uri array, which is what
						// the added-snackbar call takes.
						final Uri[] uris = new Uri[size];
						System.arraycopy(collected, 0, uris, 0, size);
						
						boolean anyInserted = false;
						// The snackbar is shown only if at least one URI parses to an id other
						// than -1; a batch whose URIs all give -1 shows nothing.
						Iterator uriCheck = Stream.of(uris).iterator();
						while(uriCheck.hasNext()) {
							if(ContentUris.parseId((Uri) uriCheck.next()) != -1L) {
								anyInserted = true;
								break;
							}
						}
						if(anyInserted) {
							Snackbar feedbackSnackbar = ProviderBatchOps.InsertSegmentsTask.createAddedSnackbar(
									saveable.requireContext(), anchor, uris, saveable.contentObserver, saveable.cancellationSignal);
							ArrayUtils.showSnackbar(feedbackSnackbar, R.id.system_window_inset_bottom, feedbackSnackbar, Gravity.BOTTOM);
						}
					}
				}
				handled = true;
			} case 3 -> {
				// report removed rows
				if(!saveable.cancellationSignal.isCanceled()) {
					ProviderBatchOps.RemoveSegmentsTask.Result deleteResult = (ProviderBatchOps.RemoveSegmentsTask.Result) msg.obj;
					boolean hasResult = deleteResult != null;
					// A missing result counts as zero removed rows and shows nothing, so
					// deleteResult.values is only read when the count is non-zero.
					int deleteCount = !hasResult ? 0 : deleteResult.count;
					if(deleteCount != 0) {
						HistorySegmentsFragment.SegmentActions actions = saveable.actions;
						View anchor = actions == null ? null : actions.getAnchorView();
						if(anchor != null) {
							Snackbar feedbackSnackbar = ProviderBatchOps.RemoveSegmentsTask.createRemovedSnackbar(
									saveable.requireContext(), anchor, deleteResult.values, saveable.contentObserver, saveable.cancellationSignal);
							ArrayUtils.showSnackbar(feedbackSnackbar, R.id.system_window_inset_bottom, feedbackSnackbar, Gravity.BOTTOM);
						}
					}
				}
				handled = true;
			} case 4 -> {
				// show the edit dialog for the item whose id is split over arg1 (high) and arg2 (low)
				if(!(saveable.cancellationSignal.isCanceled() || saveable.getView() == null)) {
					HistoryLoader adapter = saveable.adapter;
					if(adapter != null) {
						// The 64-bit id is rebuilt from two ints, and masking arg2 stops sign
						// extension: arg1 = 1, arg2 = -1 gives 0x1FFFFFFFF instead of -1.
						SegmentItem item = adapter.findItemAt((long) msg.arg1 << 32 | msg.arg2 & 0xffffffffL);
						if(item != null) {
							ContentValues segmentValue = null;
							@SuppressWarnings("unchecked")
							ArrayList<ContentValues> values = (ArrayList<ContentValues>) msg.obj;
							// Only the first ContentValues of msg.obj is used; a null or empty
							// list opens the dialog with null values.
							if(!(values == null || values.isEmpty())) {
								segmentValue = values.get(0);
							}
							if(segmentValue != null) {
								// The _ID column is dropped, so the dialog receives only the other
								// column values of the segment.
								segmentValue.remove(SegmentBookmarkColumns._ID.columnName());
							}
							saveable.showSegmentEditDialog(item, segmentValue);
						}
					}
				}
				handled = true;
			} case 5 -> {
				if(!saveable.cancellationSignal.isCanceled()) {
					if(saveable.getView() != null) {
						// The holder's data is the response and its parcelable is a Bundle read
						// for TITLE and ARTIST below.
						LastFmUtil.ResultHolder result = (LastFmUtil.ResultHolder) msg.obj;
						HistorySegmentsFragment.SegmentActions actions = saveable.actions;
						View anchor = actions == null ? null : actions.getAnchorView();
						
						//region Track love result
						Object jsonResult =
								ArrayUtils.ofNullable(anchor == null || result == null
																? null : result.data).orElse(null);
						// A null anchor or result passes null into ofNullable; when jsonResult
						// ends up null, no snackbar is shown.
						if(jsonResult != null) {
							
							Snackbar statusSnackbar;
							// A JSONObject response counts as success and shows the loved
							// snackbar; any other non-null data shows the love error message.
							if(jsonResult instanceof JSONObject) {
								Bundle loveParams = (Bundle) result.parcelable;
								statusSnackbar = LastFmUtil.showLovedSnackbar(
										saveable.requireContext(), anchor,
										loveParams.getString("TITLE"),
										loveParams.getString("ARTIST"),
										saveable.cancellationSignal
								);
							} else {
								statusSnackbar = ArrayUtils.makeSnackbar(anchor, R.string.snackbar_lastfm_love_error, anchor, 0);
							}
							
							ArrayUtils.showSnackbar(statusSnackbar, R.id.system_window_inset_bottom, statusSnackbar, Gravity.BOTTOM);
						}
						//endregion
					}
				}
				handled = true;
			} default -> throw new IllegalArgumentException();
		}
		return handled;
	}
	
	/**
	 * Fragment whose adapter, actions, contentObserver and cancellationSignal the cases read.
	 */
	public final HistorySegmentsFragment host;
	
	public MessageDispatcher(HistorySegmentsFragment host) {
		this.host = host;
	}
}
