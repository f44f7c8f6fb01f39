/*
 * Finds the position of the first candidate that matches an id, either a Long flag or a String
 * custom-action name, and returns -1 when none does.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.ToIntFunction;

import com.annimon.stream.OptionalInt;
import com.annimon.stream.Stream;

import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.operator.ObjMapToInt;

public final class FirstMatchIndexFinder implements ToIntFunction
{
    public final Object[] candidates;

    public FirstMatchIndexFinder(Object[] candidateArr)
    {
        candidates = candidateArr;
    }

    @Override
    public int applyAsInt(final Object id) {
        final Object matchingVal = id;
        final Object[] candidateArr = this.candidates;
        final String tag = PlayerMediaBrowserService.TAG;
        // The candidates are paired with their positions, each pair is scored by
        // CustomActionMatcher, and only the scores that HasValidIndexPredicate accepts pass on.
        final Stream indexed = Stream.of(candidateArr).indexed();
        final CustomActionMatcher matcher = new CustomActionMatcher(matchingVal);
        final ObjMapToInt mapped = new ObjMapToInt<>(indexed.iterator(), matcher);
        final HasValidIndexPredicate validIndex = HasValidIndexPredicate.INSTANCE;
        final IntFilter matches = new IntFilter(mapped, validIndex);
        final OptionalInt first;
        // The filter is pulled only once, so matching stops at the first accepted candidate; later
        // candidates, including ones of a type that would throw, are never examined.
        if (matches.hasNext()) {
            final int index = matches.nextInt();
            first = OptionalInt.of(index);
        } else {
            first = OptionalInt.empty();
        }
        return first.orElse(-1);
    }
}
