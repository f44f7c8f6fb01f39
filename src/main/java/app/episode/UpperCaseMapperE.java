package app.episode;

import java.util.Locale;

import jf.b_2;

public final class UpperCaseMapperE implements w1.i_2 {

	public static final UpperCaseMapperE INSTANCE = new UpperCaseMapperE();

	@Override
	public final Object apply(Object o) {
		String s = (String) o;
		b_2 duration = PlayerCallback.DURATION;
		// A fixed English locale keeps the result independent of the device's default locale.
		return s.toUpperCase(Locale.ENGLISH);
	}
}
