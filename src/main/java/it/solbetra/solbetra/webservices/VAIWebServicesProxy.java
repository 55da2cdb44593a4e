/*
 * Wraps a SOAP web service in blocking calls. Each public method copies Bundle values (a String
 * array for GetBodyAgeInfo) into a SoapObject request, sends it through a new HttpTransportSE with
 * the action NAMESPACE plus the operation name, and maps the reply into a VAISoapResult. Each
 * result starts with isError set, and it is cleared only after a reply body is read. Faults
 * containing "AuthenitcateUser" set authFirstMessage, most other faults and empty bodies get a
 * localized server-error text, and thrown exceptions leave their message in errorDescr. The
 * protected getSoapSafe* readers parse one named child, logging and returning a default on
 * failure. Instances hold only the endpoint URL, so calls need no order.
 */
package it.solbetra.solbetra.webservices;

import android.os.Bundle;
import android.util.Log;

import it.solbetra.solbetra.R;
import it.solbetra.solbetra.vaiApplication;

import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Each method builds its own request, envelope and transport and keeps nothing between calls, so
 * calls on one instance do not affect each other.
 */
public class VAIWebServicesProxy {
	/**
	 * Namespace of every request, and the prefix of every SOAP action.
	 */
	private static String NAMESPACE = "http://tempuri.org/";
	/**
	 * Read from the solbetra.ws.url system property when the instance is created, with a built-in
	 * default when the property is unset; every request of this instance is posted to it.
	 */
	private String URL = System.getProperty("solbetra.ws.url", "https://ws.example/VAIWebServices/ClubRunner.asmx");

	/**
	 * Nothing to set up here: the URL field initializer has already run.
	 */
	public VAIWebServicesProxy() {

	}

	/**
	 * The outcome of one call. As a non-static inner class, it can only be created through an
	 * outer VAIWebServicesProxy instance. The type of result depends on the call: a String, an
	 * Integer, a byte array, a list, a mapped response object or the raw response SoapObject. It
	 * stays null when nothing was mapped.
	 */
	public class VAISoapResult {
		public Object result = null;
		/**
		 * Empty unless an error path fills it; it becomes null when a caught exception carries no
		 * message.
		 */
		public String errorDescr = "";
		/**
		 * Set on the authentication signals the code checks for: a fault mentioning
		 * "AuthenitcateUser", errCode 4 in the two email lookups, or an empty token in
		 * GetWeekOverviewByMemberEx. In each of these cases errorDescr is left empty.
		 */
		public boolean authFirstMessage;
		/**
		 * Callers check this before using result. The two email lookups fill result even while
		 * this is true, so their error blocks can still be read.
		 */
		public boolean isError;

		/**
		 * Starts as a success; every proxy method that uses this constructor sets isError to true
		 * right after.
		 */
		public VAISoapResult() {
			this.isError = false;
		}

		/**
		 * Lets getVersion and getAuthenticateUser start from the error state in one step.
		 */
		public VAISoapResult(boolean seterror) {
			this.isError = seterror;
		}
	}

	/**
	 * Takes no parameters. On a normal reply it returns the trimmed text of the getVersionResult
	 * element as result, or empty text when that element is absent.
	 */
	public VAISoapResult getVersion() {
		String METHOD_NAME = "getVersion";

		VAISoapResult result = new VAISoapResult(true);
		SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, METHOD_NAME);

