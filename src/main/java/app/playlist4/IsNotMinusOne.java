/*
 * Passes every index except -1, and is stateless and shared through INSTANCE.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class IsNotMinusOne implements IntPredicate {

	public static final IsNotMinusOne INSTANCE = new IsNotMinusOne();

	@Override
	public boolean test(int index) {
		return index != -1;
	}

}
