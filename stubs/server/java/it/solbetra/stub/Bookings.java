// Stand-in for the clubs' web service and news feeds: the week of classes computed from each
// club's weekly plan (today to six days ahead) and the booking state, kept in memory.
package it.solbetra.stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import it.solbetra.stub.StubData.ClassDef;
import it.solbetra.stub.StubData.Club;

final class Bookings {

	/** One dated class: BookingSummaryId is "CLUB-CLASS-yyyyMMdd". */
	record Occurrence(String id, Club club, ClassDef def, LocalDateTime start) {
		LocalDateTime end() {
			return start.plusMinutes(def.duration());
		}
	}

	/** Who holds a place and who waits, in order; each member's booking id. */
	private static final class State {
		final List<String> places = new ArrayList<>();
		final List<String> waiting = new ArrayList<>();
		final Map<String, String> bookingIds = new HashMap<>();
	}

	/** Result of BookClassEx: Code, Description, WaitListIndex. */
	record BookResult(String code, String description, int waitListIndex) {
	}

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private final StubData data;
	private final Map<String, State> states = new HashMap<>();
	private int nextBooking = 1;

	Bookings(StubData data) {
		this.data = data;
	}

	/** Every class of the week window, today included, whether over or not. */
	List<Occurrence> week() {
		List<Occurrence> out = new ArrayList<>();
		LocalDate today = LocalDate.now();
		for (int d = 0; d < 7; d++) {
			LocalDate day = today.plusDays(d);
			int dow = day.getDayOfWeek().getValue() % 7;
			for (Club club : data.clubs.values())
				for (ClassDef c : club.classes())
					if (c.days().contains(dow))
						out.add(new Occurrence(club.id() + "-" + c.id() + "-" + day.format(DAY), club, c,
								day.atTime(c.start())));
		}
		out.sort((a, b) -> a.start().compareTo(b.start()));
		return out;
	}

	/** Classes not yet over, that pass the filter, as BookingSummaryEx rows for this member. */
	Xml.El overview(String resultName, String memberId, Predicate<Occurrence> filter) {
		Xml.El result = new Xml.El(resultName);
		LocalDateTime now = LocalDateTime.now();
		for (Occurrence o : week())
			if (!o.end().isBefore(now) && filter.test(o))
				result.add(row(o, memberId, now));
		return result;
	}

	boolean isBookedBy(Occurrence o, String memberId) {
		State s = states.get(o.id());
		return s != null && s.bookingIds.containsKey(memberId);
	}

	private Occurrence find(String id) {
		return week().stream().filter(o -> o.id().equals(id)).findFirst().orElse(null);
	}

	/** The state of a class, first filled with the places and waiting slots of fake members. */
	private State state(Occurrence o) {
		return states.computeIfAbsent(o.id(), k -> {
			State s = new State();
			for (int i = 1; i <= o.def().taken(); i++)
				s.places.add("altro-socio-" + i);
			for (int i = 1; i <= o.def().waiting(); i++)
				s.waiting.add("altro-socio-attesa-" + i);
			return s;
		});
	}

	/** P bookable, W waiting list open, F full, O no booking needed, E booking closed. */
	private String classType(Occurrence o, State s, LocalDateTime now) {
		if (o.def().booking().equals("O"))
			return "O";
		if (o.def().booking().equals("E") || !o.start().isAfter(now))
			return "E";
		if (s.places.size() < o.def().capacity())
			return "P";
		return s.waiting.size() < o.def().waitlist() ? "W" : "F";
	}

	private static String message(String type, Occurrence o, State s) {
		return switch (type) {
		case "O" -> "Prenotazione non necessaria";
		case "E" -> "Prenotazioni chiuse";
		case "P" -> "Posti disponibili: " + (o.def().capacity() - s.places.size()) + " su " + o.def().capacity();
		case "W" -> "Corso al completo: lista di attesa aperta (" + s.waiting.size() + " in attesa)";
		default -> "Corso al completo";
		};
	}

	private Xml.El row(Occurrence o, String memberId, LocalDateTime now) {
		State s = state(o);
		ClassDef c = o.def();
		String type = classType(o, s, now);
		int waitIndex = s.waiting.indexOf(memberId) + 1;
		return new Xml.El("BookingSummaryEx").add("BookingSummaryId", o.id())
				.add("GroupBookingId", memberId == null ? null : s.bookingIds.get(memberId))
				.add("GroupBookingWaitingLisIndex", waitIndex).add("BookingName", c.name())
				.add("LocationName", c.location()).add("AreaId", o.club().id() + "-" + c.area())
				.add("AreaName", c.location()).add("ActivityTypeId", c.activity())
				.add("BookedSpaces", s.places.size()).add("MaxSpaces", c.capacity())
				.add("DurationInMins", c.duration()).add("StartDateTime", WebServiceStub.dateTime(o.start()))
				.add("Instructor", c.instructor()).add("SourceCatergory", c.category())
				.add("bookingClassType", type).add("WaitingListCount", s.waiting.size())
				.add("BookingMessage", message(type, o, s));
	}

	BookResult book(String memberId, String classId, String clubId) {
		Occurrence o = find(classId);
		if (o == null || data.memberByUid(memberId) == null || !o.club().id().equals(clubId))
			return new BookResult("InvalidData", "Corso o socio non trovato", 0);
		State s = state(o);
		if (s.bookingIds.containsKey(memberId))
			return new BookResult("GenericError", "Sei già prenotato a questo corso", 0);
		String type = classType(o, s, LocalDateTime.now());
		if (!type.equals("P") && !type.equals("W"))
			return new BookResult("GenericError", message(type, o, s), 0);
		s.bookingIds.put(memberId, "GB" + (nextBooking++));
		if (type.equals("P")) {
			s.places.add(memberId);
			return new BookResult("OK", "Corso prenotato", 0);
		}
		s.waiting.add(memberId);
		return new BookResult("OK", "Sei in lista di attesa, posizione " + s.waiting.size(), s.waiting.size());
	}

	/**
	 * groupBookingId may be the booking id (GroupBookingId) or the class id (BookingSummaryId): the
	 * app sends the latter. Cancelling a place moves the first on the waiting list up.
	 */
	String unbook(String memberId, String groupBookingId) {
		Occurrence o = find(groupBookingId);
		if (o == null)
			o = states.entrySet().stream().filter(e -> groupBookingId.equals(e.getValue().bookingIds.get(memberId)))
					.map(e -> find(e.getKey())).filter(x -> x != null).findFirst().orElse(null);
		if (o == null)
			return isBookingId(groupBookingId) ? "NotOnBooking" : "InvalidData";
		State s = state(o);
		if (!s.bookingIds.containsKey(memberId))
			return "NotOnBooking";
		if (!o.start().isAfter(LocalDateTime.now()))
			return "GenericError";
		s.bookingIds.remove(memberId);
		if (s.places.remove(memberId) && !s.waiting.isEmpty())
			s.places.add(s.waiting.remove(0));
		s.waiting.remove(memberId);
		return "OK";
	}

	private static boolean isBookingId(String id) {
		return id.matches("GB\\d+");
	}

}
