/*
 * Polls a server for notices and posts each valid one as an Android notification. run loops
 * forever. When isNetworkAvailable finds a connected network, getNoticeFromServer fetches the
 * notice_url resource for this device's ID and returns the body or an empty string. showNotice
 * then parses that text and posts it, and the thread sleeps thirty minutes. The manager, context
 * and content PendingIntent come from the constructor and are shared by every notice.
 */
package cn.belberix.sjs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NoticerThread extends Thread {
	private String mDeviceID;
	private NotificationManager mNotificationManager;
	private Context context;
	private Intent notificationIntent;
	private PendingIntent contentIntent;
	
	public NoticerThread(String mDeviceID, NotificationManager mNotificationManager, Context context, Intent notificationIntent, PendingIntent contentIntent) {
		this.mDeviceID = mDeviceID;
		this.mNotificationManager = mNotificationManager;
		this.context = context;
		this.notificationIntent = notificationIntent;
		this.contentIntent = contentIntent;
	}
	
	/**
	 * Posts only when label, title and content are non-empty and the fifth field equals the fixed
	 * tag; null or empty input, or fewer than five fields, posts nothing.
	 */
	private void showNotice(String notice) {
		boolean isSound = false;
		String noticeLabel = "";
		String noticeTitle = "";
		String noticeContent = "";
		String noticeSign = "";
		int noticeId = 1;
		
		// Expected format: sound|label|title|content|sign[|id]
		if( null != notice && !notice.equals("") ) {
			// The regex [|] matches a literal pipe. Every line from getNoticeFromServer ends in a
			// newline, so in "1|L|T|C|hysh|7\n" the last field is "7\n" and trim turns it into 7.
			// Field 0 is compared untrimmed, so " 1" means no sound.
			String[] strs = notice.split("[|]");
			if( null != strs && strs.length >= 5 ) {
				isSound = strs[0].equals("1");
				noticeLabel = strs[1].trim();
				noticeTitle = strs[2].trim();
				noticeContent = strs[3].trim();
				noticeSign = strs[4].trim();
				if( strs.length > 5 ) {
					String noticeIdStr = strs[5].trim();
					// A non-numeric sixth field leaves the id at 1.
					try {
						noticeId	= Integer.parseInt( noticeIdStr );
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		if( !noticeTitle.equals("") && !noticeLabel.equals("") && !noticeContent.equals("") && noticeSign.equals("hysh") ) {
			long when = System.currentTimeMillis();
			Notification.Builder builder = new Notification.Builder(context);
			// From Android 8 a notification shows only on a channel, and the channel decides the
			// sound: notices with sound get their own.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Re-creating a channel under an existing id does not change its importance, so
				// the first creation for each id fixes it; before Android 8 the DEFAULT_SOUND flag
				// below decides instead.
				String channelId = isSound ? "notice_sound" : "notice";
				mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, isSound ? "通知（提示音）" : "通知",
						isSound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW));
				builder.setChannelId(channelId);
			}
			Notification notification = builder
	        .setAutoCancel(true)
	        .setContentTitle(noticeTitle)
	        .setContentText(noticeContent)
	        .setContentIntent(contentIntent)
	        .setSmallIcon(R.mipmap.ic_launcher)
	        .setWhen(when)
	        .build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if( isSound ) {
		          notification.defaults |= Notification.DEFAULT_SOUND;
		    }
			// Notices sharing an id replace each other, so notices without a sixth field all reuse
			// id 1 and only the latest one stays visible.
			mNotificationManager.notify(noticeId, notification);
			try{
				// Only a posted notice adds these five seconds before run's thirty-minute wait.
				NoticerThread.sleep(5000);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True as soon as any listed network reports CONNECTED; a missing manager or a null network
	 * list counts as offline.
	 */
	private boolean isNetworkAvailable() {
		   ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);   
		   if (cm == null) {   
		       return false;   
		   } else {   
		       NetworkInfo[] info = cm.getAllNetworkInfo();    
		       if (info != null) {   
		           for (int i = 0; i < info.length; i++) {   
		               if (info[i].getState() == NetworkInfo.State.CONNECTED) {   
		                   return true;   
		               }   
		           }   
		       }   
		   }   
		   return false;   
	} 
	
	private String getNoticeFromServer() {
				String httpUrl = context.getString(R.string.notice_url);
				httpUrl += "?deviceid="+mDeviceID;
				URL url = null;
				try {
					url = new URL(httpUrl);
				} catch (MalformedURLException e) {
				}
				HttpURLConnection urlConn = null;
				BufferedReader buffer = null;
				InputStreamReader in = null;
				String resultData = "";
				// A malformed URL leaves url null and yields an empty body, which showNotice
				// ignores; a failure partway through the read keeps the lines already appended.
				if( null != url ) {
					try{
						urlConn = (HttpURLConnection)url.openConnection();
						urlConn.setDoOutput(false);
						urlConn.setDoInput(true);
						urlConn.setRequestMethod("GET");
						urlConn.connect();
						in = new InputStreamReader(urlConn.getInputStream());
						buffer = new BufferedReader(in);
						String inputLine = null;
						while (((inputLine = buffer.readLine()) != null)){
							resultData += inputLine + "\n";
						}
					}catch(Exception e){
						e.printStackTrace();	
					}	

					try {
						if( null != in )
							in.close();
						if( null != urlConn )
							urlConn.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return resultData;
	}
	
	public void run() {
		while(true) {
			 if( isNetworkAvailable() ) {
				String notice = getNoticeFromServer() ;
				showNotice( notice );
			}
			try {
				// 1000*60*30 is 1,800,000 ms, thirty minutes; an interrupt is only logged, so the
				// loop never ends.
				sleep(1000*60*30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
