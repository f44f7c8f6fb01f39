/*
 * Matches release types whose typeName equals the given value exactly; a null typeName throws,
 * while a null value matches nothing.
 */
package app.json;

import com.annimon.stream.function.Predicate;
import discogs.DiscogsRequests;

public final class StringEqualsPredicate implements Predicate<DiscogsRequests.ModelParsers.Release.ReleaseType> {
	public final String value;
	
	public StringEqualsPredicate(String value) {
		this.value = value;
	}
	
	@Override
	public final boolean test(DiscogsRequests.ModelParsers.Release.ReleaseType r) {
		return r.typeName.equals(this.value);
	}
}
