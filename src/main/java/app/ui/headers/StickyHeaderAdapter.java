package app.ui.headers;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import eu.davidea.flexibleadapter.items.IFlexible;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.function.ToIntFunction;

import com.annimon.stream.iterator.LazyIterator;

import com.annimon.stream.operator.ObjMapToInt;

/**
 * Extension of {@link FlexibleAdapter} with a few additional features:
 * <li>Keeps one {@link AttachListener} in {@link #attachListener}, notified from {@link #onPostUpdate()}
 * <li>Always registers {@link #internalListener}, which forwards every {@link FlexibleAdapter.OnStickyHeaderChangeListener} notification
 *   to all {@link #listeners} and refreshes the sticky state of the reported positions
 * <li>Refresh ranges of positions with {@link #notifyRangesChanged}
 */
public class StickyHeaderAdapter<T extends IFlexible> extends FlexibleAdapter<T> {
	/**
	 * Callback interface for the {@link #attachListener}
	 */
	public interface AttachListener {
		/**
		 * Called from {@link StickyHeaderAdapter#onPostUpdate()}
		 *
		 * @param adapter the adapter this is added to
		 */
		void onAttached(FlexibleAdapter adapter);
	}
	
	public interface HeaderClickListener {
		void onHeaderClick(View headerView, int adapterPos);
	}
	
	/**
	 * Overload of {@link FlexibleAdapter#addListener(Object)}.
	 * Performs additional steps:
	 * <li>Adds {@link #internalListener} to the list of listeners
	 * <li>If the parameter implements {@link FlexibleAdapter.OnStickyHeaderChangeListener}, adds that to {@link #listeners}
	 * <li>If the parameter implements {@link AttachListener}, assigns it to {@link #attachListener}
	 *
	 * @param listener instance of the listener to add
	 */
	@Override
	public FlexibleAdapter<T> addListener(Object listener) {
		if(listener instanceof AttachListener) {
			attachListener = (AttachListener) listener;
		}
		super.addListener(listener);
		super.addListener(internalListener);
		
		// internalListener is kept out of listeners, because it relays to that list and would call
		// itself; the contains check stops duplicates.
		if((listener instanceof FlexibleAdapter.OnStickyHeaderChangeListener) && listener != internalListener && !listeners.contains(listener)) {
			listeners.add((FlexibleAdapter.OnStickyHeaderChangeListener) listener);
		}
		return this;
	}
	
	/**
	 * Overload of {@link FlexibleAdapter#removeListener(Object)}
	 * Performs additional steps:
	 * <li>Adds {@link #internalListener} again, so that it stays registered
	 * <li>If the parameter implements {@link FlexibleAdapter.OnStickyHeaderChangeListener}, removes that from {@link #listeners}
	 * <li>If the parameter is the current {@link #attachListener}, clears it
	 *
	 * @param listener the instance of the listener to remove
	 */
	@Override
	public FlexibleAdapter<T> removeListener(Object listener) {
		// attachListener is cleared only when the removed object is the current one.
		if(listener instanceof AttachListener && attachListener == listener) {
			attachListener = null;
		}
		super.removeListener(listener);
		// Re-adding internalListener after super.removeListener keeps the relay registered whatever was
		// removed.
		if((listener instanceof FlexibleAdapter.OnStickyHeaderChangeListener) && listener != internalListener) {
			addListener(internalListener);
			listeners.remove(listener);
		}
		return this;
	}
	
	/**
	 * {@inheritDoc}.
	 * <li>Calls the method on the super
	 * <li>Notifies the {@link AttachListener}, if one is set.
	 */
	@Override
	public void onPostUpdate() {
		super.onPostUpdate();
		if(attachListener != null) {
			attachListener.onAttached(this);
		}
	}
	
