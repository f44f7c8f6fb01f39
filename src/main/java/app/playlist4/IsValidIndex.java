package app.playlist4;

import util.function.q_2;

public final class IsValidIndex implements q_2 {

	public static final IsValidIndex INSTANCE = new IsValidIndex();

	/**
	 * Rejects only -1; any other value, even negative, passes.
	 */
	@Override
	public boolean a(int index) {
		return index != -1;
	}

}
