/*
 * Holds a public list of soapWorkoutItem objects and a file-name constant with the same value as
 * myTraining.ASYNC_TRAININGS.
 */
package it.solbetra.solbetra.mytrainings;

import it.solbetra.solbetra.webservices.soapWorkoutItem;

import java.util.ArrayList;

public class asyncMyTrainings {
	public static final String ASYNC_TRAININGS = "mytrainings.xml";
	
	public ArrayList<soapWorkoutItem> workouts;

}
