package app.episode;

import java.util.Collections;
import java.util.List;

import app.metadata.KeyValuePair;
import app.metadata.PrefixedEntryMapper;
import app.metadata.WfmuMetadataEntry;

/**
 * Maps a stream title entry to a metadata entry built from the first pattern that yields a match.
 */
public final class ShowLookupMapper implements w1.i_2 {

	public static final ShowLookupMapper INSTANCE = new ShowLookupMapper();

	@Override
	public final Object apply(Object o) {
		final KeyValuePair entry = (KeyValuePair) o;
		int id = MediaSessionCallback.MetadataHandler.ID;
		v1.r_2 metadata = v1.r_2.b;
		final String showName = entry.value;

		// Search for show name.
		v1.u_2 patterns = v1.u_2.l0(WfmuMetadataEntry.PATTERNS);
		PrefixedEntryMapper mapper = new PrefixedEntryMapper(showName);
		z1.a0_2 mapped = new z1.a0_2<>(patterns.b, mapper);
		w1.a0_2 predicate = (w1.a0_2<bb.b_2>) bb.b_2::a;
		z1.u_2 matching = new z1.u_2<>(mapped, predicate);
		v1.r_2 first;
		if (matching.hasNext()) {
			Object match = matching.next();
			first = new v1.r_2<>(match);
		} else {
			first = metadata;
		}
		v1.r_2 entries = first.b((w1.i_2<bb.b_2, List>) bb.b_2::b);
		if (entries.a()) {
			List list = (List) entries.a;
			metadata = v1.r_2.c(new WfmuMetadataEntry(list));
		}
		// The fallback record holds one map with only the raw show name, so this mapper always
		// returns an entry.
		Object found = metadata.a;

		// If not found, add our own.
		return (WfmuMetadataEntry) (found == null ? new WfmuMetadataEntry(Collections.singletonList(
				Collections.singletonMap("showName", showName))) : found);
	}
}
