package it.solbetra.solbetra.webservices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class soapMyTrainingItem implements Serializable {
	//da modificare in caso di alterazione dell'oggetto
	private static final long serialVersionUID = 1L;
	public int id;
	public Calendar quando;
	public int durata;
	public int valutazione;
	public String note;
	public int peso;
	public String clubId; 
	public int totDurata;
	public int totCalorie;
	public ArrayList<soapWorkoutItem> workouts; 
	public boolean sincronizzato; //indica se il training è sincronizzato col webservice
	
	/**
	 * Only workouts is created here. quando stays null, durata stays 0 and sincronizzato stays
	 * false until assigned.
	 */
	public soapMyTrainingItem(){
		workouts=new ArrayList<soapWorkoutItem>();
	}
	
}
