/*
 * Wraps the TotalCaloriesBurnedGoal constructor in a static factory that takes the target Energy
 * amount.
 */
package app.health.records;

import android.health.connect.datatypes.ExerciseCompletionGoal;
import android.health.connect.datatypes.units.Energy;

public abstract class CaloriesBurnedGoals {
    public static ExerciseCompletionGoal.TotalCaloriesBurnedGoal newTotalCaloriesBurnedGoal(Energy value) {
        return new ExerciseCompletionGoal.TotalCaloriesBurnedGoal(value);
    }
}
