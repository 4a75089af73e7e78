/*
 * Gives a double value-based equality as a mass. With the constructor private,
 * companion.fromDouble is the only way to make one.
 */
package temperature;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A mass kept in kilograms; equality and hashing compare the value.
 */
public final class Mass {
    public static final Companion companion = new Companion(null);
    private final double value;

    public static final class Companion {
        /**
         * Ignores its marker and delegates to the private constructor; the static field calls it
         * with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {

        }

        public final Mass fromDouble(double value) {
            return new Mass(value);
        }
    }

    private Mass(double value) {
        this.value = value;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality needs the same class and == on the values, so a Mass never equals a Length or
        // Volume of the same number.
        return obj instanceof Mass && this.value == ((Mass) obj).value;
    }

    public int hashCode() {
        return Double.hashCode(this.value);
    }

    public String toString() {
        // Prints the value in its unit, e.g. "2.0 kilograms".
        return this.value + " kilograms";
    }
}
