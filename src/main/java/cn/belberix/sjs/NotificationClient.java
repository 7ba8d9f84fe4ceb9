/*
 * Exposes register and checkMessage to the web page through @JavascriptInterface. register stores
 * a JavaScript snippet as the callback and runs checkMessage. checkMessage reads a Message counter
 * from the private preferences named after TAG. When the counter is above zero, it resets it to 0
 * and has the web view run the stored callback.
 */
package cn.belberix.sjs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.apache.cordova.CordovaWebView;

public class NotificationClient {
	private static final String TAG = "NotificationClient";
	private Context context = null;
	private CordovaWebView view = null;
	private String callback = "";

	public NotificationClient(Context context, CordovaWebView view) {
		this.context = context;
		this.view = view;
	}

	@JavascriptInterface
	public void register(String user, String mobilenumber, String callback) {
		Log.d(TAG, "register( user: " + user + ", mobile: " + mobilenumber + ", callback: " + callback + " )");
		this.callback = callback;
		checkMessage();
	}

	@JavascriptInterface
	public void checkMessage() {
		SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Integer message = sp.getInt("Message", 0);

		Log.d(TAG, "checkMessage(): " + message);
		if (message > 0) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("Message", 0);
			editor.commit();

			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// If checkMessage runs before any register call, callback is still the empty
					// string.
					view.sendJavascript(callback);
				}
			});

		}
	}
}
