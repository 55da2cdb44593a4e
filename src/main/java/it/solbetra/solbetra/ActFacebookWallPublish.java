/*
 * Shows a preview image built from workout figures passed in the intent and, on request, publishes
 * it to the user's Facebook account. onCreate reads duration, calories, rating and note, draws
 * them onto a base image chosen by rating, and makes sure an active Facebook session exists.
 * Pressing publish calls postIt, which opens that session with publish permission; the shared
 * status callback then runs postToWall once the session is open. postToWall chains three Graph
 * requests (album, photo, then feed post), each started from the previous one's callback; the last
 * step or any failure dismisses the progress dialog and closes the activity.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import it.solbetra.solbetra.util.WritingBitmap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 *         Activity per la gestione della pubblicazione delle informazioni su
 *         facebook
 * 
 */
public class ActFacebookWallPublish extends Activity {
	/**
	 * The single permission requested when the session is opened for publishing; onCreate copies
	 * it into PERMISSIONS.
	 */
	static final String permission = "publish_actions";
	private List<String> PERMISSIONS = new ArrayList<String>();

	private ProgressDialog dlgProgress;
	Session.StatusCallback postCallback = new PostStatusCallback();
	/**
	 * Guards against posting twice: the callback can fire for several state changes, but only the
	 * first one seen in OPENED state starts the post chain.
	 */
	Boolean messageSent = false;

