/*
 * Reads one cursor row as a pair of int values from the key and value columns, moving the shared
 * cursor to that row as a side effect.
 */
package app.episodes;

import android.database.Cursor;
import android.util.Pair;
import com.annimon.stream.function.IntFunction;

public final class CursorPairReader implements IntFunction<Pair<Integer, Integer>> {

	public final Cursor cursor;
	public final int keyCol;
	public final int valCol;

	public CursorPairReader(final Cursor cursor, final int keyColumn, final int valueColumn) {
		this.cursor = cursor;
		this.keyCol = keyColumn;
		this.valCol = valueColumn;
	}

	@Override
	public Pair<Integer, Integer> apply(final int index) {
		Pair<Integer, Integer> pair = null;
		// The result stays null when the index lies outside the cursor's rows, because
		// moveToPosition then fails.
		if (this.cursor.moveToPosition(index)) {
			pair = Pair.create(
				this.cursor.getInt(this.keyCol),
				this.cursor.getInt(this.valCol)
			);
		}
		return pair;
	}
}
