/*
 * Builds Italian opening-hours lines from per-day SOAP entries, where index 0 is Sunday. Days are
 * processed from index 1 upward and Sunday last, so the lines start on Monday. Days with the same
 * four time fields merge into one OpenTime. Days whose first opening time is the empty SOAP value
 * are left out. fillStringsOpenTimes then formats each group: one day gives its long name, several
 * give short names joined by " - ".
 */
package it.solbetra.solbetra.util;

import android.util.Log;

import it.solbetra.solbetra.webservices.soapTimeTableEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TimeTable {
	private List<soapTimeTableEntry> entries=null;
	private ArrayList<OpenTime> openTimes = new ArrayList<OpenTime>();
	private ArrayList<String> stringOpenTimes = new ArrayList<String>();
	// value of an empty SOAP field
	private static String emptyOpenTime = "anyType{}";
	
	private static final List<String> shortWeekdays= Arrays.asList("Dom","Lun","Mar","Mer","Gio","Ven","Sab");
	private static final List<String> longWeekdays= Arrays.asList("Domenica","Lunedì","Martedì","Mercoledì","Giovedì","Venerdì","Sabato");
	
	/**
	 * Needs at least two entries. DayOfWeek must be 0–6, because it indexes the weekday lists.
	 */
	public TimeTable(List<soapTimeTableEntry> entries) {
		this.entries = entries;
		
		soapTimeTableEntry entry = entries.get(1);
		buildOpenTime(entry, 1);
		
		// Sunday is the first entry
		for (Integer i=2;	i<entries.size(); i++) {
			soapTimeTableEntry e = entries.get(i);
			fillOpenTimes(e, i);
		}
		soapTimeTableEntry e = entries.get(0);
		fillOpenTimes(e, 0);
		
		fillStringsOpenTimes();
		
	}
	
	/**
	 * counter ends at the matching group's index, or at openTimes.size() when nothing matches, and
	 * then a new group is created. A closed day never joins a group, since closed days are never
	 * added.
	 */
	private void fillOpenTimes (soapTimeTableEntry e, Integer i) {
		Iterator<OpenTime> it = openTimes.iterator();
		Integer counter = 0;
		while(it.hasNext()) {
			OpenTime t = it.next();
			if (t.entry.ClosingTime1.equals(e.ClosingTime1) &&
				t.entry.ClosingTime2.equals(e.ClosingTime2) &&
				t.entry.OpeningTime1.equals(e.OpeningTime1) &&
				t.entry.OpeningTime2.equals(e.OpeningTime2)) {
					// This day is already counted!
					break;
				}
				counter++;
				
			}
		if (counter == openTimes.size())
			this.buildOpenTime(e, i);
		else		
			openTimes.get(counter).days.add(e.DayOfWeek);
			
	}
	
	
	private void buildOpenTime(soapTimeTableEntry e, Integer i) {
		OpenTime open = new OpenTime();
		
		if (!e.OpeningTime1.equals(emptyOpenTime)) {
			open.days = new ArrayList<Integer>();
			open.days.add(e.DayOfWeek);
			
			String openTime = e.OpeningTime1 + " - " + e.ClosingTime1;
			// A second range is appended after " e ", giving for example "9:00 - 13:00 e 15:00 -
			// 19:00".
			if (!e.OpeningTime2.equals(emptyOpenTime)) {
				openTime += " e " + e.OpeningTime2 + " - " + e.ClosingTime2;
			}
			open.openTime = openTime;
			
			open.entry = e;
			
			openTimes.add(open);
		}
			
	}
	
	private void fillStringsOpenTimes() {
		Iterator<OpenTime> it = openTimes.iterator();
		while(it.hasNext()) {
			OpenTime t = it.next();
			// For example, Mon–Fri sharing hours gives "Lun - Mar - Mer - Gio - Ven: …", while
			// Saturday alone gives "Sabato: …".
			if (t.days.size() == 1) {
				stringOpenTimes.add(longWeekdays.get(t.days.get(0)) + ": " + t.openTime);
			}
			else {
				String days = "";
				for(int i=0; i<t.days.size();i++) {
					if (i!=0)
						days+=" - ";
					Log.d("Numeor giorni", "N: " + String.valueOf(t.days.get(i)) );
					days += shortWeekdays.get(t.days.get(i));
				}
				stringOpenTimes.add(days + ": " + t.openTime);
			}
			
		}
		Log.d("Open time", "N: " + stringOpenTimes.size());
		
	}

	public ArrayList<String> getStringOpenTimes() {
		return stringOpenTimes;
	}

	public void setStringOpenTimes(ArrayList<String> stringOpenTimes) {
		this.stringOpenTimes = stringOpenTimes;
	}

}
