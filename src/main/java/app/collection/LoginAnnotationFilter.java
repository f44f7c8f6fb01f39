package app.collection;

import android.text.Annotation;
import util.function.a0_2;

/**
 * Matches annotations whose value is "login", whatever their key.
 */
public final class LoginAnnotationFilter implements a0_2 {
	public static final LoginAnnotationFilter INSTANCE = new LoginAnnotationFilter();

	@Override
	public final boolean test(Object object) {
		return "login".equals(((Annotation) object).getValue());
	}
}
