/*
 * Builds the main screen as a tab host of five activities, sizes the tab buttons from the screen
 * width, and makes itself reachable through a static field and the application object. While the
 * club list is empty, resuming or switching tabs starts the startup load. That load reads the
 * cached login and bookings, then runs one background task that authenticates the device, may
 * reload the clubs, and logs the stored user in. Both tasks share the application's state and this
 * activity's progress dialog, and both end by refreshing the window title, which depends on the
 * current tab and the login state.
 */
package it.solbetra.solbetra;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy;

import java.util.List;

public class MainActivity extends TabActivity{
	/**
	 * Set at the end of onCreate; startLoadInitPar hands it to the application's cache loaders,
	 * and onResume only runs after onCreate.
	 */
	public static Context baseContext;
	private vaiApplication myApp;
	/**
	 * Shown only when the club list is empty and the network is up; every path that closes it also
	 * resets it to null, so null means no dialog is showing.
	 */
	private ProgressDialog dlgProgress=null;			
	
	 private TabHost tabHost;

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    tabHost = getTabHost();
	    TabHost.TabSpec Virginactivespec = tabHost.newTabSpec("SolbeTra");
	    Virginactivespec.setIndicator("");
	    Intent SolbetraIntent = new Intent(this, actVirginActiverRss.class);
	    Virginactivespec.setContent(SolbetraIntent);
	    
	    TabHost.TabSpec MyVirginspec = tabHost.newTabSpec("MyVirgin");
	    MyVirginspec.setIndicator("");
	    Intent MyVirginIntent = new Intent(this, actMyVirgin.class);
	    MyVirginspec.setContent(MyVirginIntent);
	    
	    TabHost.TabSpec Corsispec = tabHost.newTabSpec("Corsi");
	    Corsispec.setIndicator("");
	    Intent CorsiIntent = new Intent(this, actOrarioCorsi.class);
	    Corsispec.setContent(CorsiIntent);

	    TabHost.TabSpec mapsSpac = tabHost.newTabSpec("Maps");
	    mapsSpac.setIndicator("");
	    Intent mapsIntent = new Intent(this, actMap.class);
	    mapsSpac.setContent(mapsIntent);

	    TabHost.TabSpec MyTrainingspec = tabHost.newTabSpec("MyTraining");
	    MyTrainingspec.setIndicator("");
	    Intent MyTrainingIntent = new Intent(this, actMyTraining.class);
	    MyTrainingspec.setContent(MyTrainingIntent);	    
	    
	    // Add order fixes the child indexes used below: 0 SolbeTra, 1 MyVirgin, 2 Corsi, 3
	    // MyTraining, 4 Maps. Maps is declared before MyTraining but added after it, so reordering
	    // these lines changes which background each tab gets.
	    tabHost.addTab(Virginactivespec); // Adding Solbetra tab
	    tabHost.addTab(MyVirginspec); // Adding MyVirgin tab
	    tabHost.addTab(Corsispec); // Adding Corsi tab
	    tabHost.addTab(MyTrainingspec); // Adding Training tab
	    tabHost.addTab(mapsSpac); // Adding Maps tab

