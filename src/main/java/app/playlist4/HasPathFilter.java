/*
 * Stateless predicate that passes playlist entries whose local URI is non-null.
 */
package app.playlist4;

import com.annimon.stream.function.Predicate;

public final class HasPathFilter implements Predicate<PlaylistEntryItem> {

	public static final HasPathFilter INSTANCE = new HasPathFilter();

	@Override
	public boolean test(PlaylistEntryItem entry) {
		return entry.getLocalUri() != null;
	}

}
