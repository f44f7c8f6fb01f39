/*
 * Resolves a code that is either a Long action flag or a String custom-action id. A flag is
 * checked against the enabled mask, and an id is looked up in the held set of custom actions.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import java.util.Objects;

import androidx.collection.ArraySet;

import com.annimon.stream.function.Function;

import com.annimon.stream.iterator.LazyIterator;

import com.annimon.stream.operator.ObjFilter;

import com.annimon.stream.Optional;

// Keeps a flag action when the mask enables it, or looks up a custom action by its id
public final class FlagOrKeyResolver implements Function
{
    public final long mask;
    public final ArraySet lookup;

    /**
     * masked is the bit set of enabled flag actions; lookupSet holds
     * PlaybackStateCompat.CustomAction objects, searched by id.
     */
    public FlagOrKeyResolver(long masked, ArraySet lookupSet)
    {
        mask = masked;
        lookup = lookupSet;
    }

    @Override
    public Object apply(final Object universalCode) {
        final long flag = mask;
        final ArraySet lookupSet = lookup;
        final String tag = PlayerMediaBrowserService.TAG;
        Object result = null;
        if (universalCode instanceof Long) {
            // Any shared bit keeps the code: with mask 6, code 4 is returned as is, while code 8
            // gives null.
            if (0L != ((long) universalCode & flag)) {
                result = universalCode;
            }
        }
        else {
            if (!(universalCode instanceof String)) {
                // Codes of any other type throw, so callers must pass only Long or String.
                throw new IllegalStateException();
            }
            // The set is needed, and checked for null, only when the code is a String.
            Objects.requireNonNull(lookupSet);
            final LazyIterator actions = new LazyIterator<>(lookupSet);
            final CustomActionIdFilter filter = new CustomActionIdFilter(universalCode);
            final ObjFilter matches = new ObjFilter<>(actions, filter);
            final Optional found;
            // Only the first match in the set's iteration order is taken; no match gives null.
            if (matches.hasNext()) {
                found = Optional.of(matches.next());
            } else {
                found = Optional.empty();
            }
            result = found.orElse(null);
        }
        return result;
    }
}
