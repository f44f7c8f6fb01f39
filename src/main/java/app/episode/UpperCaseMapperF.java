package app.episode;

import java.util.Locale;

import jf.b_2;

public final class UpperCaseMapperF implements w1.i_2 {

	public static final UpperCaseMapperF INSTANCE = new UpperCaseMapperF();

	@Override
	public final Object apply(Object o) {
		String s = (String) o;
		b_2 duration = PlayerCallback.DURATION;
		// A fixed English locale keeps the result independent of the device's default locale.
		return s.toUpperCase(Locale.ENGLISH);
	}
}
