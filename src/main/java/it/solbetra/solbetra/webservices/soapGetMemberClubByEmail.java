/*
 * Club id found for an email, an empty string until set, plus an error.
 */
package it.solbetra.solbetra.webservices;

public class soapGetMemberClubByEmail 
{
	public soapError error;
	public String  clubId;
	
	public soapGetMemberClubByEmail() 
	{
		error= new soapError();
		clubId="";
	}
}
