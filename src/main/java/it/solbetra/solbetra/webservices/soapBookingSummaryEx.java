/*
 * Describes one booked session of a week, with its timing, place, capacity, waiting list and group
 * link, and is serializable so it can be stored or passed as a whole.
 */
package it.solbetra.solbetra.webservices;

import java.io.Serializable;
import java.util.Calendar;

public class soapBookingSummaryEx implements Serializable
{
	/**
	 * Serialized copies written with a different value fail to load, so change it together with
	 * the field layout.
	 */
	private static final long serialVersionUID = 6843796127765435739L;
	public String BookingSummaryId;
	public Calendar StartDateTime;
	public int DurationInMins;
	public String LocationName;
	public String AreaId;
	public String BookingName;
	public int BookedSpaces;
	public int MaxSpaces;
	public int WaitingListCount;
	public String Instructor;
	public String AreaName;
	public String SourceCatergory;
	public String ActivityTypeId;
	public String BookingMessage;
	public String bookingClassType;
	public String GroupBookingId;
	public int GroupBookingWaitingLisIndex;
	
	/**
	 * StartDateTime begins at the current time, so a summary never holds a null date before the
	 * real one is assigned.
	 */
	public soapBookingSummaryEx() {
		StartDateTime=Calendar.getInstance();
	}
	
}
