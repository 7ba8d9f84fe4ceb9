/*
 * Checks a server for a newer app build and guides the user through downloading and installing it.
 * checkUpdateInfo starts a thread that reads one line from apkversion_url and resolves the update
 * type; when an update applies, it sends CAN_DOWN to mHandler, which shows the notice dialog. The
 * dialog's download button opens a progress dialog and starts mdownApkRunnable, which streams the
 * APK into the files directory, sending DOWN_UPDATE per chunk and DOWN_OVER at the end. installApk
 * then checks the package name and signer and hands the file to the system installer. Worker
 * threads share progress, updateType, apkUrl and interceptFlag with the handler.
 */
package cn.belberix.sjs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateManger {

	/**
	 * Message codes for mHandler: 1 after each downloaded chunk, 2 at end of stream, 3 to show the
	 * update dialog, sent by the version check or after a failed download.
	 */
	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;
	
	private static final int CAN_DOWN = 3;

	private Context mContext;

	private String newVersion;

	private String curVersion;
	
	private int newVersionCode;

	private int curVersionCode;
	
	private String updateMsg = "烽烟云起简版有最新安装包，请下载！";

	private ProgressBar mProgress;

	private Dialog downloadDialog;

	private Dialog noticeDialog;

	private Thread downLoadThread;

	private int progress;

	/**
	 * Set by the download dialog's cancel button; the download loop tests it after each written
	 * chunk.
	 */
	private boolean interceptFlag = false;
	
	private String tempApkFileName = "tempApkFile.apk";
	
	/**
	 * Starts from resources and is replaced by the version line's fifth field when present; the
	 * version check finishes before any download can read it.
	 */
	private String apkUrl = "";
	private String apkversion_url = "";
	
	private static final String SIGN_STR = "sj";

	private Context mAppContext;
	private ConnectivityManager mConnectivity;

	private Dialog alertDialog;
	
	/**
	 * Third field of the version line. 1 lets the user skip this version code for good, 2 only
	 * dismisses the dialog until the next check, and 3 exits the app on refusal. 4 becomes 1, 2 or
	 * 3 by comparing the installed code with fields 7 and 8; 0 shows nothing.
	 */
	private static final String UPDATETYPE_NONE = "0";
	private static final String UPDATETYPE_CAN_IGNORE = "1";
	private static final String UPDATETYPE_CAN_POSTPONE = "2";
	private static final String UPDATETYPE_FORCE = "3";
	private static final String UPDATETYPE_BY_CASE = "4";
	
	private String updateType = UPDATETYPE_NONE;
	
	private Thread checkVersionThread;
	
	private String savePath = "./";
	private String saveFileName = "";
	
	public static final int REQUEST_INSTALL_PERM = 1001;
	
	/**
	 * Bound to the looper of the thread that builds this object, so every view change happens
	 * there rather than on the worker threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case CAN_DOWN:
				showNoticeDialog();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public UpdateManger(Context context, Context appContext, ConnectivityManager connectivity) {
		this.mContext = context;
		this.mAppContext = appContext;
		this.mConnectivity = connectivity;
		apkUrl = context.getString(R.string.apkfile_url);
		apkversion_url = this.mContext.getString(R.string.apkversion_url);
		
	}

	/**
	 * Returns at once; the request and everything after it run on checkVersionThread and reach the
	 * UI only through mHandler.
	 */
	public void checkUpdateInfo() {
		checkVersionThread = new Thread(checkVersionApkRunnable);
    	checkVersionThread.start();
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("游戏有新的版本更新！");
		builder.setMessage(updateMsg);
		builder.setCancelable(false);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		String buttonTitle = "退出";
		if( updateType.equals(UPDATETYPE_CAN_IGNORE) ) {
			buttonTitle = "不下载";
		}
		else if( updateType.equals(UPDATETYPE_CAN_POSTPONE) ) {
			buttonTitle = "下次再说";
		}
		else {
			buttonTitle = "退出";
		}
    	// The builder keeps one negative button, so this one replaces the button set above; its
    	// label and action follow updateType.
    	builder.setNegativeButton(buttonTitle, new DialogInterface.OnClickListener() {
    		@Override
			public void onClick(DialogInterface dialog, int which) {
    			if( updateType.equals(UPDATETYPE_FORCE) ) {
    				dialog.dismiss();
    				System.exit(0);
    			}
    			else if( updateType.equals(UPDATETYPE_CAN_POSTPONE) ) {
    				dialog.dismiss();
    			}
    			else {
	    			// Stores newVersionCode so later type-1 checks skip it, since they show the
	    			// dialog only while ignoreVersionCode < newVersionCode; a higher code shows
	    			// again.
	    			SharedPreferences sp = mAppContext.getSharedPreferences("SH3_SP", Context.MODE_PRIVATE);
	    			SharedPreferences.Editor editor = sp.edit();
	    			editor.putInt("ignoreVersionCode", newVersionCode);
	    			editor.commit();
	    			dialog.dismiss();
    			}
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * mProgress is assigned before downloadApk starts the thread that sends DOWN_UPDATE.
	 */
	protected void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("游戏版本更新");

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = v.findViewById(R.id.progress);

		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
				System.exit(0);
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();

		downloadApk();
	}
	
	public void showNetworkAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("未打开网络");
		builder.setMessage("请先打开网络");
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Asking for identity encoding keeps the body uncompressed, so getContentLength
				// matches the bytes actually read.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				int length = conn.getContentLength();
				InputStream ins = conn.getInputStream();
				File file = null;
				
				// The APK is written under a fixed name in internal storage, overwriting any
				// earlier download; installApk rebuilds the same path.
				savePath = mContext.getFilesDir().getPath();
				file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}

				// 保存文件
				saveFileName = savePath + "/" + tempApkFileName;
				File apkFile = new File(saveFileName);
				FileOutputStream outStream = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				do{
					int numread = ins.read(buf);
					// The end of stream's -1 is no byte, so a whole download ends at 100.
					count += Math.max(numread, 0);
					// With length 2048 and 1024-byte reads, progress is 50 after the first chunk
					// and 100 after the second; the end-of-stream read adds 0.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					outStream.write(buf, 0, numread);
				}while(!interceptFlag);

				outStream.close();
				ins.close();
				// Reached only when cancel broke the loop; a cancelled forced update ends the
				// process.
				if(interceptFlag&&(updateType.equals(UPDATETYPE_FORCE))){
					System.exit(0);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A failed download closes its dialog and offers the update again.
				downloadDialog.dismiss();
				mHandler.sendEmptyMessage(CAN_DOWN);
			}
		}
	};

	private Runnable checkVersionApkRunnable = new Runnable() {

		@Override
		public void run() {
			String httpUrl = mContext.getString(R.string.apkversion_url);
			URL url = null;
			try {
				url = new URL(httpUrl);
			} catch (MalformedURLException e) {
			}
			HttpURLConnection urlConn = null;
			BufferedReader buffer = null;
			InputStreamReader in = null;
			String resultData = "";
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
		  			// Only the first line of the response is used.
		  			if (((inputLine = buffer.readLine()) != null)){
		  				resultData += inputLine;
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
				
			// currentVersionCode stays 0 when the package lookup fails, and every branch below
			// then shows no dialog.
			int currentVersionCode = 0;
			String versionName = "";
			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				currentVersionCode = pInfo.versionCode;
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("update", e.getMessage());
			}
				
			// Expected format: versionCode|versionName|updateType|sign[|apkUrl[|message[|minIgnoreCode[|minPostponeCode]]]]
			if( !resultData.equals( "" ) ) {
				// Take "120|1.2.0|4|sj|url|msg|110|100" with installed code 105. Type 4 resolves:
				// 105 < 110 but 105 >= 100, so the type becomes 2, and CAN_DOWN is sent because
				// 120 > 105. Integer.parseInt is not caught here, so a non-numeric field 1, 7 or 8
				// throws out of run.
				String[] strs = resultData.split("[|]");
				if( null != strs && strs.length >= 4 ) {
					newVersionCode = Integer.parseInt( removeBOM(strs[0].trim()) );
					String ignorableVersionName = strs[1].trim();
					updateType = strs[2].trim();
					String sign = strs[3].trim();
					if( strs.length >= 5 )
						apkUrl = strs[4].trim();
					if( strs.length >= 6 )
						updateMsg = strs[5].trim();
							
					SharedPreferences sp = mAppContext.getSharedPreferences("SH3_SP", Context.MODE_PRIVATE);
					int ignoreVersionCode = sp.getInt("ignoreVersionCode", 0);
					if( updateType.equals(UPDATETYPE_BY_CASE) ) {
						// With fewer than seven fields both thresholds equal newVersionCode, so
						// any older installed code resolves to type 3.
						int minVersionCode = newVersionCode;
						int minPostponeVersionCode = newVersionCode;
						if( strs.length >= 7 )
							minVersionCode = Integer.parseInt( strs[6].trim() );
						if( strs.length >= 8 )
							minPostponeVersionCode = Integer.parseInt( strs[7].trim() );
						if( currentVersionCode >= minVersionCode )
							updateType = UPDATETYPE_CAN_IGNORE;
						else if( currentVersionCode >= minPostponeVersionCode )
							updateType = UPDATETYPE_CAN_POSTPONE;
						else
							updateType = UPDATETYPE_FORCE;
						 
					}
					
					// Both branches need a strictly newer code and a known installed code; type 1
					// also skips the code stored by the ignore button.
					if( updateType.equals(UPDATETYPE_CAN_IGNORE) && ( newVersionCode > currentVersionCode ) && currentVersionCode != 0  ) {
                    	if( ignoreVersionCode < newVersionCode ) {
                    		mHandler.sendEmptyMessage(CAN_DOWN);
                    	}
					}
					else if( (updateType.equals(UPDATETYPE_CAN_POSTPONE) || updateType.equals(UPDATETYPE_FORCE) ) && ( newVersionCode > currentVersionCode ) && currentVersionCode != 0 ) {
						mHandler.sendEmptyMessage(CAN_DOWN);
					}
				}
			}
		}
	};

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Recomputes the download path, returns if the file is missing and deletes it when
	 * hasSameSigner rejects it.
	 */
	protected void installApk() {
		File file = null;
		savePath = mContext.getFilesDir().getPath();
		saveFileName = savePath + "/" + tempApkFileName;

		file = new File(saveFileName);
		if (!file.exists()) {
			return;
		}
		if (!hasSameSigner(file)) {
			file.delete();
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
        i.setDataAndType(uri, "application/vnd.android.package-archive");
		// From Android 8 installing needs the per-app unknown-sources permission; without it the
		// settings screen opens with request code REQUEST_INSTALL_PERM and this call returns
		// without installing.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			PackageManager mgr = mContext.getPackageManager();
			boolean canInstallPackages = mgr.canRequestPackageInstalls();
			if( !canInstallPackages ) {
				Intent settingIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				settingIntent.setData(Uri.parse("package:" + mContext.getPackageName()));
				MainActivity.getActivity().startActivityForResult(settingIntent, REQUEST_INSTALL_PERM);
				Toast.makeText(mContext, "请允许升级安装新版本", Toast.LENGTH_SHORT).show();
				return;

			}
		}
		mContext.startActivity(i);
	}
	
	/**
	 * Accepts the archive only if it parses, has this app's package name and has a non-empty
	 * signature array equal, in order, to the installed package's; a failed lookup of the
	 * installed package returns false.
	 */
	private boolean hasSameSigner(File apk) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || !mContext.getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
					&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Sets both curVersion and curVersionCode and returns the name; an unknown package falls back
	 * to 1.0.0 and code 1.
	 */
	private String getCurVersion() {
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			curVersion = pInfo.versionName;
			curVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("update", e.getMessage());
			curVersion = "1.0.0";
			curVersionCode = 1;
		}
		return curVersion;
		
	}
	
	/**
	 * Runs the request on the calling thread and reads the first line only. Field 0 is taken as a
	 * version name and field 1 as the update type, which also changes the type showNoticeDialog
	 * uses. Fewer than two fields leaves both unchanged.
	 */
	public void getNewVersion() {
		String httpUrl = mContext.getString(R.string.apkversion_url);
		URL url = null;
		try {
			url = new URL(httpUrl);
		} catch (MalformedURLException e) {
		}
		HttpURLConnection urlConn = null;
		BufferedReader buffer = null;
		InputStreamReader in = null;
		String resultData = "";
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
	  			if (((inputLine = buffer.readLine()) != null)){
	  				resultData += inputLine;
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
			
		if( !resultData.equals( "" ) ) {
			String[] strs = resultData.split("[|]");
			if( null != strs && strs.length >= 2 ) {
				newVersion = strs[0].trim();
				updateType = strs[1].trim();
			}
		}
			
	}

	/**
	 * True only when both names are known and differ. curVersion is read here from the installed
	 * package, and newVersion is set only by getNewVersion.
	 */
	public boolean isShowUpdate() {
		getCurVersion();
		if( null == curVersion || null == newVersion || curVersion.equals(newVersion) ) {
			return false;
		}
		
		return true;
	}
	
	private boolean isWifiConnected(Context context, ConnectivityManager connectivity) { 
        NetworkInfo.State wifi = connectivity.getNetworkInfo( ConnectivityManager.TYPE_WIFI).getState(); 
        return (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING); 
    } 
	
	/**
	 * Drops either three leading chars with values 0xEF, 0xBB, 0xBF or one leading U+FEFF, so the
	 * version code that follows parses as digits.
	 */
	private String removeBOM(String content) {
		String newStr = content;
		if( content.length() >= 3 && content.charAt(0) == 0xEF 
									&& content.charAt(1) == 0xBB
									&& content.charAt(2) == 0xBF ) {
			newStr = content.substring(3);
		}
		else if( content.length() >= 2 && content.charAt(0) == 0xFEFF ) {
			newStr = content.substring(1);
		}
		return newStr;
	}
	
}
