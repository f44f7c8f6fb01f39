/*
 * Maps stream title entries to live segments through a raw Function; input of any other type fails
 * the cast.
 */
package app.episode;

import app.feed2.LiveShowLoader;
import app.metadata.WfmuMetadataEntry;

import com.annimon.stream.function.Function;

/**
 * Makes a live segment of a stream title entry, without episode or image.
 */
public final class LiveSegmentMapper implements Function {

	public static final LiveSegmentMapper INSTANCE = new LiveSegmentMapper();

	@Override
	public final Object apply(Object o) {
		return new LiveShowLoader.LiveSegment((WfmuMetadataEntry) o, null, null);
	}
}
