package app.playlist4;

import com.annimon.stream.function.LongPredicate;

/**
 * Long counterpart of IsNoneIndexPredicate; true only for -1.
 */
public final class IsNoneIdPredicate implements LongPredicate {

	public static final IsNoneIdPredicate INSTANCE = new IsNoneIdPredicate();

	/*
	 * Tests if the given ID is -1.
	 */
	@Override
	public boolean test(long value) {
		return value == -1L;
	}

}
