// Stand-in for the clubs' web service and news feeds: the clubs, members, class plans and workout
// types, read from the class-path resource /stubdata.xml.
package it.solbetra.stub;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

final class StubData {

	record Slot(String open, String close) {
	}

	record ClassDef(String id, String name, Set<Integer> days, LocalTime start, int duration, int capacity,
			int taken, int waiting, int waitlist, String booking, String activity, String category,
			String instructor, String location, String area) {
	}

	record Club(String id, String name, double lat, double lon, String address, String email, String phone,
			boolean daySpa, boolean clubV, Map<String, Map<Integer, List<Slot>>> hours, List<String> services,
			List<ClassDef> classes) {
	}

	record Payment(String id, String description, LocalDate due, String amountDue, String amountPaid) {
	}

	record Member(String uid, String email, String password, String club, String number, String salutation,
			String first, String last, String gender, LocalDate birthday, int weight, String membershipType,
			String membershipId, LocalDate joined, LocalDate membershipIssue, LocalDate membershipExpiry,
			LocalDate certificateIssue, LocalDate certificateExpiry, String phone, String address, String city,
			String state, String zip, String colour, List<Payment> payments) {
	}

	final String version;
	final String deviceId;
	final Map<String, Club> clubs = new LinkedHashMap<>();
	final List<Member> members = new ArrayList<>();
	final Map<Integer, String> workoutTypes = new LinkedHashMap<>();

	static StubData load() {
		try (InputStream in = StubData.class.getResourceAsStream("/stubdata.xml")) {
			if (in == null)
				throw new IllegalStateException("/stubdata.xml is not on the class path");
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			return new StubData(f.newDocumentBuilder().parse(in).getDocumentElement());
		} catch (Exception e) {
			throw new IllegalStateException("cannot load /stubdata.xml: " + e.getMessage(), e);
		}
	}

	private StubData(Element root) {
		version = root.getAttribute("version");
		deviceId = root.getAttribute("deviceId");
		for (Element c : Xml.children(root, "club")) {
			Map<String, Map<Integer, List<Slot>>> hours = new LinkedHashMap<>();
			for (Element h : Xml.children(c, "hours"))
				hours.put(h.getAttribute("kind"), parseHours(h.getTextContent()));
			List<ClassDef> classes = new ArrayList<>();
			for (Element k : Xml.children(c, "class"))
				classes.add(new ClassDef(k.getAttribute("id"), k.getAttribute("name"), parseDays(k.getAttribute("days")),
						LocalTime.parse(k.getAttribute("start")), num(k, "duration"), num(k, "capacity"),
						num(k, "taken"), num(k, "waiting"), num(k, "waitlist"), k.getAttribute("booking"),
						k.getAttribute("activity"), attr(k, "category", "Fitness"), k.getAttribute("instructor"),
						k.getAttribute("location"), k.getAttribute("area")));
			Club club = new Club(c.getAttribute("id"), c.getAttribute("name"), Double.parseDouble(c.getAttribute("lat")),
					Double.parseDouble(c.getAttribute("lon")), c.getAttribute("address"), c.getAttribute("email"),
					c.getAttribute("phone"), Boolean.parseBoolean(c.getAttribute("daySpa")),
					Boolean.parseBoolean(c.getAttribute("clubV")), hours,
					List.of(Xml.text(c, "services").split("\\s+")), classes);
			clubs.put(club.id(), club);
		}
		for (Element m : Xml.children(root, "member")) {
			List<Payment> payments = new ArrayList<>();
			for (Element p : Xml.children(m, "payment"))
				payments.add(new Payment(p.getAttribute("id"), p.getAttribute("description"), date(p, "due"),
						p.getAttribute("amountDue"), p.getAttribute("amountPaid")));
			members.add(new Member(m.getAttribute("uid"), m.getAttribute("email"), m.getAttribute("password"),
					m.getAttribute("club"), m.getAttribute("number"), m.getAttribute("salutation"),
					m.getAttribute("first"), m.getAttribute("last"), m.getAttribute("gender"), date(m, "birthday"),
					num(m, "weight"), m.getAttribute("membershipType"), m.getAttribute("membershipId"),
					date(m, "joined"), date(m, "membershipIssue"), date(m, "membershipExpiry"),
					date(m, "certificateIssue"), date(m, "certificateExpiry"), m.getAttribute("phone"),
					m.getAttribute("address"), m.getAttribute("city"), m.getAttribute("state"), m.getAttribute("zip"),
					m.getAttribute("colour"), payments));
		}
		for (Element w : Xml.children(root, "workoutType"))
			workoutTypes.put(num(w, "id"), w.getAttribute("name"));
	}

	/** "*" for every day, or numbers and ranges such as "1-5" or "0,6" (0 = Sunday). */
	static Set<Integer> parseDays(String spec) {
		Set<Integer> days = new TreeSet<>();
		for (String part : spec.trim().split(",")) {
			String[] r = part.trim().equals("*") ? new String[] { "0", "6" } : part.trim().split("-");
			for (int d = Integer.parseInt(r[0].trim()); d <= Integer.parseInt(r[r.length - 1].trim()); d++)
				days.add(d);
		}
		return days;
	}

	/** "1-5 07:00-13:00,16:00-22:00; 6 09:00-13:00": day of week to its opening slots. */
	static Map<Integer, List<Slot>> parseHours(String spec) {
		Map<Integer, List<Slot>> week = new LinkedHashMap<>();
		for (String entry : spec.split(";")) {
			String[] parts = entry.trim().split("\\s+");
			if (parts.length < 2)
				continue;
			List<Slot> slots = new ArrayList<>();
			for (String s : parts[1].split(",")) {
				String[] oc = s.split("-");
				slots.add(new Slot(oc[0], oc[1]));
			}
			for (int d : parseDays(parts[0]))
				week.put(d, slots);
		}
		return week;
	}

	private static String attr(Element e, String name, String dflt) {
		return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
	}

	private static int num(Element e, String name) {
		return Integer.parseInt(attr(e, name, "0"));
	}

	/** "yyyy-MM-dd", or "+N" / "-N" days from today. */
	private static LocalDate date(Element e, String name) {
		String v = e.getAttribute(name);
		return v.matches("[+-]\\d+") ? LocalDate.now().plusDays(Long.parseLong(v)) : LocalDate.parse(v);
	}

	Member memberByEmail(String email) {
		return members.stream().filter(m -> m.email().equalsIgnoreCase(email.trim())).findFirst().orElse(null);
	}

	Member memberByUid(String uid) {
		return members.stream().filter(m -> m.uid().equals(uid)).findFirst().orElse(null);
	}

	Member memberByNumber(String number) {
		return members.stream().filter(m -> m.number().equals(number.trim())).findFirst().orElse(null);
	}
}
