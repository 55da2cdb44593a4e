/*
 * Binds class-schedule summaries to list rows and lets the user book or cancel a class from a row.
 * getView uses each row's class type, booking id, login state and selected club to decide which of
 * the two buttons shows and what note appears. Both buttons pass the row's summary id and position
 * to executeBook or executeUnBook. Those check the network, open a progress dialog held in
 * dlgProgress, and start an AsyncTask that calls the web service, authenticating and retrying once
 * when the service asks for login first. Back on the UI thread, the task updates the row's booking
 * fields, refreshes the list, starts a background cache write and dismisses the shared dialog.
 */
package it.solbetra.solbetra;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.solbetra.solbetra.webservices.VAIWebServicesProxy;
import it.solbetra.solbetra.webservices.soapBookClassExResponse;
import it.solbetra.solbetra.webservices.soapBookingSummaryEx;
import it.solbetra.solbetra.webservices.soapUnbookClassResponse;

import java.util.Calendar;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class BookingListAdapter extends ArrayAdapter<soapBookingSummaryEx> {

    /**
     * Layout resource id inflated into each new row container in getView.
     */
    private int resource;
    private Context myContext;
    /**
     * Cast from the context's application context, so construction throws ClassCastException
     * unless the app's Application class is vaiApplication; it supplies login state, club ids, the
     * auth token and the cache writer.
     */
    private vaiApplication myApp;


    /**
     * One dialog reference shared by the book and unbook tasks: it is set when a call starts, and
     * each task dismisses and nulls it in onPostExecute.
     */
    private ProgressDialog dlgProgress;

    public BookingListAdapter(Context _context, int _resource, List<soapBookingSummaryEx>_items) {
        super(_context, _resource, _items);
        resource = _resource;
        myContext = _context;

        myApp = (vaiApplication)_context.getApplicationContext();


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout itemView;
        final soapBookingSummaryEx bs = getItem(position);
        // Without a recycled view, a new LinearLayout is created and the row layout inflated into
        // it with attachToRoot true; a recycled view is cast back to that LinearLayout wrapper.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }
        TextView txtNome    = (TextView) itemView.findViewById(R.id.itmNomeCorso);
        TextView txtInizio  = (TextView) itemView.findViewById(R.id.itmInizioCorso);
        TextView txtNoteCorso= (TextView) itemView.findViewById(R.id.itmNoteCorso);
        Button cmbPrenota = (Button) itemView.findViewById(R.id.cmbItemBook);
        Button cmbCancella = (Button) itemView.findViewById(R.id.cmbItemUnBook);

        // Both buttons are hidden first because a recycled row keeps the visibility set for its
        // previous item; the branches below re-show at most one of them.
        cmbPrenota.setVisibility(android.view.View.GONE);
        cmbCancella.setVisibility(android.view.View.GONE);

        // Branch order matters: type "E" shows only the message even for a booked class, a booking
        // id shows the cancel button only when logged in, "O" and "F" show the message, and any
        // other type may show the book button. Example: type "P" with no booking id, logged in to
        // club A while club B is selected, gets the message and no button.
        if (bs.bookingClassType.equals("E")){
            txtNoteCorso.setText(bs.BookingMessage);
        } else if (bs.GroupBookingId.length() > 0 && myApp.isLogged) {
            // il corso è già prenotato: si può solo cancellare
            cmbCancella.setVisibility(android.view.View.VISIBLE);
            String msg = "Prenotato";
            // A positive waiting-list index marks the booking as waitlisted; for example, index 3
            // gives "Prenotato in lista di attesa".
            if (bs.GroupBookingWaitingLisIndex > 0)
                msg += " in lista di attesa";
            txtNoteCorso.setText(msg);
        } else if (bs.bookingClassType.equals("O") || bs.bookingClassType.equals("F")){
            txtNoteCorso.setText(bs.BookingMessage);
        } else {
            // di default il bottone è visibile solo se l'utente è loggato sul club selezionato
            if (myApp.isLogged && myApp.getClubId().equals(myApp.getClubIdSelected())){
                if (bs.bookingClassType.equals("P") || bs.bookingClassType.equals("W") )
                    cmbPrenota.setVisibility(android.view.View.VISIBLE);
                txtNoteCorso.setText(bs.BookingMessage);
            } else {
                txtNoteCorso.setText(bs.BookingMessage);
            }
        }

        // A type not listed here shows no tag.
        ImageView imgFlagCorsi = (ImageView) itemView.findViewById(R.id.imgFlagCorsi);

        // The tag drawable is chosen by an exact, case-sensitive match on ActivityTypeId.
        if (bs.ActivityTypeId.equals("Funzionale"))
            imgFlagCorsi.setImageDrawable(myApp.getResources().getDrawable( R.drawable.tag_funzionali));
        else if(bs.ActivityTypeId.equals("Aerobico"))
            imgFlagCorsi.setImageDrawable(myApp.getResources().getDrawable( R.drawable.tag_cardiovascolare));
        else if (bs.ActivityTypeId.equals("Acqua"))
            imgFlagCorsi.setImageDrawable(myApp.getResources().getDrawable( R.drawable.tag_acquafitness));
        else if (bs.ActivityTypeId.equals("Tonificazione"))
            imgFlagCorsi.setImageDrawable(myApp.getResources().getDrawable( R.drawable.tag_tonificazione));
        else if (bs.ActivityTypeId.equals("Condizionamento"))
            imgFlagCorsi.setImageDrawable(myApp.getResources().getDrawable( R.drawable.tag_condiziionamento));
        else if (bs.ActivityTypeId.equals("Allungamento"))
            imgFlagCorsi.setImageDrawable(myApp.getResources().getDrawable( R.drawable.tag_corpomente));
        else
            imgFlagCorsi.setImageDrawable(null);

        txtNome.setText( bs.BookingName);

        // The start instant is copied into a new Calendar so that adding the duration leaves
        // StartDateTime unchanged. Example: start 18:30 with DurationInMins 45 gives a stop of
        // 19:15 and the text "18:30 - 19:15 (45 min)".
        Calendar stopTime = Calendar.getInstance();
        stopTime.setTime(bs.StartDateTime.getTime());
        stopTime.add(Calendar.MINUTE,bs.DurationInMins);
        String timeString;
        // In reservation mode, the start's abbreviated weekday, day of month and month name, in
        // the default locale, come before the time range.
        if (myApp.showMyReservation)
            timeString = String.format("%1$ta %1$td %1$tb %1$tH:%1$tM - %2$tH:%2$tM (%3$d min)",bs.StartDateTime,stopTime, bs.DurationInMins);
        else
            timeString = String.format("%1$tH:%1$tM - %2$tH:%2$tM (%3$d min)",bs.StartDateTime,stopTime, bs.DurationInMins);

        txtInizio.setText(timeString);

        // Listeners are set again on every bind and look the item up by the captured position at
        // click time, so a recycled row acts on the item it currently shows.
        cmbPrenota.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                soapBookingSummaryEx bs = getItem(position);
                executeBook(bs.BookingSummaryId, position);
            }
        });
        cmbCancella.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                soapBookingSummaryEx bs = getItem(position);
                executeUnBook(bs.BookingSummaryId, position);
            }
        });
        return itemView;
    }
    /**
     * Reads the GetWeekOverviewByMemberResult child of a SOAP response and appends each of its
     * child properties in order, converted by copyBookingSummaryInfo; every child is cast to
     * SoapObject.
     */
    public void addAll(SoapObject resultSOAP){
        SoapObject getWeekMessage = (SoapObject)resultSOAP.getProperty("GetWeekOverviewByMemberResult");
        VAIWebServicesProxy objecthelper= new VAIWebServicesProxy();
        for (int i=0; i < getWeekMessage.getPropertyCount(); i++){
            SoapObject BookSummary = (SoapObject)getWeekMessage.getProperty(i);
            soapBookingSummaryEx bs = objecthelper.copyBookingSummaryInfo(BookSummary);
            this.add(bs);
        }
    }

    /**
     * Appends each summary in list order; an exception on one item is logged under tag "addAll"
     * and the loop moves on to the next item.
     */
    public void addAll(List<soapBookingSummaryEx> results ){
        for (int i = 0; i < results.size(); i++){
            try {
                this.add(results.get(i));
            } catch (Exception ex){
                Log.d( "addAll", ex.getMessage());
            }
        }
    }

    /**
     * With no network, only a warning dialog is shown and no progress dialog or task starts.
     * Otherwise the progress dialog opens before the task so it covers the whole call, and the
     * bundle carries the token, member, summary id, club and row position.
     */
    protected void executeBook(String bookId, int listViewPosition ) {

        if (!MeUtility.isNetworkAvailable(getContext())) {
            MeUtility utyl = new MeUtility();

            String noNet = getContext().getResources().getString(R.string.error_no_network);
            utyl.doMessage(getContext(), "ATTENZIONE", noNet);

        } else {
            String msg = myContext.getResources().getString(R.string.msg_connect_server);
            dlgProgress = ProgressDialog.show(myContext, "Attendere", msg);
            callBookCalss caller = new callBookCalss();
            Bundle par = new Bundle();
            par.putString("authenticatedToken",myApp.getAuthToken() );
            par.putString("memberId", myApp.getMemberUid());
            par.putString("bookId", bookId);			// identificativo della prenotazione
            par.putString("clubId", myApp.getClubId());
            // The row position is stored as a long, and onPostExecute finds the row again through
            // the listViewPosition field of the response object.
            par.putLong("listViewPosition", listViewPosition);
            caller.execute(par);
        }
    }
    /**
     * Same flow as executeBook, but it starts callUnBookCalss.
     */
    protected void executeUnBook(String bookId, int listViewPosition ) {
        if (!MeUtility.isNetworkAvailable(getContext())) {
            MeUtility utyl = new MeUtility();

            String noNet = getContext().getResources().getString(R.string.error_no_network);
            utyl.doMessage(getContext(), "ATTENZIONE", noNet);

        } else {
            String msg = myContext.getResources().getString(R.string.msg_connect_server);
            dlgProgress = ProgressDialog.show(myContext, "Attendere", msg);
            callUnBookCalss caller = new callUnBookCalss();
            Bundle par = new Bundle();
            par.putString("authenticatedToken",myApp.getAuthToken() );
            par.putString("memberId", myApp.getMemberUid());
            par.putString("bookId", bookId);			// identificativo della prenotazione
            par.putString("clubId", myApp.getClubId());
            par.putLong("listViewPosition", listViewPosition);
            caller.execute(par);
        }
    }

    /**
     * Maps a server result code to Italian user text: "OK" gives an empty string, and any code not
     * listed gives a generic uninterpretable-server-error message. Callers use it when the server
     * sent no description.
     */
    private String getErrorDescription(String errorCode){
        String result;
        if (errorCode.contentEquals("OK"))
            result = "";
        else if (errorCode.contentEquals("NotOnBooking"))
            result = "PRENOTAZIONE GIA CANCELLATA";
        else if (errorCode.contentEquals("InvalidData"))
            result = "DATI NON VALIDI";
        else if (errorCode.contentEquals("ServerError"))
            result = "ERRORE DI COMUNICAZIONE CON IL SERVER";
        else if (errorCode.contentEquals("GenericError"))
            result = "ERRORE GENERALE";
        else
            result = "ERRORE NON INTERPRETABILE DEL SERVER";
        return result;
    }


    /**
     * Writes the app's booking data cache on a worker thread, so the write stays off the UI thread
     * after a successful book or unbook.
     */
    private class SaveDataToDisk extends AsyncTask<VAIWebServicesProxy.VAISoapResult, String,Boolean>{


        @Override
        protected Boolean doInBackground(VAIWebServicesProxy.VAISoapResult... params) {
            return myApp.writeBookingDataToCache(vaiApplication.getContext());
        }
    }

    private class callUnBookCalss extends AsyncTask<Bundle, Void,VAIWebServicesProxy.VAISoapResult > {


        @Override
        protected void onPostExecute(VAIWebServicesProxy.VAISoapResult result){
            // Both "OK" and "NotOnBooking" count as cancelled: clearing the row's booking id and
            // waiting index makes getView hide the cancel button. In reservation mode, the app's
            // own copy is reset and the activity's booking data is reloaded; otherwise a toast
            // confirms the cancellation.
            if (!result.isError){
                soapUnbookClassResponse soapRes = (soapUnbookClassResponse) result.result;
                if (soapRes.Code.contentEquals("OK") || soapRes.Code.contentEquals("NotOnBooking")){
                    soapBookingSummaryEx bs = getItem( soapRes.listViewPosition);
                    bs.GroupBookingId = "";
                    bs.GroupBookingWaitingLisIndex = 0;
                    BookingListAdapter.this.notifyDataSetChanged();
                    if (myApp.showMyReservation){
                        myApp.resetBookingGroupBookingItem(bs.BookingSummaryId);
                        if (myApp.myOrarioCorsiAct != null)
                            myApp.myOrarioCorsiAct.StartSoapMyBookingData();
                    } else
                        Toast.makeText(myContext, "Prenotazione Cancellata",Toast.LENGTH_LONG).show();
                    SaveDataToDisk dsd = new SaveDataToDisk();
                    dsd.execute(result);
                } else {
                    // informo l'utente di quello che è successo
                    String message;
                    // The server's description takes priority; a null or empty description falls
                    // back to the code mapping.
                    if (soapRes.Description == null)
                        message = getErrorDescription(soapRes.Code);
                    else if (soapRes.Description.length() <= 0)
                        message = getErrorDescription(soapRes.Code);
                    else
                        message = soapRes.Description;
                    MeUtility.doMessageOk(myContext, "Attenzione", message);
                }
            } else {
                Toast.makeText(myContext, result.errorDescr, Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed on every outcome and then nulled, so later checks see no
            // open dialog.
            if (dlgProgress != null){
                dlgProgress.dismiss();
                dlgProgress = null;
            }
        }

        @Override
        protected VAIWebServicesProxy.VAISoapResult doInBackground(Bundle... params) {
            VAIWebServicesProxy proxy = new VAIWebServicesProxy();
            VAIWebServicesProxy.VAISoapResult res  = proxy.UnBookClass(params[0]);
            if (res.authFirstMessage){
                // Occorre autenticare l'utente prima di chiamare la procedura di cancellazione
                VAIWebServicesProxy.VAISoapResult tokenResult = proxy.getAuthenticateUser(params[0]);
                if (!tokenResult.isError){
                    // tutto ok procedo con la cancellazione
                    String authToken = (String) tokenResult.result;
                    myApp.setAuthToken(authToken);
                    params[0].putString("authenticatedToken", myApp.getAuthToken());
                    res  = proxy.UnBookClass(params[0]);
                }
            }
            return res;
        }
    }

    private class callBookCalss extends AsyncTask<Bundle, String ,VAIWebServicesProxy.VAISoapResult>{
        @Override
        protected void onPostExecute(VAIWebServicesProxy.VAISoapResult result){
            if (!result.isError){
                soapBookClassExResponse soapRes = (soapBookClassExResponse) result.result;
                // On "OK", a toast shows the server description or a default text, and the row
                // takes the new booking id and waiting-list index so it redraws with the cancel
                // button.
                if (soapRes.Code.equals("OK")){
                    if (soapRes.Description.length() <= 0)
                        Toast.makeText(myContext, "Corso Prenotato", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(myContext, soapRes.Description, Toast.LENGTH_LONG).show();

                    soapBookingSummaryEx bs = getItem( soapRes.listViewPosition);
                    bs.GroupBookingId = soapRes.BookingId;
                    bs.GroupBookingWaitingLisIndex = soapRes.WaitListIndex;
                    BookingListAdapter.this.notifyDataSetChanged();
                    SaveDataToDisk dsd = new SaveDataToDisk();
                    dsd.execute(result);
                } else {
                    // informo l'utente di quello che è successo
                    String message;
                    // An empty server description falls back to the code mapping.
                    if (soapRes.Description.length() <= 0)
                        message = getErrorDescription(soapRes.Code);
                    else
                        message = soapRes.Description;
                    MeUtility.doMessageOk(myContext, "Attenzione", message);
                }

            } else {
                // Transport failures are shown as a toast with the proxy's error text, with no
                // change to the row.
                String message = "Errore di comunicazione con i server:\r\n" + result.errorDescr;
                Toast.makeText(myContext,message, Toast.LENGTH_LONG).show();
            }

            if (dlgProgress != null){
                dlgProgress.dismiss();
                dlgProgress = null;
            }

        }


        @Override
        protected void onProgressUpdate(String... progress ){
            if (dlgProgress != null)
                dlgProgress.setMessage(progress[0]);

        }
        @Override
        protected VAIWebServicesProxy.VAISoapResult doInBackground(Bundle... params) {
            VAIWebServicesProxy proxy = new VAIWebServicesProxy();
            VAIWebServicesProxy.VAISoapResult res  = proxy.BookClassEx(params[0]);
            if (res.authFirstMessage){
                // Occorre autenticare l'utente prima di chiamare la procedura di prenotazione
                VAIWebServicesProxy.VAISoapResult tokenResult = proxy.getAuthenticateUser(params[0]);
                if (!tokenResult.isError){
                    // tutto ok procedo con prenotazione
                    String authToken = (String) tokenResult.result;
                    myApp.setAuthToken(authToken);
                    params[0].putString("authenticatedToken", myApp.getAuthToken());
                    res  = proxy.BookClassEx(params[0]);
                }
            }
            return res;
        }
    }
}