	/**
	 * Assigns the parent {@link ViewGroup} and runs the posted task at once:
	 * while it is posted, {@link #mHandler} is swapped for a {@link Handler} that runs callbacks directly.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public FlexibleAdapter<T> setStickyHeaders(boolean animate, ViewGroup viewGroup) {
		final Handler oldHandler = mHandler;
		try {
			// While swapped, every message sent through mHandler runs at once on the calling thread, so
			// the post below finishes before setStickyHeaders returns.
			mHandler = new Handler() {
				@Override
				public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
					// Each message sent in this window must carry a Runnable callback.
					Runnable task = msg.getCallback();
					try {
						task.run();
					} finally {
						msg.recycle();
					}
					return true;
				}
			};
			// The sticky container is set before posting because the task runs immediately inside post.
			super.setStickyHeaders(animate, viewGroup);
		} finally {
			// Restored in finally, so an exception from the task still leaves the original handler
			// in place.
			mHandler = oldHandler;
		}
		return this;
	}
	
	public boolean hasAnyItemSelected() {
		return Stream.of(getCurrentItems()).anyMatch(this::isHeader);
	}
	
	/**
	 * Notifies each run of consecutive positions as one range change with the specified payload
	 *
	 * @param positions iterable of adapter positions
	 * @param payload   payload passed with every notification
	 */
	public void notifyRangesChanged(Iterable<Integer> positions, Object payload) {
		// An empty Collection returns at once; any other iterable must not be null.
		if(!(positions instanceof Collection<?> && ((Collection<?>) positions).isEmpty())) {
			Objects.requireNonNull(positions);
			LazyIterator iterator = new LazyIterator<>(positions);
			ToIntFunction toInt = (ToIntFunction<Integer>) Integer::intValue;
			IntStream stream = IntStream.of(new ObjMapToInt<>(iterator, toInt));
			final int[] indices;
			if(!(positions instanceof Set)) {
				indices = stream.distinct().sorted().toArray();
			} else {
				indices = stream.sorted().toArray();
			}
			if(indices.length != 0) {
				// Runs are taken in stream order: positions 3, 4, 5, 9 notify (3, 3) and then (9,
				// 1).
				int i1 = indices[0], i2 = 1;
				for(int i = 1, l = indices.length, pos; i < l; i++) {
					pos = indices[i];
					if(pos != i1 + i2) {
						notifyItemRangeChanged(i1, i2, payload);
						i1 = pos;
						i2 = 1;
					} else {
						i2++;
					}
				}
				// i2 is at least 1 here, so the last run is always notified.
				if(i2 > 0) {
					notifyItemRangeChanged(i1, i2, payload);
				}
			}
		}
	}
	
	/**
	 * String queries are trimmed and lower-cased before being passed on.
	 */
	@Override
	public boolean hasNewFilter(Serializable query) {
		// Lower-casing uses the device default locale, so the result can differ between locales.
		if(query instanceof String) {
			query = ((String) query).trim().toLowerCase(Locale.getDefault());
		}
		return super.hasNewFilter(query);
	}
	
	public StickyHeaderAdapter(
			List<T> items, Object listeners,
			boolean stableIds) {
		super(items, null, stableIds);
		// Either branch registers internalListener, since addListener always passes it on to the super.
		if(listeners != null) {
			addListener(listeners);
		} else {
			addListener(internalListener);
		}
	}
	
	/**
	 * Payload that refreshes only the sticky state of an item
	 */
	public enum RefreshPayload { STICKY }
	
	/**
	 * Whether notifications of {@link #internalListener} refresh the sticky state of the reported positions
	 */
	public boolean stickyEnabled = true;
	
	/**
	 * A copy-on-write list lets listeners add or remove themselves while SelectionRelay iterates
	 * over it.
	 */
	public final CopyOnWriteArrayList<FlexibleAdapter.OnStickyHeaderChangeListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * A listener that is always registered and relays notifications to {@link #listeners}.
	 */
	public final FlexibleAdapter.OnStickyHeaderChangeListener internalListener = new SelectionRelay(this);
	
	/**
	 * Listener notified from {@link #onPostUpdate()}
	 */
	public AttachListener attachListener;
}