	    for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
	          tabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
	          // Each tab is a fifth of the screen width, shortened by 1.25: on a 1080-pixel-wide
	          // screen, 1080 / 5 = 216 in integer division, and 216 / 1.25 = 172.8, which the cast
	          // turns into 172 pixels high.
	          tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) ((
	          		   metrics.widthPixels / 5) 
	          		   / 1.25);
	        }
	    
	    // The indicators are empty, so these backgrounds are the only thing that marks each tab.
	    tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_virgin));
	    tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_myvirgin));
	    tabHost.getTabWidget().getChildAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_corsi));
	    tabHost.getTabWidget().getChildAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_training));
	    tabHost.getTabWidget().getChildAt(4).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_maps));
	    
	    tabHost.getTabWidget().setStripEnabled(false);

	    tabHost.setOnTabChangedListener(MyOnTabChangeListener);
	    
	    // The listener and the tasks below read myApp, so they depend on this assignment.
	    baseContext = this;
	    this.myApp = (vaiApplication) this.getApplication();   
	    myApp.mainActivity = this;
	  }

  /**
   * While the club list is empty, this only restarts the startup load and ignores the chosen tab.
   * Otherwise it refreshes the title first, and the tab-specific branches may then overwrite it.
   */
  private TabHost.OnTabChangeListener MyOnTabChangeListener = new TabHost.OnTabChangeListener() {
	@Override
	public void onTabChanged(String tabId) {
		if (myApp.getClubsList().size() <= 0) {									
			startLoadInitPar();
		}else {
			setCurrentTitle();
			if (tabId.equals("Corsi")) {
			} else if (tabId.equals("MyVirgin")) {				
				try {
					// myVirginAct may be null, in which case the refresh is skipped; any exception
					// from switching the view or reloading data and image is only logged.
					if (myApp.myVirginAct != null) {
						myApp.myVirginAct.switchView(myApp.isLogged);
						myApp.myVirginAct.updateData();
						myApp.myVirginAct.updateImage();							
					}					
				} catch (Exception e) {
					Log.e("MainActivity.onTabChanged","switching to MyVirgin",e);
				}		   
			} else if (tabId.equals("SolbeTra")) {
				setTitleByRss();					
			}else if (tabId.equals("Maps")) {
				setTitleByMaps();
			}else if (tabId.equals("MyTraining")) {
				// Without a login, the selection moves to the MyVirgin tab, which calls this
				// listener again with that tag.
				if (!myApp.isLogged) {
					tabHost.setCurrentTabByTag("MyVirgin");
				} else
					setTitleByMyTraining();
			}	

			
		}
	}			
  };
	  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.primary_option_menu, menu);
      return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	// Returns true for the two handled items; for any other item, the superclass's answer is
  	// returned.
  	boolean result = true;
	    switch (item.getItemId()) {
	        case R.id.optmenuMyData:
	        	tabHost.setCurrentTabByTag("MyVirgin");
	            break;
	        case R.id.optmenuChangeClub:
	        	Intent iChangeClub = new Intent(MainActivity.this, ActChangeClub.class);
	        	startActivity(iChangeClub);
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	    }
  	
      return result;
  }
  
  /**
   * Has no MyTraining branch, so on that tab the title stays as the tab listener set it.
   */
  public void setCurrentTitle(){  
	    String sel = tabHost.getCurrentTabTag();
		if (sel.equals("Corsi")) {
			setTitleByOrarioCorsi();
		} else if (sel.equals("MyVirgin")) {
			setTitleByMyVirgin();
		}else if (sel.equals("SolbeTra")) {
			setTitleByRss();		
		}	else if (sel.equals("Maps")) {
			setTitleByMaps();
		}	   	
  }
  
  private void setTitleByMaps(){
	  String title = "Maps";
	  setTitle(title);
  }    
  
  private void setTitleByOrarioCorsi(){  
	  String title = "Prenotazione Corsi";
	  if (myApp.isLogged)
		  title+=" - " +myApp.getNomeUtente();
	  setTitle(title);
  }    
    
  private void setTitleByMyVirgin(){
	  String title = "MyVirgin";
	  if (myApp.isLogged)
		  title+=" - " +myApp.getNomeUtente();
	  setTitle(title);
  }
  
  private void setTitleByRss(){
	  String title = "SolbeTra - " +myApp.getClubDescrSelected();
	  setTitle(title);
  }   

  /**
   * Unlike the other titles, this one appends the user name without checking; the listener calls
   * it only after checking isLogged.
   */
  private void setTitleByMyTraining(){
	  String title = "Le Mie Attivita - " +myApp.getNomeUtente(); 
	  setTitle(title);
  }       
  
  
  /**
   * Cached login and bookings are loaded first. Then there are four cases. No clubs and no network
   * shows an error dialog. No clubs with network shows the progress dialog and reloads the clubs.
   * Expired clubs with network reloads them without a dialog. Valid clubs with network only
   * refreshes the token and login. With clubs present and no network, nothing starts.
   */
  private void startLoadInitPar(){
	  // The chosen task adds the token and user credentials to this same bundle.
	  Bundle par = new Bundle();
	  par.putString("deviceId", "android");
	  par.putString("devicePsw", "<DEVICE_PASSWORD>");
	  myApp.loadLastUserAuth(baseContext);
      //Carico i dati delle prenotazioni dalla cache
      myApp.loadBookingDataFromCache(baseContext);		  	
  	
  	
	  MeUtility utyl = new MeUtility();
		if (myApp.getClubsList().size() <= 0) {
			if (!utyl.isNetworkAvailable(getBaseContext())) {
				String noNet = getBaseContext().getResources().getString(R.string.error_no_network_panic);
				utyl.doMessage(this, "ATTENZIONE", noNet);	
			} else {
		    	String msg =getResources().getString(R.string.msg_connect_server); 
		    	String tlt =getResources().getString(R.string.str_title_startapp);
		    	dlgProgress = ProgressDialog.show(this, tlt, msg);	
				updateClubList caller = new updateClubList();
				caller.execute(par);					
			}
		} else {
			if (myApp.isClubListExpired() ) {
				if (utyl.isNetworkAvailable(getBaseContext())) {
					if ((dlgProgress!= null)) {
						dlgProgress.dismiss();
					}
					dlgProgress = null;
					updateClubList caller = new updateClubList();
					caller.execute(par);							
				}					
			} else {
				if (utyl.isNetworkAvailable(getBaseContext())) {
					if ((dlgProgress!= null)) {
						dlgProgress.dismiss();
					}
					dlgProgress = null;
					updateAuthToken caller = new updateAuthToken();
					caller.execute(par);							
				}				
			}				
		}    	  
  }  

  
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the first startup load begins here.
		if (myApp.getClubsList().size() <= 0) {
			startLoadInitPar();
		}
		UpgradeUI.activityResumed(this);
	} 	  
	  


	/**
	 * Used when the club list is still valid: it gets a fresh device token, then logs the stored
	 * user in and fetches their data with one proxy.
	 */
	private class updateAuthToken	extends AsyncTask<Bundle, String, String> {

		@Override
		protected void onPostExecute(String resultError) {
			// An empty result means the token was obtained. A token error leaves its description
			// here, but the login calls were still attempted.
			if (resultError.length() <= 0) {			
				if (myApp.myVirginAct != null)
						myApp.myVirginAct.updateData();
			}

			setCurrentTitle();
		}

		@Override
		protected String doInBackground(Bundle... parBundle) {
			String result = "";
			// Cleared at the end; the catch below keeps an exception from skipping that reset.
			myApp.networkCallBusy = true;
			try {
				VAIWebServicesProxy proxy = new VAIWebServicesProxy();
				VAIWebServicesProxy.VAISoapResult tokenResult = proxy
						.getAuthenticateUser(parBundle[0]);
				if (!tokenResult.isError) {
					myApp.setAuthToken((String) tokenResult.result);
					parBundle[0].putString("authenticatedToken",myApp.getAuthToken());
				} else {
					result = tokenResult.errorDescr;
				}
				// Eseguo il login dell'utente...
				parBundle[0].putString("email", myApp.getEmail());
				parBundle[0].putString("password", myApp.getPassword());
				parBundle[0].putString("clubId", myApp.getClubId());
				parBundle[0].putString("memberNumber", myApp.getMemberNumber());

				myApp.tryToLogin(parBundle[0], proxy, false, false);
				myApp.tryGetPeso(parBundle[0], proxy);
				myApp.tryGetMyImage(parBundle[0], proxy,
						vaiApplication.getContext());
				myApp.tryGetReplicaInfo(parBundle[0], proxy);

			} catch (Exception e) {
				//Nothing to do
			}
			if ((dlgProgress!= null)) {
				dlgProgress.dismiss();
			}
			dlgProgress = null;

			myApp.networkCallBusy = false;
			return result;
		}
	}

	/////////////////
	// private class
	/////////////////
	private class updateClubList	extends AsyncTask<Bundle, String, String> {

		/**
		 * An empty result means the token and the club list both loaded. If no club is chosen yet,
		 * the first one is selected: an empty selected id with three clubs selects the first
		 * club's ClubId. Error text is shown as a long toast instead. The title is refreshed
		 * either way.
		 */
		@Override
		protected void onPostExecute(String resultError) {
			if (resultError.length() <= 0) {
				// selezione in automatico del primo club
				if (myApp.getClubIdSelected().length() <= 0
						&& myApp.getClubsList().size() > 0) {
					myApp.setClubIdSelected(myApp.getClubsList().get(0).ClubId);
				}				
				if (myApp.myVirginAct != null)
						myApp.myVirginAct.updateData();
			}else{
				Toast.makeText(getApplicationContext(), resultError,
				Toast.LENGTH_LONG).show();				
			}
			setCurrentTitle();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread for each publishProgress call; after an expired-list reload no
			// dialog exists, so the message is dropped.
			if ((dlgProgress!= null)) {
				dlgProgress.setMessage(progress[0]);
			}
		}				

		@Override
		protected String doInBackground(Bundle... parBundle) {			
			String result = "";
			myApp.networkCallBusy = true;
			publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_authtoken));
			
			VAIWebServicesProxy proxy = new VAIWebServicesProxy();
			VAIWebServicesProxy.VAISoapResult tokenResult = proxy.getAuthenticateUser(parBundle[0]);
			if (!tokenResult.isError) {
				myApp.setAuthToken((String) tokenResult.result);
				parBundle[0].putString("authenticatedToken",myApp.getAuthToken());
				String msg =vaiApplication.getContext().getResources().getString(R.string.str_msg_caricolistaclub); 
				publishProgress(msg);			
				// The club error, if any, becomes the result, yet the login calls below still run.
				result = resetClubs();
				
				//Eseguo il login dell'utente... 
				parBundle[0].putString("email", myApp.getEmail());
				parBundle[0].putString("password", myApp.getPassword());
				parBundle[0].putString("clubId", myApp.getClubId());
				parBundle[0].putString("memberNumber",myApp.getMemberNumber());
				
				myApp.tryToLogin(parBundle[0],proxy, false,false);
				myApp.tryGetPeso(parBundle[0],proxy);
				myApp.tryGetMyImage(parBundle[0],proxy, vaiApplication.getContext());
				myApp.tryGetReplicaInfo(parBundle[0],proxy); 
																
			} else {
				// A failed device token skips both the club reload and the login.
				result = tokenResult.errorDescr;
			}
			if ((dlgProgress!= null)) {
				dlgProgress.dismiss();
			}
			dlgProgress = null;
			myApp.networkCallBusy = false;
			return result;
		}
		
		/**
		 * A service error or exception leaves the current club list unchanged and is returned, for
		 * onPostExecute to show; an empty string means the list was loaded.
		 */
		protected String resetClubs(){			
			try {				
				VAIWebServicesProxy proxy = new VAIWebServicesProxy();
				Bundle param = new Bundle();
				// A new bundle carrying only the token, separate from the caller's bundle with the
				// credentials.
				param.putString("authenticatedToken",myApp.getAuthToken());
				VAIWebServicesProxy.VAISoapResult clubsResult = proxy.GetClubs(param);
				if (clubsResult.isError) {
					// String.valueOf turns a null description into "null", so the result stays
					// non-empty and is still read as an error.
					return String.valueOf(clubsResult.errorDescr);
				}else{
					myApp.setClubsList((List) clubsResult.result);
				}									
			} catch (Exception e) {
				return String.valueOf(e);
			}
			return "";
		}
		
	}    
  
}
