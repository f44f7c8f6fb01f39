/*
 * Turns a column name into an SQL LIKE clause with one placeholder, e.g. "title" becomes "title
 * LIKE ?".
 */
package app.data.functions;

import com.annimon.stream.function.Function;

public final class LikeClauseBuilder implements Function<String, String> {
	@Override public final String apply(String column) {
		return column + " LIKE ?";
	}
	
	public static final LikeClauseBuilder INSTANCE = new LikeClauseBuilder();
}
