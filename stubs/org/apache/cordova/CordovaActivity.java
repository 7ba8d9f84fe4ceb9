/*
 * Stand-in for Apache Cordova's CordovaActivity, with only the members this app calls. Cordova's
 * Android framework is served only as AARs built on AndroidX AppCompat, whose resources this build
 * cannot link; this one is a plain Activity that shows a WebView and loads the page into it.
 */
package org.apache.cordova;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

public class CordovaActivity extends Activity {

	protected CordovaWebView appView;

	protected String launchUrl = "file:///android_asset/www/index.html";

	public void loadUrl(String url) {
		if (appView == null) {
			final WebView webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			setContentView(webView);
			appView = new CordovaWebView() {
				@Override
				public void sendJavascript(final String statement) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.evaluateJavascript(statement, null);
						}
					});
				}

				@Override
				public View getView() {
					return webView;
				}
			};
		}
		((WebView) appView.getView()).loadUrl(url);
	}
}
