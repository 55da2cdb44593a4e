/*
 * Holds the app-wide member session, club list and booking caches that all activities share, and
 * saves them across restarts. Login data flows from the web service proxy into these fields, and
 * saveLastUserAuth writes them to SharedPreferences under MeUtility.lastAuthFileName;
 * loadLastUserAuth reads them back on the next start. Booking weeks are parsed from SOAP replies
 * into lists stamped with a time. The is…Expired methods compare those stamps with cacheAliveMins
 * to decide when to fetch again, and the select… methods fill a BookingListAdapter from the cached
 * lists. Activities register themselves in public fields so the results of network calls can
 * refresh their screens.
 */
package it.solbetra.solbetra;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import it.solbetra.solbetra.upgrade.UpgradeHelper;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.clubsList;
import it.solbetra.solbetra.webservices.soapBookingSummaryEx;
import it.solbetra.solbetra.webservices.soapCRMemberInfoByEmailResult;
import it.solbetra.solbetra.webservices.soapClubSummary;
import it.solbetra.solbetra.webservices.soapMemberLoginResult;
import it.solbetra.solbetra.webservices.soapMyTrainingItem;
import it.solbetra.solbetra.webservices.soapWorkoutTypeItem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class vaiApplication extends Application {

	private String rssFeedVirgin = "http://www.gymapp.example/feeds/Avvisi_Sales";
	private String rssFeedClub = "http://www.gymapp.example/feeds/Avvisi_BOL";
	private String fileInfoClub = "infoClub.xml";
	private Boolean feedLoaded = false;
	private Date scadenzaAbbonamento, scadenzaCertificato;
	private Integer peso = 0;
	private String nome, clubId, nomeMyClub;
	public Boolean updatingAsncTrainings = false;//Trainings for a specific club
	public int MyTrainingsItems = 100;	
	
	/**
	 * Each of these stays null while its activity is not registered, and every method here checks
	 * for null before calling into one.
	 */
	public actOrarioCorsi myOrarioCorsiAct = null;
	public actMyVirgin myVirginAct = null;
	public actVirginActiverRss myVirginRssAct = null;
	public MainActivity mainActivity = null;
	public actMyTrainingDetails actTrainingDetails = null;
	
	/**
	 * isLogged is saved and restored with the other login data, while isLoggedVerified is set true
	 * only by a successful tryToLogin in the current process.
	 */
	public boolean isLogged = false, isLoggedVerified = false;
	public clubsList _clubList = new clubsList();
			
	/**
	 * Records which list the adapter last showed: selectMyBooking sets it to true and
	 * selectBookingData sets it to false.
	 */
	protected boolean showMyReservation = false;
		  
	public boolean validUserData = false;
 	private String authToken = "";
	/**
	 * setAuthToken sets this to 110 minutes after the token is stored, and isAuthTokenValid
	 * compares the current time against it.
	 */
	protected Calendar authTokenExpire = MeUtility.getNullCalendar();// Scadenza del token
	/**
	 * These defaults only last until loadLastUserAuth runs, which overwrites both fields with the
	 * saved values, or with "" when no value was saved.
	 */
	private String clubIdSelected = "BOL";
	private String clubDescrSelected = "Bologna Casalecchio";
	protected Calendar _lastLoginDate = MeUtility.getNullCalendar();
	
	/**
	 * Cleared by resetBookingData and selectBookingData and patched by
	 * resetBookingGroupBookingItem; getBookingDataSelected hands out this live list, not a copy.
	 */
	protected  List<soapBookingSummaryEx> BookingDataSelected;
	protected  Calendar bookingDataTime , bookingDateTimeSelected;
	protected  List<soapBookingSummaryEx> bookingData, myBookingData;
	protected Calendar myBookingDataTime;
	public Calendar MytrainingsTime;
	public List<soapMyTrainingItem> Mytrainings; //Cached tranings
	public List<soapWorkoutTypeItem> Workouts; //Cached workout types
	public boolean networkCallBusy;
	
	/**
	 * Every cache timestamp starts one day in the past, so the first expiry check sees about 1440
	 * elapsed minutes, which is at least cacheAliveMins (30), and reports the cache as expired.
	 * The clones give each field its own Calendar, because selectBookingData changes
	 * bookingDateTimeSelected in place with setTime; a shared instance would silently move the
	 * other timestamps too.
	 */
	public vaiApplication() {
		
		Calendar dataExpired = Calendar.getInstance();
		dataExpired.add(Calendar.DAY_OF_MONTH, -1);
		
		this.BookingDataSelected = new ArrayList<soapBookingSummaryEx>();
		this.myBookingData = new ArrayList<soapBookingSummaryEx>();
		this.bookingData  = new ArrayList<soapBookingSummaryEx>();
		this.Mytrainings = new ArrayList<soapMyTrainingItem>();
		this.Workouts = new ArrayList<soapWorkoutTypeItem>(); 
		
		this.bookingDataTime = dataExpired;
		this.bookingDateTimeSelected = (Calendar) dataExpired.clone();
		this.myBookingDataTime = (Calendar) dataExpired.clone();
		this.MytrainingsTime = (Calendar) dataExpired.clone();
		
	}
	
	/**
	 * The club list is expired once the current time is strictly after the expiry that clubsList
	 * keeps itself.
	 */
	public boolean isClubListExpired(){
		if (MeUtility.getCalendarNow().after(this._clubList.clubListCacheExp))
			return true;
		else
			return false;
	}

	public List<soapClubSummary> getClubsList() {
		return this._clubList.getItems();
	}

	public void setClubsList(List<soapClubSummary> value) {
		// mContext is set only in onCreate, so this must not run before the Application is
		// created.
		this._clubList.setItems(value,mContext);			
	}
		
	public int findClubPosition(String clubId) {
		return this._clubList.findClubPosition(clubId);
	}
	
	/**
	 * Scans the club list in order and returns the first club whose ClubId matches exactly, or
	 * null when none does, including when the list is empty.
	 */
	public soapClubSummary getClubInfo(String clubId) 
	{
		int i = 0;
		soapClubSummary result = null;
		while (i < this.getClubsList().size())
		{
			if (this.getClubsList().get(i).ClubId.compareTo(clubId) == 0)
			{
				result =  this.getClubsList().get(i);
				break;
			}
			
			i++;
		}
				
		return result;
	}
	
	public Integer getPeso() {
		return peso;
	}
	
	public Calendar getLastLoginDate() {
		return this._lastLoginDate;
	}
	
	/**
	 * Writes the new value to the preferences right away, so it persists even if saveLastUserAuth
	 * is never called afterwards.
	 */
	public void setPeso(Integer new_peso) {
		this.peso = new_peso;
			
		SharedPreferences settings = getSharedPreferences(MeUtility.lastAuthFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("peso", this.peso);
		editor.commit();	    
	}
	
	public String getFileInfoClub() {
		return fileInfoClub;
	}
	
	public void setFileInfoClub(String fileInfoClub) {
		this.fileInfoClub = fileInfoClub;
	}

	public Boolean getFeedLoaded() {
		return feedLoaded;
	}
	
	public void setFeedLoaded(Boolean feedLoaded) {
		this.feedLoaded = feedLoaded;
	}
	
	public String getNomeMyClub() {
		return this.nomeMyClub;
	}
	public void setNomeMyClub(String value) {
		this.nomeMyClub = value;
	}
	
	public Date getScadenzaAbbonamento() {
		return this.scadenzaAbbonamento;
	}
	
	public void setScadenzaAbbonamento(Date value) {
		this.scadenzaAbbonamento = value;
	}
	
	public Date getScadenzaCertificato() {
		return this.scadenzaCertificato;
	}
	
	public void setScadenzaCertificato(Date value) {
		this.scadenzaCertificato = value;
	}
		
	public String getEmail() {
		return this.email;
	}
	public void setEmail(String value) {
		this.email = value;
	}
	
	public String getPassword() {
		return this.psw;
	}
	public void setPassword(String value) {
		this.psw = value;
	}

	public String getMemberUid() {
		return this.memberUid;
	}
	public void setMemberUid(String value) {
		this.memberUid = value;
	}

	public String getMemberNumber() {
		return this._memberNumber;
	}
	public void setMemberNumber(String newMemberNumber) {
		this._memberNumber = newMemberNumber;
	}
	
	public String getClubId() {
		return this.clubId;	
	}
	public void setClubId(String value) {
		this.clubId =  value;
	}
	
	public String getNomeUtente() {
		return this.nome;
	}

	public void setNomeUtente(String value) {
		this.nome = value;
	}
	
	public String getClubDescrSelected() {
		return this.clubDescrSelected;
	}

	public String getClubIdSelected() {
		return this.clubIdSelected;	
	}
	/**
	 * Looks the new club up in the current club list, so the list must be loaded first. An unknown
	 * id still becomes the selection, but the club feed becomes null and the description becomes
	 * empty.
	 */
	public void setClubIdSelected(String value) {
		this.clubIdSelected = value;

		soapClubSummary myClubInfo = this.getClubInfo(value);
		
		if (myClubInfo != null)
		{
			this.rssFeedClub = myClubInfo.NewsFeedURL;
			this.clubDescrSelected = myClubInfo.Name;
		}
		else 
		{
			this.rssFeedClub = null;
			this.clubDescrSelected = "";
		}					
	}
	public void setClubIdSelectedToMyClub() {
		// Choosing a club other than the one already selected marks the booking cache as stale, so
		// the next isBookingDataExpired call returns true and the home club's week is fetched
		// instead of reusing another club's schedule.
		if (this.clubIdSelected.compareTo(this.clubId) != 0 )
			this.bookingDataTime = MeUtility.getNullCalendar();		
		this.setClubIdSelected(this.clubId);
	}
		
	public String getAuthToken() {
		return this.authToken;	
	}
	/**
	 * Each new token restarts the 110-minute validity window from now. For example, a token set at
	 * 10:00 is still valid at 11:50 and invalid at 11:51.
	 */
	public void setAuthToken(String value) {
		this.authToken =  value;			
		this.authTokenExpire = Calendar.getInstance();
		this.authTokenExpire.add(Calendar.MINUTE, 110);
	}
	/**
	 * Valid means a non-empty token with dashes at indexes 8, 13, 18 and 23, which is the layout
	 * of a dashed GUID, and a current time that has not passed authTokenExpire. The comparison
	 * uses <=, so the exact expiry instant still counts as valid.
	 */
	public boolean isAuthTokenValid() {
		
		if ( this.authToken.length() > 0)
			if ( (this.authToken.charAt(8) == '-') && (this.authToken.charAt(13) == '-')
				&& (this.authToken.charAt(18) == '-') && (this.authToken.charAt(23) == '-'))
				{
					Calendar now = Calendar.getInstance();
							
					if (now.compareTo(this.authTokenExpire) <= 0)
						return true;
				}
		
		return false;
	}

	
	
	//RSS ###################################################
	public String getRssFeedVirgin() {
		return rssFeedVirgin;
	}
	public void setRssFeedVirgin(String rssFeedVirgin) {
		this.rssFeedVirgin = rssFeedVirgin;
	}
	public String getRssFeedClub() {
		return rssFeedClub;
	}
	public void setRssFeedClub(String rssFeedClub) {
		this.rssFeedClub = rssFeedClub;
	}
	
	
	//Prenotazioni ###################################################
	public boolean setMyBookingData(SoapObject value)
	{
		// The list is cleared before parsing, and the timestamp below is refreshed even when
		// parsing throws. A failed reply therefore leaves an empty or partly filled list that
		// isMyBookingDataExpired treats as fresh for cacheAliveMins.
		boolean result = false;
		this.myBookingData.clear();
		
		try {				    
		    // Each child of this property is one booking summary, and the proxy converts it into a
		    // soapBookingSummaryEx.
		    final SoapObject getWeekMessage = (SoapObject)value.getProperty("GetMemberWeekOverviewExResult");
		   
		    VAIWebServicesProxy proxy = new VAIWebServicesProxy();
		    
		    for (int i = 0; i < getWeekMessage.getPropertyCount() ; i++)
			    {
			    	final SoapObject BookSummary = (SoapObject) getWeekMessage.getProperty(i);
			    	
			    	soapBookingSummaryEx bs = proxy.copyBookingSummaryInfo(BookSummary);
			    	this.myBookingData.add(bs);
			    }
		    result = true;
		 }
		 catch ( Exception e)
		 {
			 Log.e("setBookingMyData",e.getMessage());
		 }		

		this.myBookingDataTime = Calendar.getInstance();
		
		return result;
	}
	
	/**
	 * Replaces the adapter's contents with the cached member bookings; showMyReservation becomes
	 * true even when the copy fails partway.
	 */
	public boolean selectMyBooking(BookingListAdapter adapter)
	{
		boolean result = false;
				
		try {				 
			adapter.clear();
			
		    for (int i = 0; i < this.myBookingData.size(); i++)
		    	adapter.add(this.myBookingData.get(i));
		    		    
		    result = true;
		 }
		 catch ( Exception e)
		 {
			 Log.e("selectMyBooking",e.getMessage());
		 }		
		this.showMyReservation = true;

		return result;
	}
		
	public boolean isMyBookingDataExpired()
	{
		// Any exception leaves the result true, so a broken timestamp forces a reload.
		boolean result = true;
		try {
		    Calendar now = Calendar.getInstance();
		  
		    long msecNow = now.getTimeInMillis();
		    long msecLast = this.myBookingDataTime.getTimeInMillis();
		    // Integer division rounds down to whole minutes: 29 min 59 s gives 29, which is under
		    // 30 and still fresh, while exactly 30 min gives 30 and is expired. If the clock moves
		    // backwards, the negative value counts as fresh.
		    long elaps = ((msecNow - msecLast)/60000); //min
		    
		    if ( elaps < cacheAliveMins)
		    	result = false;
		 }
		 catch ( Exception e)
		 {
			 Log.e("vaiApplication.isBookingDataExpired",e.getMessage());
		 }				
		return result;
	}
	
	/**
	 * Empties both in-memory booking lists and, when the schedule activity is registered, also
	 * clears its adapter so the screen does not keep showing the old rows.
	 */
	public void resetBookingData()
	{
		this.bookingData.clear();
		this.BookingDataSelected.clear();
		
		if (this.myOrarioCorsiAct != null)
		{
			this.myOrarioCorsiAct.bsAdapter.clear();
			this.myOrarioCorsiAct.bsAdapter.notifyDataSetChanged();
		}
	}
	
	public boolean resetBookingGroupBookingItem(String bookingId)
	{
		// Clears the group booking fields on the first entry with a matching id in each of the two
		// lists. It returns true even when neither list contains the id; it returns false only on
		// an exception.
		boolean result = false;
		
		try {				 
		    for (int i = 0; i < this.bookingData.size(); i++)
		    	if (this.bookingData.get(i).BookingSummaryId.equals(bookingId) )
		    	{
		    		this.bookingData.get(i).GroupBookingId = "";
		    		this.bookingData.get(i).GroupBookingWaitingLisIndex = 0;
		    		break;
		    	}
			    	
		    for (int i = 0; i < this.BookingDataSelected.size(); i++)
		    	if (this.BookingDataSelected.get(i).BookingSummaryId.equals(bookingId) )
		    	{
		    		this.BookingDataSelected.get(i).GroupBookingId = "";
		    		this.BookingDataSelected.get(i).GroupBookingWaitingLisIndex = 0;
		    		break;
		    	}
				    			    		    
		    result = true;			    
		}
		catch ( Exception e)
		{
			Log.e("resetBookingGroupBookingItem",e.getMessage());
		}
		return result;
	}
	
	/**
	 * fromMember only chooses which result property of the SOAP reply holds the week. As in
	 * setMyBookingData, the list is cleared first and the timestamp is refreshed whether or not
	 * parsing succeeds.
	 */
	public boolean setBookingData(SoapObject value, boolean fromMember)
	{
		boolean result = false;

		this.bookingData.clear();
		try {				    
		    final SoapObject getWeekMessage;
		    
		    if (fromMember)
		    	getWeekMessage = (SoapObject)value.getProperty("GetWeekOverviewByMemberExResult");
		    else
		    	getWeekMessage = (SoapObject)value.getProperty("GetWeekOverviewExResult");
		   
		    VAIWebServicesProxy proxy = new VAIWebServicesProxy();
		    
		    for (int i = 0; i < getWeekMessage.getPropertyCount() ; i++)
			{
			    final SoapObject BookSummary = (SoapObject) getWeekMessage.getProperty(i);
			    	
			    soapBookingSummaryEx bs = proxy.copyBookingSummaryInfo(BookSummary);
			    this.bookingData.add(bs);
			}
		    result = true;
		}
		catch ( Exception e)
		{
			Log.e("setBookingData",e.getMessage());
		}		

		this.bookingDataTime = Calendar.getInstance();
		
		return result;
	}
	
	public boolean selectBookingData(Calendar value, BookingListAdapter adapter)
	{
		boolean result = false;
				
		this.BookingDataSelected.clear();
		
		// The three instances are created one after another, so the current time is taken here
		// once and used for every course in the loop.
		Calendar datastart = Calendar.getInstance();
		Calendar datastop = Calendar.getInstance();
		Calendar dateNow = Calendar.getInstance();
		
		// The window runs from local midnight of the chosen day to the next midnight, with
		// milliseconds zeroed, so the end bound is exactly 24 hours later on ordinary days.
		datastart.set(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH),0,0,0);
		datastart.set(Calendar.MILLISECOND, 0);
		datastop.setTime(datastart.getTime());
		datastop.add(Calendar.DAY_OF_MONTH,1);

		adapter.clear();
		try {			    
		    
		    for (int i = 0; i < this.bookingData.size(); i++)
			{
			    // A course's end is its start plus DurationInMins. For example, a course starting
			    // at 23:30 the previous day with 60 minutes ends at 00:30 and is shown, while a
			    // course that ended at 09:00 is hidden when the time is now 10:00.
			    Calendar finecorso = Calendar.getInstance();
			    finecorso.setTime(this.bookingData.get(i).StartDateTime.getTime());
			    finecorso.add(Calendar.MINUTE, this.bookingData.get(i).DurationInMins);
			    
			    // Courses overlapping the selected day that have not ended yet
			    if ( ( finecorso.compareTo(datastart) > 0 ) && ( this.bookingData.get(i).StartDateTime.compareTo(datastop) < 0) &&
			    		(finecorso.compareTo(dateNow) >= 0) )
			    {
				    adapter.add(this.bookingData.get(i));
			    }
			}			
		    result = true;			    
		}
		catch ( Exception e)
		{
			Log.e("selectBookingData",e.getMessage());
		}

		// Copies the instant into the existing Calendar instead of keeping a reference to the
		// caller's object, so later changes the caller makes to value do not leak in.
		this.bookingDateTimeSelected.setTime(value.getTime());
		
		this.showMyReservation = false;
		
		return result;
	}

	public  List<soapBookingSummaryEx> getBookingDataSelected() {
		return BookingDataSelected;
	}
	
	/**
	 * Marks the current booking data as just fetched, restarting the cacheAliveMins window.
	 */
	public void resetBookingDataExpiration()
	{
		this.bookingDataTime = Calendar.getInstance();	
	}

	/**
	 * Uses the same null calendar as setClubIdSelectedToMyClub to make the next
	 * isBookingDataExpired call report an expired cache.
	 */
	public void invalidateBookingDataExpiration()
	{
		this.bookingDataTime = MeUtility.getNullCalendar();	
	}
	
	/**
	 * Works like isMyBookingDataExpired but reads bookingDataTime; both checks share the same
	 * cacheAliveMins threshold.
	 */
	public boolean isBookingDataExpired()
	{
		boolean result = true;
		try {
		    Calendar now = Calendar.getInstance();
		  
		    long msecNow = now.getTimeInMillis();
		    long msecLast = this.bookingDataTime.getTimeInMillis();
		    long elaps = ((msecNow - msecLast)/60000); //min
		    
		    if ( elaps < cacheAliveMins)
		    	result = false;
		 }
		 catch ( Exception e)
		 {
			 Log.e("vaiApplication.isBookingDataExpired",e.getMessage());
		 }				
		return result;
	}
	
	/**
	 * Reads the objects in the order writeBookingDataToCache writes them: selected club,
	 * timestamp, list. Selecting the club through setClubIdSelected also refreshes the feed and
	 * description, so the club list should be loaded first. Any failure, such as a missing file or
	 * a class that no longer deserializes, makes it return false without logging, and any fields
	 * already read keep their new values.
	 */
	public boolean loadBookingDataFromCache(Context context)
	{
		boolean result  = false;
		try {		
			FileInputStream fis = context.openFileInput("bookingData");
			try {
				ObjectInputStream is = new ObjectInputStream(fis);
				
				String sleClb = (String)is.readObject();
				setClubIdSelected(sleClb);
				
				this.bookingDataTime = (Calendar)is.readObject();
				this.bookingData = (List<soapBookingSummaryEx>)is.readObject();
			} finally {
				fis.close();
			}
			result = true;			
		}
		catch ( Exception ex)
		{
		}					
		return result;
	}
	
	public boolean writeBookingDataToCache(Context context)
	{
		boolean result  = false;
		try {		
			// The write order below is the read order in loadBookingDataFromCache; changing one
			// without the other breaks loading.
			FileOutputStream fos = context.openFileOutput("bookingData",Context.MODE_PRIVATE);
			try {
				ObjectOutputStream os = new ObjectOutputStream(fos);
				
				os.writeObject(this.clubIdSelected);
				os.writeObject(this.bookingDataTime);
				os.writeObject(this.bookingData);
				
				os.close();
			} finally {
				fos.close();
			}
			
		    // The selected club is also stored in the preferences, so loadLastUserAuth restores
		    // the selection even when the booking file is not read.
		    SharedPreferences settings = getSharedPreferences(MeUtility.lastAuthFileName, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("clubIdSelected", clubIdSelected);
		    editor.putString("clubDescrSelected", clubDescrSelected);
		    editor.commit();

			result = true;			
		}
		catch ( Exception ex)
		{
		}					
		return result;
	}

	/**
	 * These credentials are restored by loadLastUserAuth and written back by saveLastUserAuth
	 * under the keys "email", "psw", "memberUid" and "membernumber".
	 */
	private String email;
	private String psw;
	private String memberUid;
	private String _memberNumber;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The expiry dates start as MeUtility null dates until loadLastUserAuth or a login
		// replaces them.
		scadenzaAbbonamento = MeUtility.getNullDate();
		scadenzaCertificato = MeUtility.getNullDate();
		networkCallBusy = false;
		// A new process has no upgrade dialog on screen, even if the last one went away with it up.
		UpgradeHelper.dialogDismissed(this);
		
		// Until this line runs, getContext returns null, and so does everything that uses
		// mContext, such as setClubsList and LogOut.
		vaiApplication.mContext = this;
	}
	
	private static Context mContext;
	public static Context getContext() {
	     return mContext;
	}
	
	/**
	 * The freshness limit, in minutes, shared by both booking cache checks.
	 */
	private static int cacheAliveMins = 30;
	public boolean loadLastUserAuth(Context context) {
		
		boolean result = false;
		
		try {
		    // These fields are blanked first, so if reading the preferences throws, the member
		    // stays logged out instead of keeping old values.
		    email = ""; psw = ""; memberUid = "";clubId = "";
		      
		    SharedPreferences settings = getSharedPreferences(MeUtility.lastAuthFileName,Context.MODE_PRIVATE);
		    email = settings.getString("email", "");
		    psw = settings.getString("psw", "");
		    memberUid = settings.getString("memberUid", "");
		    _memberNumber = settings.getString("membernumber", "");
		    clubId = settings.getString("clubId", "");
		    clubIdSelected = settings.getString("clubIdSelected", "");
		    clubDescrSelected = settings.getString("clubDescrSelected", "");
		    isLogged = settings.getBoolean("isLogged", false);
		    peso = settings.getInt("peso", 0);
		    nome = settings.getString("nome", "");
		    // A missing date falls back to the fixed string given here, which
		    // MeUtility.StringToDate parses like any saved value.
		    String bufDate = settings.getString("ScadenzaAbbonamento", "1990-01-01T00:00:00");
		    this.setScadenzaAbbonamento(MeUtility.StringToDate(bufDate));
		    bufDate = settings.getString("ScadenzaCertificato", "1990-01-01T00:00:00");
		    this.setScadenzaCertificato(MeUtility.StringToDate(bufDate));
		    
		    // The club list has to come from its file before getClubInfo runs, otherwise the
		    // selected club's news feed cannot be found.
		    this._clubList = clubsList.loadFromFile(context); 
		    soapClubSummary clubSelected = this.getClubInfo(clubIdSelected);
		    if (clubSelected != null)
		    	this.rssFeedClub = clubSelected.NewsFeedURL;
		    
		    bufDate = settings.getString("LastLoginDate", "1990-01-01T00:00:00");
		    // Changes the existing Calendar in place rather than replacing it.
		    this._lastLoginDate.setTime(MeUtility.StringToDate(bufDate));
		    		    
		    // Returns true only when email, memberUid and clubId are all non-empty; the password
		    // is not checked.
		    if ( (email.length() > 0) && (memberUid.length() > 0) && (clubId.length() > 0) ) {
		        	validUserData = true;		        	
		        	result = true;
		    }		       		    
		}
		catch ( Exception ex)
		{
			Log.e("vaiApplication.loadLastUserAuth",ex.getMessage());
		}		
		
		return result;
    }

	/**
	 * Every key here must match the key loadLastUserAuth reads. commit writes synchronously and
	 * its return value is ignored, so result only reports whether an exception was thrown.
	 */
	public boolean saveLastUserAuth(Context context) {
		
		boolean result  = false;
		try {
			SharedPreferences settings = getSharedPreferences(MeUtility.lastAuthFileName,Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("email", email);
		    editor.putString("psw", psw);
		    editor.putString("memberUid", memberUid);
		    editor.putString("clubId", clubId);
		    editor.putString("clubIdSelected", clubIdSelected);
		    editor.putString("clubDescrSelected", clubDescrSelected);
		    editor.putString("ScadenzaAbbonamento", MeUtility.DateToString(this.getScadenzaAbbonamento()));
		    editor.putString("ScadenzaCertificato", MeUtility.DateToString(this.getScadenzaCertificato()));
		    editor.putString("nome", nome);
		    editor.putBoolean("isLogged", this.isLogged);
		    editor.putInt("peso", peso);
		    editor.putString("membernumber", _memberNumber);
		    editor.putString("LastLoginDate", MeUtility.DateToString(this._lastLoginDate.getTime()));
		    
		    editor.commit();
		   		
		    result  = true;
		}
		catch ( Exception ex)
		{
			Log.e("vaiApplication.saveLastUserAuth",ex.getMessage());
		}	
		
		return result;
	}
		
	/**
	 * An empty psw keeps the password already stored. Any exception is swallowed, and
	 * validUserData then keeps its previous value.
	 */
	public void updateLoginData(soapMemberLoginResult soapRes, String psw) {
		try {
	    	setEmail(soapRes.EMailAddress);
	    	
	    	if (psw.length() > 0)
	    		setPassword(psw);
	    		    			    	
	    	setMemberUid(soapRes.UID);				
	    	setNomeUtente(soapRes.FirstName + ' ' + soapRes.LastName );
	    	setScadenzaAbbonamento(soapRes.MembershipExpiryDate);				    	
	    	setScadenzaCertificato(soapRes.FormExpiryDate);
	    				    			    				    				    			    					    	
	    	this.saveLastUserAuth(this.getApplicationContext());
	    	
	    	this.validUserData = true;
		}
		catch ( Exception ex) {
			
		}
	}
	
	/**
	 * Clears the identity and persists the empty values through the static mContext, so it depends
	 * on onCreate having run. clubIdSelected and clubDescrSelected are left unchanged.
	 * _lastLoginDate is set to now, not cleared.
	 */
	public void LogOut() {		
		this.isLogged = false;
		this.isLoggedVerified = false;
		this.validUserData  = false;
		    	
		this.email = ""; psw= ""; memberUid = ""; clubId = "";
		this.peso = 0;
		this.nome = "";				
	    this._lastLoginDate =  MeUtility.getCalendarNow();	    	
	    
	    this.setScadenzaAbbonamento(MeUtility.getNullDate());
	    this.setScadenzaCertificato(MeUtility.getNullDate());
	    	    
	    this.saveLastUserAuth(vaiApplication.mContext);
		
		if (this.myOrarioCorsiAct != null)
			this.myOrarioCorsiAct.bsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns "" on success; otherwise it returns the service's error description or the exception
	 * message. A reply flagged authFirstMessage is treated as a failure, just like an error. When
	 * selectMyClub is true, the selection switches to the clubId that is already stored, because
	 * this reply does not set clubId.
	 */
	public String tryToLogin(Bundle param, VAIWebServicesProxy proxy, boolean updatePassword,  boolean selectMyClub) {
		
		String result = "";
		
		try {			
			VAIWebServicesProxy.VAISoapResult loginResult = proxy.getMemberLogin(param);
			
			if (loginResult.isError || loginResult.authFirstMessage)
			{
				this.isLoggedVerified = false;
				result =  loginResult.errorDescr;			
			}
		    else 
	    	{
		    	soapMemberLoginResult soapRes = (soapMemberLoginResult)(loginResult.result);
				
		    	String newPsw = param.getString("password");		    	
		    	setEmail(soapRes.EMailAddress);
		    	  
		    	if (updatePassword)
		    		setPassword(newPsw);
		   
		    	setMemberUid(soapRes.UID);
				setNomeUtente(soapRes.FirstName +' '+soapRes.LastName );
								
				if (selectMyClub) 
					this.setClubIdSelectedToMyClub();

				setScadenzaCertificato(soapRes.FormExpiryDate);				    							    			    			    	
			    setMemberNumber(soapRes.MemberNumber);

			    this.isLogged = true;
			    this.isLoggedVerified = true;
			
			    this.validUserData = true;
				
			    this._lastLoginDate =  MeUtility.getCalendarNow();	    	
						            	  
	            this.saveLastUserAuth(this.getApplicationContext());	                
	            	                
	            result = "";	            	                                 
			}
		}
		catch ( Exception ex)        
        { 
            result = ex.getMessage();
        }	
		
		return result;		
	}
	
	/**
	 * Skips the reply only when it is both an error and authFirstMessage. A non-null negative
	 * value is not stored but still returns true; for example, -1 leaves peso unchanged. A null
	 * value returns false.
	 */
	public boolean tryGetPeso(Bundle param, VAIWebServicesProxy proxy) {
		
		boolean result = false;
		
		try {			
			VAIWebServicesProxy.VAISoapResult getPesoResult = proxy.GetMyWeight(param);
			
			if (getPesoResult.isError && getPesoResult.authFirstMessage)
				{
				;
				}
			else 
			{
				Integer soapPeso = (Integer)(getPesoResult.result);				
				if (soapPeso != null)
				{ 
					if (soapPeso >= 0)
					{
						this.peso = soapPeso;
										
						// Writes the same preference key as setPeso, so the value survives a
						// restart before the next saveLastUserAuth.
						SharedPreferences settings = getSharedPreferences(MeUtility.lastAuthFileName,Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("peso", this.peso);
						editor.commit();
											
						if (this.myVirginAct != null)
							this.myVirginAct.updateData();
						
					}					
					result = true;						
				}
			}
		}
		catch ( Exception ex)        
        { 
        }	
		
		return result;		
	}
	
	/**
	 * On an error or an empty image, the activity's resetImage result is returned. Otherwise the
	 * bytes are decoded and saved as "<memberNumber>.jpg" in private storage at JPEG quality 100,
	 * and the activity's updateImage result is returned.
	 */
	public boolean tryGetMyImage(Bundle param, VAIWebServicesProxy proxy, Context context) {
		
		boolean result  = false;
		
		try {			
			VAIWebServicesProxy.VAISoapResult getImageResult = proxy.GetMemberImage(param);
			
			if (getImageResult.isError || getImageResult.authFirstMessage)
				{
					if (this.myVirginAct != null)
						result = myVirginAct.resetImage();										
				}
		    else 
	    	{
		    		byte[] incomingbytearray = (byte[]) getImageResult.result;
		    		
		    		if (incomingbytearray == null)
		    		{
		    			if (this.myVirginAct != null)
		    				result = myVirginAct.resetImage();
		    		}
		    		else
		    		{
				    	String memberNumber = param.getString("memberNumber");
				    	    	
				    	// decodeByteArray returns null for bytes it cannot decode; compress then
				    	// throws, and the catch below turns that into false.
				    	Bitmap bitmapimage = BitmapFactory.decodeByteArray(incomingbytearray,0,incomingbytearray.length);
				    	
				    	//Salva immagine				    	
				    	String filepath = memberNumber+".jpg";									
						FileOutputStream fos = context.openFileOutput(filepath,Context.MODE_PRIVATE);				
						try {
							bitmapimage.compress(Bitmap.CompressFormat.JPEG, 100, fos);			
						
							fos.flush();
						} finally {
							fos.close();
						}
						
						result = true;
						
						if (this.myVirginAct != null)
							result = myVirginAct.updateImage();
		    		}	                          
    }
	        }
		catch ( Exception ex)        
        { 
			result = false;
        }	
		
		return result;		
	}
	
	/**
	 * Returns true whenever the reply carries a result object. The renewal date is stored and
	 * persisted only when that result reports errCode 0.
	 */
	public boolean tryGetReplicaInfo(Bundle param, VAIWebServicesProxy proxy) {
		
		boolean result = false;
		
		try {			
			VAIWebServicesProxy.VAISoapResult getInfoResult = proxy.GetCRMemberInfoByEmail(param);
			
			if (getInfoResult.isError && getInfoResult.authFirstMessage)
				{
				;
				}
			else 
			{
				soapCRMemberInfoByEmailResult soapInfo = (soapCRMemberInfoByEmailResult)(getInfoResult.result);				
				if (soapInfo != null)
				{ 
					if (soapInfo.error.errCode == 0)
					{
						this.setScadenzaAbbonamento(soapInfo.crMember.RENEWAL_DATE);
						this.saveLastUserAuth(this.getApplicationContext());
					}
					
					result = true;						
				}
			}
		}
		catch ( Exception ex)        
        { 
        }	
		
		return result;		
	}
}