	/**
	 * Classe per la gestione della post
	 */
	private class PostStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session.getState() == SessionState.OPENED && !messageSent) {
				messageSent = true;
				postToWall(session);
			}
		}

	}

	
	/*
	 * permette la pubblicazione su facebook di un messaggio 
	 */
	public boolean postIt() {

		boolean rit = false;
		try {
			// Without a network only a warning is shown; no dialog is opened and no session call
			// is made.
			if (!MeUtility.isNetworkAvailable(getBaseContext())) {
				MeUtility utyl = new MeUtility();

				String noNet = getBaseContext().getResources().getString(R.string.error_no_network);
				utyl.doMessage(getBaseContext(), "ATTENZIONE", noNet);
			} else {

				dlgProgress = ProgressDialog.show(this, "Attendere",
						"Invio Post a Facebook");
				
				// begin Facebook logic
				session = Session.getActiveSession();

				// A session neither opened nor closed, such as one freshly created in onCreate, is
				// opened for publishing; otherwise a new active session is opened with login UI
				// allowed. Both paths report back through postCallback.
				if (!session.isOpened() && !session.isClosed())	{
						Session.OpenRequest openRequest = new Session.OpenRequest(this).
								setPermissions(PERMISSIONS).
								setCallback(postCallback);

		                session.openForPublish(openRequest);	
				} else {
					Session.openActiveSession(this, true, postCallback);
				}
			}

		} catch (Exception e) {
			rit = false;

			// The dialog is dismissed here because no callback will run to dismiss it after this
			// failure.
			if (dlgProgress != null) {
				dlgProgress.dismiss();
				dlgProgress = null;
			}
		}

		return rit;
	}

	private int durata;
	private int calorie;
	private int valutazione;
	private String note;

	protected WritingBitmap myBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Added before the session setup so the list already holds the permission when postIt
		// opens the session.
		this.PERMISSIONS.add(permission);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_facebook_wall_publish);

		Session session = Session.getActiveSession();
		// Reuses the process-wide active session if one exists; otherwise it restores one saved in
		// onSaveInstanceState or creates a new one, and makes it active so onStart and postIt can
		// fetch it.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, postCallback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			}
		}

		Button cmb = (Button) findViewById(R.id.cmbPublish);
		Button cmdAnnulla = (Button) findViewById(R.id.cmbAnnulla);

		// The launching intent must carry extras; a missing int key reads as 0, which selects the
		// base3 image and prints 00h:00m and 0 Kcal!.
		durata = getIntent().getExtras().getInt("durata");
		calorie = getIntent().getExtras().getInt("calorie");
		valutazione = getIntent().getExtras().getInt("valutazione");
		note = getIntent().getExtras().getString("note");
		// Without a note, the default publish name string is used both as the caption shown and as
		// the name sent with each request.
		if( note == null)
			note = vaiApplication.getContext().getResources()
						.getString(R.string.str_facebook_allpublishname);

		// The bitmap must exist before updatePreview, which draws it.
		createBitmap(valutazione, durata, calorie);
		updatePreview();

		cmb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				postIt();
			}
		});

		cmdAnnulla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// The callback is registered only while the activity is visible, paired with its removal
		// in onStop.
		Session.getActiveSession().addCallback(postCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(postCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the session finish the login or permission flow started in
		// postIt, which then triggers postCallback.
		Session.getActiveSession()
				.onActivityResult(this, requestCode, resultCode, data);
	}

	
	private Session session;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Saved so onCreate can restore it with Session.restoreSession after the activity is
		// recreated.
		Session.saveSession(session, outState);
	}

	/**
	 * Each callback starts the next request only after the previous response arrives, so the three
	 * requests run one after another and never overlap.
	 */
	@SuppressWarnings("deprecation")
	private void postToWall(final Session session) {
		// post on user's wall.
		Bundle fotoParams = sendBitmap(session);
		// Last step: whatever the feed response holds, the dialog is closed and the activity
		// finishes.
		Request.Callback callbackPost = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (dlgProgress != null) {
					dlgProgress.dismiss();
					dlgProgress = null;
				}

				finish();
			}
		};
		
		Request.Callback callbackFoto = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
			Log.d("Facebook", response.toString());
						
			// When the photo response carries no graph object this call throws; the catch then
			// closes the dialog and the activity, and no feed post is made.
			try {
				response.getGraphObject().getInnerJSONObject();				
	      		
				Bundle fotoParams = sendBitmap(session);
				Request request = new Request(session, "me/feed", fotoParams,
						HttpMethod.POST, callbackPost);

				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
				
			} catch (Exception e) {
				e.printStackTrace();
				
				if (dlgProgress != null) {
					dlgProgress.dismiss();
					dlgProgress = null;
				}

				finish();
			}
			
			}
		};
		
		Request.Callback callbackAlbum = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {				
			Log.d("Facebook", response.toString());
						
			try {
				// The new album's id from the response names the target of the photo upload; for
				// example, an id of 123 posts to 123/photos.
				String albumId = response.getGraphObject().getInnerJSONObject().getString("id");			
	      		
				Bundle fotoParams = sendBitmap(session);
				Request request = new Request(session, albumId + "/photos", fotoParams,
						HttpMethod.POST, callbackFoto);

				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
				
			} catch (Exception e) {
				e.printStackTrace();
				
				if (dlgProgress != null) {
					dlgProgress.dismiss();
					dlgProgress = null;
				}

				finish();
			}
			
			}
		};
		
		// creazione dell'album
		Request request = new Request(session, "me/albums", fotoParams,
		HttpMethod.POST, callbackAlbum);
		// The chain starts here by creating an album under me/albums with the note and image;
		// callbackAlbum uses the returned id to upload the photo into it.
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
			
	}

	private Bundle sendBitmap(final Session session) {
		// Builds a new bundle on each call: the note under name and, when a bitmap exists, its
		// encoded bytes under source.
		Bundle fotoParams = new Bundle();
		
		fotoParams.putSerializable("name", note);

		if( myBitmap!=null ){
			byte[] imageFile = myBitmap.writeOutput();

			fotoParams.putByteArray("source", imageFile);
		}
		
		return fotoParams;
	}

	public void updatePreview() {

		ImageView image = (ImageView) findViewById(R.id.imageView1);
		if (image != null) {
			// Assumes createBitmap has already set myBitmap; the view lookups tolerate a layout
			// without these views.
			image.setImageBitmap(myBitmap.getBitmap());
		}

		TextView testo = (TextView) findViewById(R.id.txtNote);
		if (testo != null)
			testo.setText(note);
	}

	public boolean createBitmap(int myValutazione, int myDurata, int myCalorie) {
		boolean rit = false;

		try {

			// The arguments also overwrite the fields, so any later redraw or post uses the same
			// values.
			valutazione = myValutazione;
			durata = myDurata;
			calorie = myCalorie;

			// The rating picks the base image: 0 gives base3, 2 gives base1, and 1 or any other
			// value gives base2.
			if (valutazione == 0)
				myBitmap = new WritingBitmap(getBaseContext(),
						R.drawable.facebook_base3);
			else if (valutazione == 1)
				myBitmap = new WritingBitmap(getBaseContext(),
						R.drawable.facebook_base2);
			else if (valutazione == 2)
				myBitmap = new WritingBitmap(getBaseContext(),
						R.drawable.facebook_base1);
			else
				myBitmap = new WritingBitmap(getBaseContext(),
						R.drawable.facebook_base2);

			Calendar oggi = MeUtility.getCalendarNow();
			// Today's date as two-digit day, month and year separated by dots.
			String strData = String.format("%1$td.%1$tm.%1$ty", oggi);
			myBitmap.writeText(Typeface.DEFAULT_BOLD, getResources()
					.getColor(R.color.nero), 24, 13, 26, strData);

			// Minutes are split into hours and minutes; for example, 125 gives 2 and 5, printed as
			// 02h:05m.
			int ore = durata / 60;
			int minuti = durata % 60;
			String strDurata = String.format("%1$02dh:%2$02dm", ore, minuti);
			myBitmap.writeText(Typeface.DEFAULT_BOLD,
					getResources().getColor(R.color.bianco), 31, 242, 59,
					strDurata);

			// For example, 350 becomes "350 Kcal!".
			String strCalorie = String.format("%1$d Kcal!", calorie);
			myBitmap.writeText(Typeface.DEFAULT_BOLD,
					getResources().getColor(R.color.bianco), 31, 242, 133,
					strCalorie);

			myBitmap.resizeBitmap(90.0F);

			// Reached only if every drawing step succeeded; any exception returns false and may
			// leave myBitmap unset or partly drawn.
			rit = true;
		} catch (Exception e) {

		}

		return rit;
	}

}
