package cn.belberix.sjs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

public class NoticeService extends Service {

	private NoticerThread noticerThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start command launches the NoticerThread; later ones leave it polling.
		if (noticerThread != null) {
			return Service.START_STICKY;
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String mDeviceID= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent;
		// From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
		// there. Older releases get a mutable one, reusable for every notice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		noticerThread = new NoticerThread(mDeviceID, mNotificationManager, context, notificationIntent, contentIntent);
		noticerThread.start();
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

}
