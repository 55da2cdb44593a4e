/*
 * Gathers one club's summary with its three weekly timetables and its list of services.
 */
package it.solbetra.solbetra.webservices;

import java.util.ArrayList;
import java.util.List;

public class soapClubDetails
{
	public soapClubSummary summary;
	public List<soapTimeTableEntry> ClubTimeTable;
	public List<soapTimeTableEntry> ClubVTimeTable;
	public List<soapTimeTableEntry> DaySpaTimeTable;
	public List<String> ClubServices;
	
    /**
     * Every list and the summary are created empty here, so callers can add to them or iterate
     * them without null checks.
     */
    public soapClubDetails()
    {
    		ClubTimeTable = new ArrayList<soapTimeTableEntry>();
			ClubVTimeTable = new ArrayList<soapTimeTableEntry>();
			DaySpaTimeTable = new ArrayList<soapTimeTableEntry>();
			ClubServices=new ArrayList<String>();
    		summary = new soapClubSummary();
    }


	
	
}
