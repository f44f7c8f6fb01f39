package app.json;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.Function;

/**
 * Maps a parameter name to the name followed by its value, as the API signature joins them; a
 * name without a value maps to null.
 */
public final class ParamPairMapper implements Function<String, String> {
    public final ArrayMap<String, String> params;

    public ParamPairMapper(ArrayMap<String, String> params) {
        this.params = params;
    }

    @Override
    public String apply(String key) {
        final String value = params.get(key);
        return value == null ? null : key + value;
    }
}
