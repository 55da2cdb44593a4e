/*
 * Basic data for a club: id, contacts, coordinates, feed addresses and whether it has a day spa or
 * ClubV. It is serializable so that clubsList can write it into its cached file.
 */
package it.solbetra.solbetra.webservices;

import java.io.Serializable;

public class soapClubSummary implements Serializable
{
	 	// da modificare in caso di alterazione dell'oggetto, per evitare conflitti
		private static final long serialVersionUID = 3857500498342413187L;	
	
		/**
		 * clubsList.findClubPosition compares this value by content to find a club's index.
		 */
		public String ClubId;
	    public String Name;
	    public  String TollFreeNumber;
	    public  String Address;
	    public  String EmailAddress;
	    public  double GeoLatitude;
	    public  double GeoLongitude;
	    public  String NewsFeedURL;
	    public  String EventsFeedURL;
	    public  boolean HasDaySpa;
	    public  boolean HasClubV;
	    
	    public  soapClubSummary() { }
	    
		//override the toString().
	    @Override
	    public String toString() {
	      return this.Name;
	    }
	
}
