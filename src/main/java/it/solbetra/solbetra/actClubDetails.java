/*
 * Shows one club. The name and address come at once from the summary cached in the application,
 * while services and opening hours come from a web-service call run in the background, and only
 * when the network is up. That call runs in an AsyncTask that retries once after
 * re-authenticating, then fills service icons and three time tables on the UI thread. Buttons dial
 * the club's number or start an email to it. launchRouteMap waits for one location fix before
 * opening a route map, and onDestroy drops that location request if it is still pending.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.util.TimeTable;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.soapClubDetails;
import it.solbetra.solbetra.webservices.soapClubSummary;

import java.util.Iterator;

public class actClubDetails extends Activity {
	
	private vaiApplication myApp;
	/**
	 * Cached summary for the club. The name, address, phone number, email and coordinates all come
	 * from here.
	 */
	private soapClubSummary clubInfo;
	private String clubId;
	private ProgressDialog dlgProgress = null;
	/**
	 * Set only in onPostExecute and null until a fetch returns without error.
	 */
	private soapClubDetails clubDetails=null;
	private LocationManager locationManager;
	/**
	 * Set together with locationManager in launchRouteMap, so when it is non-null onDestroy also
	 * has a manager to remove it from.
	 */
	private LocationListener locationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_details_layout);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a ClubId extra. With no extras at all, getExtras returns
        // null and this line throws.
        clubId = bundle.getString("ClubId");
        myApp = ((vaiApplication) getApplication());
        
        clubInfo = myApp.getClubInfo(clubId);
	    ImageView mailView = (ImageView)findViewById(R.id.clubDetailsMail);
	    ImageView telView = (ImageView) findViewById(R.id.clubDetailsTelefono);
		
	    if (MeUtility.isNetworkAvailable(myApp)) 
		{
	    	// This only starts the fetch. Its result is posted to the UI thread and cannot arrive
	    	// before onCreate has finished. When offline, the screen shows the summary only.
	    	loadClubDetails();
		}
	    
	    fillClubInfo();
	    
	    telView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.d("Passo", "Sono passato");
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// place the call.
				Uri telUri = Uri.parse("tel:" + clubInfo.TollFreeNumber);
				Intent returnIt = new Intent(Intent.ACTION_DIAL, telUri);
				startActivity(returnIt);
				
			}
		});
	    
	    mailView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// No chooser, subject or body is set; only the recipient is filled in.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				String[] aEmailList = { clubInfo.EmailAddress };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				startActivity(emailIntent);
				
			}
		});
	    
	    
    }

    @Override
    public void onResume() {
        super.onResume();

        UpgradeUI.activityResumed(this);
    }

    @Override
    protected void onDestroy() {
        // A route asked for and still waiting for its fix opens no map after the screen is closed.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    private void fillClubInfo()
    {
        TextView nome = (TextView) findViewById(R.id.clubDetailsNome);
        nome.setText(clubInfo.Name);

		TextView indirizzo = (TextView) findViewById(R.id.clubDetailsIndirizzo);
		// Newlines in the stored address become spaces so it reads as one line after the fixed
		// prefix.
		indirizzo.setText("Virgin Active " + clubInfo.Address.replace("\n", " "));        
    }
    
    /**
     * The View parameter gives this public method the signature that a layout onClick handler
     * needs. Each call builds a new listener and requests updates from GPS if it is enabled, else
     * from the network provider, else from the passive one.
     */
    public void launchRouteMap(View v)
    {
    	this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	
    	locationListener = new LocationListener() {

    		public void onLocationChanged(Location location) 
    		{
    			// The listener removes itself on the first fix and was registered with zero time
    			// and distance limits, so one map opens per request.
    			locationManager.removeUpdates(this);
    			// The start point is the device fix and the destination is the club's stored
    			// coordinates; z=18 sets the zoom.
    			Uri uri = Uri.parse("http://maps.google.com/maps?" 
            			+ "saddr="+ location.getLatitude() +","+ location.getLongitude()+""
            			+ "&"
            			+ "daddr="+clubInfo.GeoLatitude+","+ clubInfo.GeoLongitude +""
            			+ "&"
            			+"layer=c&z=18");

		        Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(it1);
    		}
    		public void onStatusChanged(String provider, int status, Bundle extras) {}
    		public void onProviderEnabled(String provider) {}
    		public void onProviderDisabled(String provider) {}
    		};

    		// Requesting updates needs location permission; without it the platform throws
    		// SecurityException.
    		if( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
    			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    		else if( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) )
    			locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    		else
    			locationManager.requestLocationUpdates( LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
    	
    }
    
    private void loadClubDetails() 
	{
    	// Credentials and the current token travel in the Bundle. The task may overwrite the token
    	// entry when it re-authenticates.
    	LoadClubDetailsAsyncTask caller = new LoadClubDetailsAsyncTask();
		Bundle params = new Bundle();
		params.putString("deviceId", "android");
		params.putString("devicePsw", "DEVICE_PASSWORD");
		params.putString("authenticatedToken", myApp.getAuthToken());
		params.putString("clubId", this.clubId);

		caller.execute(params);

	}
    
	/**
	 * Progress strings reach the dialog through onProgressUpdate, and onPostExecute closes the
	 * dialog at the end.
	 */
	private class LoadClubDetailsAsyncTask extends AsyncTask<Bundle, String, VAIWebServicesProxy.VAISoapResult> 
	{
		@Override
		protected void onPostExecute(VAIWebServicesProxy.VAISoapResult result) 
		{

			// On failure the error text is shown as a toast and no section is made visible.
			if (result.isError) 
			{
				Toast.makeText(getApplicationContext(), result.errorDescr, Toast.LENGTH_LONG).show();
			} 
			else 
			{
				clubDetails = (soapClubDetails) result.result;
				if (clubDetails != null) 
				{
					// Each service name fills the next ImageView child of the current row, in
					// order. An unrecognized name leaves that image as it was but still takes its
					// slot.
					Iterator<String> iterServizi = clubDetails.ClubServices.iterator();
					LinearLayout servizi;
					LinearLayout.LayoutParams servicesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );
					
					Float density = getBaseContext().getResources().getDisplayMetrics().density;
			        int marginDpi = Math.round(10 * density);
			        int marginInDp = Math.round(8 * density);
					servicesParams.setMargins(marginDpi,marginDpi,marginDpi,marginDpi);
					servizi = (LinearLayout) findViewById(R.id.LinearServizi1);
					Integer r = 0;
				    String nomeServizio;
				    while (iterServizi.hasNext())
				    {
				    	nomeServizio = iterServizi.next();
				    	
				    	ImageView img = (ImageView)servizi.getChildAt(r);
						if(nomeServizio.equals("area_esterna"))
						{
							img.setImageDrawable(getResources().getDrawable(R.drawable.area_esterna));
							
						}
						else if(nomeServizio.equals("area_relax"))
						{
							img.setImageDrawable(getResources().getDrawable(R.drawable.area_relax));
							Log.d("Immagine","Immagine");
							
						}
						else if(nomeServizio.equals("caffe"))
						{

							img.setImageDrawable(getResources().getDrawable(R.drawable.caffe));
						}
						else if(nomeServizio.equals("day_spa"))
						{
							img.setImageDrawable(getResources().getDrawable(R.drawable.day_spa));

						}
						else if(nomeServizio.equals("fitness"))
						{
							img.setImageDrawable(getResources().getDrawable(R.drawable.fitness));

						}
						else if(nomeServizio.equals("parcheggio"))
						{
							img.setImageDrawable(getResources().getDrawable(R.drawable.parcheggio));

						}
						else if(nomeServizio.equals("personal_trainer"))
						{
							img.setImageDrawable(getResources().getDrawable(R.drawable.personal_trainer));

						}
						else if(nomeServizio.equals("piscina_corsi"))
						{
							img.setImageDrawable(getResources().getDrawable(R.drawable.piscina_corsi));

						}
						else if(nomeServizio.equals("spazio_bimbi"))
						{
							img.setImageDrawable(getResources().getDrawable(R.drawable.spazio_bimbi));

						}
						r++;
						// ogni riga mostra al massimo 5 servizi, poi si passa alla seconda riga
				    	if(r == 5){
				    		servizi = (LinearLayout) findViewById(R.id.LinearServizi2);
				        	r = 0;
				    	}
				    }						
					LinearLayout serviziContainer = (LinearLayout) findViewById(R.id.serviziContainer);
					serviziContainer.setVisibility(View.VISIBLE);
				}
				
				//popolo timeTable orari normali
				if(clubDetails != null && clubDetails.ClubTimeTable.size() > 0){
					TimeTable table = new TimeTable(clubDetails.ClubTimeTable);
					Iterator<String> iter = table.getStringOpenTimes().iterator();
					LinearLayout timeTableClub = (LinearLayout) findViewById(R.id.timeTableClub);

					while(iter.hasNext()){
						TextView orario = new TextView(myApp);
						orario.setText(iter.next());
						orario.setPadding(3, 0, 0, 0);
						orario.setTextColor(getResources().getColor(R.color.nero));
						timeTableClub.addView(orario);
					}	
					timeTableClub.setVisibility(View.VISIBLE);
				}
				//popolo timetable area vultra
				if(clubDetails != null && clubDetails.ClubVTimeTable.size() > 0){
					TimeTable tableV = new TimeTable(clubDetails.ClubVTimeTable);
					LinearLayout timeTableV = (LinearLayout) findViewById(R.id.timeTableV);
					Iterator<String> iterV = tableV.getStringOpenTimes().iterator();
					while(iterV.hasNext()){
						TextView orario = new TextView(myApp);
						orario.setText(iterV.next());
						orario.setPadding(3, 0, 0, 0);
						orario.setTextColor(getResources().getColor(R.color.nero));
						timeTableV.addView(orario);
					}
					timeTableV.setVisibility(View.VISIBLE);
				}
				
				//popolo timetable day spa
				if(clubDetails != null && clubDetails.DaySpaTimeTable.size() > 0){
					TimeTable tableB = new TimeTable(clubDetails.DaySpaTimeTable);
					Iterator<String> iterB = tableB.getStringOpenTimes().iterator();
					LinearLayout timeTableB = (LinearLayout) findViewById(R.id.timeTableBeauty);

					while(iterB.hasNext()){
						TextView orario = new TextView(myApp);
						orario.setText(iterB.next());
						orario.setTextColor(getResources().getColor(R.color.nero));
						orario.setPadding(3, 0, 0, 0);
						timeTableB.addView(orario);
					}
					timeTableB.setVisibility(View.VISIBLE);
				}
				
			}

			// Runs after both the error and the success paths, so an open dialog is closed
			// whatever the result.
			if (dlgProgress != null) {
				dlgProgress.dismiss();
				dlgProgress = null;
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) 
		{
			if (dlgProgress != null) {
				dlgProgress.setMessage(progress[0]);
			}
		}

		@Override
		protected VAIWebServicesProxy.VAISoapResult doInBackground(Bundle... params) 
		{
			VAIWebServicesProxy proxy = new VAIWebServicesProxy();

			publishProgress("Carico i servizi del club");
			VAIWebServicesProxy.VAISoapResult result = proxy.GetClubDetails(params[0]);

			if (result.isError) //Se fallisce il Club Details
			{
				publishProgress("Autentifico il Device");
				result = proxy.getAuthenticateUser(params[0]);
				if (result.isError == false) {
					myApp.setAuthToken((String) result.result);
					params[0].putString("authenticatedToken", myApp.getAuthToken());
					publishProgress("Carico il dettagio del club");
					result= proxy.GetClubDetails(params[0]);
				} 
			}
			return result;
		}
	}
	    
	    
}
