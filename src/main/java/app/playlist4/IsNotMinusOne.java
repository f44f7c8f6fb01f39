package app.playlist4;

import util.function.q_2;

public final class IsNotMinusOne implements q_2 {

	public static final IsNotMinusOne INSTANCE = new IsNotMinusOne();

	/**
	 * Rejects only -1; other negative values still pass.
	 */
	@Override
	public boolean a(int index) {
		return index != -1;
	}

}
