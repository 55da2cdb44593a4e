/*
 * Weekdays that share identical opening hours, with their formatted hours text.
 */
package it.solbetra.solbetra.util;

import it.solbetra.solbetra.webservices.soapTimeTableEntry;

import java.util.ArrayList;

public class OpenTime {
	public ArrayList<Integer> days;
	public String openTime;
	public soapTimeTableEntry entry;
}
