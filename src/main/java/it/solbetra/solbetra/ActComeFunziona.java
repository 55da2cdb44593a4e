/*
 * Shows a short guide to using the app, with two buttons that each hand a fixed web address to
 * whatever app handles ACTION_VIEW. On every resume it notifies the upgrade UI.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.solbetra.solbetra.upgrade.UpgradeUI;

/**
 *         Activity che descrive brevemente agli utenti l'uso dell'applicazione
 * 
 */
public class ActComeFunziona extends Activity {
	private Button cmbMaggioriInfo = null;
	private Button cmbAttivaServizi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_come_funziona);

		cmbMaggioriInfo = (Button) findViewById(R.id.comefunzionaMoreInfo);
		cmbAttivaServizi = (Button) findViewById(R.id.comefunzionaAttiva);

		cmbMaggioriInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The page opens in another app, so this activity stays on the back stack
				// underneath it and is shown again on return.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.club.example/user/my-club"));
				startActivity(browserIntent);
			}
		});

		cmbAttivaServizi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://www.club.example/user/attiva-password"));
				startActivity(browserIntent);
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		UpgradeUI.activityResumed(this);		
	}

}
