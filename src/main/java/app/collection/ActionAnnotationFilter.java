package app.collection;

import android.text.Annotation;
import util.function.a0_2;

/**
 * Matches annotations whose key is "action", whatever their value.
 */
public final class ActionAnnotationFilter implements a0_2 {
	public static final ActionAnnotationFilter INSTANCE = new ActionAnnotationFilter();

	@Override
	public final boolean test(Object object) {
		return "action".equals(((Annotation) object).getKey());
	}
}
