/*
 * Function that takes a compiled named-group Pattern and returns its matcher over the prefix
 * string fixed at construction; any input that is not a Pattern fails the cast.
 */
package app.metadata;

import com.google.code.regexp.Pattern;
import com.annimon.stream.function.Function;

public final class PrefixedEntryMapper implements Function {
        
        public final String prefix;
        
        public PrefixedEntryMapper(final String prefix) {
            this.prefix = prefix;
        }
        
        @Override
        public Object apply(final Object it) {
            return ((Pattern) it).matcher(
                    this.prefix);
        }
        
    }
