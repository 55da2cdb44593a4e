/*
 * Shows either a login form or the logged-in member's profile, and switches between them with
 * switchView according to the application's isLogged flag. A login runs in execLoginAsyncTask,
 * which in the background looks up the member's club by email, fetches an auth token and repeats
 * the lookup when the service asks for it, then logs in and loads weight, image and other data
 * into the shared vaiApplication. Its onPostExecute then refreshes clubInfo, the visible layout
 * and the avatar. Weight changes go through execAggiornaPesoAsyncTask. The progress dialog field
 * is shared between startLoginProcess and both tasks' callbacks.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.util.GraphicsDisplay;
import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.soapClubSummary;
import it.solbetra.solbetra.webservices.soapGetMemberClubByEmail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class actMyVirgin extends Activity {
	private vaiApplication myApp;
	private RelativeLayout layComeFunziona;
	private TextView txtMyEmail, txtNomeCognome;
	private TextView txtMyClubName;
	private LinearLayout layLoastPassword;

	private ImageView btnLogout;
	private EditText txtEmail, txtPsw;
	private EditText editPeso;
	private TextView txtScadenzaCertificato,txtScadenzaAbbonamento;
	/**
	 * Created by startLoginProcess, then dismissed and set back to null by either task's
	 * onPostExecute. A null value means no dialog is on screen.
	 */
	private ProgressDialog dlgProgress = null; 
	/**
	 * Read once at creation and read again after a successful login. switchView uses its Name
	 * while the user is logged in.
	 */
	private soapClubSummary clubInfo;
	/**
	 * Visible only while updateImage has loaded a stored avatar file.
	 */
	private TextView avvisoImg=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (vaiApplication) this.getApplication();
		// Fetched before the layout is built because the switchView call at the end of onCreate
		// reads clubInfo.Name when the user is already logged in.
		clubInfo = myApp.getClubInfo(myApp.getClubId());
		// Registering the activity here lets the login task show its error dialog through
		// myApp.myVirginAct.
		myApp.myVirginAct = this;
 
		this.setContentView(R.layout.myvirgin_layout);
		this.layComeFunziona = (RelativeLayout) this
				.findViewById(R.id.layComeFunziona);

		this.txtEmail = (EditText) this.findViewById(R.id.editEMail);
		this.txtPsw = (EditText) this.findViewById(R.id.editPassword);
		Button btnLogin = (Button) this.findViewById(R.id.cmbLogin);

		this.btnLogout = (ImageView) this.findViewById(R.id.logout_corsi);

		ImageView btnAggiornaPeso = (ImageView) this
				.findViewById(R.id.cmbPeso);

		this.editPeso = (EditText) this.findViewById(R.id.editPeso);

		this.txtNomeCognome = (TextView) this.findViewById(R.id.lblNomeCognome);
		this.txtMyEmail = (TextView) this.findViewById(R.id.lblemail);
		ImageView frecciaClub =(ImageView) this.findViewById(R.id.freccia_club);
		this.txtMyClubName = (TextView) this.findViewById(R.id.lblNomeCLub);

		this.txtScadenzaCertificato = (TextView) this
				.findViewById(R.id.lblScadenzaCertificato);
		this.txtScadenzaAbbonamento = (TextView) this
				.findViewById(R.id.lblScadenzaAbbonamento);

		this.layLoastPassword = (LinearLayout) this
				.findViewById(R.id.lostPassword); 
		
		
		
		avvisoImg = (TextView) this.findViewById(R.id.txtAvvisoImmagine);
		avvisoImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://www.club.example/user/login"));
				actMyVirgin.this.startActivity(browserIntent);
			}
		});
		// Stays hidden until updateImage finds a stored picture.
		avvisoImg.setVisibility(View.GONE);
		
		updateUltimoAggiornamento();
		
		// chiude la tastiera alla pressione di invio
		editPeso.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// The key action is not checked, so this runs on both press and release of Enter.
				// result stays false, so the event still reaches the default handling, and this
				// listener only hides the keyboard.
				if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				return result;
			}
		});
		
		
		frecciaClub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				//mostrare la scheda del club 
				openDetails();

			}

			private void openDetails() {
				Intent intent = new Intent();

				intent.setClass(getBaseContext(), actClubDetails.class);
				intent.putExtra("ClubId", myApp.getClubId());
				actMyVirgin.this.startActivity(intent);

			}

		});
		
		
		
		
		btnAggiornaPeso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String mioPeso = actMyVirgin.this.editPeso.getText().toString();
				// Parsing, the network check and the upload all happen in aggiornaPeso.
				actMyVirgin.this.aggiornaPeso(mioPeso);

			}

		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// devo chiamare il metodo startLoginProcess()
				actMyVirgin.this.startLoginProcess();

			}
		});

		this.btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// LogOut runs before switchView, so the isLogged value read below is already the
				// logged-out one and the login form is shown.
				actMyVirgin.this.myApp.LogOut();
				
				 ImageView jpgView = (ImageView) findViewById(R.id.avatar);
				 jpgView.setImageDrawable(myApp.getResources().getDrawable(R.drawable.avatar));
				
				// devo fare lo switchView
				actMyVirgin.this.switchView(actMyVirgin.this.myApp.isLogged);

			}
		});

		this.layComeFunziona.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent selcomeFunziona = new Intent(actMyVirgin.this,
						ActComeFunziona.class);
				actMyVirgin.this.startActivity(selcomeFunziona);

			}
		});

		this.layLoastPassword.setOnClickListener(new View.OnClickListener() {  

			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://www.club.example/user/recupero-password"));  
				actMyVirgin.this.startActivity(browserIntent);
			}
		});

		// The starting layout follows the login state kept in the application.
		this.switchView(myApp.isLogged);
	}

	
	@Override
	 public void onResume() {
	  super.onResume();
	  UpgradeUI.activityResumed(this);
	 }
	
	/**
	 * Chooses the title image from the login state and scales it to the screen width. It then
	 * sizes the title view and the logout view with one shared LayoutParams: width is the scaled
	 * title width times the width-to-height ratio of the logout bitmap, and height is the scaled
	 * title height. Example: a logout bitmap of 60x40 gives a ratio of 1.5, so a scaled title of
	 * 720x100 gives params of 1080x100.
	 */
	public void redrawHeader()
	{
		ImageView titoloView = (ImageView) findViewById(R.id.titolo_corsi);
		ImageView refreshView = (ImageView) findViewById(R.id.logout_corsi);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		BitmapDrawable drawableLogOut;
		ArrayList<Integer> bitmapsCorsi = new ArrayList<Integer>();

		int i=R.drawable.titolologin;
		if (myApp.isLogged) {
			i=R.drawable.titolomyvirgin;
		} else {
			i=R.drawable.titolologin;
		}
			titoloView.setBackgroundResource(i);
		
		// The list holds a single id, so the next() call below returns that one scaled drawable.
		bitmapsCorsi.add(i);
		
		List<BitmapDrawable> back = GraphicsDisplay.scaleGroupToParent(
				metrics.widthPixels, 
				bitmapsCorsi, 
				getResources(),
				false);
		BitmapDrawable drawableTitolo = null;

		Iterator<BitmapDrawable> bitmapTitolo = back.iterator();
		drawableTitolo = bitmapTitolo.next();
		drawableLogOut = (BitmapDrawable) getResources().getDrawable(R.drawable.log_out);

		Float ratio = (float) drawableLogOut.getBitmap().getWidth() / drawableLogOut.getBitmap().getHeight();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int)(drawableTitolo.getBitmap().getWidth() * ratio), 
				drawableTitolo.getBitmap().getHeight());
		titoloView.setLayoutParams(params);
		// These rules go on the same params object already given to titoloView, so both views
		// share the alignment rules.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		refreshView.setLayoutParams(params);
		
		titoloView.setImageDrawable(drawableTitolo);
	}
	
	public void updateUltimoAggiornamento(){
		
		TextView txtUltimoAggiornamento = (TextView) findViewById(R.id.ultimoAggiornamento_ref);
		// The view may be absent from the inflated layout, and then nothing is updated.
		if (txtUltimoAggiornamento != null){
			
			// %te is the day without a leading zero, %tm is the two-digit month, and %tH:%tM is
			// 24-hour time. For 5 March at 14:07 the text is "Data ultimo aggiornamento 5/03
			// 14:07".
			String strUltimoAgg = String.format("Data ultimo aggiornamento %1$te/%1$tm %1$tH:%1$tM",myApp.getLastLoginDate());
			
			txtUltimoAggiornamento.setText(strUltimoAgg);
		}
	}
	public void updateData() {
		Integer peso = myApp.getPeso();
		// A negative stored weight is shown as 0.
		if (peso < 0) {
			peso=0;
		}
		String psStr = peso.toString();
		editPeso.setText(psStr);
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		txtScadenzaAbbonamento.setText(formatter
				.format(myApp.getScadenzaAbbonamento()));

	}

	public void switchView(boolean isLogin) {

		LinearLayout loginLayout = (LinearLayout) this
				.findViewById(R.id.layoutLoginId);
		LinearLayout myVirginLayout = (LinearLayout) this
				.findViewById(R.id.layoutMyVirginId);

		// mainActivity may not exist yet. When it does, its title is refreshed to match the new
		// state.
		if (myApp.mainActivity != null) {
			myApp.mainActivity.setCurrentTitle();
		}

		if (!isLogin) {
			loginLayout.setVisibility(View.VISIBLE);
			myVirginLayout.setVisibility(View.GONE);
			this.btnLogout.setVisibility(View.GONE);
		} else {
			loginLayout.setVisibility(View.GONE);
			this.btnLogout.setVisibility(View.VISIBLE);
			myVirginLayout.setVisibility(View.VISIBLE);
			txtMyEmail.setText(myApp.getEmail());
			this.txtNomeCognome.setText(myApp.getNomeUtente());
            // The leading space separates the club name from its label.
            this.txtMyClubName.setText(" "+clubInfo.Name);
			
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			this.txtScadenzaCertificato.setText(formatter
					.format(myApp.getScadenzaCertificato())); 

			this.txtScadenzaAbbonamento.setText(formatter
					.format(myApp.getScadenzaAbbonamento())); 

			
		}
		// Both branches end here. redrawHeader reads myApp.isLogged itself rather than the isLogin
		// parameter.
		updateUltimoAggiornamento();
		redrawHeader();
	   
	}

	private void aggiornaPeso(String weight) {
		try {
			// Empty or non-numeric text throws NumberFormatException, which the catch below
			// reports with a toast. Because setPeso comes after the parse, bad input leaves the
			// stored weight unchanged. Valid input is stored locally even when there is no
			// network.
			int newPeso = Integer.parseInt(weight.toString());

			myApp.setPeso(newPeso);
			MeUtility utyl = new MeUtility();
			if (!MeUtility.isNetworkAvailable(getBaseContext())) {
				String noNet = getBaseContext().getResources().getString(
						R.string.error_no_network);
				utyl.doMessage(this, "ATTENZIONE", noNet);
			} else {

				execAggiornaPesoAsyncTask caller = new execAggiornaPesoAsyncTask();
				Bundle par = new Bundle();
				par.putString("authenticatedToken", myApp.getAuthToken());
				par.putString("email", myApp.getEmail());
				// The raw text is sent, not the parsed number. For "075", 75 is stored locally
				// while "075" goes to the service.
				par.putString("weight", weight);
				caller.execute(par);
				MeUtility.hideSoftKeyboard(this, editPeso); 
				
				String srtMsg = this.getApplicationContext().getResources().getString(R.string.str_msg_modificaparametriinviata);
				// This toast only confirms the request was sent. The service's answer is shown
				// later by the task's onPostExecute.
				Toast.makeText( this.getApplicationContext(),srtMsg, Toast.LENGTH_LONG).show();
							
			}

		}  catch (Exception e) {
			Toast.makeText(this.getApplicationContext(),
					"Non riesco ad aggiornare il peso:verifica il peso inserito o prova piu tardi.",
					Toast.LENGTH_LONG).show();
		}
	}


	protected void startLoginProcess() {
		String UID = this.txtEmail.getText().toString();
		String PSW = this.txtPsw.getText().toString();

		String msg;
		// Both fields must be non-empty. Whitespace counts as content.
		if (UID.length() > 0 && PSW.length() > 0) {
			 
			MeUtility utyl = new MeUtility();
			if (!MeUtility.isNetworkAvailable(getBaseContext())) {
				String noNet = getBaseContext().getResources().getString(
						R.string.error_no_network);
				utyl.doMessage(this, "ATTENZIONE", noNet);
			} else {
				msg = this.getResources().getString(R.string.msg_connect_server);
				String tlt = this.getResources().getString(R.string.str_title_login) ;
				// The dialog is kept in the field so that the task can change its message and
				// dismiss it.
				dlgProgress = ProgressDialog.show(this, tlt, msg);
				execLoginAsyncTask caller = new execLoginAsyncTask();
				Bundle par = new Bundle();
				// The bundle keys are read by the proxy calls. The task later adds or overwrites
				// authenticatedToken, clubId and memberNumber in this same bundle.
				par.putString("deviceId", "android");
				par.putString("devicePsw", "DEVICE_PASSWORD");
				par.putString("authenticatedToken", myApp.getAuthToken());
				par.putString("email", UID);
				par.putString("password", PSW);
				par.putString("memberNumber", myApp.getMemberNumber());
				caller.execute(par); 
				MeUtility.hideSoftKeyboard(this,this.getApplicationContext() );
				 
			}
		} else{
		  
			 Toast.makeText(this.getApplicationContext(),
					"Inserire un indirizzo E-mail e una password.",
					Toast.LENGTH_LONG).show();
		}	
	}
	 

	private class execAggiornaPesoAsyncTask extends
			AsyncTask<Bundle, String, String> {
		private VAIWebServicesProxy proxy;

		protected void onPostExecute(String resultError) {

			// Only the exact text "OK" counts as success. Any other text, such as the service's
			// error description, is shown as it is.
			if (resultError.contentEquals("OK")) {
				Toast.makeText(
				getApplicationContext(),
				"Dati Aggiornati", 
				Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(actMyVirgin.this.getApplicationContext(), resultError,Toast.LENGTH_LONG).show();
			}
			// aggiornaPeso shows no dialog, so this only clears one left over from a login.
			if (dlgProgress != null) {
				dlgProgress.dismiss();
				dlgProgress = null;
			}
		}

		@Override
		protected String doInBackground(Bundle... params) {
			 
			this.proxy = new VAIWebServicesProxy();

			VAIWebServicesProxy.VAISoapResult result = this.proxy.SetMyWeight(params[0]);
			
			
			// The service result is used when present. Otherwise its error description is
			// returned.
			return (String) (result.result == null ?  result.errorDescr : result.result) ;
		}
	}


	/**
	 * aggiorno l'imagine da memoria
	 */
	public boolean updateImage() {
		 // Loads the avatar from the file named after the member number in the app's private files
		 // directory. Drawable.createFromPath returns null when the file is missing or can't be
		 // decoded, and then the default avatar is shown with the notice hidden. The method
		 // returns false only when an exception occurs.
		 boolean result=true;
		 ImageView jpgView = (ImageView) findViewById(R.id.avatar);
		 
		 try{
		 String filename = myApp.getMemberNumber() + ".jpg";
		 File filePath = getFileStreamPath(filename);
		 Drawable d = Drawable.createFromPath(filePath.toString());
		 if (d != null) {
		    jpgView.setImageDrawable(d);
		    avvisoImg.setVisibility(View.VISIBLE);
		   } else {
		    jpgView.setImageDrawable(myApp.getResources().getDrawable(R.drawable.avatar));
		    avvisoImg.setVisibility(View.GONE);
		   }
		 } catch (Exception ee) {
			 jpgView.setImageDrawable(myApp.getResources().getDrawable(R.drawable.avatar));
			 avvisoImg.setVisibility(View.GONE);
			 result= false;
		 }
		 return result;
	}
	
	/**
	 * Puts back the default avatar and hides the notice. It returns false only if that throws.
	 */
	public boolean resetImage() {
		 boolean result=false;
		  
		 try{
		 ImageView jpgView = (ImageView) findViewById(R.id.avatar); 
		 jpgView.setImageDrawable(myApp.getResources().getDrawable(R.drawable.avatar));
		 avvisoImg.setVisibility(View.GONE);
		 result = true;
		 } catch (Exception ee) {
			 
			 result = false;
		 }
		 return result;
	}
	

	
	/**
	 * 
	 * Login: identifico l'utente e il suo club, mi autentico se il servizio
	 * lo richiede, poi effettuo il login e carico i dati dell'utente.
	 * 
	 */
	private class execLoginAsyncTask extends
			AsyncTask<Bundle, String, String> {
		private VAIWebServicesProxy proxy;

		protected void onPostExecute(String resultError) {

			// The dialog is dismissed before either outcome is handled.
			if (dlgProgress != null) {
				dlgProgress.dismiss();
				dlgProgress = null;
			}
			// An empty string from doInBackground means every step succeeded.
			if (resultError.length() <= 0) {
				myApp.mainActivity.getTabHost().setCurrentTabByTag("MyVirgin");
				// Reloaded because doInBackground set a new club id during login.
				clubInfo = myApp.getClubInfo(myApp.getClubId());
				actMyVirgin.this.switchView(actMyVirgin.this.myApp.isLogged);
				updateImage();
			} else {
				MeUtility.doMessageOk(myApp.myVirginAct, "Errore",resultError);
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Shows each step's text passed to publishProgress in the login dialog.
			if (dlgProgress != null) {
				dlgProgress.setMessage(progress[0]);
			}
		}

		@Override
		protected String doInBackground(Bundle... params) {
			this.proxy = new VAIWebServicesProxy();
			String result = "";
			try{
			// The club id is cleared first, so the check before login passes only if a lookup in
			// this run set it.
			myApp.setClubId("");
			this.publishProgress("Cerco l'utente");
			// prima fase: vedo se l'utente esiste. 
			VAIWebServicesProxy.VAISoapResult getMyClubResult = proxy.GetMemberClubByEmail(params[0]);
			//seconda fase: se il servizio chiede l'autenticazione, mi autentico
			if (getMyClubResult.authFirstMessage)
			{
				
				this.publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_authtoken));

				// ossia se chiedo l'autenticazione a vuoto, mi chiede il
				// token DA UTILIZZARE POI e lo salvo.
				VAIWebServicesProxy.VAISoapResult tokenResult = this.proxy.getAuthenticateUser(params[0]);
				if (!tokenResult.isError) {
					myApp.setAuthToken((String) tokenResult.result);
					// Writing the token into the shared bundle makes every later proxy call in
					// this run send it.
					params[0].putString("authenticatedToken",myApp.getAuthToken());
					
					this.publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_getuserbyemail));
					// terza fase: recupero i dati dell'utente CON L'AUTENTICAZIONE
					getMyClubResult = proxy.GetMemberClubByEmail(params[0]);
					if (!getMyClubResult.isError) {
						soapGetMemberClubByEmail soapClub = (soapGetMemberClubByEmail) getMyClubResult.result;
						myApp.setClubId(soapClub.clubId);
						params[0].putString("clubId", myApp.getClubId());
					} else {
						result = getMyClubResult.errorDescr;
					}
				} else {
					result = tokenResult.errorDescr;
				}
			} else {
				if (!getMyClubResult.isError) {
					soapGetMemberClubByEmail soapClub = (soapGetMemberClubByEmail) getMyClubResult.result;
					myApp.setClubId(soapClub.clubId);
					params[0].putString("clubId", myApp.getClubId());
				} else {
					// A failed lookup without an authentication request is reported as an unknown
					// user.
					result = "Utente non trovato";
				}
			}
			 
		
			// ultimo punto : se sono su un club, sono pronto per il login
			if (myApp.getClubId().length() > 0) {
				
				this.publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_login));
				// As used here, an empty return means the login succeeded.
				String loginResult = myApp.tryToLogin(params[0],this.proxy,true,true);
				if (loginResult.length() > 0) {
					result = loginResult;
				} else {
					this.publishProgress(vaiApplication.getContext().getResources().getString(R.string.str_msg_caricoidati));
					  
					// The member number is read again after login so the data requests below use
					// the value login stored.
					params[0].putString("memberNumber", myApp.getMemberNumber());
					// The return values of these three calls are not checked. They change result
					// only if they throw.
					myApp.tryGetPeso(params[0], proxy);
					myApp.tryGetMyImage(params[0], proxy, vaiApplication.getContext());
					myApp.tryGetReplicaInfo(params[0], proxy);
				}
			}

			}catch (Exception ee)
			{
				// Any exception in the steps above replaces the result with the generic server
				// error text.
				result = vaiApplication.getContext().getResources().getString(R.string.str_err_server);
			}
			// An empty string means success; onPostExecute treats any non-empty text as the error
			// to show. An exception gives the server error text.
			return result;

		}
	}
}
