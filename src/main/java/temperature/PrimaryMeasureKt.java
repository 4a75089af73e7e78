/*
 * Builds Mass values from numbers; the int overload widens to double and delegates to the
 * companion.
 */
package temperature;

public abstract class PrimaryMeasureKt {
    public static final Mass fromDouble(double d) {
        return Mass.companion.fromDouble(d);
    }

    public static final Mass fromInt(int i) {
        return PrimaryMeasureKt.fromDouble(i);
    }
}
