/*
 * Launches MainActivity under Robolectric against the local test server. With a network, the
 * served version line produces an update dialog that carries the server's message, along with a
 * notification permission request and a NoticeService start. Without a network, the network dialog
 * is shown instead.
 */
package cn.belberix.sjs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTestCase {

	@Test
	public void launchWithNetworkOffersTheNewerVersionAndStartsNoticeService() throws Exception {
		// The version line is split on '|'. Its sixth field, "New version", becomes the dialog
		// message asserted below.
		serve("/version.txt", "110|1.1.0|1|sj|http://localhost/app.apk|New version");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// The server answers the version request on another thread, so the dialog appears only
		// after the main looper has been idled a few times.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("游戏有新的版本更新！", shadowOf(dialog).getTitle().toString());
		assertEquals("New version", shadowOf(dialog).getMessage().toString());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NoticeService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void launchWithoutNetworkShowsTheNetworkDialog() {
		Context app = RuntimeEnvironment.getApplication();
		// Clearing the active network sends onCreate down its dialog branch, which makes no
		// request, so the dialog already exists once setup returns.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals("未打开网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
