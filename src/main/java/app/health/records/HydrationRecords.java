/*
 * Returns a new HydrationRecord builder spanning startTime to endTime with a Volume, passing every
 * argument through unchanged.
 */
package app.health.records;

import android.health.connect.datatypes.HydrationRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.units.Volume;

import java.time.Instant;

public abstract class HydrationRecords {
    public static HydrationRecord.Builder newBuilder(Metadata metadata, Instant startTime, Instant endTime, Volume volume) {
        return new HydrationRecord.Builder(metadata, startTime, endTime, volume);
    }
}
