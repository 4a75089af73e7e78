/*
 * Returns a new RestingHeartRateRecord builder from metadata, one instant and a beats-per-minute
 * count held as a long.
 */
package app.health.records;

import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.RestingHeartRateRecord;

import java.time.Instant;

public abstract class RestingHeartRateRecords {
    public static RestingHeartRateRecord.Builder newBuilder(Metadata metadata, Instant time, long beatsPerMinute) {
        return new RestingHeartRateRecord.Builder(metadata, time, beatsPerMinute);
    }
}
