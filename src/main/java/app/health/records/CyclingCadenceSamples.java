/*
 * Builds one cycling pedaling cadence sample from a rate and its measurement instant; the rate
 * comes first and the time second.
 */
package app.health.records;

import android.health.connect.datatypes.CyclingPedalingCadenceRecord;

import java.time.Instant;

public abstract class CyclingCadenceSamples {
  public static CyclingPedalingCadenceRecord.CyclingPedalingCadenceRecordSample newSample(double rate, Instant time) {
    return new CyclingPedalingCadenceRecord.CyclingPedalingCadenceRecordSample(rate, time);
  }
}
