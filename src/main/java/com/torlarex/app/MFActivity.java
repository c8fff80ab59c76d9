/*
 * Acts as a short-lived entry point whose behaviour is chosen by the "mode" extra. "redownload"
 * resumes a partly downloaded APK; when offline it instead posts a notification that reopens this
 * activity in the same mode. "install" records the install with PointHelper and opens the package
 * installer, and "download" picks a target directory and hands off to DownloadManager; each of
 * these modes finishes at once. Without a mode, it caches display values and reads the showPoints
 * flag. While resumed, it is DownloadManager's UI callback, so onApkExist can offer to install or
 * delete an existing APK by re-entering this activity in install mode.
 */
package com.torlarex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.torlarex.AppConnect;
import com.torlarex.Logger;
import com.torlarex.Tools;

import java.io.File;
import java.util.List;

public final class MFActivity extends Activity   implements Runnable , DownloadManager.IUiCallBack 
{
	public static final String ACTION_DOWNLOAD = "download";

	public static final String ACTION_INSTALL = "install";
	
	public static final String ACTION_REDOWNLOAD = "redownload";
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_SHOWPOINTS = "showPoints";
	
	/**
	 * -1 means not yet measured; being static, it is filled once per process by the first launch
	 * without a mode.
	 */
	private static int sIconSize = -1;
	/**
	 * 0 means not yet measured; a non-positive value from the display is later forced to 1.
	 */
	private static float density = 0;
	private boolean mShowPoints=true;
	/**
	 * Preference file "applist_<package>"; haveInstalledBefor reads its boolean entries keyed by
	 * package name.
	 */
	public SharedPreferences sharedPreferences = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		super.onCreate(savedInstanceState);

