/*
 * Passes each Class that the held layout manager is an instance of, so a stream of candidate types
 * can be narrowed to those it matches.
 */
package app.playlist4;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Predicate;

public final class IsInstanceOfFilter implements Predicate<Class<?>> {

	public final RecyclerView.LayoutManager adapterClass;

	public IsInstanceOfFilter(RecyclerView.LayoutManager adapterClass) {
		this.adapterClass = adapterClass;
	}

	@Override
	public boolean test(Class<?> type) {
		RecyclerView.LayoutManager adapter = this.adapterClass;
		// isInstance returns false when the held layout manager is null.
		return type.isInstance(adapter);
	}

}
