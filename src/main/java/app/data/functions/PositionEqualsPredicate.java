package app.data.functions;

import com.annimon.stream.function.Predicate;

public final class PositionEqualsPredicate implements Predicate<SegmentsAdapter.GroupBy> {
	@Override
	public final boolean test(SegmentsAdapter.GroupBy groupBy) {
		// Compares titleRes, not any list position, with the stored value.
		return groupBy.titleRes == position;
	}
	
	public final int position;
	
	public PositionEqualsPredicate(int position) {
		this.position = position;
	}
}
