/*
 * Returns a new BodyWaterMassRecord builder from metadata, one instant and a Mass, passed through
 * unchanged.
 */
package app.health.records;

import android.health.connect.datatypes.BodyWaterMassRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.units.Mass;

import java.time.Instant;

public abstract class BodyWaterMassRecords {
    public static BodyWaterMassRecord.Builder newBuilder(Metadata metadata, Instant time, Mass mass) {
        return new BodyWaterMassRecord.Builder(metadata, time, mass);
    }
}
