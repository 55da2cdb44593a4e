/*
 * Pairs a web-service workout type with a duration and a calorie value.
 */
package it.solbetra.solbetra.mytrainings;

import it.solbetra.solbetra.webservices.soapWorkoutTypeItem;

public class myTrainingTypes {

	public soapWorkoutTypeItem  workout;
	public int durata;
	public int calorie;
	
}
