/*
 * Turns either a player Metadata object or a single LiveSegment into a Stream of live segments.
 * For Metadata, each entry is fetched by index and only KeyValuePair entries are kept.
 * StreamTitleFilter then keeps the StreamTitle keys, ShowLookupMapper resolves each title to a
 * show entry, and LiveSegmentMapper converts that entry.
 */
package app.episode;

import app.feed2.LiveShowLoader;

import app.metadata.KeyValuePair;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.internal.Params;
import com.annimon.stream.Stream;
import com.google.android.exoplayer2.metadata.Metadata;

public final class MetadataItemsMapper implements Function {

	public static final MetadataItemsMapper INSTANCE = new MetadataItemsMapper();

	@Override
	public final Object apply(Object o) {
		int id = MediaSessionCallback.MetadataHandler.ID;
		Stream result;
		if (o instanceof Metadata) {
			// Map the stream title entries of the metadata to live segments.
			Metadata array = (Metadata) o;
			IntStream indices = IntStream.range(0, array.length());
			ItemAccessor accessor = new ItemAccessor(array);
			Stream entries = indices.mapToObj(accessor).select(KeyValuePair.class);
			StreamTitleFilter titleFilter = StreamTitleFilter.INSTANCE;
			// The filter and maps wrap iterators lazily, so no title is looked up until the
			// returned stream is consumed.
			ObjFilter titles = new ObjFilter<>(entries.iterator(), titleFilter);
			ShowLookupMapper showLookup = ShowLookupMapper.INSTANCE;
			ObjMap shows = new ObjMap<>(titles, showLookup);
			LiveSegmentMapper segmentMapper = LiveSegmentMapper.INSTANCE;
			result = Stream.of(new ObjMap<>(shows, segmentMapper));
		} else if (o instanceof LiveShowLoader.LiveSegment) {
			// A ready segment needs no lookup and is wrapped as a one-element stream.
			result = Stream.of(new LiveShowLoader.LiveSegment[]{(LiveShowLoader.LiveSegment) o});
		} else {
			// Any other input type is rejected.
			throw new IllegalArgumentException();
		}
		return result;
	}
}
