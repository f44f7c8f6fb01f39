/*
 * Gson factory that returns one shared adapter for exactly two raw classes and defers on every
 * other type.
 */
package typeadapters;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class TwoTypeFactory implements TypeAdapterFactory {

	public final Class rawType;
	public final Class otherRawType;
	public final TypeAdapter adapter;

	public TwoTypeFactory(Class rawType, Class otherRawType, TypeAdapter adapter) {
		this.rawType = rawType;
		this.otherRawType = otherRawType;
		this.adapter = adapter;
	}

	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		final Class<? super T> requestedType = type.getRawType();
		// The match is by identity, so subclasses of either class get null and fall through to
		// other factories; the same adapter instance serves both classes.
		return requestedType == rawType || requestedType == otherRawType ? adapter : null;
	}

	@Override
	public String toString() {
		return new StringBuilder("Factory[type=")
				.append(rawType.getName())
				.append("+")
				.append(otherRawType.getName())
				.append(",adapter=")
				.append(adapter)
				.append("]")
				.toString();
	}
}
