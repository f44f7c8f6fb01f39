/*
 * Turns one row of UpdatePlaylistTask's segment cursor into an update of a playlist entry's media
 * position. It moves the shared cursor to the requested row, so it may only run while that cursor
 * is open. A row without a start offset gives null. The row of the playing entry hands its offset
 * to the task's deliverResult and gives null; any other row gives an update that only applies when
 * the stored position differs.
 */
package app.actions;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.database.Cursor;

import com.annimon.stream.function.IntFunction;

import data.provider.ProviderContract;
import org.threeten.bp.Duration;

public final class RowOperationFactory implements IntFunction<ContentProviderOperation> {
	public final PlaylistEntryFragment.UpdatePlaylistTask task;
	public final Cursor cursor;
	public final int offsetColumn;
	public final int idColumn;
	public final String columnName;

	@Override
	public ContentProviderOperation apply(int position) {
		PlaylistEntryFragment.UpdatePlaylistTask task = this.task;
		Cursor cursor = this.cursor;
		int offsetColumn = this.offsetColumn;
		int idColumn = this.idColumn;
		String columnName = this.columnName;

		ContentProviderOperation updateOperation = null;

		cursor.moveToPosition(position);
		if (!cursor.isNull(offsetColumn)) {
			long episodeId = cursor.getLong(idColumn);
			long offset = cursor.getLong(offsetColumn);
			// showId is unboxed here, so the ids are compared by value.
			if (task.showId != null && task.showId == episodeId) {
				task.deliverResult(Duration.ofMillis(offset), 0, 0);
			} else {
				// "IS NOT" also matches a null stored position, but leaves an entry already at the
				// offset (12000 against 12000) untouched, with count 0.
				updateOperation = ContentProviderOperation.newUpdate(
						ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI,
										episodeId))
						.withValue(columnName, offset)
						.withSelection(String.format("%s IS NOT ?", columnName),
								new String[] { String.valueOf(offset) })
						.build();
			}
		}

		return updateOperation;
	}

	public RowOperationFactory(PlaylistEntryFragment.UpdatePlaylistTask task, Cursor cursor,
			int offsetColumn, int idColumn, String columnName) {
		this.task = task;
		this.cursor = cursor;
		this.offsetColumn = offsetColumn;
		this.idColumn = idColumn;
		this.columnName = columnName;
	}
}
