package it.solbetra.solbetra;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.solbetra.solbetra.maps.ClubsOverlays;
import it.solbetra.solbetra.maps.PositionOverlay;
import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.util.GraphicsDisplay;
import it.solbetra.solbetra.webservices.soapClubSummary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class actMap extends MapActivity {
	private Drawable drawable;
	private MapView mapView;
	private List<Overlay> mapOverlays;
	private Context context;
	private LocationManager locationManager;
	private List<String> providers;
	private ListView listView;
	private OverlayItem overlay;
	private ClubsOverlays clubsOverlay;
	private PositionOverlay positionOverlay = null;
	private RelativeLayout balloonView;
	private LayoutInflater layoutInflater;
	private TextView elencoClub, mappaTitolo;
	private ImageView titolo;
	private Location location;
	private vaiApplication myApp;
	private LocationListener locationListener;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = getBaseContext();
		myApp = (vaiApplication) getApplication();

		setContentView(R.layout.map_layout);
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		listView=(ListView) findViewById(R.id.listaClub);
		elencoClub = (TextView) findViewById(R.id.elencoClub);
		titolo = (ImageView) findViewById(R.id.titolo_mappe);
		mappaTitolo = (TextView) findViewById(R.id.mappaTitolo);

		// Ottengo gli oggetti che andrò ad aggiungere alla mappa
		mapOverlays = mapView.getOverlays();

		// Normal Overlay
		positionOverlay = new PositionOverlay(getResources().getDrawable(
				R.drawable.omino_mappa));

		overlay = null;

		// Marker Overlay
		drawable = getResources().getDrawable(R.drawable.puntatore_mappa);

		// DISPLAY E DRAWABLE
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ArrayList<Integer> bitmapsMappe = new ArrayList<Integer>();
		bitmapsMappe.add(R.drawable.titolomappa);

		// Only one bitmap is passed in, so the single next() call below takes the only scaled
		// result. It is scaled against the screen width in pixels.
		List<BitmapDrawable> back = GraphicsDisplay.scaleGroupToParent(
				metrics.widthPixels, bitmapsMappe, this.getResources(), false);

		Iterator<BitmapDrawable> bitmapTitolo = back.iterator();
		BitmapDrawable drawableTitolo = bitmapTitolo.next();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				drawableTitolo.getBitmap().getWidth(), drawableTitolo
						.getBitmap().getHeight());
		titolo.setLayoutParams(params);
		titolo.setImageDrawable(drawableTitolo);

		createBalloon();

		fillClubsPoints();

		getPosition();
		
		//listener alla mappa che non consuma il tocco
		mapView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {	
				
				// Returning false leaves the touch to MapView, so panning and zooming keep
				// working.
				return false;
			}
		});

		//Interface per gestire il bottone di zoom gestito dalla mapView standatd
		ZoomButtonsController controller = mapView.getZoomButtonsController();
		controller.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {

			public void onVisibilityChanged(boolean visible) {

			}

			public void onZoom(boolean zoomIn) {
				//Ricerco l'overlay Posizione utente e se presente lo re-disegno dopo che con la removeAllViews e' stata cancellata
				View v = mapView.getChildAt(0);
				mapView.removeAllViews();
				if(v!=null)
					if (v.getTag() == "positionManager")
						mapView.addView(v);
								
				
			}

		});
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/*
	 * Called just before the activity stops interacting with the user; as a
	 * result of either running in background mode because a previous activity
	 * comes to the foreground or when it is destroyed because the user access
	 * the prevoius one.
	 */
	protected void onPause() {
		// Position updates stop while the map is not shown; onResume asks for them again.
		locationManager.removeUpdates(locationListener);
		super.onPause();
	}

	/*
	 * This is called right before the activity is finally closed
	 */
	protected void onDestroy() {		
		// Rimuovo i Pending Intent
        locationManager.removeUpdates(PendingIntent.getBroadcast(context, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
        super.onDestroy();
	}

	/*
	 * This is called just before the activity starts interacting with the user
	 * again
	 */
	protected void onResume() {
		// Location updates are registered again before the superclass resume runs.
		getPosition();

		// quando l'activity è in esecuzione richio che l'utente aggiorni le
		// versioni
		super.onResume();
		UpgradeUI.activityResumed(this);
	}
	
	/*
	 * Riconduco alla list
	 */
    public void viewClubList(View v)
    {
    	mapView.setVisibility(View.GONE);
    	listView.setVisibility(View.VISIBLE);
    	// A new adapter is built on every switch to the list, from the application's current club
    	// list.
    	ElencoClubAdapter clubAdapter=new ElencoClubAdapter(this, R.layout.clublistview, myApp.getClubsList());
    	listView.setAdapter(clubAdapter);
    	clubAdapter.notifyDataSetChanged();
    	// The tab being shown is made unclickable and the other tab clickable, so each tap
    	// switches views only once.
    	v.setClickable(false);
    	mappaTitolo.setClickable(true);
    }
    
	/*
	 * Riconduco alla mappa
	 */
    public void mapView(View v)
    {
    	mapView.setVisibility(View.VISIBLE);
    	listView.setVisibility(View.GONE);
       	v.setClickable(false);
       	elencoClub.setClickable(true);
    	
    }
    
    
	/*
	 * Funzione chiamata dalla lista dei club in modo da aprire i dettagli sul club selezionato
	 */
    public void openClubDetails(View v)
    {
    	Intent intent = new Intent(this, actClubDetails.class);
    	//ottengo l'id del club
    	intent.putExtra("ClubId", (String) v.getTag());
    	startActivity(intent);
    }
	

//Crea il baloon che comparirà al tocco su uno degli indicatori nella mappa
	private void createBalloon() {
		// The activity's own inflater, so that the arrow's android:onClick finds openClubDetails.
		layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating against mapView with attachToRoot false resolves the layout params without
		// attaching the balloon. ClubsOverlays receives it detached.
		balloonView = (RelativeLayout) layoutInflater.inflate(
				R.layout.map_balloon, mapView, false);

		// Fixed size of 200 by 100 pixels, centered in the parent, whatever the screen density.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				200, 100);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		balloonView.setLayoutParams(layoutParams);
	}

	/*
	 * Metodo per la tracciatura della posizione corrente tramite gps
	 */
	private void getPosition() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		final MapController mapController = mapView.getController();
		// onCreate and onResume both call this: the listener, position overlay and compass of an
		// earlier call are replaced, not added to.
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);

		// Define a listener that responds to location updates
		locationListener = new LocationListener() {

			private Boolean initialized = false;

			public void onLocationChanged(Location location) {
				// Vecchio overlay
				if (overlay != null)
					mapView.getOverlays().remove(positionOverlay);

				// Creo il nuovo overlay
				overlay = new OverlayItem(new GeoPoint(
						(int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6)), "Mia posizione",
						"Mia posizione");

				// Passo come centro della mappa la prima posizione trovata
				if (!initialized)
					mapController
							.setCenter(new GeoPoint(
									(int) (location.getLatitude() * 1E6),
									(int) (location.getLongitude() * 1E6)));

				positionOverlay.addOverlay(overlay);
				mapView.getOverlays().add(positionOverlay);
				mapView.invalidate();
				// Only the first fix is announced; later ones just move the marker.
				if (!initialized)
					MeUtility.doMessageOk(context, "Attenzione", "Ho cambiato posizione");
				initialized = true;
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		// Register the listener with the Location Manager to receive location
		// updates
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		else if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
		} else {
			locationManager.requestLocationUpdates(
					LocationManager.PASSIVE_PROVIDER, 1000, 0, locationListener);
		}

		// Initialize the location fields
		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (location != null) {
			overlay = new OverlayItem(new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6)), "Mia posizione",
					"Mia posizione");
			positionOverlay.addOverlay(overlay);

			mapOverlays.remove(positionOverlay);
			mapOverlays.add(positionOverlay);

			mapController.setCenter(new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6)));
		}

		LinearLayout imageCenter = new LinearLayout(this);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(60, 60);
		imageCenter.setLayoutParams(params2);
		imageCenter.setTag("positionManager");

		ImageView imageCenterResource = new ImageView(this);
		imageCenterResource
				.setImageResource(android.R.drawable.ic_menu_compass);

		imageCenter.addView(imageCenterResource, params2);

		MapView.LayoutParams mapParams = new MapView.LayoutParams(100, 100, 5,
				5, Gravity.TOP | Gravity.LEFT);
		// First child, the one that zooming and the balloon keep.
		mapView.removeView(mapView.findViewWithTag("positionManager"));
		mapView.addView(imageCenter, 0, mapParams);

		// Setto lo zoom standard della Mappa
		mapController.setZoom(13);
		imageCenter.setClickable(true);
		imageCenter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Centers on the position found last; before any fix there is nothing to center on.
				if (positionOverlay.size() > 0)
					mapController.setCenter(positionOverlay.getItem(0)
							.getPoint());
			}
		});
	}

	/*
	 * Metodo che setta drawables nei punti delle coordinate dei club caricati
	 * da XML
	 */
	private void fillClubsPoints() {
		List<soapClubSummary> clubs = myApp.getClubsList();
		// Converto la lista in un iteratore
		
		TextView numeroClub = (TextView) findViewById(R.id.numeroClub);
		// An empty club list shows "Trovati 0 Club" and still adds an overlay with no markers.
		numeroClub.setText("Trovati "+clubs.size()+" Club");

		Iterator<soapClubSummary> Iclubs = clubs.iterator();
		soapClubSummary club;
		ArrayList<String> clubsId = new ArrayList<String>();

		clubsOverlay = new ClubsOverlays(drawable, this, balloonView,
				(TextView) balloonView.findViewById(R.id.map_Balloon_Name),
				(TextView) balloonView.findViewById(R.id.map_Balloon_Indirizzo),
				(ImageView) balloonView.findViewById(R.id.map_Ballon_click),
				mapView);

		clubsOverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {

			public void onFocusChanged(ItemizedOverlay overlay,
					OverlayItem newFocus) {
				// A null focus means no marker is selected, so the balloon is cleared with the
				// same rule used after zooming.
				if (newFocus == null) {
					View v = mapView.getChildAt(0);
					mapView.removeAllViews();
					if(v!=null)
						if (v.getTag() == "positionManager")
							mapView.addView(v);
					
				}
				
			}

		});
		while (Iclubs.hasNext()) {
			club = Iclubs.next();
			OverlayItem overlay = new OverlayItem(new GeoPoint(
					(int) (club.GeoLatitude * 1E6),
					(int) (club.GeoLongitude * 1E6)), club.Name, club.Address);
			// clubsId is filled in the same order as the overlay items, so index i in both refers
			// to the same club. Both lists must stay parallel.
			clubsId.add(club.ClubId);
			// Creo il nuovo giusto overlay ed inserisco i dati all'interno
			clubsOverlay.addOverlay(overlay);

		}

		clubsOverlay.setClubsId(clubsId);
		// Aggiungo l'overlay dei club
		mapOverlays.add(clubsOverlay);

	}
}
