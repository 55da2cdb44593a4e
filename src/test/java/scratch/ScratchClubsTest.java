package scratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import it.solbetra.solbetra.*;
import it.solbetra.solbetra.webservices.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchClubsTest {
  vaiApplication app() { return (vaiApplication) RuntimeEnvironment.getApplication(); }
  void clubs() {
    List<soapClubSummary> l = new ArrayList<>();
    for (int i = 0; i < 3; i++) { soapClubSummary c = new soapClubSummary(); c.ClubId = "C" + i; c.Name = "Club " + i; c.Address = "Via Roma " + i + ", Milano"; c.GeoLatitude = 45 + i * 0.01; c.GeoLongitude = 9; c.EmailAddress="a@b.it"; c.TollFreeNumber="0200"; l.add(c); }
    app().setClubsList(l);
    app().setClubIdSelected("C1");
  }
  void shot(android.app.Activity a, String name) throws Exception {
    View d = a.getWindow().getDecorView();
    d.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
    d.layout(0, 0, 320, 470);
    Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    d.draw(new android.graphics.Canvas(b));
    try (FileOutputStream o = new FileOutputStream("/tmp/aapt-clubs/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
  }

  @Test public void orario() throws Exception {
    clubs();
    ActivityController<actOrarioCorsi> c = Robolectric.buildActivity(actOrarioCorsi.class).create().start().visible();
    actOrarioCorsi a = c.get();
    assertEquals("Club 1", ((TextView) a.findViewById(R.id.textNomeClub)).getText().toString());
    String[] types = {"Funzionale", "Aerobico", "Acqua", "Tonificazione"};
    String[] kinds = {"P", "E", "O", "P"};
    for (int i = 0; i < 4; i++) {
      soapBookingSummaryEx b = new soapBookingSummaryEx();
      b.BookingSummaryId = "B" + i; b.BookingName = "Corso " + i; b.DurationInMins = 45; b.ActivityTypeId = types[i];
      b.BookingMessage = "Posti liberi"; b.bookingClassType = kinds[i]; b.GroupBookingId = i == 3 ? "G" : "";
      a.bsAdapter.add(b);
    }
    app().isLogged = true; app().setClubId("C1");
    a.bsAdapter.notifyDataSetChanged();
    shadowOf(Looper.getMainLooper()).idle();
    shot(a, "orario");
    View row = a.bsAdapter.getView(0, null, (ViewGroup) a.findViewById(R.id.bookingList));
    assertEquals(View.VISIBLE, row.findViewById(R.id.cmbItemBook).getVisibility());
    View row3 = a.bsAdapter.getView(3, null, (ViewGroup) a.findViewById(R.id.bookingList));
    assertEquals(View.VISIBLE, row3.findViewById(R.id.cmbItemUnBook).getVisibility());
    a.findViewById(R.id.textNomeClub).performClick();
    assertEquals(ActChangeClub.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void changeClub() throws Exception {
    clubs();
    ActChangeClub a = Robolectric.buildActivity(ActChangeClub.class).create().start().resume().visible().get();
    shadowOf(Looper.getMainLooper()).idle();
    shot(a, "changeclub");
    ListView lv = a.findViewById(R.id.clubList);
    assertEquals(3, lv.getAdapter().getCount());
    a.findViewById(R.id.cmbAnnulla).performClick();
    assertTrue(a.isFinishing());
  }

  @Test public void details() throws Exception {
    clubs();
    Intent i = new Intent(RuntimeEnvironment.getApplication(), actClubDetails.class).putExtra("ClubId", "C2");
    actClubDetails a = Robolectric.buildActivity(actClubDetails.class, i).create().start().visible().get();
    // simulate what onPostExecute does
    LinearLayout s1 = a.findViewById(R.id.LinearServizi1);
    assertEquals(5, s1.getChildCount());
    ((ImageView) s1.getChildAt(0)).setImageResource(R.drawable.piscina_corsi);
    ((ImageView) s1.getChildAt(1)).setImageResource(R.drawable.parcheggio);
    ((ImageView) s1.getChildAt(2)).setImageResource(R.drawable.personal_trainer);
    ((ImageView) ((LinearLayout) a.findViewById(R.id.LinearServizi2)).getChildAt(0)).setImageResource(R.drawable.spazio_bimbi);
    a.findViewById(R.id.serviziContainer).setVisibility(View.VISIBLE);
    LinearLayout t = a.findViewById(R.id.timeTableClub);
    TextView r = new TextView(app()); r.setText("Lun - Mar: 07:00 - 22:00"); r.setTextColor(0xff000000); t.addView(r);
    t.setVisibility(View.VISIBLE);
    shadowOf(Looper.getMainLooper()).idle();
    shot(a, "details");
    a.findViewById(R.id.clubDetailsTelefono).performClick();
    assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
    a.findViewById(R.id.clubDetailsMap).performClick(); // launchRouteMap binding
  }

  @Test public void map() throws Exception {
    clubs();
    ActivityController<actMap> c = Robolectric.buildActivity(actMap.class).create().start().resume().visible();
    actMap a = c.get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Trovati 3 Club", ((TextView) a.findViewById(R.id.numeroClub)).getText().toString());
    shot(a, "map");
    a.findViewById(R.id.elencoClub).performClick();
    assertEquals(View.VISIBLE, a.findViewById(R.id.listaClub).getVisibility());
    shadowOf(Looper.getMainLooper()).idle();
    shot(a, "maplist");
    a.findViewById(R.id.mappaTitolo).performClick();
    assertEquals(View.VISIBLE, a.findViewById(R.id.mapview).getVisibility());
  }

  @Test public void balloonFromActivityContext() throws Exception {
    clubs();
    actMap a = Robolectric.buildActivity(actMap.class).create().start().resume().visible().get();
    View b = a.getLayoutInflater().inflate(R.layout.map_balloon, null);
    ((TextView) b.findViewById(R.id.map_Balloon_Name)).setText("Club 1");
    ((TextView) b.findViewById(R.id.map_Balloon_Indirizzo)).setText("Via Roma 1, Milano");
    View v = b.findViewById(R.id.map_Ballon_click); v.setTag("C1");
    v.performClick();
    assertEquals(actClubDetails.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void balloonAsActMapInflatesIt() throws Exception {
    clubs();
    actMap a = Robolectric.buildActivity(actMap.class).create().start().resume().visible().get();
    LayoutInflater li = (LayoutInflater) a.getBaseContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    View b = li.inflate(R.layout.map_balloon, null);
    View v = b.findViewById(R.id.map_Ballon_click); v.setTag("C1");
    v.performClick();
  }
}
