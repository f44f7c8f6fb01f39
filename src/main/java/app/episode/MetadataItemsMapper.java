package app.episode;

import app.feed2.LiveShowLoader;

import app.metadata.KeyValuePair;

/**
 * Turns either a metadata array or a single live segment into a sequence of live segments; any
 * other input throws IllegalArgumentException.
 */
public final class MetadataItemsMapper implements w1.i_2 {

	public static final MetadataItemsMapper INSTANCE = new MetadataItemsMapper();

	@Override
	public final Object apply(Object o) {
		int id = MediaSessionCallback.MetadataHandler.ID;
		v1.u_2 result;
		if (o instanceof c8.a) {
			// Map the stream title entries of the metadata to live segments.
			c8.a array = (c8.a) o;
			v1.l_2 indices = v1.l_2.B(0, array.b.length);
			ItemAccessor accessor = new ItemAccessor(array);
			v1.u_2 entries = new v1.u_2<>(indices.c, new z1.f_2<>(indices.b, accessor)).q0(KeyValuePair.class);
			StreamTitleFilter titleFilter = StreamTitleFilter.INSTANCE;
			x1.c_2 params = entries.c;
			z1.u_2 titles = new z1.u_2<>(entries.b, titleFilter);
			ShowLookupMapper showLookup = ShowLookupMapper.INSTANCE;
			z1.a0_2 shows = new z1.a0_2<>(titles, showLookup);
			LiveSegmentMapper segmentMapper = LiveSegmentMapper.INSTANCE;
			result = new v1.u_2<>(params, new z1.a0_2<>(shows, segmentMapper));
		} else if (o instanceof LiveShowLoader.LiveSegment) {
			// A ready segment is passed through as a one-element sequence.
			result = v1.u_2.l0(new LiveShowLoader.LiveSegment[]{(LiveShowLoader.LiveSegment) o});
		} else {
			throw new IllegalArgumentException();
		}
		return result;
	}
}
