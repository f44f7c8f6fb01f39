package app.playlist4;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.Predicate;

public final class IsInstanceOfFilter implements Predicate<Class<?>> {

	public final RecyclerView.o_2 adapterClass;

	public IsInstanceOfFilter(RecyclerView.o_2 adapterClass) {
		this.adapterClass = adapterClass;
	}

	/**
	 * Checks the stored object against each given class, not the reverse; null class throws.
	 */
	@Override
	public boolean test(Class<?> type) {
		RecyclerView.o_2 adapter = this.adapterClass;
		return type.isInstance(adapter);
	}

}
