/*
 * Returns a new ElevationGainedRecord builder for the span between two instants, passing every
 * argument unchanged and in the given order.
 */
package app.health.records;

import android.health.connect.datatypes.ElevationGainedRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.units.Length;

import java.time.Instant;

public abstract class ElevationGainedRecords {
    public static ElevationGainedRecord.Builder newBuilder(Metadata metadata, Instant startTime, Instant endTime, Length elevation) {
        return new ElevationGainedRecord.Builder(metadata, startTime, endTime, elevation);
    }
}
