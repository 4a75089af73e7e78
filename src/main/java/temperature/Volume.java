/*
 * Treats a double as a volume compared by value. Instances are built through companion.fromDouble,
 * since the private constructor leaves no other way.
 */
package temperature;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A volume kept in litres; equality and hashing compare the value.
 */
public final class Volume {
    public static final Companion companion = new Companion(null);
    private final double value;

    public static final class Companion {
        /**
         * The marker argument carries nothing; the static companion field is built by passing
         * null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {

        }

        public final Volume fromDouble(double value) {
            return new Volume(value);
        }
    }

    private Volume(double value) {
        this.value = value;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Volume && this.value == ((Volume) obj).value;
    }

    public int hashCode() {
        // Hashes through Double.hashCode of the value, so two volumes built from 1.5 are equal by
        // == and hash alike.
        return Double.hashCode(this.value);
    }

    public String toString() {
        // Prints the value in its unit, e.g. "2.0 litres".
        return this.value + " litres";
    }
}
