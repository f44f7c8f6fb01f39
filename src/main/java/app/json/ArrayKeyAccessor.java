package app.json;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntFunction;

public final class ArrayKeyAccessor implements IntFunction<String> {
    public final ArrayMap source;

    public ArrayKeyAccessor(ArrayMap source) {
        this.source = source;
    }

    @Override
    public String apply(int i) {
        // Keys sit at the even slots of the map's backing array
        return (String) source.keyAt(i);
    }
}
