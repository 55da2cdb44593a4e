/*
 * Static helpers that keep a list of myTrainingItem objects in a file using Java serialization.
 * They also compute workout calories and copy trainings between the local model and
 * soapMyTrainingItem. Each file method reads the whole serialized ArrayList and changes it in
 * memory; every method except the loader then writes the whole list back. A missing or unreadable
 * file is treated as an empty list. The shared static trainings field is replaced at the start of
 * each call and ends up holding the list last read or written.
 */
package it.solbetra.solbetra.mytrainings;

import android.content.Context;
import android.util.Log;

import it.solbetra.solbetra.vaiApplication;
import it.solbetra.solbetra.webservices.soapMyTrainingItem;
import it.solbetra.solbetra.webservices.soapWorkoutItem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;

public class myTraining {
	
	public static final String SYNC_TRAININGS = "trainings.xml";
	public static final String ASYNC_TRAININGS = "mytrainings.xml";
	public ArrayList<myWorkoutItem> workouts;
	public static ArrayList<myTrainingItem> trainings;
	
	/**
	 * Kcalh is a rate for type ids 1 to 6, and any other id leaves it 0, so the result is 0. The
	 * formula equals Kcalh*Peso*Durata/60, computed in float and truncated. For example, type 3,
	 * Durata 30 and Peso 70 give 8/4.0=2.0, then 2.0*70*30/15 = 280.
	 */
	public static int calcolaCalorie(int iDTipoAllenamento, int Durata, int Peso){
		int Kcalh = 0;
		switch(iDTipoAllenamento){
		case 1:
			Kcalh = 6;
			break;
		case 2:
			Kcalh = 6;
			break;
		case 3:
			Kcalh = 8;
			break;
		case 4:
			Kcalh = 7;
			break;
		case 5:
			Kcalh = 4;
			break;
		case 6:
			Kcalh = 5;
			break;
		}
		return (int)((Kcalh/4.0f)*Peso*Durata/15);
	}
	
