/*
 * One payment entry for a member: amount due, amount paid, due date and description.
 */
package it.solbetra.solbetra.webservices;

import java.util.Date;

public class soapPaymentInfo {
	public String UID;
	public float AmountDue;
	public float AmountPaid;
	public Date DateDue;
	public String MemberName;
	public String Description;
	
}
