/*
 * Predicate over HistoryLoader.GroupBy values that accepts an entry when its menuItemId equals the
 * position value given at construction.
 */
package app.data.functions;

import com.annimon.stream.function.Predicate;

public final class PositionEqualsPredicate implements Predicate<HistoryLoader.GroupBy> {
	@Override
	public final boolean test(HistoryLoader.GroupBy groupBy) {
		return groupBy.menuItemId == position;
	}
	
	public final int position;
	
	public PositionEqualsPredicate(int position) {
		this.position = position;
	}
}
