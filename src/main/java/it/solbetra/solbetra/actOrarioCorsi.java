/*
 * Shows a week of fitness classes for the selected club, one day at a time. onCreate builds the
 * scaled title icon, a list bound to myApp.BookingDataSelected through BookingListAdapter, a
 * seven-day spinner and two buttons; the spinner's position becomes a day offset that
 * myApp.selectBookingData uses to fill the adapter. The refresh icon, and onResume when myApp
 * reports expired data, call refrashBookClassList, which clears the booking data and runs LoadData
 * in the background; its result is stored in myApp, cached to disk by a nested task and filtered
 * again for the selected day. The toggle button swaps the list to the member's own bookings,
 * loaded by LoadMyBookingData. Both tasks share dlgProgress and myApp.networkCallBusy, and each
 * retries once after re-authenticating when the server rejects the token.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.util.GraphicsDisplay;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class actOrarioCorsi extends Activity {
	/**
	 * One progress dialog shared by both loads; null means none is showing, so each start checks
	 * it before opening one, and each task's onPostExecute dismisses it and sets it back to null.
	 */
	private ProgressDialog dlgProgress = null;
	private TextView txtNomeClub = null;
	private Button cmbIMieiCorsi = null;
	private TextView txtUltimoAggiornamento = null;
	/**
	 * Day whose classes are listed, set as today plus the spinner position.
	 */
	private Calendar selectedDay;
	private Spinner spinnerDay = null;
	/**
	 * Public because the same adapter is handed to myApp.selectBookingData and
	 * myApp.selectMyBooking, which fill it.
	 */
	public BookingListAdapter bsAdapter;
	private int nRetryLoadCorsi = 0;
	private vaiApplication myApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orariocorsi_layout);
		myApp = (vaiApplication) getApplication();
		txtNomeClub = (TextView)findViewById(R.id.textNomeClub);

		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		//Scala e allinea l'icona del titolo
	    ArrayList<Integer> bitmapsCorsi = new ArrayList<Integer>();
		bitmapsCorsi.add(R.drawable.titolocorsi);
		// Only one drawable id is passed in, so the single next() call below takes the only scaled
		// bitmap.
		List<BitmapDrawable> back = GraphicsDisplay.scaleGroupToParent(metrics.widthPixels,bitmapsCorsi,getResources(),false);
        Iterator<BitmapDrawable> bitmapTitolo = back.iterator();
    	BitmapDrawable drawableTitolo = bitmapTitolo.next();
    	ImageView titoloView = (ImageView) findViewById(R.id.titolo_corsi);
    	ImageView refreshView = (ImageView) findViewById(R.id.refresh_corsi);

		titoloView.setImageDrawable(drawableTitolo);
    	// The same params object is given to both views, so the alignment rules added after the
    	// first setLayoutParams also reach the title view, and the refresh icon gets the title
    	// bitmap's size.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(drawableTitolo.getBitmap().getWidth(), drawableTitolo.getBitmap().getHeight());
    	titoloView.setLayoutParams(params);
    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	params.addRule(RelativeLayout.CENTER_VERTICAL);
    	refreshView.setLayoutParams(params);

		
		// The adapter reads myApp.BookingDataSelected, so what myApp puts in that list appears
		// after notifyDataSetChanged.
		bsAdapter = new BookingListAdapter(this, R.layout.corsiitem, myApp.BookingDataSelected);
		ListView listView = (ListView)findViewById(R.id.bookingList);
		listView.setEmptyView(findViewById(R.id.emptyView));
		listView.setAdapter(bsAdapter);
		// Registers this activity with the application object so code holding myApp can reach it,
		// until onDestroy.
		myApp.myOrarioCorsiAct = this;
		
		//Create Spinner for days and add a listener to update the day view based on user selection
		selectedDay= Calendar.getInstance();
		spinnerDay = (Spinner) findViewById(R.id.spinnerDayList);
		List<String> listaDays = new ArrayList<String>();
		String dayString;
		// Entry i is today plus i days: 0 and 1 show "Oggi"/"Domani" with the day and month, 2 to
		// 6 only the weekday name. The list position is therefore the day offset that
		// updateSelectedBookingDay adds, e.g. position 3 means today + 3.
		for (int i=0;i<7;i++) {
			Calendar aDay = Calendar.getInstance();
			aDay.add(Calendar.DATE, i);
			if (i==0) {
				dayString = String.format("Oggi %1$te %1$tb", aDay);
			}
			else if(i==1) {
				dayString = String.format("Domani %1$te %1$tb", aDay);
			}
			else {
				dayString = String.format("%1$tA", aDay);
			}
			listaDays.add(dayString);
		}
		ArrayAdapter<String> dataAdapter =	new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaDays);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDay.setAdapter(dataAdapter);
		spinnerDay.setOnItemSelectedListener(new OnSelectDayListener());
		
		txtNomeClub.setText(myApp.getClubDescrSelected());
		txtNomeClub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent selClb = new Intent(actOrarioCorsi.this,ActChangeClub.class);
				startActivity(selClb);
			}
		});
		ImageView refreshCmb = (ImageView)findViewById(R.id.refresh_corsi);
		refreshCmb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A reload returns the screen to browsing by day, so the spinner is enabled again
				// and the toggle button shows its "my classes" label.
				spinnerDay.getSelectedView().setEnabled(true);
				spinnerDay.setEnabled(true);
				cmbIMieiCorsi.setText(R.string.cmbMieiCorsi);
				refrashBookClassList(true,null);
				
			}
		});
		cmbIMieiCorsi = (Button)findViewById(R.id.cmbmieicorsi);
		cmbIMieiCorsi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// While the member's own bookings are showing, the button goes back to the
				// spinner's current day; otherwise it disables the spinner, loads the bookings and
				// changes its label to offer all classes.
				if (myApp.showMyReservation) {
					spinnerDay.getSelectedView().setEnabled(true);
					spinnerDay.setEnabled(true);
			    	int pos = spinnerDay.getSelectedItemPosition();
					updateSelectedBookingDay(pos);
					cmbIMieiCorsi.setText(R.string.cmbMieiCorsi);
				}
				else {
					spinnerDay.getSelectedView().setEnabled(false);
					spinnerDay.setEnabled(false);
					StartSoapMyBookingData();
					cmbIMieiCorsi.setText(R.string.cmbTuttiICorsi);
				}
				
			}
		});
		txtUltimoAggiornamento = (TextView) findViewById(R.id.ultimoAggiornamento_ref);
		updateUltimoAggiornamento();
	} //onCreate   
	
	@Override
    protected void onResume() {
    	super.onResume();
    	// Reloads only when myApp reports the data as expired; the timestamp and button state are
    	// refreshed on every resume.
    	if (myApp.isBookingDataExpired()) {
    		refrashBookClassList(true, null);
        }
    	updateUltimoAggiornamento();
    	updateMyBookingCmbState();
    	
    	UpgradeUI.activityResumed(this);
    }     
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the registration only if it still points at this instance, so a newer instance
		// that registered since is left in place.
		if (myApp.myOrarioCorsiAct == this)
			myApp.myOrarioCorsiAct = null;
	}
	
	public void updateMyBookingCmbState() {
		if (cmbIMieiCorsi != null) {
			// Own bookings can be requested only while logged in.
			cmbIMieiCorsi.setEnabled(myApp.isLogged);
		}
	}
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
        Log.d("Act", "Passato");    	
    }
    
	@Override
	public void onStart() {
	    super.onStart();
    }
	
	//Reload the booking data from the server
	public void refrashBookClassList(boolean shoDialog, Context context) {
		MeUtility utyl = new MeUtility();
		if (!MeUtility.isNetworkAvailable(getBaseContext())) {
			String noNet = getBaseContext().getResources().getString(R.string.error_no_network);
			utyl.doMessage(this, "ATTENZIONE", noNet);
		}
		else {
			String msg = getResources().getString(R.string.msg_connect_server);
			String tlt = getResources().getString(R.string.str_title_caricocorsi);
			if (shoDialog && dlgProgress==null) {
				dlgProgress = ProgressDialog.show((context==null) ? this : context, tlt, msg);
			}
			myApp.resetBookingData();
			StartSoapLoadData();
		}
	}
	
	public void updateUltimoAggiornamento() {
		if (txtUltimoAggiornamento!=null) {
			// Uses day, month, hour and minute of myApp.bookingDataTime; e.g. 5 March at 14:07
			// gives "Ultimo aggiornamento 5/03 14:07".
			String strUltimoAgg = String.format("Ultimo aggiornamento %1$te/%1$tm %1$tH:%1$tM",myApp.bookingDataTime);
			txtUltimoAggiornamento.setText(strUltimoAgg );
		}
	}
	
	/**
	 * Keys read by the proxy calls in LoadData; its doInBackground replaces authenticatedToken in
	 * this bundle when it authenticates again.
	 */
	private void StartSoapLoadData() {
		nRetryLoadCorsi = 0;
		LoadData caller = new LoadData();
		Bundle params = new Bundle();
		params.putString("deviceId","android");
		params.putString("devicePsw","DEVICE_PASSWORD");
		params.putString("authenticatedToken",myApp.getAuthToken());
		params.putString("memberId",myApp.getMemberUid());
		params.putString("clubId",myApp.getClubIdSelected());
		params.putString("rootCategory","Fitness");
		caller.execute(params);		
	}
	
	private boolean mustReadOnlyBookingData() {
		// True unless logged in and viewing one's own club; e.g. logged in at club A while viewing
		// club B gives true, so LoadData asks for the general overview.
		return !(myApp.isLogged && myApp.getClubId().contentEquals(myApp.getClubIdSelected()));
	}
	
	/**
	 * Unlike refrashBookClassList there is no network check here, and the dialog opens whenever
	 * none is showing.
	 */
	public void StartSoapMyBookingData() {
		LoadMyBookingData caller = new LoadMyBookingData();
		Bundle params = new Bundle();
		params.putString("deviceId","android");
		params.putString("devicePsw","DEVICE_PASSWORD");
		params.putString("authenticatedToken",myApp.getAuthToken());
		params.putString("memberId",myApp.getMemberUid());
		params.putString("clubId",myApp.getClubIdSelected());
		params.putString("rootCategory","Fitness");
		String msg = getResources().getString(R.string.msg_connect_server);
		String tlt = getResources().getString(R.string.str_title_caricoprenotazioni);
		if (dlgProgress==null) {
			dlgProgress = ProgressDialog.show(this, tlt, msg);
		}
		caller.execute(params);		
	}
	
	private class LoadMyBookingData extends AsyncTask<Bundle, String, VAIWebServicesProxy.VAISoapResult> {
		@Override
		protected void onPostExecute(VAIWebServicesProxy.VAISoapResult result) {
			// On error only the toast appears and myApp's own-booking data is untouched; the
			// dialog is closed in both cases.
			if (result.isError) {
				Toast.makeText(getApplicationContext(),result.errorDescr, Toast.LENGTH_LONG).show();
			}
			else {
				myApp.setMyBookingData((SoapObject) result.result);
				myApp.selectMyBooking(bsAdapter);
			}
			if (dlgProgress!=null) {
		      	dlgProgress.dismiss();
		      	dlgProgress=null;
			}
		}
			
		@Override
		protected void onProgressUpdate(String... progress) {
			if (dlgProgress!=null) {
				dlgProgress.setMessage(progress[0]);
			}
		}

		@Override
		protected VAIWebServicesProxy.VAISoapResult doInBackground(Bundle... params) {
			VAIWebServicesProxy.VAISoapResult result;
			VAIWebServicesProxy proxy = new VAIWebServicesProxy();
			publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_caricoprenotazioni));
			// If the flag is set, waits six seconds once and then goes on whether or not the other
			// call has finished; an interrupt just cuts the wait short.
			if (myApp.networkCallBusy) {
				try {
					Thread.sleep(6000,0);
				} catch (InterruptedException e) {
				}
			}
			myApp.networkCallBusy=true;
			result = proxy.GetMemberWeekOverviewEx(params[0]);
			// authFirstMessage marks a rejected token: the task authenticates once with the same
			// bundle, stores the new token, puts it into the bundle and repeats the request once.
			// If authentication fails, its own result is returned so onPostExecute shows that
			// error.
			if (!result.authFirstMessage ) {
				myApp.resetBookingDataExpiration();
				publishProgress("Elaboro i Corsi Prenotati");
			}
			else {
				publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_authtoken));
				VAIWebServicesProxy.VAISoapResult tokenResult = proxy.getAuthenticateUser(params[0]);
				if (!tokenResult.isError) {
					myApp.setAuthToken((String)tokenResult.result);
					params[0].putString("authenticatedToken",myApp.getAuthToken());
					publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_caricoprenotazioni));
					result = proxy.GetMemberWeekOverviewEx(params[0]);
					if (!result.isError) {
						myApp.resetBookingDataExpiration();
						publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_caricoprenotazioni));
					}
				}
				else {
					result = tokenResult;
				}		
			}		
			myApp.networkCallBusy=false;
			return result;	
		}
	}
	
	private class LoadData extends AsyncTask<Bundle, String, VAIWebServicesProxy.VAISoapResult> {
		@Override
		protected void onPostExecute(VAIWebServicesProxy.VAISoapResult result) {
			if (result.isError) {
				Toast.makeText(getApplicationContext(),result.errorDescr, Toast.LENGTH_LONG).show();
			}
			else {		
				// The second argument is true when the data is member-specific. The cache write
				// then runs in its own task while the list is filtered again for selectedDay.
				myApp.setBookingData((SoapObject) result.result, !mustReadOnlyBookingData());
				SaveDataToDisk saveData = new SaveDataToDisk();
				saveData.execute(result);
				myApp.selectBookingData(selectedDay,bsAdapter);
				bsAdapter.notifyDataSetChanged();
				if (txtNomeClub!=null) {
					txtNomeClub.setText(myApp.getClubDescrSelected());
				}
				updateUltimoAggiornamento();
			}
	      	if (dlgProgress!=null) {
		      	dlgProgress.dismiss();
		      	dlgProgress=null;
	      	}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (dlgProgress!=null) {
				dlgProgress.setMessage(progress[0]);
			}
		}

		@Override
		protected VAIWebServicesProxy.VAISoapResult doInBackground(Bundle... params) {
			VAIWebServicesProxy proxy = new VAIWebServicesProxy();
			VAIWebServicesProxy.VAISoapResult result = null;
			if (myApp.networkCallBusy) {
				try {
					Thread.sleep(6000,0);
				} catch (InterruptedException e) {
				}
			}
			myApp.networkCallBusy=true;
			try {
				// Authenticates before the request when myApp says the token is no longer valid;
				// if that fails, the request goes out with the old token and may come back with
				// authFirstMessage.
				if (!myApp.isAuthTokenValid()) {
					VAIWebServicesProxy.VAISoapResult tokenResult = proxy.getAuthenticateUser(params[0]);
					if (!tokenResult.isError) {
						myApp.setAuthToken((String)tokenResult.result);
						params[0].putString("authenticatedToken",myApp.getAuthToken());
					}
				}
				
				publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_caricocorsi));
				// Logged in at their own club, the member gets the member-specific overview;
				// otherwise the general one.
				if (!mustReadOnlyBookingData()) {
					result = proxy.GetWeekOverviewByMemberEx(params[0], true);
				}
				else {
					result = proxy.GetWeekOverviewEx(params[0]);
				}
				// A rejected token triggers one re-authentication and a single retry, using the
				// same member or general choice as above. Only data that came back is fresh.
				if (!result.authFirstMessage ) {
					if (!result.isError)
						myApp.resetBookingDataExpiration();
					publishProgress("Elaboro i Corsi Disponibili");
				}
				else {
					publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_authtoken));
					VAIWebServicesProxy.VAISoapResult tokenResult = proxy.getAuthenticateUser(params[0]);
					if (!tokenResult.isError) {
						myApp.setAuthToken((String)tokenResult.result);
						params[0].putString("authenticatedToken",myApp.getAuthToken());
						publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_caricocorsi));
						if (!mustReadOnlyBookingData()) {
							result = proxy.GetWeekOverviewByMemberEx(params[0], true);
						}
						else {
							result = proxy.GetWeekOverviewEx(params[0]);
						}
						if (!result.isError) {
							myApp.resetBookingDataExpiration();
							publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_elaborocorsi));
						}
					}
					else {
						result = tokenResult;
					}		
				}								
			}
			catch (Exception anExcept) {
				// Reported like a failed request
				result = proxy.new VAISoapResult(true);
				result.errorDescr = anExcept.getMessage();
			}
			myApp.networkCallBusy=false;
			return result;	
		}
		
		/**
		 * Writes myApp's current booking data rather than the passed result; the Boolean is not
		 * used since there is no onPostExecute.
		 */
		private class SaveDataToDisk extends AsyncTask<VAIWebServicesProxy.VAISoapResult, String, Boolean> {
			@Override
			protected Boolean doInBackground(VAIWebServicesProxy.VAISoapResult... params) {
				return myApp.writeBookingDataToCache(getApplicationContext());
			}
		}
	}

	private void updateSelectedBookingDay(int pos) {
		// Counts from the current date and time, e.g. pos 2 on a Monday selects Wednesday.
		Calendar today = new GregorianCalendar();
		today.add(Calendar.DATE,pos);
		selectedDay = today;
		myApp.selectBookingData(selectedDay, bsAdapter);		
	}
	
	/**
	 * Forwards the spinner position to updateSelectedBookingDay, which treats it as a day offset.
	 */
	public class OnSelectDayListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos,long id) {
			updateSelectedBookingDay(pos);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
}
