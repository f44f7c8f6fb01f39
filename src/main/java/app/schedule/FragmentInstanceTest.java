/*
 * Predicate over Class objects that holds one fragment and is true when that fragment is an
 * instance of the class passed to test, which casts its argument to Class.
 */
package app.schedule;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Predicate;

public final class FragmentInstanceTest implements Predicate {
	public final Fragment fragment;

	@Override
	public final boolean test(Object object) {
		Class clazz = (Class) object;
		Fragment fragment = this.fragment;
		return clazz.isInstance(fragment);
	}

	public FragmentInstanceTest(Fragment fragment) {
		this.fragment = fragment;
	}
}
