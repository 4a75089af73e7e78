/*
 * Creates an OvulationTestRecord builder from metadata, an instant and an int result, all passed
 * through unchanged and unchecked.
 */
package app.health.records;

import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.OvulationTestRecord;

import java.time.Instant;

public abstract class OvulationTestBuilders {
    public static OvulationTestRecord.Builder newBuilder(Metadata metadata, Instant time, int result) {
        return new OvulationTestRecord.Builder(metadata, time, result);
    }
}
