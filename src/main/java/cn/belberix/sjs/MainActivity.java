/*
 * Launches the app's web page, exposes a NotificationClient to its JavaScript, starts
 * NoticeService and, from Android 13, asks for permission to post notifications. It then checks
 * the active network: when connected, UpdateManger checks the server for a newer version;
 * otherwise UpdateManger shows its network dialog. When the activity gets back a result for
 * UpdateManger.REQUEST_INSTALL_PERM, it hands control back to the same UpdateManger to install the
 * downloaded APK. The static activity field exposes the most recently created instance.
 */
package cn.belberix.sjs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher: shows the web page, starts the notice service, offers the page NotificationClient
 * and checks the server for a newer APK.
 */
public class MainActivity extends CordovaActivity {

	/**
	 * Set only in onCreate, so it holds the latest instance that was created.
	 */
	private static Activity activity;

	/**
	 * Kept in a field so that onActivityResult resumes the install with the manager that onCreate
	 * built.
	 */
	private UpdateManger updateManger;

	public static Activity getActivity() {
		return activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// The page load comes first because appView, read on the next line, is created inside
		// loadUrl.
		loadUrl(launchUrl);
		((WebView) appView.getView()).addJavascriptInterface(new NotificationClient(this, appView), "NotificationClient");
		// Started on every launch; NoticeTest shows that repeated start commands still leave a
		// single poller.
		startService(new Intent(this, NoticeService.class));
		// From Android 13 the notices show only once the user allows notifications.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
		}

		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		updateManger = new UpdateManger(this, getApplicationContext(), connectivity);
		// A null result means there is no active network, and it takes the same branch as a
		// disconnected one.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			updateManger.checkUpdateInfo();
		} else {
			updateManger.showNetworkAlertDialog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the unknown-sources settings screen brings control here. installApk
		// checks the permission again, so if it is still refused the settings screen is requested
		// once more.
		if (requestCode == UpdateManger.REQUEST_INSTALL_PERM) {
			updateManger.installApk();
		}
	}
}
