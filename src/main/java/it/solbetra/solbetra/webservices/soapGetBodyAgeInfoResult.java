/*
 * Body-age measurements of a member plus an error holder; the constructor creates both, so neither
 * starts null.
 */
package it.solbetra.solbetra.webservices;

import java.util.ArrayList;
import java.util.List;

public class soapGetBodyAgeInfoResult {
	public List<soapIMemberBodyAgeItem> bodyAgeInfo;
	public soapError error;

	public soapGetBodyAgeInfoResult(){
		bodyAgeInfo=new ArrayList<soapIMemberBodyAgeItem> ();
		error=new soapError();
}
}
