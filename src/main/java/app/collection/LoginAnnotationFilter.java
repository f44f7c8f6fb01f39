/*
 * Stream predicate that keeps Annotation spans whose value, not whose key, is "login". Any other
 * object type throws ClassCastException.
 */
package app.collection;

import android.text.Annotation;
import com.annimon.stream.function.Predicate;

public final class LoginAnnotationFilter implements Predicate {
	public static final LoginAnnotationFilter INSTANCE = new LoginAnnotationFilter();

	@Override
	public final boolean test(Object object) {
		return "login".equals(((Annotation) object).getValue());
	}
}
