/*
 * Fetches an app update in the background as soon as the service is created, then stops itself. An
 * AsyncTask asks the server for update info and streams the APK from the returned URL into a fixed
 * file on external storage. While it downloads, it updates a progress notification. The file is
 * accepted only when its package name matches and its signer set equals the installed app's. On
 * success the notification is replaced by one that opens the package installer; otherwise a
 * failure toast is shown.
 */
package com.welratro.client.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.welratro.client.AppContext;
import com.welratro.client.AppException;
import com.welratro.client.R;
import com.welratro.client.api.ApiClient;
import com.welratro.client.model.UpdateInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApkService extends Service
{
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	/**
	 * Both constants are 1. The task returns 1 for success, and 1 is also the request code of the
	 * pending intents.
	 */
	private static final int UPDATE_APK_DONE = 1;
	private static final int UPDATE_APK_ING = 1;
	private static final String HOME_URL = "http://www.update-host.example/backend/static/";
	
	/**
	 * Static, so the file chosen in doInBackground is the same one onPostExecute later hands to
	 * the installer.
	 */
	private static File apkFile;
	private static File APK_BASE_PATH = Environment.getExternalStorageDirectory();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		System.out.println("start update...");
		DownLoadLatestApk downloadLatestApk = new DownLoadLatestApk();
		downloadLatestApk.execute();
	}

	/**
	 * Returns false when the archive can't be parsed, has no signatures or names another package.
	 * Otherwise it compares the signers as sets, so order is ignored: archive {A,B} and installed
	 * {B,A} match, while {A} and {A,B} do not.
	 */
	private boolean hasSameSignature(File f)
	{
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || !getPackageName().equals(archiveInfo.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private boolean getLatestApk(String urlString, File f)
	{
		System.out.println("url is : " + urlString);
		HttpURLConnection httpClientConnection = null;
		URL url=null;
		FileOutputStream fos = null;
		InputStream is = null;
		try
		{
			// The append flag is false, so earlier file content is truncated. If opening fails,
			// fos stays null and the first write throws, which the catch below turns into false.
			fos = new FileOutputStream(f, false);
		}
		catch (FileNotFoundException e)
		{
			Log.v("主页面", "apk文件创建失败");
		}
		int updateTotalSize = 0; // 该次更新，总共的字节数
		int downLoadCount = 0; // 上次刷新状态条时的下载百分比

		try
		{
			url = new URL(urlString);
			System.out.println(url);
			httpClientConnection = (HttpURLConnection) url.openConnection();
			httpClientConnection.setDoInput(true);
			httpClientConnection.connect();
			// Any status other than 200 returns false, and the finally block still disconnects and
			// closes the streams.
			if (httpClientConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				is = httpClientConnection.getInputStream();
			}
			else
			{
				return false;
			}
			if (is == null)
			{
				return false;
			}
			updateTotalSize = httpClientConnection.getContentLength();
			int count = 0;
			int length = 0;
			byte buf[] = new byte[1024];
			do
			{
				int numRead = is.read(buf);
				if (numRead <= 0)
				{
					break;
				}
				fos.write(buf, 0, numRead);
				count += numRead;
				// The percentage uses integer arithmetic, so 51,200 of 204,800 bytes gives 25. The
				// notification updates only when the value has moved more than 5 points since the
				// last update, or when the last byte arrives.
				length = count * 100 / updateTotalSize;
				// 更新进度
				if (length - downLoadCount > 5 || count == updateTotalSize)
				{
					// 每增加5%,更新一次状态条
					downLoadCount = length;
					// Relies on the task having set up updateNotification and its pending intent
					// before this method runs.
					updateNotification.setLatestEventInfo(this, "正在下载", length + "%", updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
				}
			}
			while (true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// A close failure here returns false even after a complete download.
			if (httpClientConnection != null)
			{
				httpClientConnection.disconnect();
			}
			if (is != null)
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					Log.v("主页面", "关闭文件流失败");
					return false;
				}
			if (fos != null)
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					Log.v("主页面", "关闭文件流失败");
					return false;
				}
		}
		return true;
	}

	class DownLoadLatestApk extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// The path is fixed, so each run overwrites the same welratro.apk at the external
			// storage root.
			String apkName = "welratro.apk";
			String path = APK_BASE_PATH + "/" + apkName;
			apkFile = new File(path);
			
			
			
			if (!apkFile.exists())
			{
				try
				{
					apkFile.createNewFile();
				}
				catch (IOException e)
				{
					return 0;
				}
			}
			// 开始下载
			updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			updateNotification = new Notification();
			// 设置下载是过程中，点击通知弹回的页面
			updatePendingIntent = PendingIntent.getActivity(UpdateApkService.this, UPDATE_APK_ING, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			// 给Notification的Icon字段赋值
			updateNotification.icon = R.drawable.ic_launcher;
			// 给Notification的tickerText字段赋值
			updateNotification.tickerText = "开始下载";
			// 给Notification的contentIntent字段赋值
			updateNotification.setLatestEventInfo(UpdateApkService.this, "百里挑一", "0%", updatePendingIntent);

			try
			{
				// Only a reply whose status is the string "0" supplies data.info. Any other
				// status, a null reply or an exception ends in 0.
				String result = ApiClient.checkUpdate(((AppContext)getApplication()));
				if (result != null){
					try{
						JSONObject responseJSON = new JSONObject(result);
						String status = responseJSON.getString("status");
						if (status.equals("0")){
							JSONObject data = new JSONObject(result).getJSONObject("data");
        					JSONObject infoJSON = data.getJSONObject("info");
    						UpdateInfo updateInfo = new UpdateInfo(infoJSON);
    						// Because of &&, the signature check runs only after a successful
    						// download, and either failure gives 0.
    						return (getLatestApk(updateInfo.getUrl(), apkFile) && hasSameSignature(apkFile)) ? 1:0;
						}
					}catch (JSONException e){
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			catch (AppException e)
			{
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			if (result == UPDATE_APK_DONE)
			{
				Toast.makeText(UpdateApkService.this, "更新成功，您可以点击通知栏中的提示完成安装！", Toast.LENGTH_SHORT).show();
				// 安装程序
				Uri uri = Uri.fromFile(apkFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				// The installer intent replaces the progress intent under notification id 0, so
				// the same entry becomes a tap-to-install prompt.
				updatePendingIntent = PendingIntent.getActivity(UpdateApkService.this, UPDATE_APK_ING, intent, PendingIntent.FLAG_IMMUTABLE);
				updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
				updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				updateNotification.setLatestEventInfo(UpdateApkService.this, "百里挑一", "下载完成,点击安装。", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);

			}
			else
			{
				Toast.makeText(UpdateApkService.this, "更新失败", Toast.LENGTH_SHORT).show();
			}
			// Called on both branches, so each creation of the service makes one update attempt
			// and then ends.
			stopSelf();
		}
	}
}
