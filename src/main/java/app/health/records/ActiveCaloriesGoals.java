/*
 * Wraps the Health Connect ActiveCaloriesBurnedGoal constructor in a static factory that takes the
 * target Energy amount.
 */
package app.health.records;

import android.health.connect.datatypes.ExerciseCompletionGoal;
import android.health.connect.datatypes.units.Energy;

public abstract class ActiveCaloriesGoals {
    public static ExerciseCompletionGoal.ActiveCaloriesBurnedGoal newActiveCaloriesBurnedGoal(Energy value) {
        return new ExerciseCompletionGoal.ActiveCaloriesBurnedGoal(value);
    }
}
