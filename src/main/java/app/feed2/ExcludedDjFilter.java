/*
 * Predicate over a title Matcher that rejects it when a captured djName is in the excluded set. An
 * empty set accepts every matcher.
 */
package app.feed2;

import com.annimon.stream.function.Predicate;

import java.util.Map;
import java.util.Set;
import com.google.code.regexp.Matcher;

public final class ExcludedDjFilter implements Predicate<Matcher> {
    public final Set<String> excludedDjNames;

    public ExcludedDjFilter(Set<String> excludedDjNames) {
        this.excludedDjNames = excludedDjNames;
    }

    @Override
    public boolean test(Matcher episode) {
        if (!excludedDjNames.isEmpty()) {
            // namedGroups yields a map per match. Any djName entry whose value is in the set, for
            // example djName "X" with set {"X"}, makes the result false.
            for (final Map<String, String> djMap : episode.namedGroups()) {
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
