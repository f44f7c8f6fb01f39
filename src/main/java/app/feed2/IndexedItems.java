package app.feed2;

/**
 * Indexes the array as given. An out-of-range index throws.
 */
public final class IndexedItems implements w1.o_2 {

	public final ScheduleLoader.Slot.Special[] items;

	public IndexedItems(ScheduleLoader.Slot.Special[] items) {
		this.items = items;
	}

	@Override
	public Object a(int index) {
		return items[index];
	}
}
