/*
 * Runs ad background work one intent at a time on an IntentService worker thread, with the "mode"
 * extra (default MODE_PUSHAD) choosing the task. Push mode reports a cached count, which returns
 * server push settings and a version. It refreshes the push list when that version is newer, then
 * posts one push ad as a notification. The update modes download a JSON list, validate every
 * entry, and write it to a private file before storing the version. Only after that write is the
 * version saved, so a failed update is retried. Screen mode shows a dialog at once when the logo
 * bitmap is cached; otherwise it loads the logo and shows the dialog from onImageLoaded. Shared
 * settings and counters live in the AppConnect singleton.
 */
package com.torlarex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.torlarex.app.DownloadParams;
import com.torlarex.app.DownloadType;
import com.torlarex.app.MFActivity;
import com.torlarex.sms.SMSAdManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFService extends IntentService implements ImageDownloaderCallback {
	/**
	 * Extras read by MODE_COUNT; send() builds intents carrying them.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_COUNT = "count";	
	/**
	 * Values of the "mode" extra. MFReceiver sends MODE_PUSHAD through an alarm and
	 * MODE_INSTALLCOUNT after an install.
	 */
	public final static int MODE_PUSHAD = 0;			//获取推送推送列表
	public final static int MODE_LOADICON = 1;			//下载推送图标
	public final static int MODE_UPDATEPUSHAD = 2; 		//更新推送列表
	public final static int MODE_COUNT = 3;				//统计
	public final static int MODE_PUSH_SMSAD= 4;
	public final static int MODE_UPDATESMSAD=5;		    //更新短信广告
	public final static int MODE_INSTALLCOUNT=6;
	public final static int MODE_UPDATESCREENAD=7;		//更新弹窗广告
	public final static int MODE_SCREENAD=8;			//显示弹窗广告
	
	
	/**
	 * The worker thread is named after AppConnect; a no-argument constructor lets the system
	 * create the service.
	 */
	public MFService() {
		super(AppConnect.class.getName());
	}
	public MFService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can hand over a null intent when the service is restarted.
		if (intent == null) return ;
		int mode = intent.getIntExtra("mode", MODE_PUSHAD);
		Logger.d("onHandleIntent:"+mode);
		if (mode == MODE_PUSHAD) {
			int type = AppConnect.PUSH_AD;
			// Sends the cached unsent count plus this one; for example, 2 cached gives a report of
			// 3.
			int count = AppConnect.getInstance(getApplicationContext()).getCacheCount("type"+type);
			int nextVer = sendCount(type, count+1);
			// Refreshes only when the server version is higher than the stored one. A failed
			// report returns -1.
			if (AppConnect.getInstance(getApplicationContext()).getPushVer() < nextVer){
				boolean result = updatePushAd();
				if (result) AppConnect.getInstance(getApplicationContext()).setPushVer(nextVer);
			}
			//显示推送广告
			pushOneAd(getApplicationContext());
		}else if (mode == MODE_PUSH_SMSAD){
			SMSAdManager smsAd=AppConnect.getInstance(this).getSmsAdManager();
			smsAd.pushSMSAd();
		}else if (mode == MODE_LOADICON) {
			String url = intent.getStringExtra("url");
			String fileName = intent.getStringExtra("fileName");
			ImageManager imageManager = AppConnect.getInstance(getApplicationContext()).getImageManager();
			Bitmap bitmap = imageManager.getBitmap(url);
			// Downloads only when the image manager has no bitmap for this URL.
			if (bitmap == null) {			
				Tools.downloadFile(getApplicationContext(), url, imageManager.getCacheFileDirs(), fileName);
			}
		}else if (mode == MODE_UPDATEPUSHAD) {
			int pushVer = intent.getIntExtra("pushVer", 0);
			Logger.d("updatePushAd Ver:"+AppConnect.getInstance(getApplicationContext()).getPushVer()+"/"+pushVer);
			boolean result = updatePushAd();
			if (result) AppConnect.getInstance(getApplicationContext()).setPushVer(pushVer);
		}else if(mode==MODE_UPDATESMSAD){
			SMSAdManager smsAd=AppConnect.getInstance(this).getSmsAdManager();
			int pushVer = intent.getIntExtra("pushVer", 0);
			Logger.d("updateSMSAd Ver:"+smsAd.getSMSAdVer()+"/"+pushVer);
			boolean result = smsAd.updateSMSAd();
			if (result) smsAd.setSMSAdVer(pushVer);
		}else if(mode==MODE_UPDATESCREENAD){
			int pushVer = intent.getIntExtra("pushVer", 0);
			Logger.d("ScreenAd Ver:"+AppConnect.getInstance(getApplicationContext()).getScreenAdVer()+"/"+pushVer);
			boolean result = updateScreenAd();
			if (result) {
				AppConnect.getInstance(getApplicationContext()).setLastScreened(null);//清除弹窗广告状态
				AppConnect.getInstance(getApplicationContext()).setScreenAdVer(pushVer);//保存新版本号
			}
		}else if(mode==MODE_SCREENAD){
			//显示弹窗广告
			screenOneAd(getApplicationContext());
		}else if (mode == MODE_COUNT){
			// Missing extras give count 0, which makes sendCount return 0 without any request.
			sendCount(intent.getIntExtra(EXTRA_TYPE, 0), intent.getIntExtra(EXTRA_COUNT, 0));
		}else if (MODE_INSTALLCOUNT == mode) {
			int adId = intent.getIntExtra("adId", 0);
			int type = intent.getIntExtra("type", 0);
			String urlString = null;
			// The URL depends on the type: Push, Screen, or any other type except Normal. With
			// Normal or adId 0 the URL stays null and nothing is sent.
			if (adId > 0 && type == DownloadType.Push.getValue()) {
				urlString = URLHelper.getInstance(this).push_count_url + adId;
			} else if ( adId > 0 && type == DownloadType.Screen.getValue()) {
				urlString = URLHelper.getInstance(this).screen_count_url + adId;
			} else if ( adId > 0 && type != DownloadType.Push.getValue() && type != DownloadType.Screen.getValue()  && type != DownloadType.Normal.getValue()) {
				urlString = URLHelper.getInstance(this).other_count_url + adId;
			}
			if (!TextUtils.isEmpty(urlString)){						
				HttpEntity httpEntity = Tools.connectToURLRandom(getApplicationContext(), urlString);
				if (httpEntity != null) {
					try {
						// The body is read only to consume the response; its content is discarded.
						EntityUtils.toString(httpEntity);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	//上报统计次数并获取推送配置，返回服务器推送版本号
	protected int sendCount(int type,int count){
		// -1 means no usable response. With count 0 the method skips the network and returns 0.
		int nextVer = -1;		
		if (count != 0) {
			// The app id is appended straight after the base URL, with no separator.
			StringBuilder urlString=new StringBuilder(URLHelper.getInstance(this).push_down_test);
			urlString.append(Tools.getAPP_ID(this.getApplicationContext()));
			urlString.append("&clientId=").append(Tools.getADS_ID(this.getApplicationContext()));
			urlString.append("&sid=").append(Tools.getADS_CHANNEL(this.getApplicationContext()));
			urlString.append("&type=").append(type);
			urlString.append("&count=").append(count);
			
			HttpEntity httpEntity = Tools.connectToURLRandom(getApplicationContext(), urlString.toString());
			if (httpEntity != null) {
				try {
					String response = EntityUtils.toString(httpEntity);
					if (!TextUtils.isEmpty(response)) {
						JSONObject data = new JSONObject(response);
						// pushSwitch 0 means push is enabled. A missing key throws JSONException;
						// setters already applied keep their values, and nextVer may already be
						// set.
						nextVer = data.getInt("pushVer");  //服务器下一个更新版本
						boolean pushSwitch=data.getInt("pushSwitch")==0;//推送开关
						AppConnect.getInstance(getApplicationContext()).setPushEnable(pushSwitch);
						long pushDelay=data.getLong("pushDelay");//延迟启动推送
						AppConnect.getInstance(getApplicationContext()).setPushDelay(pushDelay);
						long pushInterval=data.getLong("pushInterval");//推送间隔
						AppConnect.getInstance(getApplicationContext()).setPushtInterval(pushInterval);
						int pushNum=data.getInt("pushNum");//推送数量
						AppConnect.getInstance(getApplicationContext()).setPushNum(pushNum);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Logger.e(MFService.class,e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Logger.e(MFService.class,e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.e(MFService.class,e.getMessage());
				}
			}
			// Example: a failed report of 3 caches 3, so the next push mode reports 4. Any valid
			// pushVer clears the cache.
			if (nextVer < 0){
				//缓存统计次数
				AppConnect.getInstance(getApplicationContext()).setCacheCount("type"+type, count);
			} else{
				//清除统计次数
				AppConnect.getInstance(getApplicationContext()).setCacheCount("type"+type, 0);
			}
		}
		return count != 0 ? nextVer : 0;
	}
	protected boolean updatePushAd() {		
		//获取推送列表
		if (!AppConnect.getInstance(getApplicationContext()).isPushEnable()){
			return false;
		}
		HttpEntity httpEntity = Tools.connectToURLRandom(getApplicationContext(),URLHelper.getInstance(this).push_list+Tools.getADS_ID(this.getApplicationContext())+"&sdk_version="+AppConnect.VERSION);
		if (httpEntity != null) {
			try {
				String response = EntityUtils.toString(httpEntity);
				if (!TextUtils.isEmpty(response)) {
					Logger.d("updatePush:"+response);
					try {
						JSONArray data=new JSONArray(response);
						int len=data.length();
						boolean isParseSuccess=true;
						// Each entry must pass PushAdInfo.create. The first null stops the loop
						// and leaves p.json untouched, so the previous list stays in use.
						for(int i=0;i<len;++i){	
							JSONObject jsonObject = data.getJSONObject(i);
							PushAdInfo pao=PushAdInfo.create(jsonObject);
							if (pao==null) {
								isParseSuccess=false;
								if (AppConnect.isTest()){
									Toast.makeText(getApplicationContext(), "解析推送数据出错Push", Toast.LENGTH_LONG).show();
								}
								break;
							}
						}
						if (isParseSuccess){
							// p.json is overwritten whole with the raw response text.
							File filePath=new File(getApplicationContext().getFilesDir(), "p.json");
							FileWriter fileWriter = new FileWriter(filePath);
							fileWriter.write(response);
							fileWriter.flush();
							fileWriter.close();
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		}
		return false;
	}
	
	void pushOneAd(Context context) {
		// Disabled push resets the last push time and shows nothing.
		if (!AppConnect.getInstance(context).isPushEnable()) {
			AppConnect.getInstance(context).resetLastPushTime();
			return ;
		}
		//显示推送广告
		PushAdInfo pushAdInfo=AppConnect.getInstance(context).getPushAdInfo();
		if (pushAdInfo==null) {
			Logger.w("no push ad");
			return ;
		}
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Random rand = new Random(System.currentTimeMillis());
		int icon_id = context.getResources().getIdentifier("my_push"+rand.nextInt(4), "drawable", context.getPackageName());
		icon_id=android.R.drawable.sym_action_email;
		if (icon_id == 0){
			Logger.e(MFService.class,"can not find my_push");
		}
		// A notification with time 0 and an empty ticker that is replaced below; FLAG_AUTO_CANCEL
		// removes it when tapped.
		Notification mNotification = new Notification(icon_id, "", 0L);
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		if (pushAdInfo.voice){
			mNotification.defaults = Notification.DEFAULT_SOUND;
		} else {
			mNotification.defaults = 0;
		}
		mNotification.icon = icon_id;
		
		// pushType 2 is kept. Any other type is set to 1 when either the ad's type or AppConnect's
		// open type is 1.
		if ( pushAdInfo.pushType == 2 )  {
			
		}else if ( pushAdInfo.pushType == 1 || AppConnect.getInstance(this).getOpenType()==1) {
			pushAdInfo.pushType = 1;
		}
		
		// Tapping opens MFActivity in download mode, with NEW_TASK because it starts from a
		// service context.
		Intent intent = new Intent(context, MFActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("mode", "download");
		DownloadParams downloadParam=new DownloadParams(pushAdInfo.adId,DownloadType.Push, 0, pushAdInfo.link, pushAdInfo.title, pushAdInfo.packageName, null, pushAdInfo.point, pushAdInfo.message);
		intent.putExtra(DownloadParams.NAME, downloadParam);

		mNotification.tickerText = pushAdInfo.title; 
        
		// Using adId as the request code gives each ad its own PendingIntent; FLAG_ONE_SHOT lets
		// it fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				pushAdInfo.adId, intent, PendingIntent.FLAG_ONE_SHOT);

		// Set the info for the views that show in the notification panel.
		mNotification.setLatestEventInfo(this, pushAdInfo.title, pushAdInfo.memo, contentIntent);	

		// adId doubles as the notification id, so pushing the same ad again replaces its earlier
		// notification.
		mNM.notify(pushAdInfo.adId, mNotification);
		Logger.d("push Id:"+pushAdInfo.adId);
		AppConnect.getInstance(getApplicationContext()).setPushed(pushAdInfo.packageName);
	}
	
	/**
	 * Queues a MODE_COUNT report on this service instead of sending it on the caller's thread.
	 */
	static void send(Context context,int type,int count) {
		Intent intent_service = new Intent(context, MFService.class);
		intent_service.putExtra("mode", MODE_COUNT);
		intent_service.putExtra(EXTRA_TYPE, type);
		intent_service.putExtra(EXTRA_COUNT, count);
		context.startService(intent_service);
	}
	protected boolean updateScreenAd() {		
		//获取弹窗广告列表
		if (!AppConnect.getInstance(getApplicationContext()).isScreenAdEnable()){
			return false;
		}
		HttpEntity httpEntity = Tools.connectToURLRandom(getApplicationContext(),URLHelper.getInstance(this).screen_ad_list+Tools.getADS_ID(this.getApplicationContext())+"&sdk_version="+AppConnect.VERSION);
		if (httpEntity != null) {
			try {
				String response = EntityUtils.toString(httpEntity);
				if (!TextUtils.isEmpty(response)) {
					Logger.d("updateScreenAd:"+response);
					try {
						JSONArray data=new JSONArray(response);
						int len=data.length();
						boolean isParseSuccess=true;
						// Each entry must pass ScreenAdInfo.create. A failure keeps the previous
						// screenAd.json.
						for(int i=0;i<len;++i){	
							JSONObject jsonObject = data.getJSONObject(i);
							ScreenAdInfo pao=ScreenAdInfo.create(jsonObject);
							if (pao==null) {
								isParseSuccess=false;
								if (AppConnect.isTest()){
									Toast.makeText(getApplicationContext(), "解析推送数据出错ScreenAd", Toast.LENGTH_LONG).show();
								}
								break;
							}
						}
						if (isParseSuccess){
							File filePath=new File(getApplicationContext().getFilesDir(), "screenAd.json");
							FileWriter fileWriter = new FileWriter(filePath);
							fileWriter.write(response);
							fileWriter.flush();
							fileWriter.close();
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.e(e.getMessage());
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Logger.e(e.getMessage());
			}
		}
		return false;
	}
	
	void screenOneAd(Context context) {
		// Unlike pushOneAd, a disabled screen ad leaves the push time untouched.
		if (!AppConnect.getInstance(context).isScreenAdEnable()) {
			return ;
		}
		//显示弹窗广告
		final ScreenAdInfo screenAdInfo=AppConnect.getInstance(context).getScreenAdInfo();
		if (screenAdInfo==null) {
			Logger.w("no screen ad");
			return ;
		}
		// An ad without a logo URL shows nothing.
		if (TextUtils.isEmpty(screenAdInfo.logo)) return ;
		Bitmap bitmap = AppConnect.getInstance(MFService.this).getImageManager().getBitmap(screenAdInfo.logo);
		if (bitmap != null) {
			AppConnect.getInstance(getApplicationContext()).showScreenDlg(bitmap,screenAdInfo);
			Logger.d("screen Id:"+screenAdInfo.adId);
		} else{
			// Tag 0 routes the loaded bitmap to the dialog branch of onImageLoaded.
			AppConnect.getInstance(MFService.this).getImageManager().loadImage(screenAdInfo.logo,0,this);
		}
		
	}

	
	@Override
	public void onImageLoaded(Bitmap imageBitmap, String imageUrl, int tag) {
		// Reads the current screen ad when the callback runs, instead of the one that started the
		// load; imageUrl is not compared.
		final ScreenAdInfo screenAdInfo=AppConnect.getInstance(this).getScreenAdInfo();
		if (screenAdInfo==null) {
			Logger.w("no screen ad");
			return ;
		}
		if (imageBitmap==null) {
			return ;
		}
		// Only tag 0, used by screenOneAd, shows the dialog; other tags are ignored.
		switch (tag) {
		case 0:
			AppConnect.getInstance(getApplicationContext()).showScreenDlg(imageBitmap,screenAdInfo);
			Logger.d("screen Id:"+screenAdInfo.adId);
			break;
		default:
			break;
		}
		
	}

}
