/*
 * Wraps the DistanceGoal constructor in a static factory that takes the target Length.
 */
package app.health.records;

import android.health.connect.datatypes.ExerciseCompletionGoal;
import android.health.connect.datatypes.units.Length;

public abstract class DistanceGoals {
    public static ExerciseCompletionGoal.DistanceGoal newDistanceGoal(Length value) {
        return new ExerciseCompletionGoal.DistanceGoal(value);
    }
}
