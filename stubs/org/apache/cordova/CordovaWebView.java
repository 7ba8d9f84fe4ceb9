/*
 * Stand-in for Apache Cordova's CordovaWebView, with only the members this app calls. Cordova's
 * Android framework is served only as AARs built on AndroidX AppCompat, whose resources this build
 * cannot link, so CordovaActivity (beside this file) gives a plain WebView behind this interface.
 */
package org.apache.cordova;

import android.view.View;

public interface CordovaWebView {

	/** Runs a JavaScript statement in the web view, on its UI thread. */
	void sendJavascript(String statement);

	View getView();
}
