package app.json;

import app.util.AppHelpers;

import org.json.JSONArray;

import util.function.FallbackFunction;
import util.function.Function;
import util.function.IntFunction;

public final class JsonStringArrayAccessor implements IntFunction<String> {
    public final JSONArray array;

    public JsonStringArrayAccessor(JSONArray array) {
        this.array = array;
    }

    @Override
    public String apply2(int i) {
        // A new wrapper is built on every call. getString throws JSONException for a bad index or
        // non-string value.
        Function<Integer, String> function = AppHelpers.ofThrowingFunction(array::getString);
        // The cast assumes ofThrowingFunction returns a FallbackFunction. Any other type fails
        // with ClassCastException.
        return ((FallbackFunction<Integer, String>) function).apply(i);
    }
}
