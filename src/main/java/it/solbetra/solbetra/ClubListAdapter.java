/*
 * Fills each list row with one club's name and address, reusing a recycled row when one is passed
 * in and inflating the row layout into a new LinearLayout otherwise.
 */
package it.solbetra.solbetra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.solbetra.solbetra.webservices.soapClubSummary;

import java.util.List;

public class ClubListAdapter extends ArrayAdapter<soapClubSummary> {

    /**
     * Layout resource inflated for each row that is not recycled.
     */
    private int resource;

    private Context myContext;
    private vaiApplication myApp;

    public ClubListAdapter(Context _context, int _resource, List<soapClubSummary> _items) {
        super(_context, _resource, _items);
        resource = _resource;
        myContext = _context;
        // The cast requires the app's Application class to be vaiApplication, or construction
        // throws.
        myApp = (vaiApplication)_context.getApplicationContext();
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout itemView;
        soapClubSummary cs = getItem(position);
        // A recycled view must be the LinearLayout wrapper created here, or the cast fails.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }
        TextView txtNome    = (TextView) itemView.findViewById(R.id.itmNomeClub);
        TextView txtIndirizzo  = (TextView) itemView.findViewById(R.id.itmIndirizzoClub);

        txtNome.setText(cs.Name);
        txtIndirizzo.setText(cs.Address);
        return itemView;
    }


}
