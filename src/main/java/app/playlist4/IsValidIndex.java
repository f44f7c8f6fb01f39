/*
 * Passes any index other than -1 through one stateless shared INSTANCE.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class IsValidIndex implements IntPredicate {

	public static final IsValidIndex INSTANCE = new IsValidIndex();

	@Override
	public boolean test(int index) {
		return index != -1;
	}

}
