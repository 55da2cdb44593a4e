/*
 * Shows a list of RSS articles, first from a copy saved in app storage and then refreshed in the
 * background from up to two network feeds. onCreate binds an adapter to lastFeeds and lays out the
 * title and refresh images. onResume reloads the saved copy and starts a network fetch when the
 * application flag says none has happened yet. getFeeds parses both feeds with one shared
 * XMLReader into reader.rh.articleList and saves the result. The task's onPostExecute then refills
 * lastFeeds in place and stores a serialized Calendar as the last-update time shown in the label.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.solbetra.solbetra.rssreader.reader.RssReader;
import it.solbetra.solbetra.rssreader.util.Article;
import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.util.GraphicsDisplay;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class actVirginActiverRss extends Activity {

	private ProgressDialog dlgProgress = null;
	private RssReader reader = new RssReader();
	private ListView elencoRSS;
	private TextView ultimoAggiornamento;
	/**
	 * Backing list of the adapter; it is only cleared and refilled in place, so the adapter keeps
	 * seeing the same list object.
	 */
	private ArrayList<JSONObject> lastFeeds = new ArrayList<JSONObject>();
	private ArrayAdapter<JSONObject> dataAdapter;
	private RelativeLayout layoutRSS;
	private Boolean feedsRead = false;
	private String lastUpdateRss = "";
	private vaiApplication myApp;
	/**
	 * Set to true just before the task starts and back to false in onPostExecute; the refresh
	 * click skips getFeeds while it is true, so two fetches never overlap from that button.
	 */
	private Boolean uploading = false;
	/**
	 * Holds a serialized Calendar, written by setLastUpdate and read by getLastUpdate.
	 */
	private static String lastUpdateRssFile = "lastUpdateRSS.xml";
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solbetra_layout);
        layoutRSS = (RelativeLayout)findViewById(R.id.rssContainer);
        
        myApp = (vaiApplication) getApplication();
        // Registers this instance on the application object; onDestroy clears the reference only
        // if it still points here.
        myApp.myVirginRssAct = this;
        
        dataAdapter = new RssListAdapter(this.myApp, actVirginActiverRss.this, lastFeeds);
    	elencoRSS = (ListView)findViewById(R.id.rssList);
    	
    	elencoRSS.setAdapter(dataAdapter);
        
        ArrayList<Integer> bitmapsCorsi = new ArrayList<Integer>();
        bitmapsCorsi.add(R.drawable.titolonews);
        

        
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        List<BitmapDrawable> back = GraphicsDisplay.scaleGroupToParent(
        		metrics.widthPixels,
        		bitmapsCorsi, 
        		this.getResources(), 
        		false);
        Iterator<BitmapDrawable> bitmapTitolo = back.iterator();

        // Only the first scaled drawable is used, since the input list holds just one resource.
        BitmapDrawable drawableTitolo = bitmapTitolo.next();
        ImageView titoloView = (ImageView) this.findViewById(R.id.titolo_corsi);
        ImageView refreshView = (ImageView) this.findViewById(R.id.refresh_corsi);
        titoloView.setImageDrawable(drawableTitolo);
        
        ultimoAggiornamento = (TextView) this.findViewById(R.id.ultimoAggiornamento_ref);
    	
    	// One params object, sized to the scaled title bitmap, is given to both the title and the
    	// refresh view.
    	RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(
                drawableTitolo.getBitmap().getWidth(),
                drawableTitolo.getBitmap().getHeight());
        titoloView.setLayoutParams(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        refreshView.setLayoutParams(params);
        
        // The listener is attached only if the network is up at creation time; otherwise tapping
        // the refresh image does nothing for the life of this activity.
        if(MeUtility.isNetworkAvailable(this.myApp)){
        	refreshView.setOnClickListener(new View.OnClickListener() {
				
								public void onClick(View v) {
									if(!uploading)
										getFeeds();
								}
							});
        }
    }
    
    public void onWindowFocusChanged(boolean hasFocus){
    	super.onWindowFocusChanged(hasFocus);
    	if (hasFocus){
    		Log.d("Windows", "Focus");
    	}
    	else{
    		Log.d("Windows", "Non focus");
    	}
    }

	
	
	  /**
	   * The feed file and the timestamp are read together, so a missing feed file leaves both the
	   * list empty and the label unchanged; the adapter is notified in every case.
	   */
	  private ArrayList<JSONObject> getSavedFeeds(){
			lastFeeds.clear();
			
			try {
				lastFeeds.addAll(reader.getLatestReadRSSFeed(openFileInput("rssVirgin.xml")));
				getLastUpdate();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			dataAdapter.notifyDataSetChanged();
			
			return lastFeeds;
	}
	
	  private void getLastUpdate(){
		// Only the string is reset; on a missing or unreadable file the label keeps whatever text
		// it already had.
		lastUpdateRss = "";
		ObjectInputStream rssLastFile;
		try {
			rssLastFile = new ObjectInputStream(openFileInput(lastUpdateRssFile));
			
			try {
				Calendar cal = (Calendar) rssLastFile.readObject();
			    // Four or more M letters select the full month name, formatted in Italian.
			    SimpleDateFormat viewFormatter = new SimpleDateFormat("d MMMMMMMMMMM yyyy HH:mm:ss", Locale.ITALIAN);
			    lastUpdateRss = "Data ultimo aggiornamento: "+ viewFormatter.format(cal.getTime());
			    ultimoAggiornamento.setText(lastUpdateRss);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				rssLastFile.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("RSS Reader", "File  non trovato: " + e.getMessage());
		} catch (IOException e) {
			Log.e("RSS Reader", "Errore di scrittura sul file: " + e.getStackTrace());
			System.out.println(e.getMessage());
		}
	}
	
	  /**
	   * The label is updated only after the Calendar has been written and the stream closed, so a
	   * failed write leaves the old time displayed.
	   */
	  private void setLastUpdate(){
		 Calendar cal = Calendar.getInstance();
		 ObjectOutputStream rssLastFile;
		try {
			rssLastFile = new ObjectOutputStream(openFileOutput(lastUpdateRssFile, MODE_PRIVATE));
			try {
			    Log.d("RSS Reader", "File aperto");
			    rssLastFile.writeObject(cal);
			} finally {
			    rssLastFile.close();
			}
		    SimpleDateFormat viewFormatter = new SimpleDateFormat("d MMMMMMMMMMM yyyy HH:mm:ss", Locale.ITALIAN);
		    lastUpdateRss = "Data ultimo aggiornamento: "+ viewFormatter.format(cal.getTime());
		    ultimoAggiornamento.setText(lastUpdateRss);
		} catch (FileNotFoundException e) {
			Log.e("RSS Reader", "File  non trovato: " + e.getMessage());
		} catch (IOException e) {
			Log.e("RSS Reader", "Errore di scrittura sul file: " + e.getStackTrace());
			System.out.println(e.getMessage());
		}
	}
	
	private void getFeeds() {
	    try {
	      // Setup the parser
	    	
	        if (this.myApp.getRssFeedClub() == null)
	        	this.myApp.setRssFeedClub("http://feeds.example/feeds/Avvisi_BOL");
	        
	        // When no club feed has been set, a default feed address is stored on the application
	        // before use.
	        Log.d("Feed Club", this.myApp.getRssFeedClub());
	        
	      SAXParserFactory spf = SAXParserFactory.newInstance();
	      SAXParser sp = spf.newSAXParser();
	      // The reader and its content handler are shared by both parses, so articles from the
	      // club feed are still in articleList when the general feed is parsed.
	      final XMLReader xr = sp.getXMLReader();
	      // Use the RSS reader's handler to collect the parsed articles
	      xr.setContentHandler(reader.rh);
	      
	      // Club feed and general feed
	      final URL url = new URL(this.myApp.getRssFeedClub());
	      // A malformed address throws here, on the calling thread, and no task is started.
	      final URL url1 = new URL(this.myApp.getRssFeedVirgin());
	      
	      final class XMLAsyncTask extends AsyncTask <URL, Integer, Integer>{
				@Override
				protected Integer doInBackground(URL... parametri) {
					// 2 means both parses succeeded and 0 means one failed; onPostExecute only
					// tests for a value above 0.
					int numero = 2;
					
					// Clears the handler's state from the previous run so its articles are not
					// shown twice.
					reader.rh.articleList.clear();
					reader.rh.articlesAdded = 0;
		            try{			            
			            // The club feed is parsed only when a club is selected, and each of its
			            // articles is tagged with the club description.
			            if (myApp.getClubIdSelected() != null){
			            	xr.parse(new InputSource(parametri[0].openStream()));
							Iterator<Article> iter = reader.rh.articleList.iterator();
							while(iter.hasNext()){
								Article article = iter.next();
								article.setSource(myApp.getClubDescrSelected());
							}
			            }
			            else{
			            	Log.d("Feed Club", "Non \ufffd selezionato");
			            }
			            
			            xr.parse(new InputSource(parametri[1].openStream()));
			            // After the second parse, every article with a non-null source that
			            // differs from the club description is relabelled with a fixed name;
			            // articles with a null source keep null.
			            Iterator<Article> iter = reader.rh.articleList.iterator();
						while(iter.hasNext()){
							Article article = iter.next();
							if(article.getSource() != null){
								if(!article.getSource().equals(myApp.getClubDescrSelected())){
									article.setSource("Example Fitness");
								}
							}
						}
			            // The save is skipped whenever either parse throws, so the stored file
			            // keeps the last fully successful result.
			            reader.saveLatestReadRSSFeed(openFileOutput("rssVirgin.xml", MODE_PRIVATE), reader.rh.articleList);
		            } catch (IOException e) {
		              // Catch an IO Exception
		        	  Log.d("My Club", "File non trovato");
		        	  numero = 0;
		            } catch (SAXException e) {
		              // Catch an SAX Exception
		               Log.d("My Club", "Eccezione" + e.getException());
		               numero = 0;
		            }
		            
		            return numero;
				}
				
				@Override
				protected void onProgressUpdate(Integer... parametri){
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					   // Runs on the UI thread, so the fields and the adapter can be touched here.
					   feedsRead = true;
					   uploading = false;
					   if (result > 0)
						   setLastUpdate();
					   
					   // Even after a failure, whatever the handler collected is converted; an
					   // empty result keeps the list already on screen.
					   ArrayList<JSONObject> freshFeeds = RssReader.fillData(reader.rh.articleList);
					   Log.d("Feed Club", "Size: "+freshFeeds.size());
					   if(freshFeeds.size() > 0){
						   lastFeeds.clear();
						   lastFeeds.addAll(freshFeeds);
						   
					   }
					   dataAdapter.notifyDataSetChanged();
				}
				
			}
			
			XMLAsyncTask caller = new XMLAsyncTask();
			uploading = true;
			// Index 0 is the club feed and index 1 the general feed, matching parametri in
			// doInBackground.
			caller.execute(url, url1);
	    } catch (SAXException e) {
	      Log.d("RSS Activity", e.getMessage());
	    } catch (ParserConfigurationException e) {
	      Log.d("RSS Activity", e.getMessage());
	    } catch (MalformedURLException e) {
	      Log.d("RSS Activity", e.getMessage());
	    }
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The saved copy is shown first, so the list is filled before any network result arrives.
		getSavedFeeds();
		// When offline the flag stays false, so a later resume retries the fetch.
		if(!myApp.getFeedLoaded()){
	    	if(MeUtility.isNetworkAvailable(myApp)){
	    		getFeeds();
	    		myApp.setFeedLoaded(true);
	    	}
	    }
		UpgradeUI.activityResumed(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer instance may already have replaced the reference, so it is cleared only when it
		// still points to this activity.
		if (myApp.myVirginRssAct == this)
			myApp.myVirginRssAct = null;
	}

}
