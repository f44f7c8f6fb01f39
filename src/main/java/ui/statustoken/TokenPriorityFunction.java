package ui.statustoken;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.Function;

/**
 * Maps a token to its sort priority, falling back to the token's ordinal.
 */
public final class TokenPriorityFunction implements Function<StatusToken, Integer> {
	public final ArrayMap<StatusToken, Integer> lookup;

	public TokenPriorityFunction(ArrayMap<StatusToken, Integer> lookup) {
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
