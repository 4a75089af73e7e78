/*
 * A temperature held as a number plus the scale it was given in, Celsius or Fahrenheit, with no
 * conversion on creation. Comparison and equality use the raw numbers when both scales match and
 * otherwise convert both sides to Celsius. The hash is always taken from the Celsius value. The
 * companion only creates Celsius values.
 */
package temperature;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Temperature implements Comparable {
    public static final Companion companion = new Companion(null);
    private final double value;
    private final Scale _uom;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {

        }

        public final Temperature ofCelsius(double value) {
            return new Temperature(value, Scale.CELSIUS);
        }
    }

    public Temperature(double value, Scale uom, DefaultConstructorMarker marker) {
        this(value, uom);
    }

    /**
     * For example 100 Celsius against 212 Fahrenheit converts both to 100 and returns 0, while two
     * Fahrenheit values compare their stored numbers directly.
     */
    public int compareTo(Temperature other) {
        Intrinsics.checkNotNullParameter(other, "other");
        if (this._uom == other._uom) {
            return Double.compare(this.value, other.value);
        }
        return Double.compare(getCelsius(), other.getCelsius());
    }

    @Override
    public int compareTo(Object other) {
        // Bridge for the raw Comparable interface; an argument of another type fails with
        // ClassCastException.
        return compareTo((Temperature) other);
    }

    public final double getCelsius() {
        switch (this._uom) {
            case CELSIUS:
                return this.value;
            case FAHRENHEIT:
                // Subtracts the 32 offset before dividing by 1.8, so 212 gives 100 and 32 gives 0.
                return (this.value - 32.0d) / 1.8d;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Temperature)) {
            return false;
        }
        return this._uom == ((Temperature) obj)._uom ? this.value == ((Temperature) obj).value : getCelsius() == ((Temperature) obj).getCelsius();
    }

    public int hashCode() {
        return Double.hashCode(getCelsius());
    }

    private Temperature(double value, Scale uom) {
        this.value = value;
        this._uom = uom;
    }

    public String toString() {
        // Prints the stored number in its own scale, for example "21.5 Celsius", without
        // converting.
        return this.value + " " + this._uom.label();
    }

    private enum Scale {
        CELSIUS {
            private final String labelText = "Celsius";

            @Override
            public String label() {
                return this.labelText;
            }
        },
        FAHRENHEIT {
            private final String labelText = "Fahrenheit";

            @Override
            public String label() {
                return this.labelText;
            }
        };

        private static final EnumEntries<Scale> entries = EnumEntriesKt.enumEntries(values());

        public abstract String label();
    }
}
