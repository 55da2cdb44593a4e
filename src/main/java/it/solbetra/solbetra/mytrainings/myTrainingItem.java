/*
 * Serializable local record of one training session, stored in lists in the training files. The
 * myTraining helpers identify an entry by its quando Calendar, and workouts holds its individual
 * workouts.
 */
package it.solbetra.solbetra.mytrainings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class myTrainingItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String clubId;
	public Calendar quando;
	public int peso;
	public boolean sincronizzato;
	public int totDurata;
	public int totCalorie;
	public int valutazione;
	public String note;
	public int durata;
	public ArrayList<myWorkoutItem> workouts;
}
