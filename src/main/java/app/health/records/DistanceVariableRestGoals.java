/*
 * Creates a distance-with-variable-rest exercise goal from a Length and a rest Duration, passing
 * both through one static factory.
 */
package app.health.records;

import android.health.connect.datatypes.ExerciseCompletionGoal;
import android.health.connect.datatypes.units.Length;

import java.time.Duration;

public abstract class DistanceVariableRestGoals {
    public static ExerciseCompletionGoal.DistanceWithVariableRestGoal newDistanceWithVariableRestGoal(Length distance, Duration restBetweenSegments) {
        return new ExerciseCompletionGoal.DistanceWithVariableRestGoal(distance, restBetweenSegments);
    }
}
