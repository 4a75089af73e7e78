/*
 * Builds Length values from numbers; the int overload widens to double and delegates to the
 * companion.
 */
package temperature;

public abstract class SecondaryMeasureKt {
    public static final Length fromInt(int i) {
        return fromDouble(i);
    }

    public static final Length fromDouble(double d) {
        return Length.companion.fromDouble(d);
    }
}
