/*
 * Turns each training record into a list row. The row has a date, duration and calorie line, the
 * note underneath, a sync marker for records not yet synchronized, and a rating icon. Rows are
 * reused through convertView, so each item-dependent view is set again on every call. Tapping a
 * row maps the record with myTraining.mapMyTrainingToSoap and opens actMyTrainingDetails from the
 * application object.
 */
package it.solbetra.solbetra;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.solbetra.solbetra.mytrainings.myTraining;
import it.solbetra.solbetra.mytrainings.myTrainingItem;
import it.solbetra.solbetra.webservices.soapMyTrainingItem;

import java.util.List;

public class MyTrainingListAdapter extends ArrayAdapter<soapMyTrainingItem> {
	private int resource;
	private vaiApplication myApp;
	private Context myContext;
	
	public MyTrainingListAdapter(Context context, int resource,List<soapMyTrainingItem> corsi) {
		super(context, resource,corsi);
		this.resource = resource;
		myContext = context;
		// The application context must be a vaiApplication for this cast; that object supplies the
		// drawables and starts the detail activity.
		myApp = (vaiApplication) context.getApplicationContext(); 
	}


	@Override
	public View getView(final int position, View convertView,ViewGroup parent) {
		RelativeLayout trainingView;
		soapMyTrainingItem mt = getItem(position);
		//Se il view e' null viene caricato il layout passato al costruttore
		if (convertView == null) {
			// A new row wraps the inflated layout in a RelativeLayout; reused rows are cast back,
			// so convertView must be a row built here.
			trainingView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(resource, trainingView, true);
		} else {
			trainingView = (RelativeLayout) convertView;
		}

		TextView secondaLineaView = (TextView) trainingView.findViewById(R.id.MyTrainingSecondaLinea);
		TextView primaLineaView = (TextView) trainingView.findViewById(R.id.MyTrainingPrimaLinea);
		ImageView syncView = (ImageView) trainingView.findViewById(R.id.MyTrainingSync);
		ImageView iconaValutazione = (ImageView) trainingView.findViewById(R.id.imgIconaValutazione);
		
		// Hidden first, so a reused row never keeps the previous item's marker.
		syncView.setVisibility(View.GONE);
		if (!mt.sincronizzato){
			syncView.setVisibility(View.VISIBLE);
		}

		// totDurata is split into whole hours and a remainder: 135 gives 2 and 15, shown as "2h
		// 15min".
		Integer oreDurata=mt.totDurata/60;
		Integer minutiDurata=mt.totDurata%60;

		// Prints day/month/two-digit year. %t needs quando to be a date, calendar or long, and %d
		// an integer calorie count, or String.format throws.
		String primaRiga = String.format("%1$td/%1$tm/%1$ty",mt.quando) 
		+ " - "
		+oreDurata+"h "+minutiDurata+"min "
		+ String.format("%1$d Kcal", mt.totCalorie);
		
		String secondaRiga = mt.note;
		primaLineaView.setText(primaRiga);
		secondaLineaView.setText(secondaRiga);
		
		iconaValutazione.setTag(mt);		
		// Ratings 2, 1 and 0 map to icons 1, 2 and 3; any other value leaves the image the view
		// already had.
		if (mt.valutazione==2){
			iconaValutazione.setImageDrawable(myApp.getResources().getDrawable(R.drawable.ico_attivita_1));
		}
		if (mt.valutazione==1){
			iconaValutazione.setImageDrawable(myApp.getResources().getDrawable(R.drawable.ico_attivita_2));
		}
		if (mt.valutazione==0){
			iconaValutazione.setImageDrawable(myApp.getResources().getDrawable(R.drawable.ico_attivita_3));
		}
		
		//Al click della row... apro il dettaglio degli esercizi.
    	RelativeLayout item = (RelativeLayout) trainingView.findViewById(R.id.myTrainingItemId);
		item.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// The item is looked up again by position when tapped, not taken from bind time.
				myTrainingItem mt = new myTrainingItem();
				mt = myTraining.mapMyTrainingToSoap(mt, getItem(position)); 
				Intent iDetailActivity = new Intent(myApp, actMyTrainingDetails.class);
				iDetailActivity.putExtra("myTraining", mt);
				// Needed because the start goes through the application object, which is not an
				// Activity.
				iDetailActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myApp.startActivity(iDetailActivity);						
			}
		});
		return trainingView;
	}

}
