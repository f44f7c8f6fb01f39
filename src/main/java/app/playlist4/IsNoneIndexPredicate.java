package app.playlist4;

import util.function.q_2;

/**
 * Negation of IsNotMinusOne and IsValidIndex; true only for -1.
 */
public final class IsNoneIndexPredicate implements q_2 {

	public static final IsNoneIndexPredicate INSTANCE = new IsNoneIndexPredicate();

	/*
	 * Tests if the given index is -1.
	 */
	@Override
	public boolean a(int index) {
		return index == -1;
	}

}