	/**
	 * Reads the list from from_file, removes training and writes the rest to to_file. remove uses
	 * equals, which myTrainingItem inherits from Object, so it matches by identity rather than by
	 * field values.
	 */
	public static void updateMyAsyncTrainings(FileInputStream from_file, FileOutputStream to_file, myTrainingItem training){
		trainings = new ArrayList<myTrainingItem>();
		
		//leggo il file
		try{
		ObjectInputStream file = new ObjectInputStream(from_file); 
		try{
				trainings.addAll((ArrayList<myTrainingItem>) file.readObject());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
		} catch (StreamCorruptedException e1) {
			
		} catch (IOException e1) {
			
		}
		// If reading failed, the list is empty here, and that empty list is what gets written to
		// to_file.
		trainings.remove(training);
		try{
			ObjectOutputStream file_to = new ObjectOutputStream(to_file);
			file_to.writeObject(trainings);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the named app file and looks for an entry whose quando equals training.quando. If
	 * several entries match, only the last one is removed. It then rewrites the file in
	 * MODE_PRIVATE, replacing its previous contents. If the read fails, the file is overwritten
	 * with an empty list.
	 */
	public static void deleteMyAsyncTrainings(vaiApplication myApp, String file, myTrainingItem training){
		myTrainingItem dacancellare = null;
		Log.d("Orario", "Inizio chiamata");
		trainings = new ArrayList<myTrainingItem>();
		
		//leggo il file
		try{
		ObjectInputStream file_old = new ObjectInputStream(myApp.openFileInput(file)); 
		try{
			trainings.addAll((ArrayList<myTrainingItem>) file_old.readObject());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		file_old.close();
		} catch (StreamCorruptedException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Iterator<myTrainingItem> iter = trainings.iterator();
		while(iter.hasNext()){
			myTrainingItem saved = iter.next();
			if(saved.quando.equals(training.quando)) {
				Log.d("Orario", "Lo cancello");
				dacancellare = saved;
			}
		}
		if (dacancellare != null) {
			trainings.remove(dacancellare);
		}
		try{
			ObjectOutputStream file_new = new ObjectOutputStream(myApp.openFileOutput(file, Context.MODE_PRIVATE));
			file_new.writeObject(trainings);
			file_new.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works as an upsert keyed by quando: the last entry with an equal Calendar is removed, then
	 * training is appended, so an edited training moves to the end of the list. If the file is
	 * missing or unreadable, it is rewritten holding only training.
	 */
	public static void saveMyAsyncTrainings(vaiApplication myApp, String file, myTrainingItem training){
		myTrainingItem dacancellare = null;
		
		trainings = new ArrayList<myTrainingItem>();
		
		//leggo il file
		try{
		ObjectInputStream file_old = new ObjectInputStream(myApp.openFileInput(file)); 
		try{
			trainings.addAll((ArrayList<myTrainingItem>) file_old.readObject());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		file_old.close();
		} catch (StreamCorruptedException e1) {
		} catch (IOException e1) {
		}
		
		
		Iterator<myTrainingItem> iter = trainings.iterator();
		while(iter.hasNext()){
			myTrainingItem saved = iter.next();
			if(saved.quando.equals(training.quando)) {
				dacancellare = saved;
			}
		}
		if (dacancellare != null) {
			trainings.remove(dacancellare);
		}
		//E ci aggiungo quello nuovo
		trainings.add(training);
		
		try{
			ObjectOutputStream file_new = new ObjectOutputStream(myApp.openFileOutput(file, Context.MODE_PRIVATE));
			file_new.writeObject(trainings);
			file_new.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When reading succeeds, the returned list is the deserialized object itself, and the same
	 * object is left in the shared trainings field.
	 */
	public static ArrayList<myTrainingItem> loadSavedTrainings(FileInputStream from_file){
		trainings = new ArrayList<myTrainingItem>();
		//leggo il file
		try{
		ObjectInputStream file = new ObjectInputStream(from_file); 
			try{
				// If reading fails, the returned list is empty.
				trainings = (ArrayList<myTrainingItem>) file.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			file.close();
		} catch (StreamCorruptedException e1) {
		} catch (IOException e1) {
		}
		return trainings;
	}
	
	/**
	 * Copies the local training's fields onto the given SOAP object and appends one new
	 * soapWorkoutItem per local workout. training.workouts must already be non-null, and its
	 * existing entries are kept, so mapping twice into the same object repeats the workouts. Only
	 * calorie, durata and workoutTypeId are copied for each workout.
	 */
	public static soapMyTrainingItem mapMySoapToMyTraining(myTrainingItem localMyTraining, soapMyTrainingItem training){
		Log.d("Club", localMyTraining.clubId);
		training.clubId = localMyTraining.clubId;
		training.quando = localMyTraining.quando;
		training.peso = localMyTraining.peso;
		training.sincronizzato = localMyTraining.sincronizzato;
		training.totDurata = localMyTraining.totDurata;
		training.totCalorie = localMyTraining.totCalorie;
		training.valutazione = localMyTraining.valutazione;
		training.note = localMyTraining.note;
		training.id = localMyTraining.id;
		Iterator<myWorkoutItem> iter = localMyTraining.workouts.iterator();
		while(iter.hasNext()){
			myWorkoutItem wt = iter.next();
			soapWorkoutItem wk = new soapWorkoutItem();
			wk.calorie = wt.calorie;
			wk.durata = wt.durata;
			wk.workoutTypeId = wt.workoutTypeId;
			training.workouts.add(wk);
		}
		return training;
	}

	/**
	 * Copies the SOAP training onto localMyTraining, the reverse of mapMySoapToMyTraining. The
	 * local workouts list is replaced by a new one, so earlier local workouts are discarded. Each
	 * SOAP workout becomes a myWorkoutItem with only calorie, durata and workoutTypeId set.
	 */
	public static myTrainingItem mapMyTrainingToSoap(myTrainingItem localMyTraining, soapMyTrainingItem training){
		localMyTraining.id = training.id;
		localMyTraining.clubId = training.clubId;
		localMyTraining.quando = training.quando;
		localMyTraining.peso = training.peso;
		localMyTraining.sincronizzato = training.sincronizzato;
		localMyTraining.totCalorie = training.totCalorie;
		localMyTraining.totDurata = training.totDurata;
		localMyTraining.valutazione = training.valutazione;
		localMyTraining.note = training.note;
		localMyTraining.workouts = new ArrayList<myWorkoutItem>();
		Iterator<soapWorkoutItem> iter = training.workouts.iterator();
		while (iter.hasNext()){
			soapWorkoutItem wk = iter.next();
			myWorkoutItem wt = new myWorkoutItem();
			wt.calorie = wk.calorie;
			wt.durata = wk.durata;
			wt.workoutTypeId = wk.workoutTypeId;
			localMyTraining.workouts.add(wt);
		}
		return localMyTraining;
	}
	
}
