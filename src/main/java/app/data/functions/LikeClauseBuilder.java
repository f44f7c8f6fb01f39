package app.data.functions;

public final class LikeClauseBuilder implements w1.i_2<String, String> {
	@Override public final String apply(String column) {
		// The column name is inserted as is; only the value is bound through the placeholder.
		return column + " LIKE ?";
	}
	
	public static final LikeClauseBuilder INSTANCE = new LikeClauseBuilder();
}
