/*
 * Activity that shows the help page in a full-screen WebView, choosing the page from def.bKr and
 * def.lang. Links open inside the same view through the nested client. A touch released outside x
 * 0..500 in game coordinates resumes the background music and closes the screen.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import velnerel.game.Taxi.GG.R;

public class WebDialog extends Activity implements android.content.DialogInterface.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		
		WebView webView = (WebView) findViewById(R.id.webPopup);
		webView.setWebViewClient(new myWebViewClient());	
		
		WebSettings wSet = webView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setBuiltInZoomControls(true);

		if(def.bKr)
			webView.loadUrl("http://www.help-site.example/smart_phone/taxi_help.mana");
		else
			webView.loadUrl("http://www.help-site.example/smart_phone/taxi_help_"+def.lang+".mana");
	}
	class myWebViewClient extends WebViewClient {
		
		@Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		      view.loadUrl(url);
		      return true;
		   }
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Dividing by the Gcanvas scale factors turns screen pixels into game coordinates.
		float x = event.getX()/Gcanvas.scaleW;
		float y = event.getY()/Gcanvas.scaleH;

		// Only a release counts. Every touch event is consumed, because the method always returns
		// true.
		if (event.getAction() == MotionEvent.ACTION_UP && (x < 0 || x > 500)) {
			Sound.resume();
			super.onBackPressed();
		}
		return true;
	}
}
