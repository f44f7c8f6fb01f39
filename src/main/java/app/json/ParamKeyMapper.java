package app.json;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntFunction;

/**
 * Maps an index of the parameter map to the key stored there.
 */
public final class ParamKeyMapper implements IntFunction<String> {
    public final ArrayMap<String, String> params;

    public ParamKeyMapper(ArrayMap<String, String> params) {
        this.params = params;
    }

    @Override
    public String apply(int index) {
        return params.keyAt(index);
    }
}
