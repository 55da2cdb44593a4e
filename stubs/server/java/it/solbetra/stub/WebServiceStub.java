// Stand-in for the clubs' web service and news feeds: an ASMX-like SOAP 1.1/1.2 endpoint answering
// the operations of VAIWebServicesProxy, plus the RSS feeds, computed from /stubdata.xml and the
// server's in-memory state (tokens, bookings, weights, training diary).
package it.solbetra.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.solbetra.stub.Bookings.BookResult;
import it.solbetra.stub.Bookings.Occurrence;
import it.solbetra.stub.StubData.Club;
import it.solbetra.stub.StubData.Member;
import it.solbetra.stub.StubData.Payment;
import it.solbetra.stub.StubData.Slot;
import it.solbetra.stub.Xml.El;

public final class WebServiceStub {
	public static final String PATH = "/VAIWebServices/ClubRunner.asmx";
	static final String NS = "http://tempuri.org/";
	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	/** Fault text marker the proxy looks for (spelled so) before re-authenticating. */
	static final String AUTH_MARKER = "AuthenitcateUser";
	static final String TOKEN_FAULT = "Token mancante, non valido o scaduto: chiamare prima " + AUTH_MARKER;
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final List<String> TIMETABLES = List.of("ClubTimeTable", "ClubVTimeTable", "DaySpaTimeTable");

