package app.feed2;

/**
 * Pairs each pattern with the live segment's rawShowName.
 */
public final class GroupMapper implements w1.i_2<bb.c_2, bb.b_2> {
	public final LiveShowLoader.LiveSegment source;

	public GroupMapper(LiveShowLoader.LiveSegment segment) {
		this.source = segment;
	}

	@Override public bb.b_2 apply(bb.c_2 pattern) {
		return new bb.b_2(pattern, source.rawShowName);
	}
}
