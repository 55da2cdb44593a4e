package it.solbetra.solbetra.webservices;

import java.io.Serializable;

// Orari di apertura di un giorno; serializzabile per passarlo tra fragment.
public class soapTimeTableEntry implements Serializable
{
	private static final long serialVersionUID = -2858405644684236011L;
	public int DayOfWeek;
	
	// open time period 1, string for time
	public String OpeningTime1;
    /**
     * Times are kept as plain strings; any parsing or comparison is left to the code reading them.
     */
    public String ClosingTime1;

    //open time period 2, string for time
    public String OpeningTime2;
    public String ClosingTime2;
    
}
