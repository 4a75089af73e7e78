/*
 * Returns a new TotalCaloriesBurnedRecord builder for the span from startTime to endTime with an
 * Energy total, passing every argument unchanged.
 */
package app.health.records;

import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;

import java.time.Instant;

public abstract class TotalCaloriesRecords {
    public static TotalCaloriesBurnedRecord.Builder newBuilder(Metadata metadata, Instant startTime, Instant endTime, Energy energy) {
        return new TotalCaloriesBurnedRecord.Builder(metadata, startTime, endTime, energy);
    }
}
