/*
 * Gson factory that applies one adapter to a base class and all of its subclasses. For each
 * requested subtype it wraps the adapter so that reads are checked against the requested class,
 * while writes pass straight through.
 */
package typeadapters;

import java.io.IOException;

import com.google.gson.JsonSyntaxException;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class SuperTypeFactory implements TypeAdapterFactory {
	
	public final Class baseType;
	public final TypeAdapter adapter;

	public SuperTypeFactory(Class baseType, TypeAdapter adapter) {
		this.baseType = baseType;
		this.adapter = adapter;
	}

	@Override
	public <T2> TypeAdapter<T2> create(Gson gson, TypeToken<T2> type) {
		final Class<? super T2> rawType = type.getRawType();
		// Returning null lets Gson try the next registered factory for types outside the
		// hierarchy.
		if(!baseType.isAssignableFrom(rawType)) {
			return null;
		}

		return new TypeAdapter() {

			@Override
			public Object read(JsonReader in) throws IOException {
				final Object value = adapter.read(in);
				// The shared adapter may return any subtype; asking for Dog but reading a Cat
				// throws "Expected a Dog but was Cat", while null passes.
				if(value != null && !rawType.isInstance(value)) {
					throw new JsonSyntaxException(new StringBuilder("Expected a ")
							.append(rawType.getName())
							.append(" but was ")
							.append(value.getClass().getName())
							.toString());
				}

				return value;
			}

			@Override
			public void write(JsonWriter out, Object value) throws IOException {
				adapter.write(out, value);
			}
		};
	}

	@Override
	public String toString() {
		return new StringBuilder("Factory[typeHierarchy=")
				.append(baseType.getName())
				.append(",adapter=")
				.append(adapter)
				.append("]")
				.toString();
	}
}
