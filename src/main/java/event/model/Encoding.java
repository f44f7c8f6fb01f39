/*
 * Holds one required, non-null name as an immutable value whose equality and hash depend only on
 * that name, so two instances with the same name act as the same map key or set member.
 */
package event.model;

import java.util.Objects;

public final class Encoding {
        public final String name;

        public Encoding(final String name) {
            // A null name fails here at construction, so equals and hashCode can call name
            // directly.
            this.name = Objects.requireNonNull(name, "name is null");
        }

        @Override
        public boolean equals(final Object obj) {
            if(this == obj) {
                return true;
            } else {
                if(!(obj instanceof Encoding)) {
                    return false;
                } else {
                    Encoding other = (Encoding)obj;
                    return this.name.equals(other.name);
                }
            }
        }

        @Override
        public int hashCode() {
            return 1000003 ^ this.name.hashCode();
        }

        public String toString() {
            return "Encoding{name=\"" + this.name + "\"}";
        }
    }
