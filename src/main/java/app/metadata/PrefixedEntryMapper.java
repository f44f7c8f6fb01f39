package app.metadata;

import bb.b_2;
import bb.c_2;

/**
 * Wraps each element together with the prefix given at construction.
 */
public final class PrefixedEntryMapper implements w1.i_2 {
        
        public final String prefix;
        
        public PrefixedEntryMapper(final String prefix) {
            this.prefix = prefix;
        }
        
        @Override
        public Object apply(final Object it) {
            return new b_2(
                    (c_2) it, this.prefix);
        }
        
    }
