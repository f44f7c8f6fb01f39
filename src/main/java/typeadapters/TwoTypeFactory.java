package typeadapters;

import zc.y_2;
import zc.z_2;

public class TwoTypeFactory implements z_2 {

	public final Class rawType;
	public final Class otherRawType;
	public final y_2 adapter;

	public TwoTypeFactory(Class rawType, Class otherRawType, y_2 adapter) {
		this.rawType = rawType;
		this.otherRawType = otherRawType;
		this.adapter = adapter;
	}

	@Override
	public <T> y_2<T> a(zc.k_2 gson, fd.a<T> type) {
		final Class<? super T> requestedType = type.a_4;
		// Matching is by identity on the raw class, so subclasses of either type get no adapter;
		// returning null lets other factories handle the type.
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
