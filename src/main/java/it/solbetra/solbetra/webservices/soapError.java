/*
 * Error code and text that travel with a web-service result.
 */
package it.solbetra.solbetra.webservices;

public class soapError {
	public int  errCode;
	public String errDescription;
	
	
}
