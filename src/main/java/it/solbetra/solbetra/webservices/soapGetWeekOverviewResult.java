/*
 * Wraps a week's booking summaries in a list that starts empty, not null.
 */
package it.solbetra.solbetra.webservices;

import java.util.ArrayList;
import java.util.List;

public class soapGetWeekOverviewResult {
	
	public List<soapBookingSummaryEx> booking;

	public soapGetWeekOverviewResult() {
		booking=new ArrayList<soapBookingSummaryEx>();
	}

}
