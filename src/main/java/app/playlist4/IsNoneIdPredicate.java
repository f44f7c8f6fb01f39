package app.playlist4;

import util.function.w_2;

/**
 * Long counterpart of IsNoneIndexPredicate; true only for -1.
 */
public final class IsNoneIdPredicate implements w_2 {

	public static final IsNoneIdPredicate INSTANCE = new IsNoneIdPredicate();

	/*
	 * Tests if the given ID is -1.
	 */
	@Override
	public boolean a(long value) {
		return value == -1L;
	}

}
