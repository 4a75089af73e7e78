/*
 * Returns a new BloodGlucoseRecord builder for a single timed measurement from a static factory.
 */
package app.health.records;

import android.health.connect.datatypes.BloodGlucoseRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.units.BloodGlucose;

import java.time.Instant;

public abstract class BloodGlucoseRecords {
    /**
     * All six arguments reach the platform builder unchanged; none of the int parameters is
     * range-checked in this method.
     */
    public static BloodGlucoseRecord.Builder newBuilder(Metadata metadata, Instant time, int specimenSource, BloodGlucose level, int relationToMeal, int mealType) {
        return new BloodGlucoseRecord.Builder(metadata, time, specimenSource, level, relationToMeal, mealType);
    }
}
