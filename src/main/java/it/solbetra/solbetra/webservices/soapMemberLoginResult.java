/*
 * Data returned for a logged-in member: identity, membership and form dates, home club, news feed
 * and payment entries.
 */
package it.solbetra.solbetra.webservices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class soapMemberLoginResult
{
	public String UID;
	public Date MembershipIssueDate;
	public Date MembershipExpiryDate;
	public String MembershipType;
	public String FirstName;
	public String LastName;
	public String Salutation;
	public String MemberNumber;
	public Date FormIssueDate;
	public Date FormExpiryDate;
	public String MembershipID;
	public String HomeClub;
	public String EMailAddress;
	public String MemberNewsFeedURL;
	public List<soapPaymentInfo> PaymentInfoList;
	
	/**
	 * Only the payment list is created here, so the four Date fields stay null until they are
	 * assigned.
	 */
	public soapMemberLoginResult() {
		PaymentInfoList= new ArrayList<soapPaymentInfo>();
	}
	
	
}
