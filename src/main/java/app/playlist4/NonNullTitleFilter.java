package app.playlist4;

import com.annimon.stream.function.Predicate;

/**
 * Passes only entries with a non-null path, whatever their title.
 */
public final class NonNullTitleFilter implements Predicate<PlaylistEntryItem> {

	public static final NonNullTitleFilter INSTANCE = new NonNullTitleFilter();

	@Override
	public boolean test(PlaylistEntryItem entry) {
		return entry.getLocalUri() != null;
	}

}
