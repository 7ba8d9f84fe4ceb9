/*
 * Starts NoticeService for any broadcast this receiver gets, because the received intent's action
 * is never checked.
 */
package cn.belberix.sjs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	
	private PendingIntent mAlarmSender;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context,NoticeService.class);
		context.startService(i);
    }

}
