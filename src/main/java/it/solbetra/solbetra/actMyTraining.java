/*
 * Shows the user's training log: it rebuilds the list from two local files of synced and queued
 * trainings, then refreshes it from the web service. In onResume, loadSavedTrainings must run
 * before loadMyTrainings, which drops queued items that are already synced, sorts, appends the
 * rest and may start uploading them. Queued trainings go up one per request through
 * syncronizeMyAsyncTask, which chains back into callAsyncSyncronizer until the queue is empty. A
 * download replaces myApp.Mytrainings and rewrites the synced file. Both tasks re-authenticate
 * once when the service asks for it. The list, the upload flag and the busy flag live on the
 * shared vaiApplication.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.solbetra.solbetra.mytrainings.myTraining;
import it.solbetra.solbetra.mytrainings.myTrainingItem;
import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.util.GraphicsDisplay;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.soapMyTrainingItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class actMyTraining extends Activity {
	private ListView listView;
	private ListView listView2;
	private vaiApplication myApp;
	private DisplayMetrics metrics;
	private Boolean trainingRead = false;
	private ProgressDialog dlgProgress;
	private ArrayList<myTrainingItem> localSyncTrainings;
	private ArrayList<myTrainingItem> localAsyncTrainings;
	private MyTrainingListAdapter bsAdapter;
	private MyTrainingListAdapter mtAdapter;
	private soapMyTrainingItem asyncTraining;
	private TextView txtUltimoAggiornamento = null;
	private ArrayList<soapMyTrainingItem> syncTrainings;
	private ArrayList<soapMyTrainingItem> asyncTrainings;
	private List<soapMyTrainingItem> myTrainings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_my_training);

		myApp = (vaiApplication) getApplication();
		// Holds an empty list until onResume, where loadSavedTrainings replaces it with a fresh
		// ArrayList; the list must be replaced because the sort and addAll in loadMyTrainings need
		// a list that can be changed.
		myApp.Mytrainings = Collections.emptyList();
		listView = (ListView) findViewById(R.id.mytraining_list);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ArrayList<Integer> bitmapsCorsi = new ArrayList<Integer>();
        bitmapsCorsi.add(R.drawable.titoloattivita);
        
        // Scales the title bitmap to 72.5% of the screen width; on a 1080 px wide screen the
        // target width is (int) 783.0 = 783 px. Only the first returned drawable is used.
        List<BitmapDrawable> back = GraphicsDisplay.scaleGroupToParent((int) (metrics.widthPixels*0.725), bitmapsCorsi, this.getResources(), false);
		BitmapDrawable drawableTitolo;
		Iterator<BitmapDrawable> bitmapTitolo = back.iterator();
		drawableTitolo = bitmapTitolo.next();
		ImageView titoloView = (ImageView) findViewById(R.id.titolo_attivita);
		ImageView refreshView = (ImageView) findViewById(R.id.refresh_corsi);
		ImageView nuovoView = (ImageView) findViewById(R.id.aggiungi_attivita);
		
		// Gives the title view exactly the scaled bitmap's size and places it left of the add
		// button.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(drawableTitolo.getBitmap().getWidth(),drawableTitolo.getBitmap().getHeight());
		params2.addRule(RelativeLayout.LEFT_OF, R.id.aggiungi_attivita);
		titoloView.setLayoutParams(params2);
		titoloView.setMaxWidth(drawableTitolo.getBitmap().getWidth());

		// The refresh and add buttons are made square, each side equal to the scaled title's
		// height, so all three line up in one row.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(drawableTitolo.getBitmap().getHeight(),drawableTitolo.getBitmap().getHeight());
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		titoloView.setImageDrawable(drawableTitolo);
		refreshView.setLayoutParams(params);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(drawableTitolo.getBitmap().getHeight(),drawableTitolo.getBitmap().getHeight());
		params1.addRule(RelativeLayout.LEFT_OF, R.id.refresh_corsi);
		nuovoView.setLayoutParams(params1);
		refreshView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				downloadTrainings();
				
			}
		});

		txtUltimoAggiornamento = (TextView) findViewById(R.id.ultimoAggiornamento_ref);
		// With no network when the screen is created, the refresh button stays visible but does
		// not respond to taps.
		if (!MeUtility.isNetworkAvailable(myApp)) {
			refreshView.setClickable(false);
		}
	}

	@Override
	protected void onResume() {
		// Order matters: loadMyTrainings compares queued items against syncTrainings and
		// myApp.Mytrainings, which this call fills.
		loadSavedTrainings();
		loadMyTrainings();
		
	    RelativeLayout empty =(RelativeLayout) findViewById(R.id.emptyView);
	    RelativeLayout emptySmall =(RelativeLayout) findViewById(R.id.smallEmptyView);
	    // Screens taller than 600 px get the full empty-list layout; smaller ones get the compact
	    // one. The other layout is hidden so only one can appear.
	    if(metrics.heightPixels > 600){
	    	emptySmall.setVisibility(View.GONE);
	    	listView.setEmptyView(empty);
	    }
	    else{
    		empty.setVisibility(View.GONE);

	    	listView.setEmptyView(emptySmall);
	    }
	    ImageView fbClick = (ImageView) findViewById(R.id.fpBottoneAttivita);
	    fbClick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				openMyTrainingDetails();
			}
		});
		// Rebinds the list to a new adapter over the merged list that loadMyTrainings just built.
		mtAdapter = new MyTrainingListAdapter(this, R.layout.mytraining_item,
				myApp.Mytrainings);
		listView.setAdapter(mtAdapter);
		// Se mi sono collegato faccio la chiamata asincrona al servizio e
		// carico i dati
		if (MeUtility.isNetworkAvailable(myApp))
			downloadTrainings();
		super.onResume();
	    UpgradeUI.activityResumed(this);
	}

	/**
	 * Reads the synced-trainings file and converts each stored item to the SOAP type. If the file
	 * is missing, the exception is only logged and both lists stay empty. Either way
	 * myApp.Mytrainings ends up as syncTrainings, so it is never left as the empty list from
	 * onCreate.
	 */
	private void loadSavedTrainings() {
		localSyncTrainings = new ArrayList<myTrainingItem>();
		syncTrainings = new ArrayList<soapMyTrainingItem>();
		try {
			if (myTraining.loadSavedTrainings(openFileInput(myTraining.SYNC_TRAININGS)) != null) {
				localSyncTrainings.addAll(myTraining
						.loadSavedTrainings(openFileInput(myTraining.SYNC_TRAININGS)));
				Iterator<myTrainingItem> iter = localSyncTrainings.iterator();
				while (iter.hasNext()) {
					soapMyTrainingItem syncTraining = new soapMyTrainingItem();
					syncTraining = myTraining.mapMySoapToMyTraining(iter.next(),
							syncTraining);
					syncTrainings.add(syncTraining);
				}
			}
				 
		} catch (FileNotFoundException e) {
			Log.d("Errore", "Errore");
			e.printStackTrace();
		}
		myApp.Mytrainings = syncTrainings;
	}

	/**
	 * Builds asyncTrainings from the queued-trainings file and removes entries that also appear
	 * among the synced ones. It then sorts the synced list newest first, appends what remains of
	 * the queue and binds the list view. The queued items are appended after sorting, so they
	 * always sit at the end of the list whatever their time.
	 */
	private void loadMyTrainings() {
		localAsyncTrainings = new ArrayList<myTrainingItem>();
		asyncTrainings = new ArrayList<soapMyTrainingItem>();
		try {
			if (myTraining.loadSavedTrainings(openFileInput(myTraining.ASYNC_TRAININGS)) != null) {
				localAsyncTrainings.addAll(myTraining
						.loadSavedTrainings(openFileInput(myTraining.ASYNC_TRAININGS)));
				Iterator<myTrainingItem> iter = localAsyncTrainings.iterator();
				while (iter.hasNext()) {
					asyncTraining = new soapMyTrainingItem();
					asyncTraining = myTraining.mapMySoapToMyTraining(iter.next(),
							asyncTraining);
					asyncTrainings.add(asyncTraining);
				}
				Log.d("Locali non syncronizzati", "N: " + asyncTrainings.size());
			}
				 
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			
		} 
		
		// First pass: for each synced item, collects the queued items whose quando matches it
		// under == and removes them after the inner loop, so asyncTrainings is not changed while
		// iterAsync walks it.
		Iterator<soapMyTrainingItem> iterN = syncTrainings.iterator();
		while (iterN.hasNext()){
			ArrayList<soapMyTrainingItem> toRemove = new ArrayList<soapMyTrainingItem>();
			Iterator<soapMyTrainingItem> iterAsync = asyncTrainings.iterator();
			soapMyTrainingItem sWk=iterN.next();			
			while (iterAsync.hasNext()){
				soapMyTrainingItem aWk=iterAsync.next();
				if (sWk.quando==aWk.quando)
					toRemove.add(aWk);
			}
			Iterator<soapMyTrainingItem> iterR =toRemove.iterator(); 
			while (iterR.hasNext())
				asyncTrainings.remove(iterR.next());
		}
		
		if (asyncTrainings.size()>0) {
			Iterator<soapMyTrainingItem> iterAsync = asyncTrainings.iterator();
			ArrayList<soapMyTrainingItem> toRemove = new ArrayList<soapMyTrainingItem>();

			// Nel caso ci siano allenamenti da syncronizzare elimino dall elenco
			// dei non sincronizzati quelli gia presenti tra i sincronizzati
			while (iterAsync.hasNext()) {
				soapMyTrainingItem asyncT = iterAsync.next();
				Log.d("Non sincronizzati", asyncT.quando.getTime()
						.toLocaleString());
				Iterator<soapMyTrainingItem> iterator = myApp.Mytrainings
						.iterator();
				while (iterator.hasNext()) {
					Log.d("My Trainings", "Loop");
					soapMyTrainingItem t = iterator.next();
					// Second pass: two items count as the same training when their times print the
					// same locale string. Matches are removed only after both loops finish.
					if (t.quando.getTime().toLocaleString()
							.equals(asyncT.quando.getTime().toLocaleString()))
						toRemove.add(asyncT);
				}
			}
			iterAsync = toRemove.iterator();
			while (iterAsync.hasNext()) {
				asyncTrainings.remove(iterAsync.next());
			}

		}

		// Newest first.
		class CustomComparator implements Comparator<soapMyTrainingItem> {
			@Override
			public int compare(soapMyTrainingItem o1, soapMyTrainingItem o2) {
				return o2.quando.compareTo(o1.quando);
			}
		}

		// Runs before the addAll below, so only the synced items are ordered by quando.
		Collections.sort(myApp.Mytrainings, new CustomComparator());
		bsAdapter = new MyTrainingListAdapter(this, R.layout.mytraining_item,
				myApp.Mytrainings);
		myApp.Mytrainings.addAll(asyncTrainings);
		listView.setAdapter(bsAdapter);

		// An upload starts only if something is queued, no upload chain is already running and the
		// network is up; the flag stops a second chain when the screen resumes during an upload.
		if (asyncTrainings.size() > 0 && !myApp.updatingAsncTrainings
				&& MeUtility.isNetworkAvailable(myApp))
			callAsyncSyncronizer();
	
	}

	/**
	 * Remembers the item in flight, so onPostExecute can remove exactly that one from
	 * asyncTrainings when the upload succeeds.
	 */
	private soapMyTrainingItem asyncTrainingToSync;

	/**
	 * Sends only the first queued item. Each success removes it and calls this again, so items go
	 * up one request at a time. updatingAsncTrainings is cleared once the queue is empty or a
	 * request fails.
	 */
	private void callAsyncSyncronizer() {
		myApp.updatingAsncTrainings = true;
		syncronizeMyAsyncTask caller = new syncronizeMyAsyncTask();
		asyncTrainingToSync = asyncTrainings.get(0);
		// qui voglio syncronizzare il primo della lista
		Bundle params = new Bundle();
		params.putString("deviceId", "android");
		params.putString("devicePsw", "<device-password>");
		params.putString("authenticatedToken", myApp.getAuthToken());
		params.putString("email", myApp.getEmail());
		params.putString("clubId", asyncTrainingToSync.clubId);
		params.putString("note", asyncTrainingToSync.note);
		// Formats the time as year-month-day, a literal T, then 24-hour hours:minutes:seconds.
		params.putString("quando", String.format("%1$tFT%1$tT", asyncTrainingToSync.quando));
		params.putString("valutazione", Integer.toString(asyncTrainingToSync.valutazione));
		params.putString("durata", Integer.toString(asyncTrainingToSync.totDurata));
		params.putString("sincronizzato", (new Boolean(true)).toString());
		// lista workouts
		params.putSerializable("peso", asyncTrainingToSync.peso);
		params.putSerializable("workouts", asyncTrainingToSync.workouts);
		caller.execute(params);
	}

	/**
	 * Writes the last refresh time from myApp.MytrainingsTime as day/month hour:minute. It does
	 * nothing until onCreate has found the text view.
	 */
	public void updateUltimoAggiornamento() {
		if (txtUltimoAggiornamento != null) {
			String strUltimoAgg = String.format(
					"Data ultimo aggiornamento %1$te/%1$tm %1$tH:%1$tM",
					myApp.MytrainingsTime);
			txtUltimoAggiornamento.setText(strUltimoAgg);
		}
	}

	/**
	 * Asks the service for the user's trainings; the number of records requested comes from
	 * myApp.MyTrainingsItems.
	 */
	private void downloadTrainings() {
		DownloadTrainingsAsyncTask caller = new DownloadTrainingsAsyncTask();
		Bundle params = new Bundle();
		params.putString("authenticatedToken", myApp.getAuthToken());
		params.putString("email", myApp.getEmail());
		params.putString("nrecords",Integer.toString(myApp.MyTrainingsItems));
		caller.execute(params);
	}
	
	private class syncronizeMyAsyncTask extends AsyncTask<Bundle, String, VAIWebServicesProxy.VAISoapResult>{
		@Override
		protected void onPostExecute(VAIWebServicesProxy.VAISoapResult result){
			Log.d("My Trainings", "Non sto entrando");
			// On failure the flag is cleared and the item stays first in the queue, so the next
			// loadMyTrainings with network will retry it.
			if (result.isError) {
				myApp.updatingAsncTrainings = false;
				Toast.makeText(getApplicationContext(), result.errorDescr, Toast.LENGTH_LONG)
                .show();
			}
			else{
				myTrainingItem localMyTraining = new myTrainingItem();
				localMyTraining = myTraining.mapMyTrainingToSoap(localMyTraining,asyncTrainingToSync);
				// Dopodiche elimino l'elemento dalla lista asyncTrainings
				asyncTrainings.remove(asyncTrainingToSync);
				// Finito avviso di aggiornare l'ultimo aggiornamento
				updateUltimoAggiornamento();
				// Se ancora ho degli elementi richiamo la syncronizzazione
				if (asyncTrainings.size()==0){
					// Quando sono finiti svuoto il file dei non sincronizzati e ricarico la lista aggiornata
					myApp.updatingAsncTrainings = false;
					try {
						// Opening the queued-trainings file in private mode and closing it at once
						// leaves it empty. The reload then finds no queued items and does not
						// start another upload.
						openFileOutput(myTraining.ASYNC_TRAININGS, Context.MODE_PRIVATE).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					loadMyTrainings();
				}
				else
					callAsyncSyncronizer();
				super.onPostExecute(result);
			}
		}
		
		
		@Override
		protected VAIWebServicesProxy.VAISoapResult doInBackground(Bundle... params) {
			VAIWebServicesProxy proxy = new VAIWebServicesProxy();
			VAIWebServicesProxy.VAISoapResult result;
			VAIWebServicesProxy.VAISoapResult tempRes;
			// When the first write reports that authentication is needed, this gets a new token,
			// stores it on the application and in the bundle, and retries once. If
			// re-authentication fails, its error result is returned instead.
			result = proxy.WriteMyTrainingAndWorkouts(params[0]);
			if (result.authFirstMessage) {
				publishProgress("Autentifico il Device");
				tempRes = proxy.getAuthenticateUser(params[0]);
				if (!tempRes.isError) {
					myApp.setAuthToken((String) tempRes.result);
					params[0].putString("authenticatedToken",myApp.getAuthToken());
					publishProgress("Salvo i dati del training");
					result = proxy.WriteMyTrainingAndWorkouts(params[0]);
				}
				else
					result=tempRes;
			}
			return result;
		}
		
	}

	private class DownloadTrainingsAsyncTask extends AsyncTask<Bundle, String, VAIWebServicesProxy.VAISoapResult>{

		@Override
		protected void onPostExecute(VAIWebServicesProxy.VAISoapResult result) {

			Log.d("test","Eseguo");
			if (result.isError) {
				Toast.makeText(getApplicationContext(), result.errorDescr,
						Toast.LENGTH_LONG).show();
			}else{
				// The result payload is taken as the full list of trainings and replaces the
				// merged list, including any queued items shown so far.
				myApp.Mytrainings = (List<soapMyTrainingItem>) result.result;
				Iterator<soapMyTrainingItem> iter =(myApp.Mytrainings).iterator();
				ArrayList<myTrainingItem> trainingsToSave = new ArrayList<myTrainingItem>();
				while (iter.hasNext()) {
					myTrainingItem localMyTraining = new myTrainingItem();
					localMyTraining = myTraining.mapMyTrainingToSoap(localMyTraining, iter.next());
					trainingsToSave.add( localMyTraining);
				}
				try {
					// Saves the downloaded list as an ArrayList of myTrainingItem, the form that
					// loadSavedTrainings reads back on the next resume. Write errors are only
					// logged, so the screen still updates.
					ObjectOutputStream trainingsFile = new ObjectOutputStream(openFileOutput(myTraining.SYNC_TRAININGS, Context.MODE_PRIVATE));
					try {
						trainingsFile.writeObject(trainingsToSave);
						trainingsFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mtAdapter = new MyTrainingListAdapter(actMyTraining.this, R.layout.mytraining_item,myApp.Mytrainings);
				listView.setAdapter(mtAdapter);
				
				trainingRead = true;
				myApp.MytrainingsTime = MeUtility.getCalendarNow();
				updateUltimoAggiornamento();
				
			}
			// Runs on both success and error. A progress dialog is dismissed and cleared only if
			// one is set.
			if (dlgProgress != null) {
				dlgProgress.dismiss();
				dlgProgress = null;
			}

		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			// Progress text appears only while a dialog exists; otherwise publishProgress messages
			// are dropped.
			if (dlgProgress != null) {
				dlgProgress.setMessage(progress[0]);
			}
		}
			
		@Override
		protected VAIWebServicesProxy.VAISoapResult doInBackground(
				Bundle... params) {
			VAIWebServicesProxy.VAISoapResult result;
			VAIWebServicesProxy proxy;
			VAIWebServicesProxy.VAISoapResult tempRes;

			// If another call is marked busy, this waits a single 6 seconds and then goes ahead
			// whether or not that call has finished. The flag is set again and cleared after the
			// calls, which includes the retry after re-authentication.
			if (myApp.networkCallBusy) { // per evitare di sovrapporre chiamate
											// ad auth token
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					
				}
			}
			myApp.networkCallBusy = true;
			proxy = new VAIWebServicesProxy();
			publishProgress("Carico i dati degli allenamenti");
			result = proxy.GetMyTrainings(params[0]);
			
			if (result.authFirstMessage) {
				publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_authtoken));
				tempRes=proxy.getAuthenticateUser(params[0]);
				if (!tempRes.isError) {
					myApp.setAuthToken((String) tempRes.result);
					params[0].putString("authenticatedToken",
							myApp.getAuthToken());
					result = proxy.GetMyTrainings(params[0]);
				}
			}
			myApp.networkCallBusy = false;
			return result;
		}
	}

	public void openMyTrainingDetails() {
		// A weight of 0 blocks opening the details screen and shows a warning instead.
		if (myApp.getPeso() == 0) {

			String msg = getBaseContext().getResources().getString(R.string.error_no_wight);
			MeUtility.doMessageOk(this, "Attenzione", msg);
		} else {
			Intent intent = new Intent(this, actMyTrainingDetails.class);
			startActivity(intent);
		}
	}

	/**
	 * Takes a View so it can be used as a click handler; it only passes the call on to the method
	 * above.
	 */
	public void openMyTrainingDetails(View v) {
		openMyTrainingDetails();
	}
}
