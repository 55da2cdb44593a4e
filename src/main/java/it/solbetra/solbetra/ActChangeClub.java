/*
 * Lists the clubs held by the application object and lets the user tap one to make it the selected
 * club, unless the caller asked only to close the screen. The cancel button closes without
 * changing anything. On every resume the upgrade UI is told the activity is showing.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import it.solbetra.solbetra.upgrade.UpgradeUI;
import it.solbetra.solbetra.webservices.soapClubSummary;

/**
 *         Activity per la selezione del club. Permette l'individuazione del
 *         club preferito di riferimento
 * 
 */
public class ActChangeClub extends Activity {

	private vaiApplication myApp;
	private ListView listView = null;
	public ClubListAdapter clubAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_change_club);

		myApp = (vaiApplication) getApplication();
		listView = (ListView) findViewById(R.id.clubList);
		Button btnAnnulla = (Button) findViewById(R.id.cmbAnnulla);

		// The adapter is built over the application's club list, so the rows mirror that list.
		clubAdapter = new ClubListAdapter(this, R.layout.clublist_item,
				myApp.getClubsList());
		listView.setAdapter(clubAdapter);

		clubAdapter.notifyDataSetChanged();

		btnAnnulla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				esci();
			}
		});

		// click su di un item per selezionare il club
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, final View view,
					int position, long arg) {

				soapClubSummary cs = clubAdapter.getItem(position);
				if (cs != null) {
					// A missing extras bundle is replaced by an empty one, so the flag below reads
					// its default false and the tap takes the selection path.
					Bundle bundle = getIntent().getExtras();
					if(bundle == null)
					{
						bundle = new Bundle(); 
					}
					
					// When the caller set this flag, the tap only closes the screen and the stored
					// club is left unchanged.
					if( bundle.getBoolean("myTrainingDetails", false))					
						finish();	
					else						
					{
						// Order of steps: store the new club id, update the main screen's title if
						// that screen exists, persist it, then mark cached booking data as
						// expired.
						myApp.setClubIdSelected(cs.ClubId);
						if( myApp.mainActivity != null )
							myApp.mainActivity.setCurrentTitle();
						myApp.saveLastUserAuth(getApplicationContext());
						myApp.invalidateBookingDataExpiration();
						finish();
					}					
				}
			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		UpgradeUI.activityResumed(this);		
	}

	private void esci() {
		finish();
	}

}
