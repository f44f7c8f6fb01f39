/*
 * Returns the array element at the given index; an index outside the array throws
 * ArrayIndexOutOfBoundsException.
 */
package app.feed2;

import com.annimon.stream.function.IntFunction;

public final class IndexedItems implements IntFunction {

	public final ScheduleLoader.Slot.Special[] items;

	public IndexedItems(ScheduleLoader.Slot.Special[] items) {
		this.items = items;
	}

	@Override
	public Object apply(int index) {
		return items[index];
	}
}
