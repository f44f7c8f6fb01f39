/*
 * Keeps an ordered list of TypeEntry pairs, each tying a Class to an ItemUri handler for that same
 * type.
 */
package registry;

import codec.ItemUri;

import java.util.ArrayList;
import java.util.List;

public class Registry2 {
    public final List<TypeEntry<?>> entries = new ArrayList<>();

    public static final class TypeEntry<T> {
        public final Class<T> type;
        public final ItemUri<T> handler;

        public TypeEntry(Class<T> type, ItemUri<T> handler) {
            this.type = type;
            this.handler = handler;
        }
    }
}
