/*
 * Shows one feed item passed in the launching intent: the title and source go into text views and
 * the body HTML into a WebView. The body is wrapped in a minimal page with justified text and
 * loaded as UTF-8 with no base URL. On every resume the upgrade UI is notified.
 */
package it.solbetra.solbetra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.solbetra.solbetra.upgrade.UpgradeUI;

public class ActRssDetails  extends Activity {
	String link;

	private vaiApplication myApp;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_detail_layout);

		myApp = (vaiApplication) getApplication();
 
        
        Intent intent = getIntent();
        // The window title comes from an extra keyed by a fixed string; when that extra is absent,
        // setTitle receives null.
        setTitle(intent.getStringExtra("Virgin Active"));
        TextView titoloView = (TextView) findViewById(R.id.rss_detail_titolo);
        TextView sourceView = (TextView) findViewById(R.id.rss_detail_source);
        WebView textView = (WebView) findViewById(R.id.rss_detail_testo);
        
        sourceView.setText(intent.getStringExtra("source"));
        titoloView.setText(intent.getStringExtra("title"));
        
        String mimeType = "text/html";
        String encoding = "UTF-8";
        // The extra is inserted as raw HTML, so its markup is rendered; a missing text extra puts
        // the literal word null in the body.
        String source = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
        		+ "<body style=\"text-align:justify;\">" + intent.getStringExtra("text") + "</body>";
        textView.loadDataWithBaseURL(null, source, mimeType, encoding, null);
        // The layout background shows through.
        textView.setBackgroundColor(Color.TRANSPARENT); 
        
        RelativeLayout myRl = (RelativeLayout) findViewById(R.id.mainRssDetail);
        myRl.setScrollContainer(true);
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		UpgradeUI.activityResumed(this);		
	}

}
