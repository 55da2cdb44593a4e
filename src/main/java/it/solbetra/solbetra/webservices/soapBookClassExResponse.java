/*
 * Holds the reply to a class booking: result code, description, booking id and waiting-list
 * position.
 */
package it.solbetra.solbetra.webservices;

public class soapBookClassExResponse
{

	public String Code;
	public String Description;
	public String BookingId;
	public int WaitListIndex;
	
	//custom use for listviews
	public int listViewPosition;
}
