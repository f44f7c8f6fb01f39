package app.schedule;

import androidx.fragment.app.Fragment;

import util.function.a0_2;

public final class FragmentInstanceTest implements a0_2 {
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
