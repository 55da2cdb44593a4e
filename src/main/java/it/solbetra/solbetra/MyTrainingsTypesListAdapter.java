/*
 * Builds one list row per workout type, each with a duration spinner and a calorie label, backed
 * by a shared list of workout items that the adapter both reads and changes. When a row is drawn,
 * getView looks for the first saved workout of that type to preset the spinner and calories, or
 * else appends an empty item for the type. Either way it tags the spinner with that item. Picking
 * a duration writes minutes and computed calories back into the tagged item, so the caller's list
 * reflects the user's choices. fillTrainingWorkouts makes the same kind of update by type id from
 * outside the rows.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import it.solbetra.solbetra.mytrainings.myTraining;
import it.solbetra.solbetra.webservices.soapWorkoutItem;
import it.solbetra.solbetra.webservices.soapWorkoutTypeItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyTrainingsTypesListAdapter extends ArrayAdapter<soapWorkoutTypeItem> 
{
	/**
	 * Minutes per spinner step. Position 3 means 45 minutes, and a saved 50 minutes selects
	 * position 3 by integer division.
	 */
	private final static int stepDurata=15;
	private List<soapWorkoutTypeItem> workoutTypes;
	/**
	 * Held by reference: getView appends to it and the selection listener edits its items, so the
	 * caller sees every change.
	 */
	private List<soapWorkoutItem> workouts;
    private int resource;
    private Context myContext;
    private Spinner typeDurataView;
    private vaiApplication myApp;
    private int peso;
    private TextView durataTotView;
    private TextView calorieTotView;
    
    /**
     * The context must be an Activity, because getView casts it. Its application must be a
     * vaiApplication, or a ClassCastException follows.
     */
    public MyTrainingsTypesListAdapter(Context context, int _resource, List<soapWorkoutTypeItem> items,
    									ArrayList<soapWorkoutItem> workouts,int peso,TextView durataTot,TextView calorieTot) 
    {
        super(context, _resource, items);
        resource = _resource;
        myContext = context;
        myApp=(vaiApplication) context.getApplicationContext();
        this.workouts= workouts;
        this.workoutTypes=items;
        this.peso =peso;
        this.calorieTotView=calorieTot;
        this.durataTotView=durataTot;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        LinearLayout rowView;
        final soapWorkoutTypeItem workout = getItem(position);
        // Totals are summed again over every workout in the list each time a row is drawn, then
        // written to the shared total views, so they show the list as it stood at that moment.
        Integer durataTot=0;
        Integer calorieTot=0;
        final Activity context = (Activity) getContext();

        if (convertView == null) 
        {
            rowView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi=(LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, rowView, true);
        } else {
            rowView = (LinearLayout) convertView;
        }
        TextView typeNameView = (TextView) rowView.findViewById(R.id.myTrainingTypes);
        typeDurataView = (Spinner) rowView.findViewById(R.id.myTrainingsDurata);
        final TextView typeCalorieView = (TextView) rowView.findViewById(R.id.myTrainingCalorie);

        typeNameView.setText(mapTrainingsNameToDescription(workout.workoutTypeId));
        
        soapWorkoutItem wk;
        
        Iterator<soapWorkoutItem> itWk=workouts.iterator();
        
    	// Reset to defaults first because a recycled row still shows the previous type's values; a
    	// matching workout below overwrites them.
    	typeDurataView.setSelection(1);
    	typeCalorieView.setText("0");
    	
        Boolean newWk=true;
        while (itWk.hasNext())
        {
        	wk=itWk.next();
        	durataTot+=wk.durata;
        	calorieTot+=wk.calorie;
        	// newWk lets only the first workout of this type set the row, while every workout,
        	// duplicates included, still counts toward the totals.
        	if(newWk && workout.workoutTypeId==wk.workoutTypeId)
        	{
        		typeDurataView.setSelection(wk.durata/stepDurata);
                typeCalorieView.setText(Integer.toString(wk.calorie));
                typeDurataView.setTag(wk);
	        	newWk=false;
        	}
        }
        // A type with no saved workout gets an empty item appended. Either way the row's spinner
        // is tagged with its workout, which the selection listener updates.
        if (newWk==true)
        {
        	// The append happens after the loop has finished, so the iterator is not disturbed.
        	wk=new soapWorkoutItem();
        	wk.workoutTypeId=workout.workoutTypeId;
        	workouts.add(wk);
        	typeDurataView.setTag(wk);
        }

        typeDurataView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) 
            {

            	int calorie;
            	int durata;
            	// The workout is read from the spinner's own tag, so the row that fired the event
            	// edits its own item.
            	soapWorkoutItem wk = (soapWorkoutItem) parentView.getTag();

            		durata= position * stepDurata;
            		// The weight is read from the application at selection time, not from the peso
            		// field.
            		calorie=  calcolaCalorie(wk.workoutTypeId, 
   						 durata,
   						 myApp.getPeso()) ;

                	wk.calorie=calorie;
                	wk.durata=durata;
	                
	                parentView.setTag(wk);
	                typeCalorieView.setText(Integer.toString(calorie));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        Log.d("My Training","Calorie totali:" + calorieTot );
        durataTotView.setText(Integer.toString(durataTot));
        calorieTotView.setText(Integer.toString(calorieTot));
        
        return rowView;
    }
    
    /**
     * Ids 1 to 6 map to fixed labels; any other id yields an empty string.
     */
    private String mapTrainingsNameToDescription(int id) 
    {
		String app = "";
		if (id == 1)
			{
				app = "Nuoto e attività in acqua";
			}
		else if (id == 2) {
			app = "Tonificazione";
		} else if (id == 3) {
			app = "Condizionamento";
		} else if (id == 4) {
			app = "Cardiovascolare";
		} else if (id == 5) {
			app = "Corpo e mente";
		} else if (id == 6) {
			app = "Piscina e attività in acqua";
		} 
		return app;
	}
    
    /**
     * Writes the values into modWk, then copies them into the first listed workout with the same
     * type id and stops. If none matches, modWk is appended only when its duration is above zero,
     * so a new zero-minute entry is dropped. The adapter's own list is returned.
     */
    public List<soapWorkoutItem>  fillTrainingWorkouts(soapWorkoutItem modWk,int durata,int calorie)
    {
    	Iterator<soapWorkoutItem> itWk=workouts.iterator();    	
    	modWk.durata=durata;
    	modWk.calorie=calorie;
    	boolean newWorkout=true;
         while (itWk.hasNext())
         {
         	soapWorkoutItem savedWk=itWk.next();
         	if(modWk.workoutTypeId == savedWk.workoutTypeId)
         	{
         		savedWk.durata=durata;
         		savedWk.calorie=calorie;
         		newWorkout=false;
         		break;
         	}
         }
         
         if ((newWorkout==true) && (modWk.durata>0)) workouts.add(modWk);
	     return workouts;
    }
    
    public int calcolaCalorie(int TypeId, int durata, int peso)
    {
		return myTraining.calcolaCalorie(TypeId, durata, peso);
    } 
    
}
