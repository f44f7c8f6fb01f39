/*
 * Turns a click into a removal request. The keys of the response's downloadIds map are read by
 * index and passed through a distinct step. They are then copied into a Long array and handed to a
 * DownloadHelper.RemoveDownloadsTask, which is built with the fragment's context and cancellation
 * signal.
 */
package app.playlist4;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import download.DownloadHelper;

import androidx.collection.ArrayMap;

import util.ArrayUtils;

import com.annimon.stream.IntStream;

import com.annimon.stream.iterator.LsaExtIterator;

import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjDistinct;

/**
 * This listener starts a RemoveDownloadsTask for the IDs of a response when the user clicks it.
 */
public final class BulkActionClickListener implements View.OnClickListener {

	public final PlaylistFragment fragment;
	public final DownloadHelper.EnqueueDownloadsTask.EnqueueResponse action;

	/**
	 * Creates an instance with the specified download request response.
	 */
	public BulkActionClickListener(PlaylistFragment fragment, DownloadHelper.EnqueueDownloadsTask.EnqueueResponse action) {
		this.fragment = fragment;
		this.action = action;
	}

	/*
	 * Passes the response's IDs to the task.
	 */
	@Override
	public void onClick(View widget) {
		final PlaylistFragment fragment = this.fragment;
		final DownloadHelper.EnqueueDownloadsTask.EnqueueResponse action = this.action;
		PlaylistFragment host = fragment;

		// getContext can be null once the fragment is detached, and then the click does nothing
		// and no task is built.
		Context context = host.getContext();
		if (context != null) {
			DownloadHelper.RemoveDownloadsTask task;
			task = new DownloadHelper.RemoveDownloadsTask(context, host.cancellationSignal);
			IntStream range = IntStream.range(0, action.downloadIds.size());
			ArrayMap<Long, Long> downloadIds = action.downloadIds;
			// Indexes 0 to size-1 of the map, and PlaylistIdAtFunction turns each index into the
			// key stored at that slot, so the map's values are never read.
			PlaylistIdAtFunction idAt = new PlaylistIdAtFunction(downloadIds);
			IntMapToObj mapped = new IntMapToObj<>(range.iterator(), idAt);
			// ObjDistinct drops any key it has seen before and keeps first-occurrence order, so a
			// map with keys 5 and 9 yields the list [5, 9].
			LsaExtIterator iterator = new ObjDistinct<>(mapped);
			ArrayList<Object> list = new ArrayList<>();
			while (iterator.hasNext()) {
				list.add(iterator.next());
			}
			int size = list.size();
			if (size >= 2147483639L) {
				throw new IllegalArgumentException("Stream size exceeds max array size");
			}
			// Growing an empty Object array to the list size gives toArray a target of the exact
			// length to fill, and the catch path builds the same zero-filled array through
			// ArrayUtils.
			Object[] source = new Object[0];
			try {
				source = Arrays.copyOf(source, size);
			} catch (NoSuchMethodError error) {
				Object[] copy = (Object[]) ArrayUtils.newArray(source, size);
				System.arraycopy(source, 0, copy, 0, Math.min(size, 0));
				source = copy;
			}
			Object[] items = list.toArray(source);
			// The Object array is copied into a Long array for execute, and an empty map yields a
			// zero-length array that is still executed.
			final Long[] ids = new Long[size];
			System.arraycopy(items, 0, ids, 0, size);
			task.execute(ids);
		}
	}

}
