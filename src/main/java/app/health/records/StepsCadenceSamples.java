/*
 * Wraps the StepsCadenceRecordSample constructor, taking the rate first and the measurement
 * instant second.
 */
package app.health.records;

import android.health.connect.datatypes.StepsCadenceRecord;

import java.time.Instant;

public abstract class StepsCadenceSamples {
  public static StepsCadenceRecord.StepsCadenceRecordSample newSample(double rate, Instant time) {
    return new StepsCadenceRecord.StepsCadenceRecordSample(rate, time);
  }
}
