/*
 * Maps a key to the key joined with its value from the captured map. For example, key "a" mapped
 * to "b" gives "ab"; a missing key appends a null value.
 */
package app.json;

import androidx.collection.ArrayMap;
import util.ArrayUtils;
import com.annimon.stream.function.Function;

public final class MapAppendFunction implements Function {
    public final ArrayMap map;

    public MapAppendFunction(ArrayMap map) {
        this.map = map;
    }

    @Override
    public Object apply(Object arg) {
        ArrayMap map = this.map;
        String prefix = (String) arg;
        String suffix = (String) map.getOrDefault(prefix, null);
	return ArrayUtils.newStringBuilder(prefix).append(suffix).toString();
    }
}
