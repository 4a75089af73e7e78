/*
 * Returns a new HeartRateVariabilityRmssdRecord builder from metadata, one instant and a
 * millisecond value held as a double, all passed through unchanged.
 */
package app.health.records;

import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord;
import android.health.connect.datatypes.Metadata;

import java.time.Instant;

public abstract class HrvRmssdRecords {
    public static HeartRateVariabilityRmssdRecord.Builder newBuilder(Metadata metadata, Instant time, double heartRateVariabilityMillis) {
        return new HeartRateVariabilityRmssdRecord.Builder(metadata, time, heartRateVariabilityMillis);
    }
}
