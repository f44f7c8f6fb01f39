package app.json;

import com.annimon.stream.function.Predicate;

/**
 * Matches release types by exact, case-sensitive name. A null typeName throws.
 */
public final class StringEqualsPredicate implements Predicate<ReleaseLookup.Result.Release.ReleaseType> {
	public final String value;
	
	public StringEqualsPredicate(String value) {
		this.value = value;
	}
	
	@Override
	public final boolean test(ReleaseLookup.Result.Release.ReleaseType r) {
		return r.typeName.equals(this.value);
	}
}
