/*
 * Returns a new BasalBodyTemperatureRecord builder for one instant's reading from a static
 * factory.
 */
package app.health.records;

import android.health.connect.datatypes.BasalBodyTemperatureRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.units.Temperature;

import java.time.Instant;

public abstract class BasalBodyTempRecords {
    /**
     * Arguments reach the platform constructor unchanged and in the same order; the int
     * measurementLocation is not checked here.
     */
    public static BasalBodyTemperatureRecord.Builder newBuilder(Metadata metadata, Instant time, int measurementLocation, Temperature temperature) {
        return new BasalBodyTemperatureRecord.Builder(metadata, time, measurementLocation, temperature);
    }
}
