package app.data.functions;

public final class IdEqualsPredicate implements w1.a0_2<SegmentItem> {
	@Override
	public final boolean test(SegmentItem item) {
		// Matches on numeric id alone; a null item throws.
		return item.getId() == id;
	}
	
	public final long id;
	
	public IdEqualsPredicate(long id) {
		this.id = id;
	}
}
