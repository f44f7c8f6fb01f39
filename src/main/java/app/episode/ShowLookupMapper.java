/*
 * Maps a stream title entry to a WfmuMetadataEntry. The title is tried against each pattern in
 * WfmuMetadataEntry.PATTERNS through PrefixedEntryMapper. The named groups of the first matcher
 * whose find succeeds build the entry. If no pattern matches, a fallback entry holding only the
 * title under showName is built, so the result is never null.
 */
package app.episode;

import java.util.Collections;
import java.util.List;

import app.metadata.KeyValuePair;
import app.metadata.PrefixedEntryMapper;
import app.metadata.WfmuMetadataEntry;
import com.google.code.regexp.Matcher;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

public final class ShowLookupMapper implements Function {

	public static final ShowLookupMapper INSTANCE = new ShowLookupMapper();

	@Override
	public final Object apply(Object o) {
		final KeyValuePair entry = (KeyValuePair) o;
		int id = MediaSessionCallback.MetadataHandler.ID;
		Optional metadata = Optional.empty();
		final String showName = entry.value;

		// Search for show name.
		Stream patterns = Stream.of(WfmuMetadataEntry.PATTERNS);
		PrefixedEntryMapper mapper = new PrefixedEntryMapper(showName);
		ObjMap mapped = new ObjMap<>(patterns.iterator(), mapper);
		Predicate predicate = (Predicate<Matcher>) Matcher::find;
		// Patterns are tried in array order, and iteration stops at the first successful find, so
		// earlier patterns take precedence.
		ObjFilter matching = new ObjFilter<>(mapped, predicate);
		Optional first;
		if (matching.hasNext()) {
			Object match = matching.next();
			first = Optional.of(match);
		} else {
			first = metadata;
		}
		// Only the first match's named groups are used; any later matching patterns are never
		// evaluated.
		Optional entries = first.map((Function<Matcher, List>) Matcher::namedGroups);
		if (entries.isPresent()) {
			List list = (List) entries.orElse(null);
			metadata = Optional.ofNullable(new WfmuMetadataEntry(list));
		}
		Object found = metadata.orElse(null);

		// If not found, add our own.
		return (WfmuMetadataEntry) (found == null ? new WfmuMetadataEntry(Collections.singletonList(
				Collections.singletonMap("showName", showName))) : found);
	}
}
