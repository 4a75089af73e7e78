/*
 * A temperature difference held as a number plus its scale, Celsius or Fahrenheit, with the same
 * rules as a temperature. Comparison and equality use the raw numbers when scales match and
 * Celsius otherwise, and the hash is taken from the Celsius value. The companion only creates
 * Celsius differences.
 */
package temperature;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TemperatureDelta implements Comparable {
    public static final Companion companion = new Companion(null);
    private final double value;
    private final Scale _uom;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {

        }

        public final TemperatureDelta ofCelsius(double value) {
            return new TemperatureDelta(value, Scale.CELSIUS);
        }
    }

    public TemperatureDelta(double value, Scale uom, DefaultConstructorMarker marker) {
        this(value, uom);
    }

    /**
     * Mixed scales are compared in Celsius, so 18 Fahrenheit and 10 Celsius compare equal.
     */
    public int compareTo(TemperatureDelta other) {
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
        return compareTo((TemperatureDelta) other);
    }

    public final double getCelsius() {
        switch (this._uom) {
            case CELSIUS:
                return this.value;
            case FAHRENHEIT:
                // A difference has no offset because the 32 cancels between the two readings, so
                // only the 1.8 factor remains: 18 gives 10 and 9 gives 5.
                return this.value / 1.8d;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TemperatureDelta)) {
            return false;
        }
        return this._uom == ((TemperatureDelta) obj)._uom ? this.value == ((TemperatureDelta) obj).value : getCelsius() == ((TemperatureDelta) obj).getCelsius();
    }

    public int hashCode() {
        // Hashing the Celsius value lets a Fahrenheit and a Celsius difference share a hash when
        // their Celsius values match, as equals requires.
        return Double.hashCode(getCelsius());
    }

    private TemperatureDelta(double value, Scale uom) {
        this.value = value;
        this._uom = uom;
    }

    public String toString() {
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
