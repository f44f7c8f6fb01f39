package ui.statustoken;

import t.h_2;

import util.function.i_2;

/**
 * Maps a token to its sort priority, falling back to the token's ordinal.
 */
public final class TokenPriorityFunction implements i_2<StatusToken, Integer> {
	public final h_2<StatusToken, Integer> lookup;

	public TokenPriorityFunction(h_2<StatusToken, Integer> lookup) {
		this.lookup = lookup;
	}

	@Override
	public final Integer apply(StatusToken input) {
		// Tokens missing from the lookup, or mapped to null, sort by their declaration ordinal.
		final Integer ret = lookup.getOrDefault(input, null);
		if (ret == null) {
			return input.ordinal();
		} else {
			return ret;
		}
	}
}
