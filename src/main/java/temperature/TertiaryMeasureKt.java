/*
 * Builds Volume values from numbers; the int overload widens to double and delegates to the
 * companion.
 */
package temperature;

public abstract class TertiaryMeasureKt {
    public static final Volume fromInt(int i) {
        return fromDouble(i);
    }

    public static final Volume fromDouble(double d) {
        return Volume.companion.fromDouble(d);
    }
}