	/** A SOAP fault to send back; the text never holds the marker unless it is a token fault. */
	static final class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fault(String text) {
			super(text);
		}
	}

	record Workout(int id, int typeId, int durata, int calorie) {
	}

	record Training(int id, String clubId, LocalDateTime quando, int valutazione, int durata, String note, int peso,
			List<Workout> workouts) {
		int totDurata() {
			return durata > 0 ? durata : workouts.stream().mapToInt(Workout::durata).sum();
		}

		int totCalorie() {
			return workouts.stream().mapToInt(Workout::calorie).sum();
		}
	}

	private final HttpServer server;
	private final StubData data = StubData.load();
	private final Bookings bookings = new Bookings(data);
	private final Map<String, Instant> tokens = new HashMap<>();
	private final Map<String, Integer> weights = new HashMap<>(); // member uid -> weight set
	private final Map<String, List<Training>> diary = new HashMap<>(); // lower-case e-mail -> trainings
	private final Duration tokenLifetime = Duration.ofMinutes(120);
	private int nextTrainingId = 1;
	private int nextWorkoutId = 1;

	private WebServiceStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on 127.0.0.1 at the given port (0 picks a free one). */
	public static WebServiceStub start(int port) throws IOException {
		return new WebServiceStub(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The SOAP endpoint, for the system property solbetra.ws.url. */
	public String url() {
		return baseUrl() + PATH;
	}

	public String generalFeedUrl() {
		return baseUrl() + "/feeds/general.xml";
	}

	public String clubFeedUrl(String clubId) {
		return baseUrl() + "/feeds/club-" + clubId + ".xml";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		WebServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(stub.url());
		System.out.println(stub.generalFeedUrl());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			// getPath() also strips the scheme and host of an absolute-URI (proxy) request.
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (path.equalsIgnoreCase(PATH) && method.equals("POST"))
				soap(ex);
			else if (path.startsWith("/feeds/") && (method.equals("GET") || method.equals("HEAD")))
				feed(ex, path.substring("/feeds/".length()));
			else
				send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head)
			ex.getResponseBody().write(body);
	}

	/**
	 * /feeds/general.xml and /feeds/club-ID.xml; the app's own names Avvisi_Sales (general) and
	 * Avvisi_ID (club) are served too, for a request that reaches this server through a proxy.
	 */
	private void feed(HttpExchange ex, String name) throws IOException {
		if (name.equals("Avvisi_Sales"))
			name = "general.xml";
		else if (name.startsWith("Avvisi_"))
			name = "club-" + name.substring("Avvisi_".length()) + ".xml";
		InputStream in = name.matches("[A-Za-z0-9_-]+\\.xml") ? getClass().getResourceAsStream("/feeds/" + name) : null;
		if (in == null) {
			send(ex, 404, "text/plain; charset=utf-8", ("No feed " + name + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		try (in) {
			send(ex, 200, "application/rss+xml; charset=utf-8", in.readAllBytes());
		}
	}

	// ---- SOAP ----

	private void soap(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String soapNs = type != null && type.contains("application/soap+xml") ? SOAP12 : SOAP11;
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
					.getDocumentElement();
			if (SOAP12.equals(env.getNamespaceURI()) || SOAP11.equals(env.getNamespaceURI()))
				soapNs = env.getNamespaceURI();
			Element soapBody = Xml.child(env, "Body");
			Element req = soapBody == null ? null : Xml.child(soapBody, null);
			if (req == null)
				throw new Fault("Richiesta SOAP senza operazione");
			// The operation is taken from the local name of the body's first element, whatever its
			// namespace, and any SOAPAction header is ignored, whereas an ASMX service by default
			// routes a SOAP 1.1 request by its SOAPAction header and expects the operation element
			// in the service namespace.
			String op = Xml.localName(req);
			El result = dispatch(op, req);
			StringBuilder sb = new StringBuilder("<").append(op).append("Response xmlns=\"").append(NS).append("\">");
			if (result != null)
				result.write(sb);
			body = sb.append("</").append(op).append("Response>").toString();
		} catch (Exception e) {
			// One fault shape for both SOAP versions: the proxy reads only faultstring.
			status = 500;
			String text = e instanceof Fault ? e.getMessage() : "Errore del server: " + e;
			// Under SOAP 1.2 this fault keeps the SOAP 1.1 faultcode/faultstring form inside the
			// 1.2 envelope, whereas the SOAP 1.2 standard gives a fault Code and Reason elements
			// instead.
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + Xml.escape(text)
					+ "</faultstring></soap:Fault>";
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soapNs
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
		send(ex, status, (soapNs.equals(SOAP12) ? "application/soap+xml" : "text/xml") + "; charset=utf-8",
				envelope.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers one operation with its Result element, or null for a Response with no Result. */
	private synchronized El dispatch(String op, Element req) {
		String res = op + "Result";
		if (!op.equals("AuthenticateUser") && !op.equals("getVersion") && !tokenValid(p(req, "authenticatedToken"))) {
			if (op.equals("getMemberClubByEmail"))
				return new El(res).add(error(4, TOKEN_FAULT));
			throw new Fault(TOKEN_FAULT);
		}
		Member byEmail = data.memberByEmail(p(req, "email"));
		String memberId = p(req, "memberId");
		return switch (op) {
		case "AuthenticateUser" -> new El(res, authenticate(p(req, "username"), p(req, "password")));
		case "getVersion" -> new El(res, data.version);
		case "GetClubs" -> {
			El r = new El(res);
			data.clubs.values().forEach(c -> r.add(summary(new El("ClubSummary"), c)));
			yield r;
		}
		case "GetClubDetails" -> clubDetails(res, club(p(req, "clubId")));
		case "getMemberClubByEmail" -> byEmail == null ? new El(res).add(error(1, "Utente non trovato"))
				: new El(res).add("ClubId", byEmail.club()).add(error(0, null));
		case "MemberLogin" -> byEmail == null || !byEmail.password().equals(p(req, "password")) ? null
				: memberLogin(res, byEmail);
		case "GetMyWeight" -> new El(res, String.valueOf(byEmail == null ? -1 : weight(byEmail)));
		case "SetMyWeight" -> new El(res, setWeight(byEmail, p(req, "weight")));
		case "getMemberImage" -> {
			Member m = data.memberByNumber(p(req, "MemberNumber"));
			yield m == null ? null : new El(res, Base64.getEncoder().encodeToString(portrait(m)));
		}
		case "getCRMemberInfoByEmail" -> byEmail == null ? new El(res).add(error(1, "Utente non trovato"))
				: new El(res).add(crMember(byEmail)).add(error(0, null));
		case "GetWeekOverviewEx" -> bookings.overview(res, null, inClub(req));
		case "GetWeekOverviewByMemberEx" -> bookings.overview(res, memberId, inClub(req));
		case "GetMemberWeekOverviewEx" -> bookings.overview(res, memberId, o -> bookings.isBookedBy(o, memberId));
		case "BookClassEx" -> {
			BookResult b = bookings.book(memberId, p(req, "bookingId"), p(req, "clubId"));
			yield new El(res).add("Code", b.code()).add("Description", b.description())
					.add("WaitListIndex", b.waitListIndex());
		}
		case "UnBookClass" -> new El(res, bookings.unbook(memberId, p(req, "groupBookingId")));
		case "WriteMyTrainingAndWorkouts", "WriteMyTraining" -> new El(res, writeTraining(req, byEmail));
		case "getMyTrainings" -> myTrainings(res, p(req, "email"), p(req, "nrecords"));
		case "deleteMyTraining" -> new El(res, deleteTraining(p(req, "Id")));
		case "getMyTrainingWorkoutType" -> {
			El r = new El(res);
			data.workoutTypes.forEach((id, name) -> r.child("WorkoutType").add("workoutTypeId", id).add("workoutName", name));
			yield r;
		}
		default -> throw new Fault("Operazione non riconosciuta: " + op);
		};
	}

	private static String p(Element req, String name) {
		return Xml.text(req, name);
	}

	private static int num(Element req, String name) {
		String v = p(req, name);
		try {
			return v.isEmpty() ? 0 : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new Fault("Dati non validi: " + name + "=" + v);
		}
	}

	static String dateTime(LocalDateTime t) {
		return t.format(DATE_TIME);
	}

	static String date(LocalDate d) {
		return dateTime(d.atStartOfDay());
	}

	private static El error(int code, String description) {
		return new El("error").add("errCode", code).add("errDescription", description);
	}

	// ---- device and clubs ----

	private String authenticate(String deviceId, String password) {
		// No marker in this text: the proxy would take a marked fault for "authenticate first".
		if (!data.deviceId.equals(deviceId) || password.isEmpty())
			throw new Fault("Dispositivo non autorizzato");
		String token = UUID.randomUUID().toString();
		tokens.put(token, Instant.now().plus(tokenLifetime));
		return token;
	}

	private boolean tokenValid(String token) {
		Instant expiry = tokens.get(token);
		return expiry != null && Instant.now().isBefore(expiry);
	}

	private Club club(String id) {
		Club c = data.clubs.get(id);
		if (c == null)
			throw new Fault("Club non trovato: " + id);
		return c;
	}

	private Predicate<Occurrence> inClub(Element req) {
		String clubId = p(req, "clubId"), root = p(req, "rootCategory");
		return o -> o.club().id().equals(clubId) && (root.isEmpty() || root.equalsIgnoreCase(o.def().category()));
	}

	private El summary(El e, Club c) {
		return e.add("ClubId", c.id()).add("Name", c.name()).add("GeoLatitude", c.lat()).add("GeoLongitude", c.lon())
				.add("NewsFeedURL", clubFeedUrl(c.id())).add("Address", c.address()).add("EmailAddress", c.email())
				.add("TollFreeNumber", c.phone()).add("HasDaySpa", c.daySpa()).add("HasClubV", c.clubV());
	}

	/** Summary, three timetables of seven days (0 = Sunday; closed slots as empty elements), services. */
	private El clubDetails(String res, Club c) {
		El r = summary(new El(res), c);
		for (String kind : TIMETABLES) {
			El table = r.child(kind);
			for (int day = 0; day < 7; day++) {
				List<Slot> slots = c.hours().getOrDefault(kind, Map.of()).getOrDefault(day, List.of());
				El e = table.child("TimeTableEntry").add("DayOfWeek", day);
				for (int i = 0; i < 2; i++) {
					String n = String.valueOf(i + 1);
					if (i < slots.size())
						e.add("OpeningTime" + n, slots.get(i).open()).add("ClosingTime" + n, slots.get(i).close());
					else
						e.addEmpty("OpeningTime" + n).addEmpty("ClosingTime" + n);
				}
			}
		}
		El services = r.child("ClubServices");
		c.services().forEach(s -> services.add("string", s));
		return r;
	}

	// ---- members ----

	private int weight(Member m) {
		return weights.getOrDefault(m.uid(), m.weight());
	}

	private String setWeight(Member m, String value) {
		if (m == null)
			return "Utente non trovato";
		try {
			long w = Math.round(Double.parseDouble(value.replace(',', '.')));
			if (w < 0 || w > 400)
				return "Peso non valido";
			weights.put(m.uid(), (int) w);
			return "OK";
		} catch (NumberFormatException e) {
			return "Peso non valido";
		}
	}

	private El memberLogin(String res, Member m) {
		El r = new El(res).add("UID", m.uid()).add("Salutation", m.salutation())
				.add("MembershipType", m.membershipType()).add("MembershipID", m.membershipId())
				.add("MemberNumber", m.number()).add("LastName", m.last()).add("HomeClub", club(m.club()).name())
				.add("FirstName", m.first()).add("EMailAddress", m.email())
				.add("MemberNewsFeedURL", clubFeedUrl(m.club())).add("FormExpiryDate", date(m.certificateExpiry()))
				.add("FormIssueDate", date(m.certificateIssue()))
				.add("MembershipExpiryDate", date(m.membershipExpiry()))
				.add("MembershipIssueDate", date(m.membershipIssue()));
		El list = r.child("PaymentInfoList");
		for (Payment p : m.payments())
			list.child("PaymentInfo").add("UID", p.id()).add("AmountDue", p.amountDue())
					.add("AmountPaid", p.amountPaid()).add("DateDue", date(p.due()))
					.add("Description", p.description()).add("MemberName", m.first() + " " + m.last());
		return r;
	}

	private El crMember(Member m) {
		double due = 0, paid = 0, next = 0;
		int remaining = 0;
		for (Payment p : m.payments()) {
			due += Double.parseDouble(p.amountDue());
			paid += Double.parseDouble(p.amountPaid());
			if (p.due().isAfter(LocalDate.now()) && remaining++ == 0)
				next = Double.parseDouble(p.amountDue());
		}
		return new El("crMember").add("UID", m.uid()).add("First_Name", m.first()).add("Second_Name", m.last())
				.add("NameComplete", m.first() + " " + m.last()).add("Address", m.address())
				.add("BarCode_Number", m.number()).add("E_Mail_Address", m.email()).add("Cell_Beeper", m.phone())
				.add("Starting_Membership_Date", date(m.membershipIssue())).add("Birthday", date(m.birthday()))
				.add("Home_Club", club(m.club()).name()).add("Home_Club_3Lett", m.club()).add("Gender", m.gender())
				.add("ACCOUNT_NUMBER", m.membershipId()).add("MEMBER_NUMBER", m.number())
				.add("CONTRACT_DATE", date(m.membershipIssue())).add("MEMBERSHIP_TYPE", m.membershipType())
				.add("SALUTATION", m.salutation()).add("ADDRESS_1", m.address()).add("City", m.city())
				.add("State", m.state()).add("ZIP_CODE", m.zip()).add("FIRST_JOIN_DATE", date(m.joined()))
				.add("LENGTH_OF_MEMBERSHIP", ChronoUnit.MONTHS.between(m.joined(), LocalDate.now()) + " mesi")
				.add("RENEWAL_DATE", date(m.membershipExpiry())).add("FORM_EXPIRY_DATE", date(m.certificateExpiry()))
				.add("Bilancio", money(paid - due)).add("BilancioAttualeSommario", "Saldo " + money(paid - due) + " EUR")
				.add("DaPagareSommario", "Da pagare " + money(due - paid) + " EUR")
				.add("ImportFatturazioneSommario", "Prossima rata " + money(next) + " EUR")
				.add("BillingCyclesRemaining", remaining).add("IsFreezed", false).add("IsDrop", false);
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	/** A small JPEG made now: the member's colour with the initials (a disc where no font exists). */
	private static byte[] portrait(Member m) {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.decode(m.colour()));
		g.fillRect(0, 0, 96, 96);
		g.setColor(Color.WHITE);
		String initials = m.first().substring(0, 1) + m.last().substring(0, 1);
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
			FontMetrics fm = g.getFontMetrics();
			g.drawString(initials, (96 - fm.stringWidth(initials)) / 2, (96 - fm.getHeight()) / 2 + fm.getAscent());
		} catch (Throwable noFonts) {
			g.fillOval(28, 28, 40, 40);
		}
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new Fault("Immagine non disponibile");
		}
	}

	// ---- training diary ----

	private String writeTraining(Element req, Member m) {
		if (m == null)
			throw new Fault("Utente non trovato");
		LocalDateTime quando;
		try {
			quando = LocalDateTime.parse(p(req, "quando"));
		} catch (RuntimeException e) {
			throw new Fault("Dati non validi: quando=" + p(req, "quando"));
		}
		List<Workout> workouts = new ArrayList<>();
		Element list = Xml.child(req, "workouts");
		if (list != null)
			for (Element w : Xml.children(list, "MyTrainingWorkout"))
				workouts.add(new Workout(nextWorkoutId++, num(w, "WorkoutTypeId"), num(w, "Durata"), num(w, "Calorie")));
		String club = p(req, "clubid").isEmpty() ? p(req, "clubId") : p(req, "clubid");
		Training t = new Training(nextTrainingId++, club, quando, num(req, "valutazione"), num(req, "durata"),
				p(req, "note"), weight(m), workouts);
		diary.computeIfAbsent(m.email().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(t);
		return String.valueOf(t.id());
	}

	/** The newest trainings first, at most nrecords, each with its workouts. */
	private El myTrainings(String res, String email, String nrecords) {
		int max;
		try {
			max = nrecords.isEmpty() ? 100 : Integer.parseInt(nrecords);
		} catch (NumberFormatException e) {
			throw new Fault("Dati non validi: nrecords=" + nrecords);
		}
		El trainings = new El("trainings");
		diary.getOrDefault(email.trim().toLowerCase(Locale.ROOT), List.of()).stream()
				.sorted(Comparator.comparing(Training::quando).thenComparing(Training::id).reversed()).limit(max)
				.forEach(t -> {
					El e = trainings.child("MyTraining").add("Id", t.id()).add("ClubId", t.clubId())
							.add("Quando", dateTime(t.quando())).add("valutazione", t.valutazione())
							.add("note", t.note()).add("totDurata", t.totDurata()).add("totCalorie", t.totCalorie())
							.add("Peso", t.peso()).add("Sincronizzato", true);
					El ws = e.child("workouts");
					for (Workout w : t.workouts())
						ws.child("MyTrainingWorkout").add("trainindId", t.id()).add("workoutId", w.id())
								.add("workoutTypeId", w.typeId()).add("durata", w.durata())
								.add("calorie", w.calorie());
				});
		return new El(res).add(trainings);
	}

	/** The request carries only the id, so the training is looked for in every member's diary. */
	private String deleteTraining(String id) {
		for (List<Training> list : diary.values())
			if (list.removeIf(t -> String.valueOf(t.id()).equals(id)))
				return "OK";
		return "NotFound";
	}
}
