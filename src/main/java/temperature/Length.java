/*
 * Wraps a double as a length with value equality. The constructor is private, so instances come
 * only from companion.fromDouble.
 */
package temperature;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A length kept in metres; equality and hashing compare the value.
 */
public final class Length {
    public static final Companion companion = new Companion(null);
    private final double value;

    public static final class Companion {
        /**
         * The marker is ignored; the static field passes null to obtain the shared companion.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {

        }

        public final Length fromDouble(double value) {
            return new Length(value);
        }
    }

    private Length(double value) {
        this.value = value;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses == on the doubles, so two distinct instances holding NaN are unequal, while two
        // built from 2.0 are equal.
        return obj instanceof Length && this.value == ((Length) obj).value;
    }

    public int hashCode() {
        return Double.hashCode(this.value);
    }

    public String toString() {
        // Prints the value in its unit, e.g. "2.0 metres".
        return this.value + " metres";
    }
}
