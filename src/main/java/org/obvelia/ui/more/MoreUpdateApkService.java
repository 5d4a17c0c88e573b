/*
 * Downloads an APK from Login.mApkAddr to Download/3Call.apk on external storage, then opens the
 * system installer for it, showing progress in notification 0. onStartCommand sets the file paths
 * and the notification and starts updateRunnable on a new thread. The runnable calls
 * downloadUpdateFile and reports success or failure to updateHandler. The handler runs on the
 * thread that created the service, updates the notification and stops the service.
 */
package org.obvelia.ui.more;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.obvelia.login.Login;
import org.obvelia.ui.MainActivity;
import org.miroro.sipua.R;

public class MoreUpdateApkService extends Service {

	private File      updateDir = null;
	private File      updateFile =  null;
	/**
	 * Message codes sent from the download thread to updateHandler.
	 */
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL     = 1;
	private NotificationManager updateNotificationManager = null;// 通知管理
	private Notification updateNotification = null; // 通知栏信息
	private Intent updateIntent      = null; // 点开通知后打开的界面
    private PendingIntent updatePendingIntent = null;
	public final static  String DOWNLOAD_PATH   = "download_path" ; 
	private Intent   installIntent ;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 判断SD卡是否存在
		boolean isSdcardExist = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		// The file paths are set only when external storage is mounted.
		if (isSdcardExist) {
			updateDir = new File(Environment.getExternalStorageDirectory(),"Download");
			updateFile = new File(updateDir.getPath(), "3Call.apk");
		}
		
		updateNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateIntent = new Intent(this, MainActivity.class); 
		// Until the download ends, tapping the notification opens MainActivity.
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		updateNotification.icon = R.drawable.alerticon;  
		updateNotification.tickerText = this.getResources().getString(R.string.updateing); 
		updateNotification.setLatestEventInfo(this, this.getResources().getString(R.string.updateing), "0%", updatePendingIntent);  
        // Every update reuses notification id 0, so progress, success and failure replace one
        // another in a single entry.
        updateNotificationManager.notify(0, updateNotification);  
		
		
		new Thread(new updateRunnable()).start();// 这个是下载的重点，是下载的过程
		return super.onStartCommand(intent, flags, startId);
	}

	class updateRunnable implements Runnable {
		/**
		 * The message is taken from updateHandler when the runnable is created. Its what starts as
		 * DOWNLOAD_COMPLETE and is switched to DOWNLOAD_FAIL when no bytes were read or anything
		 * throws.
		 */
		Message message = updateHandler.obtainMessage();
		
		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				
				long downloadSize = downloadUpdateFile(Login.mApkAddr, updateFile);
				
				// A download counts as done only if at least one byte was written.
				if (downloadSize > 0) {
					updateHandler.sendMessage(message);
				} else {
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}
	}
	
	private Handler updateHandler = new Handler(){
        public void handleMessage(Message msg) {
             switch (msg.what) {
             // Success swaps the notification's intent for one that opens the APK with the
             // package-archive MIME type, sets it to sound once and to clear on tap, stops the
             // service, and starts the installer at once. FLAG_ACTIVITY_NEW_TASK is required
             // because the activity is started from a non-activity context.
             case DOWNLOAD_COMPLETE:
                  //点击安装PendingIntent
                  Uri uri = Uri.fromFile(updateFile);
                  
                  installIntent = new Intent(Intent.ACTION_VIEW);
                  installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                  updatePendingIntent = PendingIntent.getActivity(MoreUpdateApkService.this, 0,installIntent, 0); 
                  updateNotification.defaults = Notification.DEFAULT_SOUND;
                  updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
                  updateNotification.setLatestEventInfo(MoreUpdateApkService.this, 
                		  MoreUpdateApkService.this.getResources().getString(R.string.updated),
                		  MoreUpdateApkService.this.getResources().getString(R.string.download_install), 
                		  updatePendingIntent);
                  updateNotificationManager.notify(0, updateNotification);
                  stopSelf();
                  MoreUpdateApkService.this.getApplicationContext().startActivity(installIntent);
                  break;
             // On failure the notification keeps the MainActivity intent and shows a network error
             // text.
             case DOWNLOAD_FAIL:
                  //下载失败
                  updateNotification.setLatestEventInfo(
                		  MoreUpdateApkService.this, 
                		  MoreUpdateApkService.this.getResources().getString(R.string.updated),
                		  MoreUpdateApkService.this.getResources().getString(R.string.logining_network_error), 
                		  updatePendingIntent);
                  updateNotificationManager.notify(0, updateNotification);
                  stopSelf();
                  break;
             default:
                  stopSelf();
                  break;
             }
        }
   };  
	
	/**
	 * Streams the URL into file, overwriting it, and returns the number of bytes written. A 404
	 * response throws, and the connection and both streams are closed in finally however the
	 * method ends.
	 */
	public long downloadUpdateFile(String down_url, File file) throws Exception {
		int totalSize;// 文件总大小
		int downloadCount = 0;// 上次通知的百分比
		int currentSize = 0;// 已经下载好的大小
		long downloadedSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(down_url);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			// A connect fails after 10 seconds, or a read after 20 seconds without data, throwing
			// to the caller.
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// getContentLength gives -1 when the server sends no length; then no progress
			// notifications are posted.
			totalSize = httpConnection.getContentLength();
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(file, false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				downloadedSize += readsize;
				// 为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次
				if (totalSize > 0 && ((downloadCount == 0)|| (int) (downloadedSize * 100 / totalSize) - 10 > downloadCount)) {
					downloadCount += 10;
					updateNotification.setLatestEventInfo(this, this.getResources().getString(R.string.updateing), (int) (downloadedSize * 100 / totalSize)+"%", updatePendingIntent);  
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		return downloadedSize;
	}

	/**
	 * Started service only; binding returns null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
