/*
 * Tests the notice path end to end. A served /notice reply is fetched by NoticeService and posted
 * as a notification whose sound, channel importance and id follow the reply's fields. A boot
 * broadcast starts the service, and repeated start commands keep one poller. NotificationClient
 * runs the page callback when the stored "Message" count is above zero and then resets that count.
 * Each test builds a new service or activity and waits on the server's request log.
 */
package cn.belberix.sjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends ServerTestCase {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Serves the reply before the service starts, so its first poll reads it; the caller waits on
	 * the returned shadow.
	 */
	private ShadowNotificationManager startNoticeService(String reply) throws Exception {
		serve("/notice", reply);
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		return shadowOf(notificationManager);
	}

	/**
	 * Importance is asserted on the channel the notification names, not on the notification
	 * itself.
	 */
	private NotificationChannel channelOf(Notification notification) {
		return notificationManager.getNotificationChannel(notification.getChannelId());
	}

	@Test
	public void bootBroadcastStartsNoticeService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NoticeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void noticeServicePostsTheServerNoticeAsANotification() throws Exception {
		// The ANDROID_ID is sent as the deviceid query parameter asserted below.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device7");
		// The fields are a sound flag, a label, a title, the content and the "hysh" marker. The
		// trailing newline is tolerated, and with no sixth field the notice is posted under id 1.
		ShadowNotificationManager notices = startNoticeService("0|label|Title|Content|hysh\n");
		waitFor(() -> notices.size() == 1);

		assertTrue(requests.contains("/notice?deviceid=device7"));
		Notification notification = notices.getNotification(1);
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Content", notification.extras.getString(Notification.EXTRA_TEXT));
		// A flag of 0 gives no DEFAULT_SOUND and an IMPORTANCE_LOW channel. The next test shows
		// that a flag of 1 gives sound and IMPORTANCE_DEFAULT.
		assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
		assertEquals(NotificationManager.IMPORTANCE_LOW, channelOf(notification).getImportance());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void soundFlagAndIdFieldTakeEffect() throws Exception {
		// The numeric sixth field, 7, becomes the notification id.
		ShadowNotificationManager notices = startNoticeService("1|label|Title|Content|hysh|7");
		waitFor(() -> notices.size() == 1);
		assertTrue((notices.getNotification(7).defaults & Notification.DEFAULT_SOUND) != 0);
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channelOf(notices.getNotification(7)).getImportance());
	}

	@Test
	public void nonNumericIdFieldPostsTheNoticeUnderTheDefaultId() throws Exception {
		// "x" is not a number, so the notice falls back to id 1 rather than being dropped.
		ShadowNotificationManager notices = startNoticeService("0|label|Title|Content|hysh|x");
		waitFor(() -> notices.size() == 1);
		assertEquals("Title", notices.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void repeatedStartCommandsKeepOnePoller() throws Exception {
		serve("/notice", "");
		// Two start commands reach the same service instance; a second poller would show up as a
		// second logged request.
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1).startCommand(0, 2);
		settleAfter(1);
		assertEquals(1, requests.size());
	}

	@Test
	public void replyWithoutTheMarkerPostsNothing() throws Exception {
		// The fifth field is not "hysh", so the reply is answered but nothing is posted.
		ShadowNotificationManager notices = startNoticeService("0|label|Title|Content|other");
		settleAfter(1);
		assertEquals(0, notices.size());
	}

	@Test
	public void registerRunsThePendingCallbackOnceAndResetsTheCount() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// NotificationClient keeps its pending count in these preferences under "Message".
		SharedPreferences counts = app.getSharedPreferences("NotificationClient", Context.MODE_PRIVATE);
		counts.edit().putInt("Message", 2).commit();
		// The WebView is the content view's only child, because loadUrl sets it as the content
		// view.
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		NotificationClient client = (NotificationClient) shadowOf(webView).getJavascriptInterface("NotificationClient");

		// With the count at 2, register evaluates the callback once and stores 0.
		client.register("user", "13800000000", "onMessage()");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onMessage()", shadowOf(webView).getLastEvaluatedJavascript());
		assertEquals(0, counts.getInt("Message", -1));

		// With the count at 0 nothing more runs.
		webView.evaluateJavascript("marker()", null);
		client.checkMessage();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("marker()", shadowOf(webView).getLastEvaluatedJavascript());
	}
}
