/*
 * Serializable single workout inside a myTrainingItem. The mapping helpers in myTraining copy only
 * its workoutTypeId, durata and calorie.
 */
package it.solbetra.solbetra.mytrainings;

import java.io.Serializable;

public class myWorkoutItem implements Serializable{
	private static final long serialVersionUID = 1L;
	public int workoutId;
	public int workoutTypeId;
	public int trainindId;
	public int durata;
	public int calorie;
}
