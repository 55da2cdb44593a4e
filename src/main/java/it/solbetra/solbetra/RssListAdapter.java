/*
 * Shows feed items held as JSON objects as list rows with a title, a source and a description.
 * Tapping a row's arrow opens the detail screen with those three texts. Each row is built from its
 * own item alone, and no state is shared between rows.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Adapter utilizzato per la lista dei feed rss
 */

public class RssListAdapter extends ArrayAdapter<JSONObject>
{
	vaiApplication myApp;

	public RssListAdapter(vaiApplication myApp,Activity act, List<JSONObject> imageAndTexts) 
	{
		// Resource 0 is passed because getView inflates its own layout.
		super(act, 0, imageAndTexts);
		this.myApp = myApp;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final Activity act = (Activity)getContext();
		final View rowView = act.getLayoutInflater().inflate(R.layout.rss_layout, null);
		
		final JSONObject jsonImageText = getItem(position);
		final TextView titleView, sourceView, descriptionView;
		ImageView frecciaView;
		titleView = (TextView)rowView.findViewById(R.id.rss_title);
		sourceView = (TextView)rowView.findViewById(R.id.rss_source);
		descriptionView = (TextView)rowView.findViewById(R.id.rss_description);
		frecciaView = (ImageView)rowView.findViewById(R.id.rss_read);
		
		// Title, source, link and description must all be present. A missing key throws
		// JSONException, which leaves the row only partly filled and without a click handler; for
		// example, a missing link leaves only the title set.
		try 
		{
			titleView.setText(jsonImageText.get("title").toString());
			String source = jsonImageText.getString("source");
			// il link non viene mostrato, ma deve essere presente nel feed
			jsonImageText.getString("link");
			sourceView.setText(source);
			
			// The description must be a string value for this cast to succeed.
			final CharSequence descr = cutMultiplesLineBreaks((CharSequence)jsonImageText.get("description"));
			descriptionView.setText(descr);
			frecciaView.setOnClickListener(new View.OnClickListener()
		     {
		         public void onClick(View v)
		         {
		        	 // The extras carry the texts as displayed, so the detail screen gets the
		        	 // shortened description.
		        	 Intent i = new Intent();
		        	 i.setClass(getContext(), ActRssDetails.class);
		        	 i.putExtra("title", titleView.getText());
		        	 i.putExtra("source", sourceView.getText());
		        	 i.putExtra("text", descriptionView.getText());
		             act.startActivity(i);
		         }
		     });
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rowView;
	}

	/**
	 * Drops the last two characters, parses the rest as an English weekday, day, month, year and
	 * time stamp, and reformats it with Italian month names. Returns null if parsing fails.
	 */
	private String formatDate(String dateToFormat)
	{
		String dateFormatted = null;
		String format1 = dateToFormat.substring(0, dateToFormat.length()-2);
		DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		DateFormat fout = new SimpleDateFormat("d MMMMMMMMM yyyy HH:mm", Locale.ITALIAN);
		
        try {
            Date date = format.parse(format1);
            dateFormatted = fout.format(date);
    		Log.d("RSS Adapter","Leggo la data: " + dateFormatted);

        } catch (ParseException e) {
    		Log.e("RSS Adapter", e.getMessage());
        }		
		
		return dateFormatted;
	}
	
	private CharSequence cutMultiplesLineBreaks(CharSequence string)
	{
		// Two passes of non-overlapping replacement. A run of two to four newlines ends as one,
		// while a run of five ends as two.
		String st = string.toString().replace("\n\n","\n").replace("\n\n", "\n");
		return st;
	}
}
