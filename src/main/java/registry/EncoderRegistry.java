/*
 * Holds pairs of a type and a TrackFilter, and returns the filter of the first entry whose type is
 * the requested class or a supertype of it.
 */
package registry;

import codec.TrackFilter;

import java.util.ArrayList;
import java.util.List;

public class EncoderRegistry {
    public final List<EncoderEntry<?>> entries = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public synchronized <Z> TrackFilter<Z> findEncoder(Class<Z> dataClass) {
        int size = this.entries.size();

        // Scans in list order, so an earlier entry for a broad type such as Object shadows later,
        // more specific ones; returns null when nothing matches.
        for(int i = 0; i < size; ++i) {
            EncoderEntry<?> entry = (EncoderEntry)this.entries.get(i);
            if (entry.type.isAssignableFrom(dataClass)) {
                return (TrackFilter<Z>)entry.encoder;
            }
        }
        return null;
    }

    public static final class EncoderEntry<T> {
        public final Class<T> type;
        public final TrackFilter<T> encoder;

        public EncoderEntry(Class<T> dataType, TrackFilter<T> encoder) {
            this.type = dataType;
            this.encoder = encoder;
        }
    }
}
