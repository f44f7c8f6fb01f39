package app.json;

import app.util.AppHelpers;

import org.json.JSONArray;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;

public final class JsonStringArrayAccessor implements IntFunction<String> {
    public final JSONArray array;

    public JsonStringArrayAccessor(JSONArray array) {
        this.array = array;
    }

    @Override
    public String apply(int i) {
        // A new wrapper is built on every call. getString throws JSONException for a bad index or
        // non-string value.
        Function<Integer, String> function = AppHelpers.ofThrowingFunction(array::getString);
        // The cast assumes ofThrowingFunction returns a Function. Any other type fails
        // with ClassCastException.
        return ((Function<Integer, String>) function).apply(i);
    }
}
