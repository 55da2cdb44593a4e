/*
 * Pairs a member record with an error holder, and both exist from construction, so neither starts
 * null.
 */
package it.solbetra.solbetra.webservices;

public class soapCRMemberInfoByEmailResult {
	public soapError error;
	public soapCrMember crMember;
	
	public soapCRMemberInfoByEmailResult() {
		crMember = new soapCrMember();
		error = new soapError();
	}
	
}
