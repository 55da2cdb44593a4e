/*
 * Shows clubs as rows of name and address. Tapping the name starts the club detail activity,
 * passing that club's ClubId as an intent extra.
 */
package it.solbetra.solbetra;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.solbetra.solbetra.webservices.soapClubSummary;

import java.util.List;

public class ElencoClubAdapter extends ArrayAdapter<soapClubSummary> {
    private int resource;

    private Context myContext;
    private vaiApplication myApp;

    public ElencoClubAdapter(Context _context, int _resource, List<soapClubSummary> _items) {
        super(_context, _resource, _items);
        resource = _resource;
        myContext = _context;
        // The cast requires the app's Application class to be vaiApplication; this object is also
        // the context that starts the detail activity.
        myApp = (vaiApplication)_context.getApplicationContext();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout itemView;
        // Declared final so the click listener captures the club bound to this row.
        final soapClubSummary cs = getItem(position);
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }
        TextView txtNome    = (TextView) itemView.findViewById(R.id.nomeClubLista);
        TextView txtIndirizzo  = (TextView) itemView.findViewById(R.id.indirizzoClubLista);

        txtNome.setText(cs.Name);
        txtIndirizzo.setText(cs.Address);

        // The listener is replaced on each bind, so a recycled row opens the club it currently
        // shows.
        txtNome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // apro il dettaglio del club selezionato

                Intent intent = new Intent();
                intent.setClass(myApp.getBaseContext(), actClubDetails.class);
                // The activity is started from the application context, which has no activity task
                // of its own, so FLAG_ACTIVITY_NEW_TASK is required; without it, startActivity
                // from a non-activity context throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ClubId", cs.ClubId);
                myApp.startActivity(intent);
            }
        });
        return itemView;
    }


}
