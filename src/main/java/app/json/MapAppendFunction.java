package app.json;

import util.ArrayUtils;

public final class MapAppendFunction implements w1.i_2 {
    public final t.h_2 map;

    public MapAppendFunction(t.h_2 map) {
        this.map = map;
    }

    @Override
    public Object apply(Object arg) {
        t.h_2 map = this.map;
        String prefix = (String) arg;
        // The suffix is null when the prefix has no entry in the map.
        String suffix = (String) map.getOrDefault(prefix, null);
	return ArrayUtils.builderOf(prefix).append(suffix).toString();
    }
}