		// SOAP 1.2 envelope. dotNet switches ksoap2 to the encoding it uses for .NET services,
		// implicitTypes drops type attributes, and disabling adornments omits id/root attributes,
		// so parameters go out as plain named elements. Most methods below repeat these four
		// settings.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		envelope.setOutputSoapObject(request);
		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);
		try {
			// A new transport is built on each call, with a 50000 ms timeout.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			// The operation name is reused three times: in this action, as the request element
			// name, and with "Result" appended as the reply element read below. For example,
			// "getVersion" gives getVersionResult.
			String SOAP_ACTION = NAMESPACE + METHOD_NAME;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// bodyIn holds either a SoapFault or a SoapObject. Testing for the fault first keeps
			// the SoapObject cast below from throwing ClassCastException on a fault reply.
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				// A substring match on the fault text. On a hit, errorDescr stays empty and
				// isError stays true, so callers can only tell this case apart by
				// authFirstMessage.
				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				// A call that returned without a parsed body leaves bodyIn null; this is reported
				// as a server error instead of being thrown.
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP != null) {
						// getSoapSafeString trims the element text and yields empty text when the
						// element is missing, so a success can carry an empty string.
						result.result = this.getSoapSafeString(resultSOAP, METHOD_NAME + "Result");
						result.isError = false;

					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}
			}
		} catch (Exception E) {
			// Covers transport, parsing and cast failures alike. getMessage can return null, so
			// errorDescr may be null after this; every method below ends the same way.
			result.errorDescr = E.getMessage();
		}
		return result;
	}

	/**
	 * Sends the Bundle's deviceId and devicePsw values as the username and password parameters,
	 * and returns the trimmed AuthenticateUserResult text as result. A missing Bundle key comes
	 * back null from getString and is handed to addProperty unchanged.
	 */
	public VAISoapResult getAuthenticateUser(Bundle userdata) {
		final String METHOD_NAME = "AuthenticateUser";

		VAISoapResult result = new VAISoapResult(true);

		SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, METHOD_NAME);
		request.addProperty("username", userdata.getString("deviceId"));
		request.addProperty("password", userdata.getString("devicePsw"));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		envelope.setOutputSoapObject(request);
		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);
		try {
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + METHOD_NAME;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP != null) {
						result.result = this.getSoapSafeString(resultSOAP, METHOD_NAME + "Result");
						result.isError = false;

					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}
		return result;
	}

	/**
	 * Sends token, email, password and clubId, and maps MemberLoginResult into a
	 * soapMemberLoginResult together with its payment entries. This is the only method that
	 * reports a childless reply with the password error text instead of the server one.
	 */
	public VAISoapResult getMemberLogin(Bundle memberloginParam) {
		final String METHOD_NAME = "MemberLogin";

		// The no-argument constructor followed by setting isError gives the same starting state as
		// VAISoapResult(true).
		VAISoapResult result = new VAISoapResult();
		result.isError = true;

		SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, METHOD_NAME);
		request.addProperty("authenticatedToken", memberloginParam.getString("authenticatedToken"));
		request.addProperty("email", memberloginParam.getString("email"));
		request.addProperty("password", memberloginParam.getString("password"));
		request.addProperty("clubId", memberloginParam.getString("clubId"));

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		envelope.setOutputSoapObject(request);
		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setAddAdornments(false);
		try {
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + METHOD_NAME;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP != null) {
						// A reply body with no children is treated as rejected credentials rather
						// than as a server failure.
						if (resultSOAP.getPropertyCount() > 0) {
							soapMemberLoginResult mr = new soapMemberLoginResult();
							// getProperty throws when MemberLoginResult is absent, and the cast
							// throws when it is not a complex element. Either case lands in the
							// catch below, with isError still true and result still null.
							SoapObject memberLogin = (SoapObject) resultSOAP.getProperty(METHOD_NAME + "Result");

							mr.UID = getSoapSafeString(memberLogin, "UID");
							mr.Salutation = getSoapSafeString(memberLogin, "Salutation");
							mr.MembershipType = getSoapSafeString(memberLogin, "MembershipType");
							mr.MembershipID = getSoapSafeString(memberLogin, "MembershipID");
							mr.MemberNumber = getSoapSafeString(memberLogin, "MemberNumber");
							mr.LastName = getSoapSafeString(memberLogin, "LastName");
							mr.HomeClub = getSoapSafeString(memberLogin, "HomeClub");
							mr.FirstName = getSoapSafeString(memberLogin, "FirstName");
							mr.EMailAddress = getSoapSafeString(memberLogin, "EMailAddress");
							mr.MemberNewsFeedURL = getSoapSafeString(memberLogin, "MemberNewsFeedURL");

							// Dates use the yyyy-MM-dd'T'HH:mm:ss pattern of getSoapSafeDate. An
							// absent element yields its fixed fallback date, while unparseable
							// text yields the current time.
							mr.FormExpiryDate = getSoapSafeDate(memberLogin, "FormExpiryDate");
							mr.FormIssueDate = getSoapSafeDate(memberLogin, "FormIssueDate");
							mr.MembershipExpiryDate = getSoapSafeDate(memberLogin, "MembershipExpiryDate");
							mr.MembershipIssueDate = getSoapSafeDate(memberLogin, "MembershipIssueDate");

							// Each child of PaymentInfoList is one payment entry, read by
							// position. The list element must exist: getProperty throws for a
							// missing name, and the whole login then fails through the catch.
							SoapObject PaymentInfoList = (SoapObject) memberLogin.getProperty("PaymentInfoList");
							for (int i = 0; i < PaymentInfoList.getPropertyCount(); i++) {
								SoapObject PaymentInfo = (SoapObject) PaymentInfoList.getProperty(i);

								soapPaymentInfo pi = new soapPaymentInfo();
								// Amounts are parsed as float. Text that Float.parseFloat rejects,
								// such as "1,234.50" with a thousands separator, is logged and
								// becomes 0.
								pi.AmountDue = getSoapSafeFloat(PaymentInfo, "AmountDue");
								pi.AmountPaid = getSoapSafeFloat(PaymentInfo, "AmountPaid");

								pi.DateDue = getSoapSafeDate(PaymentInfo, "DateDue");
								pi.Description = getSoapSafeString(PaymentInfo, "Description");
								pi.MemberName = getSoapSafeString(PaymentInfo, "MemberName");
								pi.UID = getSoapSafeString(PaymentInfo, "UID");
								mr.PaymentInfoList.add(pi);
							}
							// result is set only after every field and payment entry has been
							// mapped; an exception anywhere before this leaves result null.
							result.result = mr;
							result.isError = false;

						} else {
							result.errorDescr = vaiApplication.getContext().getResources()
									.getString(R.string.str_err_password);
						}
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}
		return result;
	}

	/**
	 * Sends token, memberId, the Bundle's bookId as bookingId, and clubId. Returns a
	 * soapBookClassExResponse holding the reply's Code, Description and WaitListIndex, plus the
	 * caller's listViewPosition and bookId copied back. Because the request is built inside the
	 * try, a failure while building it also ends up in errorDescr.
	 */
	public VAISoapResult BookClassEx(Bundle bookClassParam) {
		final String methodname = "BookClassEx";

		VAISoapResult result = new VAISoapResult();
		result.isError = true;

		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);

			request.addProperty("authenticatedToken", bookClassParam.getString("authenticatedToken"));
			request.addProperty("memberId", bookClassParam.getString("memberId"));
			// The Bundle key is bookId but the service parameter is bookingId; UnBookClass sends
			// the same key as groupBookingId.
			request.addProperty("bookingId", bookClassParam.getString("bookId"));
			request.addProperty("clubId", bookClassParam.getString("clubId"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;

					// bodyIn was checked for null above. Only a reply with no children reaches the
					// server-error branch, and a missing BookClassExResult makes getProperty throw
					// into the catch.
					if (resultSOAP.getPropertyCount() > 0) {
						soapBookClassExResponse BookResult = new soapBookClassExResponse();
						SoapObject bookingmessage = (SoapObject) resultSOAP.getProperty("BookClassExResult");

						BookResult.Code = getSoapSafeString(bookingmessage, "Code");
						BookResult.Description = getSoapSafeString(bookingmessage, "Description");

						// Taken from the request Bundle, not the reply. getLong returns 0 when the
						// key is missing, and the long is narrowed to int, e.g. 5L becomes 5. This
						// way the response carries the list row and booking that issued it.
						BookResult.listViewPosition = (int) bookClassParam.getLong("listViewPosition");
						BookResult.BookingId = bookClassParam.getString("bookId");
						// A missing or non-integer WaitListIndex reads as 0.
						BookResult.WaitListIndex = getSoapSafeInt(bookingmessage, "WaitListIndex");

						result.result = BookResult;
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}

				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Uses the same Bundle keys as BookClassEx, but sends bookId as groupBookingId. Success
	 * requires an UnBookClassResult element, whose trimmed text becomes Code; listViewPosition and
	 * bookId are copied back as in BookClassEx.
	 */
	public VAISoapResult UnBookClass(Bundle unbookClassParam) {
		final String methodname = "UnBookClass";

		VAISoapResult result = new VAISoapResult();
		result.isError = true;

		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);

			request.addProperty("authenticatedToken", unbookClassParam.getString("authenticatedToken"));
			request.addProperty("memberId", unbookClassParam.getString("memberId"));
			request.addProperty("groupBookingId", unbookClassParam.getString("bookId"));
			request.addProperty("clubId", unbookClassParam.getString("clubId"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;

					// The code is the text of this element itself. Its presence is therefore
					// checked by name, and no nested object is read.
					if (resultSOAP.hasProperty("UnBookClassResult")) {
						soapUnbookClassResponse unBookResult = new soapUnbookClassResponse();
						unBookResult.Code = getSoapSafeString(resultSOAP, "UnBookClassResult");

						unBookResult.listViewPosition = (int) unbookClassParam.getLong("listViewPosition");
						unBookResult.BookingId = unbookClassParam.getString("bookId");

						result.result = unBookResult;
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}

				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Fetches the club list and returns a List<soapClubSummary> with one entry per child of
	 * GetClubsResult, in reply order. A GetClubsResult with no children gives an empty list and
	 * still clears isError.
	 */
	public VAISoapResult GetClubs(Bundle getClubParam) {
		final String methodname = "GetClubs";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getClubParam.getString("authenticatedToken"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP.getPropertyCount() > 0) {

						List<soapClubSummary> getResult = new ArrayList<soapClubSummary>();
						SoapObject getClubsMessage = (SoapObject) resultSOAP.getProperty(methodname + "Result");

						for (int i = 0; i < getClubsMessage.getPropertyCount(); i++) {
							SoapObject ClubInfo = (SoapObject) getClubsMessage.getProperty(i);

							soapClubSummary cs = new soapClubSummary();

							cs.ClubId = getSoapSafeString(ClubInfo, "ClubId");
							cs.Name = getSoapSafeString(ClubInfo, "Name");
							// Coordinates are parsed as double here; missing ones become 0.0.
							cs.GeoLatitude = getSoapSafeDouble(ClubInfo, "GeoLatitude");
							cs.GeoLongitude = getSoapSafeDouble(ClubInfo, "GeoLongitude");
							cs.NewsFeedURL = getSoapSafeString(ClubInfo, "NewsFeedURL");
							cs.EventsFeedURL = getSoapSafeString(ClubInfo, "EventsFeedURL");
							cs.Address = getSoapSafeString(ClubInfo, "Address");
							cs.EmailAddress = getSoapSafeString(ClubInfo, "EmailAddress");
							cs.TollFreeNumber = getSoapSafeString(ClubInfo, "TollFreeNumber");
							// Boolean.parseBoolean is true only for the text "true" in any letter
							// case, so "1" and a missing element both give false.
							cs.HasDaySpa = getSoapSafeBoolean(ClubInfo, "HasDaySpa");
							cs.HasClubV = getSoapSafeBoolean(ClubInfo, "HasClubV");
							getResult.add(cs);
						}

						result.result = getResult;
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Fetches one club by clubId and fills a soapClubDetails with summary fields like GetClubs,
	 * three opening-hour tables and a list of service names. All three tables and ClubServices
	 * must be present: getProperty throws on a missing name, and the catch then discards the
	 * partly built object.
	 */
	public VAISoapResult GetClubDetails(Bundle getClubParam) {
		final String methodname = "GetClubDetails";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getClubParam.getString("authenticatedToken"));
			request.addProperty("clubId", getClubParam.getString("clubId"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP.getPropertyCount() > 0) {

						soapClubDetails cdr = new soapClubDetails();

						SoapObject clubDetailsResult = (SoapObject) resultSOAP.getProperty(methodname + "Result");

						cdr.summary.ClubId = getSoapSafeString(clubDetailsResult, "ClubId");
						cdr.summary.Name = getSoapSafeString(clubDetailsResult, "Name");
						// Coordinates here go through getSoapSafeFloat, so they are parsed at
						// float precision before being stored. GetClubs parses them as double.
						cdr.summary.GeoLatitude = getSoapSafeFloat(clubDetailsResult, "GeoLatitude");
						cdr.summary.GeoLongitude = getSoapSafeFloat(clubDetailsResult, "GeoLongitude");
						cdr.summary.NewsFeedURL = getSoapSafeString(clubDetailsResult, "NewsFeedURL");
						cdr.summary.EventsFeedURL = getSoapSafeString(clubDetailsResult, "EventsFeedURL");
						cdr.summary.Address = getSoapSafeString(clubDetailsResult, "Address");
						cdr.summary.EmailAddress = getSoapSafeString(clubDetailsResult, "EmailAddress");
						cdr.summary.TollFreeNumber = getSoapSafeString(clubDetailsResult, "TollFreeNumber");
						cdr.summary.HasDaySpa = getSoapSafeBoolean(clubDetailsResult, "HasDaySpa");
						cdr.summary.HasClubV = getSoapSafeBoolean(clubDetailsResult, "HasClubV");

						SoapObject ClubTimeTables = (SoapObject) clubDetailsResult.getProperty("ClubTimeTable");

						// One index variable serves all four loops, and each loop resets it to 0.
						int i;
						for (i = 0; i < ClubTimeTables.getPropertyCount(); i++) {
							SoapObject ClubTimeTable = (SoapObject) ClubTimeTables.getProperty(i);

							soapTimeTableEntry tte = new soapTimeTableEntry();
							// Each table entry is one day with two opening/closing pairs kept as
							// raw text. DayOfWeek becomes 0 when it is absent or not an integer.
							tte.DayOfWeek = getSoapSafeInt(ClubTimeTable, "DayOfWeek");
							tte.OpeningTime1 = getSoapSafeString(ClubTimeTable, "OpeningTime1");
							tte.ClosingTime1 = getSoapSafeString(ClubTimeTable, "ClosingTime1");
							tte.OpeningTime2 = getSoapSafeString(ClubTimeTable, "OpeningTime2");
							tte.ClosingTime2 = getSoapSafeString(ClubTimeTable, "ClosingTime2");

							cdr.ClubTimeTable.add(tte);
						}

						// Same layout as ClubTimeTable, mapped with the same fields into a
						// separate list.
						SoapObject ClubVTimeTables = (SoapObject) clubDetailsResult.getProperty("ClubVTimeTable");

						for (i = 0; i < ClubVTimeTables.getPropertyCount(); i++) {
							SoapObject ClubVTimeTable = (SoapObject) ClubVTimeTables.getProperty(i);

							soapTimeTableEntry tte = new soapTimeTableEntry();
							tte.DayOfWeek = getSoapSafeInt(ClubVTimeTable, "DayOfWeek");
							tte.OpeningTime1 = getSoapSafeString(ClubVTimeTable, "OpeningTime1");
							tte.ClosingTime1 = getSoapSafeString(ClubVTimeTable, "ClosingTime1");
							tte.OpeningTime2 = getSoapSafeString(ClubVTimeTable, "OpeningTime2");
							tte.ClosingTime2 = getSoapSafeString(ClubVTimeTable, "ClosingTime2");

							cdr.ClubVTimeTable.add(tte);
						}

						SoapObject DaySpaTimeTables = (SoapObject) clubDetailsResult.getProperty("DaySpaTimeTable");

						for (i = 0; i < DaySpaTimeTables.getPropertyCount(); i++) {
							SoapObject DaySpaTimeTable = (SoapObject) DaySpaTimeTables.getProperty(i);

							soapTimeTableEntry tte = new soapTimeTableEntry();
							tte.DayOfWeek = getSoapSafeInt(DaySpaTimeTable, "DayOfWeek");
							tte.OpeningTime1 = getSoapSafeString(DaySpaTimeTable, "OpeningTime1");
							tte.ClosingTime1 = getSoapSafeString(DaySpaTimeTable, "ClosingTime1");
							tte.OpeningTime2 = getSoapSafeString(DaySpaTimeTable, "OpeningTime2");
							tte.ClosingTime2 = getSoapSafeString(DaySpaTimeTable, "ClosingTime2");

							cdr.DaySpaTimeTable.add(tte);
						}

						SoapObject ClubServices = (SoapObject) clubDetailsResult.getProperty("ClubServices");
						for (i = 0; i < ClubServices.getPropertyCount(); i++) {

							// Services are plain text children read by position with
							// getPropertyAsString instead of the getSoapSafe readers, so they are
							// not trimmed.
							String srv = ClubServices.getPropertyAsString(i);
							cdr.ClubServices.add(srv);
						}

						result.result = cdr;
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends token, memberId and clubId, and returns the whole reply body as a SoapObject without
	 * mapping it. A body with no children still counts as a success.
	 */
	public VAISoapResult GetMemberWeekOverviewEx(Bundle getParam) {
		final String methodname = "GetMemberWeekOverviewEx";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getParam.getString("authenticatedToken"));
			request.addProperty("memberId", getParam.getString("memberId"));
			request.addProperty("clubId", getParam.getString("clubId"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			// Uses a 25000 ms timeout, half of the 50000 ms used by the other calls.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 25000);

			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					// result is the reply body itself, so its structure is whatever the service
					// sent.
					result.result = resultSOAP;
					result.isError = false;

				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends token, clubId and rootCategory and, like GetMemberWeekOverviewEx, returns the raw
	 * reply SoapObject. The transport is declared before the try so both catch blocks can reset
	 * it; it stays null if the failure happens before it is built.
	 */
	public VAISoapResult GetWeekOverviewEx(Bundle getParam) {
		final String methodname = "GetWeekOverviewEx";
		VAISoapResult result = new VAISoapResult();
		HttpTransportSE androidHttpTransport = null;
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getParam.getString("authenticatedToken"));
			request.addProperty("clubId", getParam.getString("clubId"));
			request.addProperty("rootCategory", getParam.getString("rootCategory"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			androidHttpTransport = new HttpTransportSE(URL, 50000);

			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// reset is called as soon as the exchange returns and again on each failure path, so
			// every exit after the transport exists calls reset at least once.
			androidHttpTransport.reset();
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					result.result = resultSOAP;
					result.isError = false;

				}
			}
		} catch (SocketTimeoutException E) {
			// A timeout is handled exactly like any other failure here; only
			// GetWeekOverviewByMemberEx treats it differently.
			result.errorDescr = E.getMessage();
			if (androidHttpTransport != null)
				androidHttpTransport.reset();
		} catch (Exception E) {
			result.errorDescr = E.getMessage();

			if (androidHttpTransport != null)
				androidHttpTransport.reset();
		}

		return result;
	}

	/**
	 * Member-specific counterpart of GetWeekOverviewEx that also sends memberId and returns the
	 * raw reply SoapObject. It may call itself once more. canRetry bounds the recursion because
	 * the retry passes false, so at most two requests are made per outside call.
	 */
	public VAISoapResult GetWeekOverviewByMemberEx(Bundle getParam, boolean canRetry) {
		final String methodname = "GetWeekOverviewByMemberEx";
		VAISoapResult result = new VAISoapResult();
		HttpTransportSE androidHttpTransport = null;
		result.isError = true;

		// Read outside the try. getString returns null for a missing key, and length() then throws
		// NullPointerException straight to the caller.
		String authToken = getParam.getString("authenticatedToken");
		// An empty token returns at once with authFirstMessage set and no network call, the same
		// signal a server authentication fault gives.
		if (authToken.length() <= 0) {
			result.authFirstMessage = true;
			return result;
		}

		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", authToken);
			request.addProperty("memberId", getParam.getString("memberId"));
			request.addProperty("clubId", getParam.getString("clubId"));
			request.addProperty("rootCategory", getParam.getString("rootCategory"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			androidHttpTransport = new HttpTransportSE(URL, 50000);
			// With debug on, ksoap2 keeps copies of the request and response text on the
			// transport.
			androidHttpTransport.debug = true;
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			androidHttpTransport.reset();
			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					// Unlike the other methods, this appends the fault text: a server-error text X
					// and a fault Y give "X- Y".
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server)
							+ "- " + flt.faultstring;
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					result.result = resultSOAP;
					result.isError = false;
				}
			}
		} catch (SocketTimeoutException E) {
			// Timeouts get a fixed Italian message (the server did not answer in time, try later)
			// instead of the exception text, and they are never retried.
			result.errorDescr = "Il Server non ha risposto nei tempi stabiliti: riprova piu tardi";
			if (androidHttpTransport != null)
				androidHttpTransport.reset();
		} catch (Exception E) {
			result.errorDescr = E.getMessage();

			// retry once when the server returned no response body
			if (canRetry) {
				// Matches on the exception message, so only a failure whose message contains that
				// phrase is retried. The retry's whole result, success or failure, replaces this
				// one.
				if (result.errorDescr != null && result.errorDescr.indexOf("No Response body exist") >= 0)
					result = GetWeekOverviewByMemberEx(getParam, false);
			}
			// Runs after any retry has returned. The retry creates and resets its own transport,
			// so this resets only the first one.
			if (androidHttpTransport != null)
				androidHttpTransport.reset();
		}

		return result;
	}

	/**
	 * Takes positional parameters: index 0 token, 1 first name, 2 last name, 3 birthday text, 4
	 * club id. An array shorter than five throws ArrayIndexOutOfBoundsException inside the try and
	 * ends in errorDescr. Returns a soapGetBodyAgeInfoResult with one item per record child and
	 * the service's error block.
	 */
	public VAISoapResult GetBodyAgeInfo(String[] getParam) {
		// The operation name starts in lowercase, so the reply element read below is
		// getBodyAgeInfoResult.
		final String methodname = "getBodyAgeInfo";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getParam[0]);
			request.addProperty("FirstName", getParam[1]);
			request.addProperty("LastName", getParam[2]);
			request.addProperty("birthday", getParam[3]);
			request.addProperty("ClubId", getParam[4]);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);

			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP.getPropertyCount() > 0) {

						soapGetBodyAgeInfoResult getResult = new soapGetBodyAgeInfoResult();
						SoapObject getBAMessage = (SoapObject) resultSOAP.getProperty(methodname + "Result");

						// Every child element of the result but the error element is cast to
						// SoapObject and mapped as one body-age item.
						for (int i = 0; i < getBAMessage.getPropertyCount(); i++) {
							SoapObject baInfoProperty = (SoapObject) getBAMessage.getProperty(i);
							// The error child is recognised by object identity with the element
							// returned for the name "error", so it is skipped instead of being
							// mapped as a record.
							if (getBAMessage.hasProperty("error") && baInfoProperty == getBAMessage.getProperty("error"))
								continue;

							soapIMemberBodyAgeItem ba = new soapIMemberBodyAgeItem();

							// Every record field goes through the getSoapSafe readers, so a
							// missing measurement reads as 0 and a missing date as the fallback
							// date, rather than failing the record.
							ba.PA_OID = this.getSoapSafeInt(baInfoProperty, "PA_OID");
							ba.FirstName = this.getSoapSafeString(baInfoProperty, "FirstName");
							ba.LastName = this.getSoapSafeString(baInfoProperty, "LastName");
							ba.birthday = this.getSoapSafeDate(baInfoProperty, "birthday");
							ba.ClubId = this.getSoapSafeString(baInfoProperty, "ClubId");
							ba.Gender = this.getSoapSafeString(baInfoProperty, "Gender");
							ba.Systolic = this.getSoapSafeFloat(baInfoProperty, "Systolic");
							ba.Diastolic = this.getSoapSafeFloat(baInfoProperty, "Diastolic");
							ba.Bicept_Strenght = this.getSoapSafeFloat(baInfoProperty, "Bicept_Strenght");
							ba.Crunch = this.getSoapSafeFloat(baInfoProperty, "Crunch");
							ba.Wall_Sit = this.getSoapSafeFloat(baInfoProperty, "Wall_Sit");
							ba.Sit_And_Reach = this.getSoapSafeFloat(baInfoProperty, "Sit_And_Reach");
							ba.VO2Max = this.getSoapSafeFloat(baInfoProperty, "VO2Max");
							ba.BMI = this.getSoapSafeFloat(baInfoProperty, "BMI");
							ba.Height = this.getSoapSafeFloat(baInfoProperty, "Height");
							ba.Weight = this.getSoapSafeFloat(baInfoProperty, "Weight");
							ba.BodyAge = this.getSoapSafeFloat(baInfoProperty, "BodyAge");
							ba.ObtainableAge = this.getSoapSafeFloat(baInfoProperty, "ObtainableAge");
							ba.BodyFat = this.getSoapSafeFloat(baInfoProperty, "BodyFat");
							ba.BodyWater = this.getSoapSafeFloat(baInfoProperty, "BodyWater");

							ba.CreationDate = this.getSoapSafeDate(baInfoProperty, "CreationDate");
							ba.LastModifyDate = this.getSoapSafeDate(baInfoProperty, "LastModifyDate");

							getResult.bodyAgeInfo.add(ba);
						}

						// The error block, if present, is copied into getResult.error. isError is
						// cleared below whatever errCode says, so callers read error.errCode to
						// learn of service-side errors.
						if ((getBAMessage != null) && (getBAMessage.hasProperty("error"))) {
							SoapObject getBAErrMessage = (SoapObject) getBAMessage.getProperty("error");
							getResult.error.errCode = this.getSoapSafeInt(getBAErrMessage, "errCode");
							getResult.error.errDescription = this.getSoapSafeString(getBAErrMessage, "errDescription");
						}

						result.result = getResult;
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends token and email and reads the member's ClubId. Success depends on the reply's error
	 * block: isError becomes false only when an error element is present with errCode 0. For
	 * example, errCode 0 gives success, 4 gives an error with authFirstMessage set, and a reply
	 * with no error element stays an error even when ClubId was read.
	 */
	public VAISoapResult GetMemberClubByEmail(Bundle getParam) {
		final String methodname = "getMemberClubByEmail";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getParam.getString("authenticatedToken"));
			request.addProperty("email", getParam.getString("email"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);

			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					// Checked by name, so a reply without the result element becomes a server
					// error before any cast is tried.
					if (resultSOAP.hasProperty(methodname + "Result")) {

						soapGetMemberClubByEmail getResult = new soapGetMemberClubByEmail();

						SoapObject rootMessage = (SoapObject) resultSOAP.getProperty(methodname + "Result");

						// When the element is absent, clubId keeps whatever value the new object
						// was created with.
						if ((rootMessage != null) && (rootMessage.hasProperty("ClubId"))) {
							getResult.clubId = this.getSoapSafeString(rootMessage, "ClubId");
						}

						if ((rootMessage != null) && (rootMessage.hasProperty("error"))) {
							SoapObject getErrMessage = (SoapObject) rootMessage.getProperty("error");
							getResult.error.errCode = this.getSoapSafeInt(getErrMessage, "errCode");
							getResult.error.errDescription = this.getSoapSafeString(getErrMessage, "errDescription");
							result.isError = (getResult.error.errCode != 0);
							// se token scaduto
							if (getResult.error.errCode == 4)
								result.authFirstMessage = true;

						}

						// Filled whether or not isError is set, so the caller can read the error
						// block on failure.
						result.result = getResult;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}

				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Fetches a full member record by email into soapCRMemberInfoByEmailResult. It uses the same
	 * error-block rule as GetMemberClubByEmail: isError clears only for an error element with
	 * errCode 0, and errCode 4 sets authFirstMessage.
	 */
	public VAISoapResult GetCRMemberInfoByEmail(Bundle getParam) {
		final String methodname = "getCRMemberInfoByEmail";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getParam.getString("authenticatedToken"));
			request.addProperty("email", getParam.getString("email"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);

			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP.hasProperty(methodname + "Result")) {

						soapCRMemberInfoByEmailResult getResult = new soapCRMemberInfoByEmailResult();
						SoapObject rootMessage = (SoapObject) resultSOAP.getProperty(methodname + "Result");

						if ((rootMessage != null) && (rootMessage.hasProperty("crMember"))) {
							// Each field is read by its exact element name. A name that does not
							// match the reply reads as absent and gets the reader's default
							// instead of raising an error.
							SoapObject MemberProperty = (SoapObject) rootMessage.getProperty("crMember");
							getResult.crMember.UID = this.getSoapSafeString(MemberProperty, "UID");
							getResult.crMember.First_Name = this.getSoapSafeString(MemberProperty, "First_Name");
							getResult.crMember.Second_Name = this.getSoapSafeString(MemberProperty, "Second_Name");
							getResult.crMember.NameComplete = this.getSoapSafeString(MemberProperty, "NameComplete");
							getResult.crMember.Address = this.getSoapSafeString(MemberProperty, "Address");
							// Parsed as int, so a value beyond int range such as "2147483648", or
							// one with non-digit characters, is logged and becomes 0.
							getResult.crMember.BarCode_Number = this.getSoapSafeInt(MemberProperty, "BarCode_Number");
							getResult.crMember.E_Mail_Address = this
									.getSoapSafeString(MemberProperty, "E_Mail_Address");
							getResult.crMember.Home_Phone = this.getSoapSafeString(MemberProperty, "Home_Phone");
							getResult.crMember.Cell_Beeper = this.getSoapSafeString(MemberProperty, "Cell_Beeper");
							getResult.crMember.Starting_Membership_Date = this.getSoapSafeDate(MemberProperty,
									"Starting_Membership_Date");
							getResult.crMember.Last_Entered__Date = this.getSoapSafeDate(MemberProperty,
									"Last_Entered__Date");
							getResult.crMember.Birthday = this.getSoapSafeDate(MemberProperty, "Birthday");
							getResult.crMember.Home_Club = this.getSoapSafeString(MemberProperty, "Home_Club");
							getResult.crMember.Home_Club_3Lett = this.getSoapSafeString(MemberProperty,
									"Home_Club_3Lett");
							getResult.crMember.VTrainerName = this.getSoapSafeString(MemberProperty, "VTrainerName");
							getResult.crMember.Gender = this.getSoapSafeString(MemberProperty, "Gender");
							getResult.crMember.SS_NUMBER = this.getSoapSafeString(MemberProperty, "SS_NUMBER");
							getResult.crMember.PREFERRED_COMMUNICATION = this.getSoapSafeString(MemberProperty,
									"PREFERRED_COMMUNICATION");
							getResult.crMember.ACCOUNT_NUMBER = this
									.getSoapSafeString(MemberProperty, "ACCOUNT_NUMBER");
							getResult.crMember.MEMBER_NUMBER = this
									.getSoapSafeString(MemberProperty, "MEMBER_NUMBER");
							getResult.crMember.CONTRACT_DATE = this
									.getSoapSafeDate(MemberProperty, "CONTRACT_DATE");
							getResult.crMember.LAST_ENTERED_TIME = this.getSoapSafeDate(MemberProperty,
									"LAST_ENTERED_TIME");
							getResult.crMember.MEMBERSHIP_TYPE = this.getSoapSafeString(MemberProperty,
									"MEMBERSHIP_TYPE");
							getResult.crMember.SALUTATION = this.getSoapSafeString(MemberProperty, "SALUTATION");
							getResult.crMember.ADDRESS_1 = this.getSoapSafeString(MemberProperty, "ADDRESS_1");
							getResult.crMember.ADDRESS_2 = this.getSoapSafeString(MemberProperty, "ADDRESS_2");
							getResult.crMember.City = this.getSoapSafeString(MemberProperty, "City");
							getResult.crMember.State = this.getSoapSafeString(MemberProperty, "State");
							getResult.crMember.ZIP_CODE = this.getSoapSafeString(MemberProperty, "ZIP_CODE");
							getResult.crMember.CONSULTANT = this.getSoapSafeString(MemberProperty, "CONSULTANT");
							getResult.crMember.WORK_PHONE = this.getSoapSafeString(MemberProperty, "WORK_PHONE");
							getResult.crMember.FIRST_JOIN_DATE = this.getSoapSafeDate(MemberProperty,
									"FIRST_JOIN_DATE");
							getResult.crMember.LENGTH_OF_MEMBERSHIP = this.getSoapSafeString(MemberProperty,
									"LENGTH_OF_MEMBERSHIP");
							getResult.crMember.RENEWAL_DATE = this.getSoapSafeDate(MemberProperty, "RENEWAL_DATE");
							getResult.crMember.DENY_ENTRY_ON_DATE = this.getSoapSafeDate(MemberProperty,
									"DENY_ENTRY_ON_DATE");
							getResult.crMember.ENTRIES_ALLOWED = this.getSoapSafeInt(MemberProperty,
									"ENTRIES_ALLOWED");

							getResult.crMember.ECM = this.getSoapSafeInt(MemberProperty, "ECM");
							getResult.crMember.ENTRIES_TO_DAT = this.getSoapSafeInt(MemberProperty, "ENTRIES_TO_DAT");
							getResult.crMember.SOURCE = this.getSoapSafeString(MemberProperty, "SOURCE");
							getResult.crMember.MISC_COMBO = this.getSoapSafeString(MemberProperty, "MISC_COMBO");
							getResult.crMember.MISC = this.getSoapSafeString(MemberProperty, "MISC");
							getResult.crMember.FREEZE_STARTING_DATE = this.getSoapSafeDate(MemberProperty,
									"FREEZE_STARTING_DATE");
							getResult.crMember.FREEZE_ENDING_DATE = this.getSoapSafeDate(MemberProperty,
									"FREEZE_ENDING_DATE");
							// The fee is parsed as float; text that Float.parseFloat rejects
							// becomes 0.
							getResult.crMember.FREEZE_FEE = this.getSoapSafeFloat(MemberProperty, "FREEZE_FEE");
							getResult.crMember.FREEZE_DAYS = this.getSoapSafeInt(MemberProperty, "FREEZE_DAYS");
							getResult.crMember.MEMBER_COMMENT = this.getSoapSafeString(MemberProperty,
									"MEMBER_COMMENT");
							getResult.crMember.FORM_EXPIRY_DATE = this.getSoapSafeDate(MemberProperty,
									"FORM_EXPIRY_DATE");
							// These summary fields are kept as text, trimmed but otherwise as
							// sent.
							getResult.crMember.Bilancio = this.getSoapSafeString(MemberProperty, "Bilancio");
							getResult.crMember.BilancioAttualeSommario = this.getSoapSafeString(MemberProperty,
									"BilancioAttualeSommario");
							getResult.crMember.DaPagareSommario = this.getSoapSafeString(MemberProperty,
									"DaPagareSommario");
							getResult.crMember.ImportFatturazioneSommario = this.getSoapSafeString(MemberProperty,
									"ImportFatturazioneSommario");
							getResult.crMember.BillingCyclesRemaining = this.getSoapSafeString(MemberProperty,
									"BillingCyclesRemaining");
							getResult.crMember.FD_COMMENT_TEXT = this.getSoapSafeString(MemberProperty,
									"FD_COMMENT_TEXT");
							getResult.crMember.COMMENT_DATE = this.getSoapSafeDate(MemberProperty, "COMMENT_DATE");
							getResult.crMember.Usage = this.getSoapSafeFloat(MemberProperty, "Usage");
							getResult.crMember.VPack = this.getSoapSafeBoolean(MemberProperty, "VPack");
							getResult.crMember.IsDrop = this.getSoapSafeBoolean(MemberProperty, "IsDrop");
							getResult.crMember.IsFreezed = this.getSoapSafeBoolean(MemberProperty, "IsFreezed");
							getResult.crMember.DataAcqVpack = this.getSoapSafeDate(MemberProperty, "DataAcqVpack");
							getResult.crMember.CheckAndGo = this.getSoapSafeBoolean(MemberProperty, "CheckAndGo");
							getResult.crMember.CheckAndGoExpress = this.getSoapSafeBoolean(MemberProperty,
									"CheckAndGoExpress");
							getResult.crMember.BodyAge = this.getSoapSafeBoolean(MemberProperty, "BodyAge");
							getResult.crMember.BodyAge_StaffName = this.getSoapSafeString(MemberProperty,
									"BodyAge_StaffName");
							getResult.crMember.StatoCorrente = this.getSoapSafeInt(MemberProperty, "StatoCorrente");
							getResult.crMember.RetentionEntries = this.getSoapSafeInt(MemberProperty,
									"RetentionEntries");

						}

						// Same error-block handling as GetMemberClubByEmail, including errCode 4
						// setting authFirstMessage.
						if ((rootMessage != null) && (rootMessage.hasProperty("error"))) {
							SoapObject getErrMessage = (SoapObject) rootMessage.getProperty("error");
							getResult.error.errCode = this.getSoapSafeInt(getErrMessage, "errCode");
							getResult.error.errDescription = this.getSoapSafeString(getErrMessage, "errDescription");
							result.isError = (getResult.error.errCode != 0);
							// se token scaduto
							if (getResult.error.errCode == 4)
								result.authFirstMessage = true;

						}
						result.result = getResult;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}

				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends token and Id. Success requires a deleteMyTrainingResult element, whatever its value,
	 * and its trimmed text becomes result.
	 */
	public VAISoapResult DeleteMyTraining(Bundle getClubParam) {
		final String methodname = "deleteMyTraining";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getClubParam.getString("authenticatedToken"));
			request.addProperty("Id", getClubParam.getString("Id"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);

			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP.hasProperty(methodname + "Result")) {

						result.result = this.getSoapSafeString(resultSOAP, methodname + "Result");
						result.isError = false;

					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}

				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends seven text parameters taken from the Bundle (token, email, quando, clubId,
	 * valutazione, durata, note) and returns the trimmed WriteMyTrainingResult text.
	 */
	public VAISoapResult WriteMyTraining(Bundle getClubParam) {
		final String methodname = "WriteMyTraining";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);

			request.addProperty("authenticatedToken", getClubParam.getString("authenticatedToken"));
			request.addProperty("email", getClubParam.getString("email"));
			request.addProperty("quando", getClubParam.getString("quando"));
			request.addProperty("clubId", getClubParam.getString("clubId"));
			request.addProperty("valutazione", getClubParam.getString("valutazione"));
			request.addProperty("durata", getClubParam.getString("durata"));
			request.addProperty("note", getClubParam.getString("note"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);

			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP.hasProperty(methodname + "Result")) {

						result.result = this.getSoapSafeString(resultSOAP, methodname + "Result");
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}

			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends the same fields as WriteMyTraining plus a nested workouts list built from the Bundle's
	 * Serializable "workouts" entry, and returns the trimmed WriteMyTrainingAndWorkoutsResult
	 * text.
	 */
	public VAISoapResult WriteMyTrainingAndWorkouts(Bundle writeParam) {
		final String methodname = "WriteMyTrainingAndWorkouts";
		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);

			request.addProperty("authenticatedToken", writeParam.getString("authenticatedToken"));
			request.addProperty("email", writeParam.getString("email"));
			request.addProperty("quando", writeParam.getString("quando"));
			// Read from the Bundle key clubId but sent as the lowercase parameter clubid.
			request.addProperty("clubid", writeParam.getString("clubId"));
			request.addProperty("valutazione", writeParam.getString("valutazione"));
			request.addProperty("durata", writeParam.getString("durata"));
			request.addProperty("note", writeParam.getString("note"));

			// Container for the workout elements. Each workout is added under the repeated
			// property name MyTrainingWorkout, so the elements follow the order of woItems.
			SoapObject soapWorkouts = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			// The cast is unchecked because the Bundle only records a Serializable. A missing key
			// gives null, which makes size() throw inside the try.
			@SuppressWarnings("unchecked")
			List<soapWorkoutItem> woItems = (List<soapWorkoutItem>) writeParam.getSerializable("workouts");

			for (int i = 0; i < woItems.size(); i++) {
				SoapObject sopaMyTrainingWorkout = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
				// Each item's five fields become one element each in its workout element; for
				// example, an item with durata 30 adds a Durata element holding 30.
				sopaMyTrainingWorkout.addProperty("MyWorkoutId", woItems.get(i).workoutId);
				sopaMyTrainingWorkout.addProperty("MyTrainingId", woItems.get(i).trainindId);
				sopaMyTrainingWorkout.addProperty("WorkoutTypeId", woItems.get(i).workoutTypeId);
				sopaMyTrainingWorkout.addProperty("Durata", woItems.get(i).durata);
				sopaMyTrainingWorkout.addProperty("Calorie", woItems.get(i).calorie);

				soapWorkouts.addProperty("MyTrainingWorkout", sopaMyTrainingWorkout);
			}

			// Added through PropertyInfo so the container is given the name workouts and the
			// SoapObject type explicitly.
			PropertyInfo woParoInfo = new PropertyInfo();
			woParoInfo.setName("workouts");
			woParoInfo.setValue(soapWorkouts);
			woParoInfo.setType(soapWorkouts.getClass());
			request.addProperty(woParoInfo);

			// SOAP 1.1 envelope, unlike the 1.2 envelopes in every other method; the action is
			// still NAMESPACE plus the operation name.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);

			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				// A fault without the authentication text sets nothing here, so the caller gets
				// isError true with an empty errorDescr.
				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;
					if (resultSOAP.hasProperty(methodname + "Result")) {

						result.result = this.getSoapSafeString(resultSOAP, methodname + "Result");
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}

			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends token, email and nrecords as text, and returns a List<soapMyTrainingItem> in reply
	 * order, each item holding its nested workouts.
	 */
	public VAISoapResult GetMyTrainings(Bundle getClubParam) {
		final String methodname = "getMyTrainings";

		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getClubParam.getString("authenticatedToken"));
			request.addProperty("email", getClubParam.getString("email"));
			request.addProperty("nrecords", getClubParam.getString("nrecords"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			envelope.implicitTypes = true;
			envelope.setAddAdornments(false);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;

					if (resultSOAP.getPropertyCount() > 0) {
						SoapObject getTrainingssMessage = (SoapObject) resultSOAP.getProperty(methodname
								+ "Result");

						List<soapMyTrainingItem> getResult = new ArrayList<soapMyTrainingItem>();

						// A null result element leaves the list empty, and the call still counts
						// as a success.
						if (getTrainingssMessage != null) {
							// The trainings element must exist inside the result, since
							// getProperty throws on a missing name and the catch then reports the
							// call as failed.
							SoapObject soTrainings = (SoapObject) getTrainingssMessage.getProperty("trainings");

							for (int i = 0; i < soTrainings.getPropertyCount(); i++) {
								SoapObject TrainingInfo = (SoapObject) soTrainings.getProperty(i);

								soapMyTrainingItem mt = new soapMyTrainingItem();
								mt.clubId = getSoapSafeString(TrainingInfo, "ClubId");
								mt.totDurata = getSoapSafeInt(TrainingInfo, "totDurata");
								mt.totCalorie = getSoapSafeInt(TrainingInfo, "totCalorie");
								mt.valutazione = getSoapSafeInt(TrainingInfo, "valutazione");
								mt.id = getSoapSafeInt(TrainingInfo, "Id");
								mt.note = getSoapSafeString(TrainingInfo, "note");
								// Read as a Calendar. A parse failure keeps the current time,
								// while an absent element gives the fixed fallback date.
								mt.quando = getSoapSafeCalendar(TrainingInfo, "Quando");
								mt.peso = getSoapSafeInt(TrainingInfo, "Peso");
								mt.sincronizzato = getSoapSafeBoolean(TrainingInfo, "Sincronizzato");

								// Each training carries its own workouts element, whose children
								// become soapWorkoutItem entries on that training.
								SoapObject soWorkouts = (SoapObject) TrainingInfo.getProperty("workouts");

								for (int w = 0; w < soWorkouts.getPropertyCount(); w++) {
									SoapObject singelWO = (SoapObject) soWorkouts.getProperty(w);
									soapWorkoutItem woItem = new soapWorkoutItem();

									// These names differ from those WriteMyTrainingAndWorkouts
									// sends; for example, workoutId is read here but MyWorkoutId
									// is written there.
									woItem.trainindId = getSoapSafeInt(singelWO, "trainindId");
									woItem.workoutId = getSoapSafeInt(singelWO, "workoutId");
									woItem.workoutTypeId = getSoapSafeInt(singelWO, "workoutTypeId");
									woItem.durata = getSoapSafeInt(singelWO, "durata");
									woItem.calorie = getSoapSafeInt(singelWO, "calorie");

									mt.workouts.add(woItem);
								}

								getResult.add(mt);
							}
						}
						result.result = getResult;
						result.isError = false;

					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}

				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Returns the workout types as soapWorkoutTypeItem id/name pairs, one per child of the result
	 * element. The envelope sets only dotNet and leaves implicitTypes and adornments at their
	 * ksoap2 defaults, as SetMyWeight, GetMyWeight and GetMemberImage also do.
	 */
	public VAISoapResult GetMyTrainingWorkoutType(Bundle getClubParam) {
		final String methodname = "getMyTrainingWorkoutType";

		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getClubParam.getString("authenticatedToken"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;

					if (resultSOAP.getPropertyCount() > 0) {
						List<soapWorkoutTypeItem> getResult = new ArrayList<soapWorkoutTypeItem>();
						SoapObject getWotMessage = (SoapObject) resultSOAP.getProperty(methodname + "Result");

						for (int i = 0; i < getWotMessage.getPropertyCount(); i++) {
							SoapObject woType = (SoapObject) getWotMessage.getProperty(i);

							soapWorkoutTypeItem woItem = new soapWorkoutTypeItem();
							woItem.workoutTypeId = getSoapSafeInt(woType, "workoutTypeId");
							woItem.workoutName = getSoapSafeString(woType, "workoutName");

							getResult.add(woItem);
						}

						result.result = getResult;
						result.isError = false;

					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}

				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends the weight text exactly as stored in the Bundle and returns the trimmed
	 * SetMyWeightResult text.
	 */
	public VAISoapResult SetMyWeight(Bundle getWeightParam) {
		final String methodname = "SetMyWeight";

		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getWeightParam.getString("authenticatedToken"));
			request.addProperty("email", getWeightParam.getString("email"));
			request.addProperty("weight", getWeightParam.getString("weight"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;

					if (resultSOAP.hasProperty(methodname + "Result")) {
						result.result = this.getSoapSafeString(resultSOAP, methodname + "Result");
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Returns the weight as an Integer boxed into result. A non-integer reply such as "72.5" is
	 * logged and becomes 0, while the call still counts as a success.
	 */
	public VAISoapResult GetMyWeight(Bundle getWeightParam) {
		final String methodname = "GetMyWeight";

		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			request.addProperty("authenticatedToken", getWeightParam.getString("authenticatedToken"));
			request.addProperty("email", getWeightParam.getString("email"));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.setOutputSoapObject(request);
			envelope.dotNet = true;
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
			String SOAP_ACTION = NAMESPACE + methodname;
			androidHttpTransport.call(SOAP_ACTION, envelope);

			if (envelope.bodyIn instanceof SoapFault) {
				SoapFault flt = (SoapFault) envelope.bodyIn;

				if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
					result.authFirstMessage = true;
				} else {
					result.errorDescr = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
				}
			} else {
				if (envelope.bodyIn == null) {
					result.errorDescr = vaiApplication.getContext().getResources()
							.getString(R.string.str_err_server);
				} else {
					SoapObject resultSOAP = (SoapObject) envelope.bodyIn;

					if (resultSOAP.hasProperty(methodname + "Result")) {
						result.result = this.getSoapSafeInt(resultSOAP, methodname + "Result");
						result.isError = false;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				}
			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Sends token and MemberNumber and returns the bytes decoded from the Base64 text of
	 * getMemberImageResult.
	 */
	public VAISoapResult GetMemberImage(Bundle getWeightParam) {
		final String methodname = "getMemberImage";

		VAISoapResult result = new VAISoapResult();
		result.isError = true;
		try {

			SoapObject request = new SoapObject(VAIWebServicesProxy.NAMESPACE, methodname);
			String memberNumber = getWeightParam.getString("memberNumber");
			// An empty member number returns before any request, with a fixed Italian message
			// saying the member number was not given. A missing key gives null, and length() then
			// throws inside the try, so errorDescr holds that exception's message.
			if (memberNumber.length() <= 0) {
				result.errorDescr = "Member Number non specificato";
			} else {
				request.addProperty("authenticatedToken", getWeightParam.getString("authenticatedToken"));
				request.addProperty("MemberNumber", memberNumber);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				envelope.setOutputSoapObject(request);
				envelope.dotNet = true;

				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 50000);
				String SOAP_ACTION = NAMESPACE + methodname;
				androidHttpTransport.call(SOAP_ACTION, envelope);

				if (envelope.bodyIn instanceof SoapFault) {
					SoapFault flt = (SoapFault) envelope.bodyIn;

					if (flt.faultstring.indexOf("AuthenitcateUser") >= 0) {
						result.authFirstMessage = true;
					} else {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					}
				} else {
					if (envelope.bodyIn == null) {
						result.errorDescr = vaiApplication.getContext().getResources()
								.getString(R.string.str_err_server);
					} else {
						SoapObject resultSOAP = (SoapObject) envelope.bodyIn;

						if (resultSOAP.hasProperty(methodname + "Result")) {
							// getSoapSafeByte returns null when decoding throws, so a success can
							// carry a null result.
							result.result = getSoapSafeByte(resultSOAP, methodname + "Result");
							result.isError = false;
						} else {
							result.errorDescr = vaiApplication.getContext().getResources()
									.getString(R.string.str_err_server);
						}
					}
				}

			}
		} catch (Exception E) {
			result.errorDescr = E.getMessage();
		}

		return result;
	}

	/**
	 * Makes no request: it only maps the given booking-summary element into a soapBookingSummaryEx
	 * field by field. Any missing field takes the default of the reader used for it.
	 */
	public soapBookingSummaryEx copyBookingSummaryInfo(SoapObject BookSummary) {
		soapBookingSummaryEx bs = new soapBookingSummaryEx();

		bs.BookingSummaryId = getSoapSafeString(BookSummary, "BookingSummaryId");
		bs.GroupBookingId = getSoapSafeString(BookSummary, "GroupBookingId");
		bs.GroupBookingWaitingLisIndex = getSoapSafeInt(BookSummary, "GroupBookingWaitingLisIndex");
		bs.BookingName = getSoapSafeString(BookSummary, "BookingName");
		bs.LocationName = getSoapSafeString(BookSummary, "LocationName");
		bs.AreaId = getSoapSafeString(BookSummary, "AreaId");
		bs.AreaName = getSoapSafeString(BookSummary, "AreaName");
		bs.ActivityTypeId = getSoapSafeString(BookSummary, "ActivityTypeId");
		bs.BookedSpaces = getSoapSafeInt(BookSummary, "BookedSpaces");
		bs.MaxSpaces = getSoapSafeInt(BookSummary, "MaxSpaces");
		bs.DurationInMins = getSoapSafeInt(BookSummary, "DurationInMins");
		// Read as a Calendar; unparseable text gives the current time, and an absent element gives
		// the fixed fallback date.
		bs.StartDateTime = getSoapSafeCalendar(BookSummary, "StartDateTime");
		bs.Instructor = getSoapSafeString(BookSummary, "Instructor");
		bs.SourceCatergory = getSoapSafeString(BookSummary, "SourceCatergory");
		bs.bookingClassType = getSoapSafeString(BookSummary, "bookingClassType");
		bs.WaitingListCount = getSoapSafeInt(BookSummary, "WaitingListCount");
		bs.BookingMessage = getSoapSafeString(BookSummary, "BookingMessage");

		return bs;

	}

	/**
	 * Returns the trimmed text of the named child. An absent child yields the fallback "", and a
	 * caught exception also yields "" after logging.
	 */
	protected String getSoapSafeString(SoapObject soapObj, String itemName) {
		String result = "";
		try {
			result = soapObj.getPropertySafelyAsString(itemName, "").trim();
		} catch (Exception e) {
			Log.e("VAIWebServicesProxy.getSoapSafeString", e.getMessage());
		}
		return result;
	}

	/**
	 * An absent child parses the fallback "0.0". Text that Double.parseDouble rejects, such as
	 * "12,5", is logged and gives 0.
	 */
	protected double getSoapSafeDouble(SoapObject soapObj, String itemName) {
		double result = 0;
		try {
			result = Double.parseDouble(soapObj.getPropertySafelyAsString(itemName, "0.0"));
		} catch (Exception e) {
			Log.e("VAIWebServicesProxy.getSoapSafeDouble", e.getMessage());
		}
		return result;
	}

	/**
	 * Same rules as getSoapSafeDouble, but parsed at float precision.
	 */
	protected float getSoapSafeFloat(SoapObject soapObj, String itemName) {
		float result = 0;
		try {
			result = Float.parseFloat(soapObj.getPropertySafelyAsString(itemName, "0.0"));
		} catch (Exception e) {
			Log.e("VAIWebServicesProxy.getSoapSafeFloat", e.getMessage());
		}
		return result;
	}

	/**
	 * An absent child parses the fallback "0". Text that Integer.parseInt rejects, such as "3.0"
	 * or "3000000000", is logged and gives 0.
	 */
	protected int getSoapSafeInt(SoapObject soapObj, String itemName) {
		int result = 0;
		try {
			result = Integer.parseInt(soapObj.getPropertySafelyAsString(itemName, "0"));
		} catch (Exception e) {
			Log.e("VAIWebServicesProxy.getSoapSafeInt", e.getMessage());
		}
		return result;
	}

	/**
	 * Boolean.parseBoolean never throws, so this catch only guards the property lookup.
	 */
	protected boolean getSoapSafeBoolean(SoapObject soapObj, String itemName) {
		boolean result = false;
		try {
			result = Boolean.parseBoolean(soapObj.getPropertySafelyAsString(itemName, "false"));
		} catch (Exception e) {
			Log.e("VAIWebServicesProxy.getSoapSafeBoolean", e.getMessage());
		}
		return result;
	}

	protected Date getSoapSafeDate(SoapObject soapObj, String itemName) {
		// Starts as the current time, so a failed parse returns the current time rather than null.
		Date result = new Date();
		try {
			// A new formatter is built on each call, so no SimpleDateFormat instance is shared. It
			// uses the default time zone, and parse ignores trailing text such as fractional
			// seconds or a zone offset, so such a time is taken as local.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			// The fallback text for an absent element parses to a fixed early date, so absent and
			// unparseable values give different results.
			result = df.parse(soapObj.getPropertySafelyAsString(itemName, "0001-01-01T00:00:00"));
		} catch (Exception e) {
			Log.e("VAIWebServicesProxy.getSoapSafeDate", e.getMessage());
		}
		return result;
	}

	/**
	 * Same parsing as getSoapSafeDate, but into the Calendar from Calendar.getInstance, which
	 * keeps the current time when parsing fails.
	 */
	protected Calendar getSoapSafeCalendar(SoapObject soapObj, String itemName) {
		Calendar result = Calendar.getInstance();
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			result.setTime(df.parse(soapObj.getPropertySafelyAsString(itemName, "0001-01-01T00:00:00")));
		} catch (Exception e) {
			Log.e("VAIWebServicesProxy.getSoapSafeCalendar", e.getMessage());
		}
		return result;
	}

	/**
	 * Formats in the same pattern the readers parse, in the default time zone and without
	 * milliseconds or a zone offset.
	 */
	public static String getSoapDateToString(Date data) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return df.format(data);
	}

	/**
	 * Decodes the child's Base64 text with the kobjects decoder. An absent child falls back to the
	 * text "0", and any exception returns null after logging.
	 */
	public static byte[] getSoapSafeByte(SoapObject soapObj, String itemName) {
		byte[] result = null;
		try {
			result = Base64.decode(soapObj.getPropertySafelyAsString(itemName, "0"));
		} catch (Exception e) {
			Log.e("VAIWebServicesProxy.getSoapSafeByte", e.getMessage());
		}
		return result;
	}
}
