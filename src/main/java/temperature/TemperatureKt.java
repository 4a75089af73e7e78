/*
 * Builds Temperature values in Celsius from numbers; the int overload widens to double before
 * delegating.
 */
package temperature;

public abstract class TemperatureKt {
    public static final Temperature fromDouble(double d) {
        return Temperature.companion.ofCelsius(d);
    }

    public static final Temperature fromInt(int i) {
        return TemperatureKt.fromDouble(i);
    }
}
