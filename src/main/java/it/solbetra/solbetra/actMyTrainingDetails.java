/*
 * Lets the user log a new training session or view and delete a saved one. Six duration spinners
 * stand for workout types 1 to 6, and each later selection updates the shared training object
 * through calcolaCalorie, which keeps the calorie and duration totals. A new training (id 0) is
 * saved by copying it to a myTrainingItem and storing it through myTraining.saveMyAsyncTrainings.
 * A saved training arrives in the intent, is shown read-only, and can only be deleted. Deletion
 * asks for confirmation, calls the web service in DeleteMyTrainingTask, and then removes the local
 * copies. onCreate must give training six workouts ordered by type before any spinner or button
 * handler runs.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.solbetra.solbetra.mytrainings.myTraining;
import it.solbetra.solbetra.mytrainings.myTrainingItem;
import it.solbetra.solbetra.mytrainings.myWorkoutItem;
import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy.VAISoapResult;
import it.solbetra.solbetra.webservices.soapClubSummary;
import it.solbetra.solbetra.webservices.soapMyTrainingItem;
import it.solbetra.solbetra.webservices.soapWorkoutItem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class actMyTrainingDetails extends Activity {
	/**
	 * Copy built from training when saving or deleting; only the copy has its zero-duration
	 * workouts removed.
	 */
	private myTrainingItem localMyTraining;
	private soapMyTrainingItem training;
	private TextView calorieTot;
	private int peso;
	/**
	 * Minutes per spinner step. Position 0 means 0 minutes, and any position p above 0 means (p +
	 * 1) * 15, so position 1 is 30 and position 3 is 60.
	 */
	private static final int stepDurata = 15;
	private Calendar currentDate;
	private FileOutputStream newTrainings;
	private FileInputStream oldTrainings;

	/**
	 * One flag per duration spinner. Android delivers an initial selection callback after layout;
	 * each flag is still false then, so that callback is skipped and only later selections call
	 * calcolaCalorie.
	 */
	private Boolean initNuoto = false;
	private Boolean initTonificazione = false;
	private Boolean initCondizionamento = false;
	private Boolean initCardio = false;
	private Boolean initCorpo = false;
	private Boolean initPiscina = false;

	private Spinner spinnerNuoto=null;
	private Spinner spinnerTonificazione=null;
	private  Spinner spinnerCondizionamento=null;
	private  Spinner spinnerCardio=null;
	private  Spinner spinnerCorpo=null;
	private  Spinner spinnerPiscina=null;
	private  Button maleButton=null;
	private  Button beneButton=null;
	private  Button ottimoButton=null;
	private  ImageView frecciaClub=null;
	private  Spinner spinnerClub=null;
	
	private soapClubSummary clubInfo;
	private Spinner clubList;
	private TextView durataTot;
	private EditText noteTraining;
	private vaiApplication myApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (vaiApplication) getApplication();

		// Stored in the application so the delete flow can use this activity as the context for
		// its progress dialog; cleared at destroy.
		myApp.actTrainingDetails = this;

		clubInfo = myApp.getClubInfo(myApp.getClubId());
		setContentView(R.layout.activity_act_my_training_details);
		maleButton = (Button) findViewById(R.id.MyTrainingMale);
		beneButton = (Button) findViewById(R.id.MyTrainingBene);
		ottimoButton = (Button) findViewById(R.id.MyTrainingOttimo);
		ImageView saveButton = (ImageView) findViewById(R.id.MyTrainingSalva);
		Button facebookButton = (Button) findViewById(R.id.MyTrainingFacebook);
		noteTraining = (EditText) findViewById(R.id.noteTraining);
		spinnerNuoto = (Spinner) findViewById(R.id.spinnerNuoto);
		spinnerTonificazione = (Spinner) findViewById(R.id.spinnerTonificazione);
		spinnerCondizionamento = (Spinner) findViewById(R.id.spinnerCondizionamento);
		spinnerCardio = (Spinner) findViewById(R.id.spinnerCardio);
		spinnerCorpo = (Spinner) findViewById(R.id.spinnerCorpo);
		spinnerPiscina = (Spinner) findViewById(R.id.spinnerPiscina);
		frecciaClub =  (ImageView) findViewById(R.id.freccia_club);
		spinnerClub = (Spinner)findViewById(R.id.selectClubSpinner);
		LinearLayout workoutsContainer = (LinearLayout) findViewById(R.id.MyTrainingMiddle);
		workoutsContainer.setScrollContainer(true);
		// A single adapter is shared by all six duration spinners, so a given position means the
		// same duration on each.
		ArrayAdapter<CharSequence> workoutSpinner = ArrayAdapter.createFromResource(this, R.array.durataTrainings, R.layout.spinner_training_deatils);
			
		workoutSpinner.setDropDownViewResource(R.layout.spinner_training_deatils);
		for (Spinner durata : new Spinner[] { spinnerNuoto, spinnerTonificazione, spinnerCondizionamento,
				spinnerCardio, spinnerCorpo, spinnerPiscina })
			durata.setAdapter(workoutSpinner);

		// Picking a club writes its ClubId into training. The callback runs after onCreate has
		// created training.
		List<soapClubSummary> listaClubs = myApp.getClubsList();
		ArrayAdapter<soapClubSummary> dataClubAdapter = new ArrayAdapter<soapClubSummary>(this, android.R.layout.simple_spinner_item, listaClubs);
		dataClubAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerClub.setAdapter(dataClubAdapter);
		spinnerClub.setOnItemSelectedListener(new OnSelectClubListener());

		durataTot = (TextView) findViewById(R.id.MyTrainingDurataTot);
		calorieTot = (TextView) findViewById(R.id.MyTrainingCalorieTot);

		// Each listener passes its own workout type (1 to 6), and calcolaCalorie reads
		// training.workouts at that type minus one.
		spinnerNuoto.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (initNuoto)
					calcolaCalorie(position, 1);
				initNuoto = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerTonificazione.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (initTonificazione)
					calcolaCalorie(position, 2);
				initTonificazione = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerCondizionamento.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (initCondizionamento)
					calcolaCalorie(position, 3);
				initCondizionamento = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerCardio.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (initCardio)
					calcolaCalorie(position, 4);
				initCardio = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		spinnerCorpo.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (initCorpo)
					calcolaCalorie(position, 5);
				initCorpo = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinnerPiscina.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (initPiscina)
					calcolaCalorie(position, 6);
				initPiscina = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		 // A saved training comes in as a serialized extra. The save button becomes a delete
		 // button, sharing is hidden, and the inputs are disabled further down.
		 if (getIntent().hasExtra("myTraining")) {
			myTrainingItem saved = (myTrainingItem) getIntent().getSerializableExtra("myTraining");

			// y is the next expected type. For saved types [2, 5], the loop adds an empty 1, keeps
			// 2, adds 3 and 4, keeps 5, and the loop after it adds 6. The result is six entries in
			// type order. This relies on saved.workouts being in ascending type order.
			Integer y = 1;
			saveButton.setImageDrawable(myApp.getResources().getDrawable(R.drawable.bottone_elimina_rosso));
			facebookButton.setVisibility(View.GONE);

			// Riadattamento dei workout: si reinseriscono i tipi mancanti (1..6) come workout vuoti
			ArrayList<myWorkoutItem> savedWk = new ArrayList<myWorkoutItem>();
			for (Integer i = 0; i < saved.workouts.size(); i++) {
				myWorkoutItem wk = saved.workouts.get(i);
				for (Integer z = y; z < wk.workoutTypeId; z++) {
					myWorkoutItem wkNew = new myWorkoutItem();
					wkNew.workoutTypeId = z;
					Log.d("Worktype", "Tipo inserito: " + z);
					savedWk.add(wkNew);
				}
				y = wk.workoutTypeId + 1;
				savedWk.add(wk);
			}
			for (Integer k = y; k < 7; k++) {
				myWorkoutItem wkNew = new myWorkoutItem();
				wkNew.workoutTypeId = k;
				savedWk.add(wkNew);
			}
			saved.workouts = savedWk;
		
			// training is read from here on as filled from saved, including quando, note, clubId
			// and the six workouts.
			training = new soapMyTrainingItem();
			myTraining.mapMySoapToMyTraining(saved, training);
			SimpleDateFormat viewFormatter = new SimpleDateFormat("d MMMMMMMMMMM yyyy HH:mm:ss", Locale.ITALIAN);
			setTitle(viewFormatter.format(training.quando.getTime()));
			calorieTot.setText(Integer.toString(saved.totCalorie));
			// Turns total minutes into words: 75 gives one hour and 15 minutes, 120 gives just the
			// hours, and 0 leaves the label empty.
			Integer oreDurata = (saved.totDurata / 60);
			Integer minutiDurata = (saved.totDurata % 60);
			String strDurata = "";
			if (oreDurata>0){
				strDurata = strDurata + String.format("%d or", oreDurata);
				if (oreDurata>1)
					strDurata = strDurata + "e";
				else
					strDurata = strDurata + "a";
			}
			if (oreDurata>0 && minutiDurata>0)
				strDurata = strDurata + " e ";
			if (minutiDurata>0)
				strDurata = strDurata + String.format("%d minuti", minutiDurata);
			
			durataTot.setText(strDurata);
			noteTraining.setText(training.note);
			// Inverse of the position-to-minutes rule in calcolaCalorie: 45 minutes gives (45 -
			// 15) / 15 = 2. Workouts with zero minutes leave their spinner at position 0.
			if (training.workouts.get(0).durata > 0)
				spinnerNuoto.setSelection((training.workouts.get(0).durata - stepDurata) / stepDurata);
			if (training.workouts.get(1).durata > 0)
				spinnerTonificazione.setSelection((training.workouts.get(1).durata - stepDurata) / stepDurata);
			if (training.workouts.get(2).durata > 0)
				spinnerCondizionamento.setSelection((training.workouts.get(2).durata - stepDurata) / stepDurata);
			if (training.workouts.get(3).durata > 0)
				spinnerCardio.setSelection((training.workouts.get(3).durata - stepDurata) / stepDurata);
			if (training.workouts.get(4).durata > 0)
				spinnerCorpo.setSelection((training.workouts.get(4).durata - stepDurata) / stepDurata);
			if (training.workouts.get(5).durata > 0)
				spinnerPiscina.setSelection((training.workouts.get(5).durata - stepDurata) / stepDurata);
			Log.d("Traininig", "Fine selezione items");

			
			// findClubPosition gives a negative value when the club is not in the list, and the
			// spinner then keeps its default selection.
			int sel = myApp.findClubPosition(training.clubId);
			if (sel >=0)
				spinnerClub.setSelection(sel);
			
			SetReadOnly(true);
			MeUtility.hideSoftKeyboard(this, getApplicationContext());
		} else {
			// Builds an empty training for the current club, with six zero workouts.
			inizializeTraining(durataTot, calorieTot, clubList);

			int sel = myApp.findClubPosition(myApp.getClubId());
			if (sel >=0)
				spinnerClub.setSelection(sel);
			
			
		}

		// Enter hides the keyboard. Other keys copy the text into training.note. Returning false
		// lets the EditText still handle every key. When a new training is saved, the note is read
		// again from the field itself.
		noteTraining.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				} else {
					training.note = ((EditText) v).getText().toString();
					Log.d("Note", training.note.toString());
				}
				return false;
			}
		});
		
		// Tapping the arrow opens the club spinner's dropdown.
		frecciaClub.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				spinnerClub.performClick();
			}
		});
		/*
		 * parametro 0 basso / 1 buono/ 2 ottimo
		 */
		maleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				training.valutazione = 0;
				Button image = (Button) view;
				image.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_3_on));
				beneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_2));
				ottimoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_1));

			}
		});
		beneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				training.valutazione = 1;
				Button image = (Button) view;
				image.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_2_on));
				maleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_3));
				ottimoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_1));

			}
		});
		ottimoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				training.valutazione = 2;
				Button image = (Button) view;
				image.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_1_on));

				maleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_3));
				beneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_2));
			}
		});

		// Sets the starting highlight from the stored rating. A new training starts at 1.
		if (training.valutazione == 0)
			maleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_3_on));
		else
			maleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_3));

		if (training.valutazione == 1)
			beneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_2_on));
		else
			beneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_2));
		if (training.valutazione == 2)
			ottimoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_1_on));
		else
			ottimoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottone_attivita_1));

		
		// Sharing needs a nonzero total duration. The training is saved first, and then its
		// rating, duration, calories and note are passed to the sharing activity, started from the
		// main activity's context, before this screen closes.
		facebookButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				if (training.totDurata == 0) {
					Toast.makeText(getApplicationContext(), "Non e' stata inserita nessuna attivita'", Toast.LENGTH_LONG).show();
				} else {
					saveMyTraining();

					Intent fb = new Intent(myApp.mainActivity, ActFacebookWallPublish.class);

					fb.putExtra("valutazione", training.valutazione);
					fb.putExtra("durata", training.totDurata);
					fb.putExtra("calorie", training.totCalorie);
					fb.putExtra("note", training.note);
					
					startActivity(fb);
					finish();
				}
			}
		});

		maleButton.requestFocus();
	}

	@Override
	public void onResume() {
		super.onResume();
		UpgradeUI.activityResumed(this);// chiedo se fare l'upgrade
	}

	/**
	 * Enables or disables every input together. The null checks let it run on fields that were
	 * never bound.
	 */
	protected void SetReadOnly(boolean ro) {
		 if (spinnerNuoto != null)
			 spinnerNuoto.setEnabled(!ro);
		 
		 if (spinnerTonificazione != null)
			 spinnerTonificazione.setEnabled(!ro);
					
		 if (spinnerCondizionamento != null)
			 spinnerCondizionamento.setEnabled(!ro);
					
		 if (spinnerCardio != null)
			 spinnerCardio.setEnabled(!ro);
					
		 if (spinnerCorpo != null)
			 spinnerCorpo.setEnabled(!ro);
					
		 if (spinnerPiscina != null)
			 spinnerPiscina.setEnabled(!ro);
					
		 if (noteTraining != null)
			 noteTraining.setEnabled(!ro);

		 if (maleButton != null)
			 maleButton.setEnabled(!ro);
					
		 if (beneButton != null)
			 beneButton.setEnabled(!ro);
					
		 if (ottimoButton != null)
			 ottimoButton.setEnabled(!ro);
					
		 if (clubList != null)
			 clubList.setEnabled(!ro);
					
		 if (frecciaClub != null)
			 frecciaClub.setEnabled(!ro);
		 
		 if (spinnerClub != null)
			 spinnerClub.setEnabled(!ro);
	}
	
	@Override
	protected void onDestroy() {
		// Drops zero-duration workouts when the activity is destroyed, not when it stops: a
		// stopped screen can come back, and calcolaCalorie needs all six. They are collected first
		// and removed in a second pass, because removing from the list while its iterator is in
		// use would throw ConcurrentModificationException.
		Iterator<soapWorkoutItem> iterator = training.workouts.iterator();
		List<soapWorkoutItem> empty = new ArrayList<soapWorkoutItem>();

		while (iterator.hasNext()) {
			soapWorkoutItem wk = iterator.next();
			if (wk.durata == 0) {
				empty.add(wk);
			}
		}

		Iterator<soapWorkoutItem> iterempty = empty.iterator();

		while (iterempty.hasNext()) {
			training.workouts.remove(iterempty.next());
		}
		// Clears the application's reference only if it still points here, so a newer instance
		// that has registered itself keeps its entry.
		if (myApp.actTrainingDetails == this)
			myApp.actTrainingDetails = null;
		super.onDestroy();
	}

	/**
	 * Updates totals step by step: subtracts the workout's old calories and minutes, adds the new
	 * ones, then stores the new values. Example: total 90 minutes, type 4 goes from 30 to position
	 * 3 (60 minutes), so the total is 90 - 30 + 60 = 120. The old values must be read before they
	 * are overwritten below. Requires an entry at index wkType - 1.
	 */
	public void calcolaCalorie(int position, int wkType) {
		// Vecchi valori
		int calorieWk = training.workouts.get(wkType - 1).calorie;
		int durataWk = training.workouts.get(wkType - 1).durata;
		// Nuovi valori
		int durata = position * stepDurata;
		if (position > 0)
			durata += stepDurata;

		// Calories depend on workout type, minutes and the weight kept by the application.
		int calorie = myTraining.calcolaCalorie(wkType, durata, myApp.getPeso());

		training.totCalorie = training.totCalorie - calorieWk + calorie;
		training.totDurata = training.totDurata - durataWk + durata;
		calorieTot.setText(Integer.toString(training.totCalorie));
		// Same hours-and-minutes wording as for a saved training in onCreate.
		Integer oreDurata = (training.totDurata / 60);
		Integer minutiDurata = (training.totDurata % 60);
		String strDurata = "";
		if (oreDurata>0){
			strDurata = strDurata + String.format("%d or", oreDurata);
			if (oreDurata>1)
				strDurata = strDurata + "e";
			else
				strDurata = strDurata + "a";
		}
		if (oreDurata>0 && minutiDurata>0)
			strDurata = strDurata + " e ";
		if (minutiDurata>0)
			strDurata = strDurata + String.format("%d minuti", minutiDurata);
		
		durataTot.setText(strDurata);

		training.workouts.get(wkType - 1).calorie = calorie;
		training.workouts.get(wkType - 1).durata = durata;
	}

	/**
	 * id 0 marks the training as new, which is how saveMyTraining picks between saving and
	 * deleting. Creating types 1 to 6 in order makes the list index equal to the type minus one.
	 */
	private void inizializeTraining(TextView durataTot, TextView calorieTot, Spinner clubList) {
		training = new soapMyTrainingItem();
		training.id = 0;
		training.clubId = myApp.getClubId();
		training.valutazione = 1;
		currentDate = Calendar.getInstance();
		training.quando = currentDate;

		training.note = "";

		
		SimpleDateFormat viewFormatter = new SimpleDateFormat("d MMMMMMMMMMM yyyy HH:mm:ss", Locale.ITALIAN);
		setTitle(viewFormatter.format(currentDate.getTime()));
		calorieTot.setText("0");
		durataTot.setText("0 min");

		for (Integer i = 1; i < 7; i++) {
			soapWorkoutItem wk = new soapWorkoutItem();
			wk.workoutTypeId = i;
			training.workouts.add(wk);
		}
	}

	/**
	 * Bound from the layout to the save/delete button. A new training closes the screen right
	 * after saving, and stays open when there is nothing to save. A saved one closes only after
	 * the deletion task finishes.
	 */
	public void saveMyTraining(View v) {
		if (saveMyTraining() && training.id==0)
			finish();
	}

	/**
	 * Returns false only when no activity was entered. On the delete path it returns true as soon
	 * as the confirmation dialog is shown, and the actual deletion runs later.
	 */
	public Boolean saveMyTraining() {
		if (training.totDurata == 0) {
			Toast.makeText(getApplicationContext(), "Non e' stata inserita nessuna attivita'", Toast.LENGTH_LONG).show();
				return false;
		} else {
			if(training.id==0){
				// A blank or whitespace-only note is replaced by a fixed default text.
				if (noteTraining.getText().toString().trim().equals(""))
					training.note = "Virgin Active";
				else
					training.note = noteTraining.getText().toString();

				// The zero-duration entries are removed from the copy, not from training, so
				// training keeps all six entries for further edits while the screen stays open.
				localMyTraining = new myTrainingItem();
				localMyTraining = myTraining.mapMyTrainingToSoap(localMyTraining, training);

				Iterator<myWorkoutItem> iterator = localMyTraining.workouts.iterator();
				List<myWorkoutItem> empty = new ArrayList<myWorkoutItem>();

				while (iterator.hasNext()) {
					myWorkoutItem wk = iterator.next();
					if (wk.durata == 0) {
						empty.add(wk);
					}
				}

				Iterator<myWorkoutItem> iterempty = empty.iterator();

				while (iterempty.hasNext()) {
					localMyTraining.workouts.remove(iterempty.next());
				}

				// Queues the copy in the ASYNC_TRAININGS store.
				myTraining.saveMyAsyncTrainings(myApp, myTraining.ASYNC_TRAININGS, localMyTraining);
				
				return true;
			}
			else
			{
				Log.d("TRaining", "esguo!!!");
				// Yes deletes only when the network is up: it opens a progress dialog and starts
				// the task. No does nothing.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				         if (MeUtility.isNetworkAvailable(getBaseContext())) {
				        	 DeleteMyTrainingTask caller = new DeleteMyTrainingTask();
				        	 Bundle params = new Bundle();
				        	 
				        	params.putString("Id", Integer.toString(training.id));

							String msg = getApplicationContext().getResources().getString(R.string.msg_deleteMyTrainig);
							String tlt = getApplicationContext().getResources().getString(R.string.str_title_MyTrainigs);
							// Uses the activity stored in the application in onCreate as the
							// dialog's context.
							dlgProgress = ProgressDialog.show(myApp.actTrainingDetails,tlt, msg);	

							Log.d("TRaining", "esguo!!!");
							caller.execute(params);
				        } else
							MeUtility.doMessageOk(getBaseContext(), "ATTENZIONE", "Non e' possibile cancellare un allenamentoo se la rete non \ufffd disponibile");
				            break;
				        case DialogInterface.BUTTON_NEGATIVE:
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("L'allenamento verr\u00e0 eliminato: proseguo con la cancellazione?").setPositiveButton("Si", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener).show();
			}
		}
		
		return true;
	}

	/**
	 * Runs the deletion off the UI thread. The auth token is added to the bundle before the call.
	 * If the reply has authFirstMessage set, the task authenticates, stores the new token and
	 * tries the deletion exactly once more. When that authentication fails, its error result is
	 * what is returned.
	 */
	final class DeleteMyTrainingTask extends AsyncTask<Bundle, String, VAISoapResult> {
		@Override
		protected VAISoapResult doInBackground(Bundle... params) {
			params[0].putString("authenticatedToken", myApp.getAuthToken());
			VAISoapResult result = null;
			
			VAIWebServicesProxy proxy = new VAIWebServicesProxy();
			result = proxy.DeleteMyTraining(params[0]);

			// The proxy's result is used without a null check.
			if (result.authFirstMessage) {
				publishProgress("Autentifico il Device");
				result = proxy.getAuthenticateUser(params[0]);
				if (!result.isError) {
					myApp.setAuthToken((String) result.result);

					params[0].putString("authenticatedToken", myApp.getAuthToken());
					publishProgress("Cancello i dati del training");
					result = proxy.DeleteMyTraining(params[0]);
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (dlgProgress != null)
				dlgProgress.setMessage(progress[0]);
		}

		@Override
		protected void onPostExecute(VAISoapResult result) {
			super.onPostExecute(result);
			
			// Unless the server reports an error, the local copies in both files are removed. The
			// screen closes either way.
			localMyTraining = new myTrainingItem();
			localMyTraining = myTraining.mapMyTrainingToSoap(localMyTraining, training);
			
			oldTrainings = null;
			newTrainings = null;
			
			if (result.isError) {
				Toast.makeText(getApplicationContext(), result.errorDescr, Toast.LENGTH_LONG).show();
			} else {
				// A successful server delete removes the training from both the ASYNC_TRAININGS
				// and SYNC_TRAININGS stores.
				myTraining.deleteMyAsyncTrainings(myApp, myTraining.ASYNC_TRAININGS, localMyTraining);
				myTraining.deleteMyAsyncTrainings(myApp, myTraining.SYNC_TRAININGS, localMyTraining);
			}

			// The dialog is dismissed and nulled before the screen closes, so no later progress
			// update touches it.
			if (dlgProgress != null) {
				dlgProgress.dismiss();
				dlgProgress = null;
			}
			
			finish();
		}
	}

	/**
	 * Copies the selected club's id into training. A null item at that position leaves clubId
	 * unchanged.
	 */
	public class OnSelectClubListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			soapClubSummary item = (soapClubSummary) parent.getItemAtPosition(pos);
			if (item != null) {
				training.clubId = item.ClubId;
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	/**
	 * The deletion's progress dialog, shared by the confirmation handler and the task callbacks.
	 * It is null whenever no deletion is running.
	 */
	private ProgressDialog dlgProgress = null;

}