		sharedPreferences = getSharedPreferences(
				"applist_" + getPackageName(), Context.MODE_PRIVATE);
		
		
		// Every recognised mode returns before the display and bundle setup below, so those steps
		// run only for plain launches.
		final String mode=getIntent().getStringExtra(EXTRA_MODE);
		if(!TextUtils.isEmpty(mode))
		{
			Logger.d("AppOffersActivity:"+mode);
			if(mode.equals(ACTION_REDOWNLOAD))
			{
				final DownloadParams downloadParams=(DownloadParams)getIntent().getSerializableExtra(DownloadParams.NAME);
				
				// Resume from the already downloaded part of the file
				int startPos = 0;
				// The partial download is looked for with ".apk" appended to the filename, while
				// install mode opens getFilename() as is.
				File file = new File(downloadParams.fileDir,downloadParams.getFilename() + ".apk");
				if (file.exists())
				{
					// The length is narrowed to int to fit startPos; for example, 1,048,576 bytes
					// already on disk resume at offset 1,048,576.
					startPos = (int) file.length();
				}
				downloadParams.startPos = startPos;

				if (!Tools.isConnect(this))
				{
					// Offline: post a notification that resumes the download when tapped
					Notification mNotification = new Notification(
							android.R.drawable.stat_sys_download,
							"正在下载...", 0);

					// The id comes from the uptime clock and is kept in the params, so later
					// notify calls for this download can reuse it.
					downloadParams.setNotificationID((int)SystemClock.elapsedRealtime());
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.defaults = Notification.DEFAULT_SOUND;

					mNotification.icon = android.R.drawable.stat_sys_download_done;

					final Intent intent = new Intent(this, MFActivity.class);
					intent.putExtra(EXTRA_MODE, ACTION_REDOWNLOAD);
					intent.putExtra(DownloadParams.NAME, downloadParams);

					mNotification.tickerText = "下载中断,已下载:"+downloadParams.getRate()+"%...点击续传";

					// The request code is adId with FLAG_UPDATE_CURRENT, so each ad has one
					// PendingIntent whose extras are replaced by the newest params, including the
					// latest startPos.
					PendingIntent contentIntent = PendingIntent.getActivity(
							this, downloadParams.adId,
							intent,
							PendingIntent.FLAG_UPDATE_CURRENT);


					mNotification.setLatestEventInfo(this,
							downloadParams.getFilename(), "下载中断,已下载:"+downloadParams.getRate()+"%...点击续传",
							contentIntent);

					final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


					mNotificationManager.notify(downloadParams.getNotificationID(), mNotification);
					
					Toast.makeText(this, "网络连接失败,请重试",Toast.LENGTH_SHORT).show();
				} else
				{

					DownloadManager.getInstanse(this).download(this, downloadParams, null);
				}
				// Both branches finish, whether the download was resumed or deferred to the
				// notification.
				finish();
				return;
			}else if(mode.equals(ACTION_INSTALL))
			{
				final DownloadParams downloadParams=(DownloadParams)getIntent().getSerializableExtra(DownloadParams.NAME);
				final File file = new File(downloadParams.fileDir,downloadParams.getFilename() );
				
				// A package that was installed before, or is installed now, earns 0 points, but
				// the install is still recorded.
				if(haveInstalledBefor(downloadParams.packageName)||isInstalled(downloadParams.packageName))
				{
					downloadParams.point=0;
				}
				
				// The record is written under the package name before the installer starts, so it
				// exists however the installer ends.
				PointHelper.getInstanse(this).recordInstall(this, downloadParams.adId, downloadParams.downloadType, System.currentTimeMillis(),
						downloadParams.packageName, downloadParams.point, 
						downloadParams.getNotificationID(),downloadParams.getFilename() , downloadParams.message);
				
				final Uri data = Uri.fromFile(file);
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(data, "application/vnd.android.package-archive");
				startActivity(intent);
				finish();
				return;
				
			}else if(mode.equals(ACTION_DOWNLOAD))
			{
				final DownloadParams downloadParams=(DownloadParams)getIntent().getSerializableExtra(DownloadParams.NAME);
				
				
				// With external storage mounted, files go to its "download" folder, which is the
				// path named in onApkExist's dialog; otherwise they go to the app cache directory.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					downloadParams.fileDir = new File(Environment.getExternalStorageDirectory(),"download");
				} else
				{
					downloadParams.fileDir = getCacheDir();
				}

				DownloadManager.getInstanse(this).download(MFActivity.this, downloadParams, null);
				finish();
				return;
			}
		}
		
		if (sIconSize == -1) {
			Resources r = getResources();
			sIconSize = (int) r.getDimension(android.R.dimen.app_icon_size);
		}

		if (density == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			density = metrics.density;
		}

		if (density <= 0) {
			density = 1;
		}

		// Saved state takes precedence over the launch extras; a missing key makes showPoints
		// false.
		if (savedInstanceState != null) {
			parserBundle(savedInstanceState);
		} else {
			parserBundle(getIntent().getExtras());
		}
		sharedPreferences = getSharedPreferences(
				"applist_" + getPackageName(), Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		parserBundle(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that parserBundle reads back.
		outState.putBoolean(EXTRA_SHOWPOINTS, mShowPoints);
	}

	/**
	 * Uses the cached application list when one is set, and otherwise asks AppConnect.
	 */
	protected boolean isInstalled(String packageName)
	{
		if(mApplicationInfos!=null)
		{
			 for (ApplicationInfo app : mApplicationInfos) 
		     {
				 if(app.packageName.equals(packageName))
				 {
					 return true;
				 }
		     }
			 return false;
		}
		else
		{
			return AppConnect.getInstance(this).isInstalled(this, packageName);
		}
		
	}
	
	/**
	 * Returns false for any package with no entry in the applist preferences.
	 */
	protected boolean haveInstalledBefor(String packageName)
	{
		return sharedPreferences.getBoolean(packageName, false);
	}
	

	private void parserBundle(Bundle savedInstanceState) {
		
		mShowPoints = savedInstanceState
				.getBoolean(MFActivity.EXTRA_SHOWPOINTS);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered only between onResume and onPause, so DownloadManager callbacks reach this
		// activity only while it is in the foreground.
		DownloadManager.getInstanse(this).setOnRefreshListener(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		DownloadManager.getInstanse(this).setOnRefreshListener(null);
	}
	@Override
	public void onRefresh(){}
	@Override
	public void onApkExist( final DownloadManager.DownloadTask task , final File apkFile)
	{
		// The callback may arrive on a worker thread, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MFActivity.this);
				builder.setTitle("温馨提示");
				builder.setMessage("该程序安装文件已存在于/sdcard/download/目录下，您可以直接安装或删除安装包！");
				builder.setPositiveButton("直接安装",new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						install( task , apkFile);
					}
				});
				builder.setNeutralButton("删除安装包", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting only removes the file; the cancel button leaves everything
						// unchanged.
						apkFile.delete();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}
	
	private void install(  final DownloadManager.DownloadTask task , final File apkFile ){

		// The file may sit in the app's private cache directory, so its mode is set before the
		// installer, which runs in another process, is asked to open it.
		DownloadManager.setFileMode(apkFile, "644");
		
		Intent intent = new Intent(this, MFActivity.class);
		// Starts a new instance in install mode, which records the install, launches the installer
		// and finishes at once.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_MODE, ACTION_INSTALL);
		intent.putExtra(DownloadParams.NAME, task.getDownloadParams());
		startActivity(intent);
	}
	
	private List<ApplicationInfo> mApplicationInfos=null;

	@Override
	protected void onDestroy() {
		// Releases AppConnect's shared image manager through the application context before the
		// activity is torn down.
		AppConnect.getInstance(getApplicationContext()).getImageManager().release();

		super.onDestroy();
	}


	@Override
	public void run() {

	}

}
