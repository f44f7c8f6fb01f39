/*
 * Stream predicate that keeps android.text.Annotation spans whose key is "action". It ignores the
 * value, and any input that is not an Annotation throws ClassCastException.
 */
package app.collection;

import android.text.Annotation;
import com.annimon.stream.function.Predicate;

public final class ActionAnnotationFilter implements Predicate {
	public static final ActionAnnotationFilter INSTANCE = new ActionAnnotationFilter();

	@Override
	public final boolean test(Object object) {
		return "action".equals(((Annotation) object).getKey());
	}
}
