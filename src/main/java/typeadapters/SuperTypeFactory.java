package typeadapters;

import com.google.gson.JsonSyntaxException;

import zc.y_2;
import zc.z_2;

public class SuperTypeFactory implements z_2 {
	
	public final Class baseType;
	public final y_2 adapter;

	public SuperTypeFactory(Class baseType, y_2 adapter) {
		this.baseType = baseType;
		this.adapter = adapter;
	}

	@Override
	public <T2> y_2<T2> a(zc.k_2 gson, fd.a<T2> type) {
		final Class<? super T2> rawType = type.a_4;
		// Any subtype of baseType is accepted here; returning null leaves the type to other
		// factories.
		if(!baseType.isAssignableFrom(rawType)) {
			return null;
		}

		return new y_2() {

			@Override
			public Object a(gd.a in) {
				final Object value = adapter.a(in);
				// The shared adapter may read a sibling subtype, so the result is checked against
				// the requested class; null always passes through.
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
			public void b(gd.c_2 out, Object value) {
				adapter.b(out, value);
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
