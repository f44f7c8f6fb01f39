/*
 * Keeps only metadata entries whose key is exactly StreamTitle. Calling equals on the constant
 * also rejects a null key without throwing.
 */
package app.episode;

import app.metadata.KeyValuePair;
import com.annimon.stream.function.Predicate;

public final class StreamTitleFilter implements Predicate {

	public static final StreamTitleFilter INSTANCE = new StreamTitleFilter();

	@Override
	public final boolean test(Object o) {
		KeyValuePair entry = (KeyValuePair) o;
		int id = MediaSessionCallback.MetadataHandler.ID;
		return "StreamTitle".equals(entry.key);
	}
}
