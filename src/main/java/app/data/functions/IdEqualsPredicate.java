/*
 * Predicate that accepts a SegmentItem when its getId() equals the id given at construction,
 * compared with ==.
 */
package app.data.functions;

import com.annimon.stream.function.Predicate;

public final class IdEqualsPredicate implements Predicate<SegmentItem> {
	@Override
	public final boolean test(SegmentItem item) {
		return item.getId() == id;
	}
	
	public final long id;
	
	public IdEqualsPredicate(long id) {
		this.id = id;
	}
}
