/*
 * Passes only the value -1 and rejects every other index, with one shared INSTANCE serving all
 * callers.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class IsNoneIndexPredicate implements IntPredicate {

	public static final IsNoneIndexPredicate INSTANCE = new IsNoneIndexPredicate();

	/*
	 * Tests if the given index is -1.
	 */
	@Override
	public boolean test(int index) {
		return index == -1;
	}

}
