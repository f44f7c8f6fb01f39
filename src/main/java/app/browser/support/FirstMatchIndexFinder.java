package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import util.function.ToIntFunction;

import stream.OptionalInt;
import stream.Stream;

import operator.IndexIterator;
import operator.IntMappingIterator;

public final class FirstMatchIndexFinder implements ToIntFunction
{
    public final Object[] candidates;

    public FirstMatchIndexFinder(Object[] candidateArr)
    {
        candidates = candidateArr;
    }

    @Override
    public int applyAsInt(final Object id) {
        // Returns the position of the first candidate that CustomActionMatcher accepts for id, or
        // -1 when none do.
        final Object matchingVal = id;
        final Object[] candidateArr = this.candidates;
        final String tag = PlayerMediaBrowserService.TAG;
        // Candidates must be Long or CustomAction, or the matcher throws IllegalStateException; an
        // empty array gives -1.
        final Stream indexed = Stream.ofArray(candidateArr).boxed();
        final CustomActionMatcher matcher = new CustomActionMatcher(matchingVal);
        final IntMappingIterator mapped = new IntMappingIterator<>(indexed.iterator, matcher);
        final HasValidIndexPredicate validIndex = HasValidIndexPredicate.INSTANCE;
        final IndexIterator matches = new IndexIterator(mapped, validIndex);
        final OptionalInt first;
        if (matches.hasNext()) {
            final int index = matches.nextInt();
            first = new OptionalInt(index);
        } else {
            first = OptionalInt.EMPTY;
        }
        return first.orElse(-1);
    }
}
