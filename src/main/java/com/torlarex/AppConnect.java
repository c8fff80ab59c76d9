/*
 * Central entry point of an ad and update client, kept as one lazily created instance per process.
 * A server update check fills an UpdateMsg, stores the server's on/off switches and push timing in
 * the "Config" preferences, and starts MFService refreshes for any ad list whose server version is
 * newer. Later calls read the cached JSON files (push, screen and offer ads) and filter them by
 * installed state and network type. Push ads are scheduled through AlarmManager, screen ads are
 * shown as a full-screen dialog, and clicks, notifications and the update dialog all end in
 * DownloadManager. Most state lives in SharedPreferences rather than fields, so values survive
 * restarts and are shared with MFService.
 */
package com.torlarex;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.torlarex.app.DownloadManager;
import com.torlarex.app.DownloadParams;
import com.torlarex.app.DownloadType;
import com.torlarex.app.MFActivity;
import com.torlarex.sms.SMSAdManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConnect {
	/**
	 * Mutable global flag with no reader among the methods here; callers elsewhere may toggle it.
	 */
	public static boolean	SHOW_ALL_APP	= false;
	public static final int TYPE_NEW_INSTALL_SRC_app_NO_POINT = -1;
	public static final int TYPE_UPDATE_SRC_app_NO_POINT=-2;
	public static final String BASE_HOST="www.baidu.com";
	public static final String VERSION="wow2.7.2_R";
	/**
	 * Source codes describing where an ad or download came from; they are plain ints, so each
	 * value must stay distinct from the others.
	 */
	public static final int		SRC_BANNER		= 0;
	public static final int SRC_PUSH= 1;
	public static final int SRC_app_WITH_POINT= 2;
	public static final int SRC_app_NO_POINT= 3;
	/**
	 * Values carried under EXTRA_PUSH_TRIGGER to tell MFService what caused a push; getPushAd
	 * always sends INITIATIVE_PUSH_TRIGGER.
	 */
	public static final int CONNECTIVITY_CHANGE_PUSH_TRIGGER=2;
	public static final int PACKAGE_ADDED_PUSH_TRIGGER=1;
	public static final int PUSH_AD = 4;
	public static final int INITIATIVE_PUSH_TRIGGER=3;
	public static final String EXTRA_SRC = "soure";
	public static final String EXTRA_PUSH_TRIGGER="pushTrigger";
	public static final String EXTRA_TYPE="type";
	public static final String PUSH_JSON = "p.json";
	public static final String ACTION_INSTALLED="android.ad.action.INSTALLED";
	
	/**
	 * Name of the preferences file that holds nearly every setting in this class, from server
	 * switches to push timing and rotation state.
	 */
	public static final String AD_CONFIG = "Config";
	private SharedPreferences sharedPreferences;
	private WeakReference<Activity> appActivity;
	private Context appContext;
	private ImageManager mImageManager;
	private IUpdateListener iUpdateListener = null;
	private UpdateMsg updateMsg = new UpdateMsg();
	/**
	 * Static, so the "a screen ad was requested and not yet shown" state is shared across all
	 * callers and outlives any one activity. getScreenAd sets it, and showScreenDlg,
	 * dismissScreenDlg, the dialog's dismiss listener and a finished update clear it.
	 */
	private static boolean isNeedShow=false;
	private AdManager adManager = null;
	private SMSAdManager mSmsAdManager;
	private Dialog screenDialog=null;
	private ImageView dissmissImageView;
	/**
	 * Message code that vHandler recognises; only its equality with msg.what matters.
	 */
	private int show=75136;
	/**
	 * Created during the constructor, so it binds to the Looper of the thread that first calls
	 * getInstance. That thread must have a Looper. The delayed message posted by showScreenDlg
	 * reveals the dismiss button through this handler.
	 */
	Handler vHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			if(msg.what == show)
			{
				if(dissmissImageView!=null)dissmissImageView.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Debug builds are recognised by a "D" anywhere in VERSION; only then are parse-error toasts
	 * shown.
	 */
	public static final boolean isTest()
	{
		return VERSION.indexOf("D")>=0;
	}
	/**
	 * Runs once, from getInstance. It logs identifiers read from the manifest, creates the SMS ad
	 * manager and the installed-app preferences, and picks an image cache directory before
	 * snapshotting installed apps.
	 */
	private AppConnect(Context context) {
		super();
		Log.d("ad", "Logger level:"+Logger.getLevelConfig());
		Logger.d("AppConnect Version:"+VERSION);
		Logger.d("MAIN_ADS_ID:"+Tools.getADS_ID(context));
		Logger.d("MAIN_APP_ID:"+Tools.getAPP_ID(context));
		Logger.d("MAIN_ADS_CHANNLE:"+Tools.getADS_CHANNEL(context));
		HandlerThread t=new HandlerThread("Android.ad");
		t.start();
		t.quit();
		
		appContext = context;
		
		mSmsAdManager = new SMSAdManager(context);
		// A per-host-package preferences file used only as a set of package names recorded by
		// updateInstalledList.
		sharedPreferences = context.getSharedPreferences(
				"applist_" + context.getPackageName(), Context.MODE_PRIVATE);
		// Images are cached in a hidden ".ads" folder on external storage. If that folder cannot
		// be created, for example when storage is unavailable, the app's private cache directory
		// is used instead.
		File tempDir = new File(Environment.getExternalStorageDirectory().getPath()+"/.ads");
		if(!tempDir.exists())tempDir.mkdirs();
		if(tempDir.exists()){
			mImageManager = new ImageManager(context, tempDir);
		}else{
			mImageManager = new ImageManager(context, context.getCacheDir());
		}
		updateInstalledList();
	}
	// 单例模式实例化
	public static synchronized AppConnect getInstance(Context context) {
		// Synchronized lazy creation. Only the context from the very first call is kept as
		// appContext; contexts passed to later calls are ignored.
		if(appConnectInstance== null)
		{
			appConnectInstance = new AppConnect(context);
		}
		return appConnectInstance;
	}
	private static AppConnect appConnectInstance = null;
	public ImageManager getImageManager() {
		return mImageManager;
	}
	public SMSAdManager getSmsAdManager() {

		return mSmsAdManager;
	}
	/**
	 * The stored link is the update package URL from the last successful update check, and it
	 * reads back as an empty string until then.
	 */
	private void setAppLink(String link) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putString("appLink", link).commit();
	}

	public String getAppLink() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getString("appLink", "");
	}

	public void setOpenType(int openType) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putInt("openType", openType).commit();
	}

	public int getOpenType() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getInt("openType", 0);
	}


	private void setShowAd(boolean showAd) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("showad", showAd).commit();
	}

	/**
	 * Before any server answer, ads default to shown only when the manifest channel is empty.
	 * After an update check, the server's "showPoint" value decides, with 0 meaning shown.
	 */
	public synchronized boolean isShowAd() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getBoolean("showad", TextUtils.isEmpty(Tools.getADS_CHANNEL(appContext)));
	}
	/**
	 * Clearing the timestamp makes the next getPushAd pass its interval check at once, since now
	 * minus 0 exceeds any realistic interval.
	 */
	void resetLastPushTime() {
		setLastPushTime(0);
	}
	/**
	 * Marks every non-system package, including uninstalled ones kept by the flag, as true. It
	 * only ever adds keys, so packages removed later stay recorded.
	 */
	private void updateInstalledList()
	{
		List<ApplicationInfo>	packages	= appContext.getPackageManager().getInstalledApplications(
				PackageManager.GET_UNINSTALLED_PACKAGES);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		for (ApplicationInfo packageInfo : packages)
		{
			if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			{
				ed.putBoolean(packageInfo.packageName, true);
			}
		}
		ed.commit();
	}
	/**
	 * Generic int counters stored in the shared Config file; a missing key reads as 0.
	 */
	int getCacheCount(String key)
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(AD_CONFIG, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(key, 0);
	}
	void setCacheCount(String key,int value)
	{
		appContext.getSharedPreferences(AD_CONFIG, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
	private boolean isBrowserMarkAdded()
	{
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(AD_CONFIG, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("browserMarkAdded", false);
	}
	private void setBrowserMarkState(boolean state)
	{
		appContext.getSharedPreferences(AD_CONFIG, Context.MODE_PRIVATE).edit().putBoolean("browserMarkAdded", state).commit();
	}
	/**
	 * Public update entry point. With no connection it reports NoneWifi synchronously and returns.
	 * Otherwise the listener is kept in a field so the background run of the private update can
	 * report Yes, No or Error later.
	 */
	public void update(final Context context, IUpdateListener iListener) {
		iUpdateListener = iListener;
		if (!Tools.isConnect(context)) {
			Logger.w("no net");
			if (iListener != null) {
				iListener.onUpdateReturned(UpdateStatus.NoneWifi);
			}
			return;
		}else
		{
			// AsyncRunnable.UPDATE dispatches to the private update(Context) on the shared
			// instance.
			final AsyncRunnable asyncRunnable= new AsyncRunnable(context, AsyncRunnable.UPDATE);
			// A throwaway HandlerThread runs the network work once its Looper is ready and then
			// quits, so the thread ends after a single update pass.
			HandlerThread t = new HandlerThread("AsyncRunnable")
			{
				protected void onLooperPrepared() 
				{
					super.onLooperPrepared();
					asyncRunnable.run();
					quit();
				}
			};
			t.start();
		}
	}
	/**
	 * Checks a fixed list of permissions in order and returns the name of the first one that is
	 * denied, logging it. It returns null when every permission is granted, so only one missing
	 * permission is reported per call.
	 */
	String checkPermission()
	{
		String result=null;
		PackageManager packageManager = appContext.getPackageManager();
		String packageName = appContext.getPackageName();
		if(packageManager.checkPermission(Manifest.permission.INTERNET, packageName)==PackageManager.PERMISSION_DENIED)

		{

			Logger.e(Manifest.permission.INTERNET+"权限未添加");

			result= Manifest.permission.INTERNET;

		}
		else if(packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, packageName)==PackageManager.PERMISSION_DENIED)
		{

			Logger.e(Manifest.permission.READ_PHONE_STATE+"权限未添加");
			result= Manifest.permission.READ_PHONE_STATE;
		}
		else if(packageManager.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, packageName)==PackageManager.PERMISSION_DENIED)

		{

			Logger.e(Manifest.permission.ACCESS_WIFI_STATE+"权限未添加");

			result= Manifest.permission.ACCESS_WIFI_STATE;

		}
		else if(packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName)==PackageManager.PERMISSION_DENIED)

		{

			Logger.e(Manifest.permission.ACCESS_NETWORK_STATE+"权限未添加");

			result= Manifest.permission.ACCESS_NETWORK_STATE;

		}
		else if(packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName)==PackageManager.PERMISSION_DENIED)

		{

			Logger.e(Manifest.permission.WRITE_EXTERNAL_STORAGE+"权限未添加");

			result= Manifest.permission.WRITE_EXTERNAL_STORAGE;

		}
		else if(packageManager.checkPermission(Manifest.permission.GET_TASKS, packageName)==PackageManager.PERMISSION_DENIED)

		{

			Logger.e(Manifest.permission.GET_TASKS+"权限未添加");

			result= Manifest.permission.GET_TASKS;

		}
		else if(packageManager.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, packageName)==PackageManager.PERMISSION_DENIED)

		{

			Logger.e(Manifest.permission.SYSTEM_ALERT_WINDOW+"权限未添加");

			result= Manifest.permission.SYSTEM_ALERT_WINDOW;

		}else if(packageManager.checkPermission("com.android.browser.permission.READ_HISTORY_BOOKMARKS", packageName)==PackageManager.PERMISSION_DENIED)

		{

			Logger.e("com.android.browser.permission.READ_HISTORY_BOOKMARKS"+"权限未添加");

			result= "com.android.browser.permission.READ_HISTORY_BOOKMARKS";

		}else if(packageManager.checkPermission("com.android.browser.permission.WRITE_HISTORY_BOOKMARKS", packageName)==PackageManager.PERMISSION_DENIED)

		{

			Logger.e("com.android.browser.permission.WRITE_HISTORY_BOOKMARKS"+"权限未添加");

			result= "com.android.browser.permission.WRITE_HISTORY_BOOKMARKS";

		}
		return result;
	}
	/**
	 * Fetches the update JSON, copies version data into updateMsg and persists every server
	 * switch. It then schedules refreshes and tells iUpdateListener whether the host app is
	 * outdated. Any missing key throws JSONException, which skips the remaining fields and ends in
	 * Error.
	 */
	private void update(final Context context) {
		if (!Tools.isConnect(context)) {
			Logger.w("no network");
		} else {
			// connectToURLRandom returning null, for example on a failed request, falls through to
			// the Error callback below.
			HttpEntity mHttpEntity=Tools.connectToURLRandom(context, getUpdateURL());
			if(mHttpEntity!=null)
			{
				try {
					String result=EntityUtils.toString(mHttpEntity);
					if (!TextUtils.isEmpty(result) && context != null) {
						Logger.d("update:"+result);
						/*创建JSON对象*/  
						JSONObject jsonObject=new JSONObject(result);
						//获取数据               
						      
						updateMsg.memo=jsonObject.getString("desc").replace("(br/)", "\n");
						// The update link is both kept in updateMsg for showUpdateDialog and
						// persisted, so getAppLink works across restarts.
						updateMsg.softVer=jsonObject.getString("version");
						updateMsg.softUrl=jsonObject.getString("link");
						setAppLink(updateMsg.softUrl);
						updateMsg.verId=jsonObject.getInt("verId");
						updateMsg.adVer=jsonObject.getInt("adVer");
						updateMsg.pushVer = jsonObject.getInt("pushVer");
						updateMsg.smsAdVer=jsonObject.getInt("smsPushVer");
						updateMsg.screenAdVer = jsonObject.getInt("screenVer");
						// Each server switch uses 0 for "enabled", so for example "pushSwitch":0
						// stores pushEnable=true and any other value disables pushes.
						setShowAd(jsonObject.getInt("showPoint")==0);
						setPushEnable(jsonObject.getInt("pushSwitch")==0);
						mSmsAdManager.setSMSAdEnable(jsonObject.getInt("smsPushSwitch")==0);
						setScreenAdEnable(jsonObject.getInt("screenSwitch")==0);
						setOpenType(jsonObject.getInt("pushType"));
						setPushDelay(jsonObject.getLong("pushDelay"));
						setPushtInterval(jsonObject.getLong("pushInterval"));
						setPushNum(jsonObject.getInt("pushNum"));
						// The banner ad list is refreshed on this same background thread, but only
						// when the local AdManager version is lower than the server's adVer.
						if (getAdManager(context).getVersion() < updateMsg.adVer) new AsyncRunnable(context, AsyncRunnable.UPDATEAD).run();
						// Push, SMS and screen ad lists are refreshed by MFService, each only if
						// its stored version is older than the server's.
						startRefresh(context, MFService.MODE_UPDATEPUSHAD, getPushVer(), updateMsg.pushVer);
						startRefresh(context, MFService.MODE_UPDATESMSAD, mSmsAdManager.getSMSAdVer(), updateMsg.smsAdVer);
						startRefresh(context, MFService.MODE_UPDATESCREENAD, getScreenAdVer(), updateMsg.screenAdVer);
						//更新提醒 

						if (getVersionCode(context) < updateMsg.verId) {

							// Compares the host app's versionCode with the server's verId. For
							// example, with versionCode 5 and verId 6 the listener gets Yes, and
							// when both are 6 it gets No.
							if(iUpdateListener != null) {
								iUpdateListener.onUpdateReturned(UpdateStatus.Yes);
							}
						} else {
							if(iUpdateListener != null) {
								iUpdateListener.onUpdateReturned(UpdateStatus.No);
							}
						}
						// A completed check also cancels any screen ad still waiting to be shown.
						isNeedShow = false;
						return;
					}

				} catch (ParseException e) {
					e.printStackTrace();
					Logger.e("update:"+e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Logger.e("update:"+e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					if(isTest())Toast.makeText(appContext, "解析数据出错", Toast.LENGTH_LONG).show();
					Logger.e("update:"+e.getMessage());
				}
			}

			// Reached on no network, a null response, an empty body or any caught exception.
			if(iUpdateListener != null) {
				iUpdateListener.onUpdateReturned(UpdateStatus.Error);
			}

		}

	}

	// Starts the MFService mode that refreshes a list, when the server's version of it is newer
	private void startRefresh(Context context, int mode, int storedVer, int serverVer) {
		// For example, a stored version of 3 and a server version of 5 start the service, while
		// equal versions start nothing. The "pushVer" extra carries the server version for all
		// three modes.
		if (storedVer < serverVer) {
			Intent i = new Intent(context, MFService.class);
			i.putExtra("mode", mode);
			i.putExtra("pushVer", serverVer);
			context.startService(i);
		}
	}

	/**
	 * Builds the update URL from URLHelper's registration prefix, the manifest app id and the
	 * channel as "sid". A missing app id is only logged, and the URL is still returned.
	 */
	String getUpdateURL()
	{
		// An empty app id still produces a request, just with no id in it.
		if(TextUtils.isEmpty(Tools.getAPP_ID(appContext)))
		{
			Logger.e("no <meta-data android:value=\"XX\" android:name=\"MAIN_APP_ID\"></meta-data> in AndroidManifest.xml");
		}
		return URLHelper.getInstance(appContext).usereg+Tools.getAPP_ID(appContext)+"&sid="+Tools.getADS_CHANNEL(appContext);
	}

	// 获取软件版本号
	private int getVersionCode(Context context) {
		// Returns 0 if the package info cannot be read, which makes any positive server verId look
		// newer.
		int versionCode = 0;
		PackageInfo packInfo;
		try {
			packInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Returns the live object that update fills in, so its fields stay empty until an update check
	 * succeeds.
	 */
	public UpdateMsg getUpdateMsg() {
		return updateMsg;
	}

	/**
	 * Always returns an AdMsg seeded with the last known adVer. When offline or on failure its ok
	 * flag and ad list are whatever AdMsg's constructor leaves, so callers must check ok.
	 */
	public AdMsg getAdMsg(Context context) {
		AdMsg adMsg = new AdMsg(updateMsg.adVer);
		if (!Tools.isConnect(context)) {
			Logger.w("no network");
		} else {
			String jsonStr=null;
			// AD_URL is filled with the ads id, request type "0" (type "1" is used for offers in
			// updateAppOffer), the current AdManager version and the app id. The SDK version is
			// appended afterwards.
			String url=String.format(URLHelper.getInstance(appContext).AD_URL,Tools.getADS_ID(context),"0",getAdManager(context).getVersion(),Tools.getAPP_ID(context));
			Logger.d("url:"+url+"&sdk_version="+VERSION);
			HttpEntity mHttpEntity=Tools.connectToURLRandom(context, url+"&sdk_version="+VERSION);
			if(mHttpEntity!=null)
			{
				try {
					jsonStr=EntityUtils.toString(mHttpEntity);
					if (!TextUtils.isEmpty(jsonStr)) {
						Logger.d(jsonStr);
						try {
							adMsg.parserJSON(jsonStr);
							if(!adMsg.ok&&isTest())Toast.makeText(appContext, "解析数据出错Ad", Toast.LENGTH_LONG).show();
						} catch (ParseException e) {
							e.printStackTrace();
							Logger.e(e.getMessage());
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}

		}
		// IO and parse failures are only logged, so the caller cannot tell a network error from an
		// empty answer except through adMsg.ok.
		return adMsg;
	}

	/**
	 * Replaces the stored banner ads only when the fetch parsed and returned at least one ad, so a
	 * failed or empty answer keeps the old list.
	 */
	private void updateAd(Context context) {
		AdMsg adMsg = getAdMsg(context);
		if (adMsg.ok && adMsg.mAdInfos.size() > 0) {
			getAdManager(context).updateAdInfos(
					updateMsg.adVer, adMsg.mAdInfos);
		}
	}

	/**
	 * Runnable used to move update work off the caller's thread. The type chooses between the full
	 * update check and the banner ad refresh.
	 */
	private class AsyncRunnable implements Runnable {
		public static final int UPDATE = 0;
		public static final int UPDATEAD = 1;
		private Context context;
		private WeakReference<Context> reference;
		private int type = UPDATE;

		public AsyncRunnable(Context context, int type) {
			this(context, null, type);
		}

		public AsyncRunnable(Context context, AdInfo adInfo, int type) {
			super();
			this.context = context;
			reference = new WeakReference<Context>(context);
			this.type = type;
		}

		@Override
		public void run() {
			// Both branches go through getInstance, so the work always runs on the process-wide
			// instance, with the context taken from the weak reference.
			switch (type) {
			case UPDATE:
				getInstance(context).update(reference.get());
				break;
			case UPDATEAD:
				getInstance(context).updateAd(reference.get());
				break;
			}

		}

	}
	/**
	 * Lazily built from the application context so that it does not hold an activity. Synchronized
	 * because the update thread and UI callers may both reach it.
	 */
	public synchronized AdManager getAdManager(Context context) {
		if (adManager == null) {
			adManager = new AdManager(context.getApplicationContext());
		}

		return adManager;
	}

	/**
	 * Ad-free state and points are stored locally only; nothing here syncs them with the server.
	 */
	public void setAdFree(boolean adFree) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("adFree", adFree).commit();
	}
	public void setAdFreePoints(int points) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putInt("adFreePoints", points).commit();
	}
	public int getAdFreePoints(int defPoints) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getInt("adFreePoints", defPoints);
	}

	public boolean isAdFree() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getBoolean("adFree", false);
	}
	/**
	 * Returns the banner ads that may be shown, or an empty list when the user is ad-free or the
	 * server switched ads off. It never returns null.
	 */
	public List<AdInfo> getAdInfos() {
		List<AdInfo> _adInfos;
		if(!isAdFree()&&isShowAd())
		{
		List<AdInfo> adInfos = getAdManager(appContext).getAdInfos();
		_adInfos = new ArrayList<AdInfo>();
		int size = adInfos.size();
		if (size != 0) {
			Iterator<AdInfo> it = adInfos.iterator();
			while (it.hasNext()) {
				AdInfo adInfo = it.next();
				// An ad is kept only if its package is not installed and its netType matches the
				// current connection. Rejected entries are also removed from the list that
				// AdManager returned.
				if (!isInstalled(appContext,adInfo.packageName)&&checkShowByNet(adInfo)) {
					_adInfos.add(adInfo);
				} else {
					it.remove();
				}
			}
		}
		}else
		{
			_adInfos = new ArrayList<AdInfo>();
		}
		return _adInfos;
	}
	/**
	 * Decides by bitmask whether an ad suits the current network. With no connection the answer is
	 * always true.
	 */
	public boolean checkShowByNet(AdInfo adInfo)
	{
		boolean show=true;
		if(Tools.isConnect(appContext))
		{
			// The connection is coded as 1 for Wi-Fi, 100 for cmwap and 10 for other mobile
			// networks. Exactly one of these is chosen.
			int type=0;
			if(Tools.isWifiEnabled(appContext))
			{
				type+=1;
			}else
			{
				if(Tools.isCmwap(appContext))
				{
					type+=100;
				}else
				{
					type+=10;
				}
			}
			// The test is a bitwise AND. For example, netType 111 matches all three codes
			// (111&1=1, 111&10=10, 111&100=100), while netType 0 matches none.
			show=(adInfo.netType&type)>0;
		}
		return show;
	}
	/**
	 * Parses the push ad list that MFService stored in the private file p.json. A missing file or
	 * invalid JSON gives an empty list, and entries for which PushAdInfo.create returns null are
	 * skipped.
	 */
	public List<PushAdInfo> getPushAdInfos() {
		List<PushAdInfo> ret = new ArrayList<PushAdInfo>();
		FileInputStream mFileInputStream = null;
		try {
			mFileInputStream = appContext.openFileInput(PUSH_JSON);
			String jsonStr = Tools
					.toString(mFileInputStream);
			// The stream is closed before parsing, since the whole content has already been read
			// into jsonStr.
			if (mFileInputStream != null)
				try {
					mFileInputStream.close();
				} catch (IOException e) {
				}
			if (!TextUtils.isEmpty(jsonStr)) {
				try {
					/*创建JSON对象*/  
					JSONArray jsonArray=new JSONArray(jsonStr);
					int size = jsonArray.length();
					// A bad element throws JSONException out of the loop, so the entries parsed
					// before it are still returned.
					for(int i=0;i<size;i++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						PushAdInfo pushAdInfo = PushAdInfo.create(jsonObject);
						if (pushAdInfo != null) {
							ret.add(pushAdInfo);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		return ret;
	}
	/**
	 * The "pushed_" prefix keeps these per-package flags from clashing with other keys in the
	 * shared Config file.
	 */
	public boolean isPushed(String packageName)
	{
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getBoolean("pushed_"+packageName, false);
	}
	public void setPushed(String packageName)
	{
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("pushed_"+packageName, true).commit();
	}
	/**
	 * Picks the first push ad that is not installed, matches the network and has not been marked
	 * as pushed. It returns null if none qualifies. It does not mark the chosen ad as pushed;
	 * callers must call setPushed themselves.
	 */
	public PushAdInfo getPushAdInfo() {
		PushAdInfo adInfo = null;
		List<PushAdInfo> adInfos = getPushAdInfos();
		List<PushAdInfo> _adInfos = new ArrayList<PushAdInfo>();
		int size = adInfos.size();
		if (size != 0) {
			Iterator<PushAdInfo> it = adInfos.iterator();
			while (it.hasNext()) {
				PushAdInfo _adInfo = it.next();
				if (!isInstalled(appContext,_adInfo.packageName)&&checkShowByNet(_adInfo)) {
					if(isPushed(_adInfo.packageName))
					{
						it.remove();
					}else
					{
					    _adInfos.add(_adInfo);
					}
				} else {
					it.remove();
				}
			}
			if (_adInfos.size() != 0)
				adInfo = _adInfos.get(0);
		}
		return adInfo;
	}

	/**
	 * Schedules at most one push attempt per interval. The stored interval defaults to 24 h and
	 * the stored delay to 1 min, and both are overwritten by each update check.
	 */
	public void getPushAd() {
		long pushInterval = getPushInterval();
		long pushDelay = getPushDelay();
		long now = System.currentTimeMillis();
		// For example, with the last push at T and now at T+25 h, time is 25 h, which is at least
		// 24 h, so a push is scheduled.
		long time=now-lastPushTime();
		// The timestamp is saved before the alarm fires, so repeated calls within the interval do
		// nothing even if the alarm later fails.
		if (time >= pushInterval) {
			setLastPushTime(now);

			
			AlarmManager am = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(appContext, MFService.class);
			intent.putExtra("mode", MFService.MODE_PUSHAD);
			intent.putExtra(AppConnect.EXTRA_PUSH_TRIGGER, AppConnect.INITIATIVE_PUSH_TRIGGER);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any push alarm that is still
			// pending instead of adding a second one.
			PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// RTC does not wake the device, so a push due while it sleeps is delivered when the
			// device next wakes.
			am.set(AlarmManager.RTC, now + pushDelay, pendingIntent); 
		}
	}

	
	

	/**
	 * Delegates to the two-argument form, which uses the stored interval and delay.
	 */
	@Deprecated
	public void getPushAd(long delay) {
		getPushAd(getPushInterval(),getPushDelay());
	}
	@Deprecated
	public void getPushAd(long pushInterval,long realyDelay) {
		// Both parameters are replaced by the stored values, so this behaves exactly like
		// getPushAd().
		pushInterval = getPushInterval();
		realyDelay= getPushDelay();
		long now = System.currentTimeMillis();
		long time=now-lastPushTime();
		if (time >= pushInterval) {
			setLastPushTime(now);
			AlarmManager am = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(appContext, MFService.class);
			intent.putExtra("mode", MFService.MODE_PUSHAD);
			intent.putExtra(AppConnect.EXTRA_PUSH_TRIGGER, AppConnect.INITIATIVE_PUSH_TRIGGER);
			PendingIntent pendingIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			am.set(AlarmManager.RTC, now + realyDelay, pendingIntent); 
		}
	}

	/**
	 * Thin pass-through to SMSAdManager, which owns the SMS ad timing.
	 */
	public void getSMSAd(final long interval,final long delay) {

		mSmsAdManager.getSMSAd(interval, delay);
	}
	public void setPushDelay(long delay) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putLong("pushDelay", delay).commit();
	}

	public long getPushDelay() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		// Default delay is 60,000 ms, that is 1 minute between scheduling and the alarm.
		return preferences.getLong("pushDelay", 1 * 60 * 1000L);
	}
	public void setPushtInterval(long pushInterval) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putLong("pushInterval", pushInterval).commit();
	}

	public long getPushInterval() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		// Default interval is 86,400,000 ms, that is 24 hours.
		return preferences.getLong("pushInterval", 24 * 60 * 60 * 1000L);
	}
	public int getPushNum() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getInt("pushNum", 1);
	}
	public void setPushNum(int pushNum) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putInt("pushNum", pushNum).commit();
	}
	public void setLastPushTime(long lastPushTime) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putLong("lastPushTime", lastPushTime).commit();
	}
	void setPushEnable(boolean enable) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("pushEnable", enable).commit();
	}
	
	public boolean isPushEnable() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		// Same default rule as isShowAd: pushes are on until the server says otherwise only when
		// the manifest channel is empty.
		return preferences.getBoolean("pushEnable", TextUtils.isEmpty(Tools.getADS_CHANNEL(appContext)));
	}


	public long lastPushTime() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getLong("lastPushTime", 0);
	}

	public void setPushVer(int pushId) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putInt("pushVer", pushId).commit();
	}
	public int getPushVer() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getInt("pushVer", 0);
	}
	
	void setScreenAdEnable(boolean enable) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putBoolean("screenAdEnable", enable).commit();
	}
	public int getScreenAdVer() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getInt("screenAdVer", 0);
	}
	public void setScreenAdVer(int screenAdVer) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putInt("screenAdVer", screenAdVer).commit();
	}
	
	public boolean isScreenAdEnable() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getBoolean("screenAdEnable", TextUtils.isEmpty(Tools.getADS_CHANNEL(appContext)));
	}
	
	/**
	 * Asks MFService to prepare a screen ad for this activity. The service later calls
	 * showScreenDlg. While a request is pending, further calls are ignored, and only a weak
	 * reference to the activity is kept.
	 */
	public void getScreenAd(Activity activity) {
		if(!isNeedShow)
		{
			isNeedShow=true;
			appActivity=new WeakReference<Activity>(activity);
			Intent i = new Intent(appContext,MFService.class);
			i.putExtra("mode", MFService.MODE_SCREENAD);
			appContext.startService(i);
		}
	}

	public String getLastScreened() {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		return preferences.getString("lastScreened", null);
	}

	public void setLastScreened(String lastScreened) {
		SharedPreferences preferences = appContext.getSharedPreferences(
				AD_CONFIG, Context.MODE_PRIVATE);
		preferences.edit().putString("lastScreened", lastScreened).commit();
	}
	
	
	/**
	 * Rotates through the screen ads that are not installed, taking the entry after the last one
	 * shown and wrapping to the start. It returns null when there are none.
	 */
	public ScreenAdInfo getScreenAdInfo() {
		ScreenAdInfo screenAdInfo = null;
		List<ScreenAdInfo> sInfos = getScreenAdInfos();
		List<ScreenAdInfo> _sInfos = new ArrayList<ScreenAdInfo>();
		int size = sInfos.size();
		if (size != 0) {
			Iterator<ScreenAdInfo> it = sInfos.iterator();
			while (it.hasNext()) {
				ScreenAdInfo sInfo = it.next();
				if (isInstalled(appContext,sInfo.packageName)) {
					it.remove();
				} else {
					_sInfos.add(sInfo);
				}
			}
			size = _sInfos.size();
			if (size == 0)
				return null;
			// For example, with ads [A, B, C]: no last value or an unknown one gives A, last B
			// gives C, and last C clears the stored value and gives A.
			if (TextUtils.isEmpty(getLastScreened())) {
				screenAdInfo = _sInfos.get(0);
			} else {
				int temp = -1;
				for (int i = 0; i < size; i++) {
					if (getLastScreened().equals(_sInfos.get(i).packageName)) {
						temp = i;
						break;
					}
				}
				if (temp != -1) {
					if (temp == size - 1) {
						setLastScreened(null);
						screenAdInfo = _sInfos.get(0);
					} else {
						screenAdInfo = _sInfos.get(temp + 1);
					}
				} else
					screenAdInfo = _sInfos.get(0);
			}
		}
		return screenAdInfo;
	}
	/**
	 * Same loading rules as getPushAdInfos, but reading the file "screenAd.json" and building
	 * ScreenAdInfo entries.
	 */
	public List<ScreenAdInfo> getScreenAdInfos() {
		List<ScreenAdInfo> ret = new ArrayList<ScreenAdInfo>();
		FileInputStream mFileInputStream = null;
		try {
			mFileInputStream = appContext.openFileInput("screenAd.json");
			String jsonStr = Tools
					.toString(mFileInputStream);
			if (mFileInputStream != null)
				try {
					mFileInputStream.close();
				} catch (IOException e) {
				}
			if (!TextUtils.isEmpty(jsonStr)) {
				try {
					
					/*创建JSON对象*/  
					JSONArray jsonArray=new JSONArray(jsonStr);
					int size = jsonArray.length();
					for(int i=0;i<size;i++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						ScreenAdInfo screenAdInfo = ScreenAdInfo.create(jsonObject);
						if (screenAdInfo != null) {
							ret.add(screenAdInfo);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Called once MFService has the image ready. It shows the ad only if a request from
	 * getScreenAd is still pending and the requesting activity is still alive.
	 */
	public void showScreenDlg(final Bitmap bitmap,final ScreenAdInfo screenAdInfo)
	{
		// Clearing the flag first ensures that one request leads to at most one dialog.
		if(!isNeedShow)return;
		isNeedShow=false;
		
		// The activity may have been collected since getScreenAd; in that case the ad is dropped
		// silently.
		final Activity activity=appActivity.get();
		if(activity==null)return;
		// Recording this ad before calling getScreenAdInfo makes that call return the next ad in
		// rotation, whose logo is then preloaded for next time.
		setLastScreened(screenAdInfo.packageName);
		if(getScreenAdInfo()!=null)this.mImageManager.loadImage(getScreenAdInfo().logo, 0, null);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				screenDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				// Layout and view ids are looked up by name in the host app, which must ship
				// my_screen_dialog_layout with the views screenImage and dismiss.
				int resID = activity.getResources().getIdentifier("my_screen_dialog_layout", "layout", activity.getPackageName());
				screenDialog.setContentView(resID);
				resID = activity.getResources().getIdentifier("screenImage", "id", activity.getPackageName());
				ImageView imageView = (ImageView) screenDialog.findViewById(resID);
				imageView.setImageBitmap(bitmap);
				imageView.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {
		        		if(screenDialog.isShowing())screenDialog.dismiss();
		        		screenDialog=null;
		        		download(activity, screenAdInfo);
					}
				});
				resID = activity.getResources().getIdentifier("dismiss", "id", activity.getPackageName());
				// The close button starts hidden and is revealed by vHandler after 1000 ms, so the
				// ad cannot be dismissed with that button during the first second.
				dissmissImageView = (ImageView) screenDialog.findViewById(resID);
				dissmissImageView.setVisibility(View.INVISIBLE);
				Message msgMessage=new Message();
				msgMessage.what=show;
				vHandler.sendMessageDelayed(msgMessage, 1*1000);
				dissmissImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismissScreenDlg();
					}
				});
				// Back-key cancels are allowed. Every way of closing runs the dismiss listener,
				// which clears the pending flag.
				screenDialog.setCancelable(true);
				screenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						isNeedShow = false;
					}
				});
				try {
					screenDialog.show();
				} catch (Exception e) {
					Logger.e(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Safe to call with no dialog. It also cancels a pending request, so a later showScreenDlg
	 * will do nothing.
	 */
	public void dismissScreenDlg() {
		// 之前判定需要展示，之后判定不需要
		isNeedShow = false;
		if (screenDialog != null && screenDialog.isShowing())
			screenDialog.dismiss();
	}
	/**
	 * Downloads go to a "download" folder on external storage when it is mounted, and otherwise to
	 * the activity's cache directory.
	 */
	void download(Activity activity,ScreenAdInfo screenAdInfo) {
		DownloadParams downloadParams;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			downloadParams = new DownloadParams(screenAdInfo.adId,DownloadType.Screen, 0, screenAdInfo.link, screenAdInfo.title, screenAdInfo.packageName,new File(Environment.getExternalStorageDirectory(),"download"), screenAdInfo.point, screenAdInfo.message);
		} else 
		{
			downloadParams = new DownloadParams(screenAdInfo.adId,DownloadType.Screen, 0, screenAdInfo.link, screenAdInfo.title, screenAdInfo.packageName, activity.getCacheDir(), screenAdInfo.point, screenAdInfo.message);
		}
		DownloadManager.getInstanse(activity).download(activity, downloadParams, null);		
	}
	
	/**
	 * Uses the stored appContext's PackageManager. Only a NameNotFoundException counts as "not
	 * installed".
	 */
	public boolean isInstalled(Context mContext, String PACKAGE_NAME) {
        PackageInfo pi = null;
        try {
                pi = appContext.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
                return false;
        }
        if (pi != null) {
                return true;
        } else {
                return false;
        }
	}


	/**
	 * Posts an ad or download notification. Its content intent either opens MFActivity in download
	 * mode or views the link directly, depending on messageType.
	 */
	public void showNotify(NotifyMessage message) {

		NotificationManager mNM = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification mNotification = new Notification(message.icon, "",
				System.currentTimeMillis());
		// Auto-cancel removes the notification once it is tapped. Sound is added only when
		// message.voice is set.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		if (message.voice)
			mNotification.defaults = Notification.DEFAULT_SOUND;
		else
			mNotification.defaults = 0;
		mNotification.icon = message.icon;
		// 设置RemoteViews
		int layout = appContext.getResources().getIdentifier("my_notify",
				"layout", appContext.getPackageName());
		RemoteViews views = new RemoteViews(appContext.getPackageName(),
				layout);
		int icon = appContext.getResources().getIdentifier("icon", "id",
				appContext.getPackageName());
		int title = appContext.getResources().getIdentifier("title", "id",
				appContext.getPackageName());
		int text = appContext.getResources().getIdentifier("text", "id",
				appContext.getPackageName());

		// Missing resources are only logged. The ids stay 0 and the view calls below still run
		// with them.
		if (layout == 0 || icon == 0 || title == 0 || text == 0)
		{
			Logger.e(MFService.class, "can not find my_notify.xml");
		}
		if (message.logo != null) {
			views.setImageViewBitmap(icon, message.logo);
		} else {
			views.setImageViewResource(icon, message.icon);
		}
		views.setTextViewText(title, message.title);
		views.setTextViewText(text, message.message);

		// 指定内容意图
		Intent intent;
		// Type 0 starts MFActivity in download mode with the DownloadParams attached.
		// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from a non-activity
		// context.
		if (message.messageType == 0) {
			intent = new Intent(appContext, MFActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("mode", "download");

			DownloadParams downloadParams;

			String packageName;
			if(TextUtils.isEmpty(message.packageName))
			{
				packageName=appContext.getPackageName();
			}else
			{
				packageName = message.packageName;
			}
			// An empty packageName falls back to the host app's own package.
			downloadParams = new DownloadParams(0,DownloadType.Normal, 0, message.link, message.title, packageName, null, 0, "");
			intent.putExtra(DownloadParams.NAME, downloadParams);	
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.link));
		}
		// When no ticker text is given, the title is used as the ticker.
		if (TextUtils.isEmpty(message.tickerText)) {
			mNotification.tickerText = message.title;
		} else {
			mNotification.tickerText = message.tickerText;
		}
		mNotification.setLatestEventInfo(appContext, message.title, message.message,PendingIntent.getActivity(appContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		// The notify id is fixed, so every new notification replaces the previous one rather than
		// stacking.
		mNM.notify(android.R.id.copy, mNotification);
	}

	// 显示更新提示框
	public void showUpdateDialog(final Activity context) {

		// Runs on the UI thread so it can be called from the update callback's background thread.
		// It expects updateMsg to be already filled by a successful update check.
		context.runOnUiThread(new Runnable() {

			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("更新提示:" + updateMsg.softVer);
				builder.setMessage(updateMsg.memo);

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {

						Toast.makeText(context.getApplicationContext(), "下载更新包...", Toast.LENGTH_SHORT).show();
						DownloadParams downloadParams;
						// Same target rule as download: external "download" folder when mounted,
						// otherwise the app cache.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
						{
							downloadParams = new DownloadParams(0,DownloadType.Normal, 0, updateMsg.softUrl, "",context.getPackageName(), new File(Environment.getExternalStorageDirectory(),"download"), 0, null);
						} else 
						{
							downloadParams = new DownloadParams(0,DownloadType.Normal, 0, updateMsg.softUrl, "",context.getPackageName(), context.getCacheDir(), 0, null);
						}
						DownloadManager.getInstanse(context).download(context, downloadParams, null);

					}
				});
				try 
				{
					builder.show();
				} catch (Exception e) 
				{
					Logger.e(e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * A null ad is ignored. Otherwise the app is downloaded through the application context, so no
	 * activity is needed.
	 */
	public void onClickAd(AdInfo adInfo) {
		if (adInfo != null) {
			DownloadParams downloadParams ;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				downloadParams = new DownloadParams(adInfo.adId, DownloadType.Custom, 0,adInfo.link, adInfo.title, adInfo.packageName, new File(Environment.getExternalStorageDirectory(),"download"), adInfo.point,null);
			} else 
			{
				downloadParams = new DownloadParams(adInfo.adId, DownloadType.Custom, 0,adInfo.link, adInfo.title, adInfo.packageName, appContext.getCacheDir(), adInfo.point,null);
			}
			DownloadManager.getInstanse(appContext).download(appContext, downloadParams, null);

		}
	}

	/**
	 * Returns the cached offer ads from the private file offers.json, or null when the file is
	 * missing, empty or holds no ads. This differs from getAdInfos, which returns an empty list.
	 */
	public List<AdInfo> getAppOfferAdInfos() {
		try
		{
			InputStream mInputStream= new FileInputStream(appContext.getFileStreamPath("offers.json"));
			String result = Tools.toString(mInputStream);
			mInputStream.close();
			if(!TextUtils.isEmpty(result))
			{
				AdMsg adMsg = new AdMsg();
				adMsg.parserJSON(result);
				
				if(adMsg.mAdInfos!=null&&adMsg.mAdInfos.size()>0)
				{
					return adMsg.mAdInfos;
				}
			}
		} catch (FileNotFoundException e) 
		{
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Refreshes the offer ads in the background by downloading into a temporary file. offers.json
	 * is replaced only when the new data parses into at least one ad, so a bad response keeps the
	 * old offers.
	 */
	public void updateAppOffer() {
		new AsyncTask<Void, Integer, Boolean>()
		{

			@Override
			protected Boolean doInBackground(Void... params) {
				// Without an ads id or a connection, nothing is fetched and the task ends with
				// false.
				if (TextUtils.isEmpty(Tools.getADS_ID(appContext))) 
				{
					Logger.e("no <meta-data android:value=\"XX\" android:name=\"WABAO_ADS_ID\"></meta-data> in AndroidManifest.xml");
					return false;
				}
				if (!Tools.isConnect(appContext)) 
				{
					return false;
				}
				// Request type "1" selects offers, and the current offer version is sent so the
				// server can compare.
				String url = String
						.format(URLHelper.getInstance(appContext).AD_URL, Tools.getADS_ID(appContext), "1", AppConnect
								.getInstance(appContext).getAdManager(appContext).getOfferVersion(), Tools.getAPP_ID(appContext));
				HttpEntity mHttpEntity = Tools.connectToURLRandom(appContext, url + "&sdk_version=" + AppConnect.VERSION);

				// The response is first copied in 1 KB chunks to temp.json in the cache directory,
				// and the finally block closes both streams even when copying fails.
				if (mHttpEntity != null) {
					// 读取网络写入本地
					File mTempFile = new File(appContext.getCacheDir(), "temp.json");
					FileOutputStream mFileOutputStream;
					try {
						mFileOutputStream = new FileOutputStream(mTempFile);
						InputStream mInputStream = mHttpEntity.getContent();
						byte[] buffer = new byte[1024];
						int ret = -1;
						try {
							while ((ret = mInputStream.read(buffer, 0, buffer.length)) != -1) {
								mFileOutputStream.write(buffer, 0, ret);
							}
							mFileOutputStream.flush();
						} finally {
							mFileOutputStream.close();
							mInputStream.close();
						}
						// The saved file is read back and parsed; only a non-empty ad list leads
						// to the move below.
						mInputStream = new FileInputStream(mTempFile);
						String jsonStr = Tools.toString(mInputStream);
						mInputStream.close();
						if (!TextUtils.isEmpty(jsonStr))
						{
							Logger.d("offer ad:" + jsonStr);
							AdMsg adMsg = new AdMsg();
							adMsg.parserJSON(jsonStr);
							if(!adMsg.ok&&isTest())Toast.makeText(appContext, "解析数据出错", Toast.LENGTH_LONG).show();
							if (adMsg.mAdInfos != null && adMsg.mAdInfos.size() > 0) {
								Logger.d("offer ad updated adVer:" + adMsg.adVerion
										+ " adVer2:" + adMsg.adVerion2
										+ " size:" + adMsg.mAdInfos.size());
								// The offer version is stored only after the move succeeds, so the
								// version always matches the file that is on disk.
								if (Tools.moveTo(
										appContext.getFileStreamPath("offers.json"),
										mTempFile)) {

									AppConnect.getInstance(appContext)
											.getAdManager(appContext).setOfferVersion(
													adMsg.adVerion2);
									return true;
								}
							}
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 

				}
				// Every failure path, including caught exceptions, ends here with false.
				return false;
			}


		}.execute();
	}

}
