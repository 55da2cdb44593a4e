/*
 * Pairs a workout type id with its name.
 */
package it.solbetra.solbetra.webservices;

public class soapWorkoutTypeItem {
	public int workoutTypeId;
	public String workoutName;
	
}
