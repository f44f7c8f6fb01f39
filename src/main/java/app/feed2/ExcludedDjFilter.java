package app.feed2;

import util.function.a0_2;

import java.util.Map;
import java.util.Set;

public final class ExcludedDjFilter implements a0_2<bb.b_2> {
    public final Set<String> excludedDjNames;

    public ExcludedDjFilter(Set<String> excludedDjNames) {
        this.excludedDjNames = excludedDjNames;
    }

    /**
     * Drops an episode if any of its maps has a "djName" entry whose value is in the excluded set.
     * An empty set keeps every episode without scanning.
     */
    @Override
    public boolean test(bb.b_2 episode) {
        if (!excludedDjNames.isEmpty()) {
            for (final Map<String, String> djMap : episode.b()) {
                for (final Map.Entry<String, String> djEntry : djMap.entrySet()) {
                    if ("djName".equals(djEntry.getKey())
                            && excludedDjNames.contains(djEntry.getValue()))
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
