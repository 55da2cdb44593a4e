package it.solbetra.solbetra.webservices;

/**
 * listViewPosition is set locally, not by the reply, to map back to a list row.
 */
public class soapUnbookClassResponse {
	public String Code;
	public String Description;
	public String BookingId;
	
	//custom use for listviews
	public int listViewPosition;
}
