/*
 * Reacts to app broadcasts for an ad and points system. A custom tip action shows a toast only
 * while the named package is in front, then returns. A package install reads and resets the
 * per-package download record in the "Config" preferences. If the install falls within two minutes
 * of the recorded time, it launches the app, queues an install count, awards points and tidies the
 * cached APK. A full package removal deletes the package's sign task. Every other action ends by
 * scheduling the push-ad mode of MFService through AlarmManager, throttled by the push interval
 * that AppConnect holds.
 */
package com.torlarex;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.torlarex.app.DownloadType;
import com.torlarex.app.PointHelper;

import java.io.File;
import java.sql.Date;
import java.util.List;

public class MFReceiver extends BroadcastReceiver {
	/**
	 * Matched in onReceive, and also used as the bare action of the delayed tip broadcast built
	 * below, so that broadcast comes back to this receiver's tip branch.
	 */
	public final static String ACTION_SHOW_TIP="com.android.ACTION_TIP";
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(MFReceiver.class, "onReceive:"+intent.getAction());
		if(MFReceiver.ACTION_SHOW_TIP.equals(intent.getAction())){
			String pkgName=intent.getStringExtra("pkgName");
			String tips=intent.getStringExtra("tips");
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the single top task is checked, so the toast appears only if pkgName's activity
			// is in front. The return below also skips the push scheduling at the end.
			List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
			for(RunningTaskInfo runningTaskInfo : runningTaskInfos) {
				if (runningTaskInfo.topActivity.getPackageName().equals(pkgName)){
					Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
				}
			}
			return ;
		}
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			SharedPreferences applist=context.getSharedPreferences("applist_"+context.getPackageName(),Context.MODE_PRIVATE);
			String packageName=intent.getData().getEncodedSchemeSpecificPart();
			Editor edit=applist.edit();
			edit.putBoolean(packageName, true);
			edit.commit();
			SharedPreferences config = context.getSharedPreferences("Config",
					Context.MODE_PRIVATE);
			// Keys are the package name plus a suffix. With no recorded download the defaults
			// apply: id 0, Normal type, time 0, zero points and notification id, and the file name
			// packageName.apk.
			int adId = config.getInt(packageName + "_id", 0);
			int type = config.getInt(packageName + "_type", DownloadType.Normal.getValue());
			long t = config.getLong(packageName + "_t", 0);
			int point = config.getInt(packageName + "_p", 0);
			int notificationID = config.getInt(packageName + "_n", 0);
			String f = config.getString(packageName + "_f", packageName + ".apk");
			String message = config.getString(packageName + "_m", "");
			// The record is cleared right after reading. A second install of the same package then
			// finds t = 0, and elapse equals the whole current epoch time, so the two-minute
			// window fails.
			Editor edit_config = config.edit();
			edit_config.putInt(packageName + "_id", 0);
			edit_config.putInt(packageName + "_type", 0);
			edit_config.putLong(packageName + "_t", 0);
			edit_config.putInt(packageName + "_p", 0);
			edit_config.putInt(packageName + "_n", 0);
			edit_config.putString(packageName + "_f", packageName + ".apk");
			edit_config.putString(packageName + "_m", message);
			edit_config.commit();
			
			long curr=System.currentTimeMillis();
			long elapse=curr - t;			
			Logger.d(context.getPackageName() + " "+intent.getAction() + ":"
					+ packageName + " time:" + elapse+" points:"+point
					+" notificationID:"+notificationID+" message:"+message + " id"+adId + " type:"+type);
			// Example: a time recorded 90,000 ms before the install gives elapse 90,000 < 120,000,
			// so the steps below run. The check elapse > 0 rejects times recorded in the future.
			if ( elapse > 0 && elapse<120*1000){
				Tools.tryLaunchActivity(context, packageName);	
				//发送下载和安装统计
				if (adId > 0 && type != DownloadType.Normal.getValue()){
					Intent intent_count = new Intent(context, MFService.class);
					intent_count.putExtra("mode", MFService.MODE_INSTALLCOUNT);
					intent_count.putExtra("adId", adId);
					intent_count.putExtra("type", type);
					context.startService(intent_count);
				}
					
				if (point>0) {
					//标记下载过的app
					SignTask signTask=new SignTask();
					signTask.pkgName=packageName;
					signTask.installDate=new Date(System.currentTimeMillis());
					signTask.lastSignDate=new Date(System.currentTimeMillis());
					signTask.signCount=0;
					AppConnect.getInstance(context).getAdManager(context).addOrUpdateSignTask(signTask);
					// An empty message gives a short toast. Otherwise a system-alert dialog is
					// shown, and an alarm fires ACTION_SHOW_TIP 60 s later, which toasts only if
					// the installed app is then in front.
					if (TextUtils.isEmpty(message)) {
						Toast.makeText(context, "获得"+point+"积分", Toast.LENGTH_SHORT).show();
					} else {						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
				        builder.setMessage("隔天签到也有送积分哦！"+message);				       
				        builder.setPositiveButton("确定", null);
				        AlertDialog dlg =  builder.create();
				        dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				        dlg.show();
						AlarmManager settingsAlarm= (AlarmManager)  context.getSystemService(android.content.Context.ALARM_SERVICE); 
						Intent intent_tip = new Intent(ACTION_SHOW_TIP);
						intent_tip.putExtra("pkgName", packageName);
						intent_tip.putExtra("tips", "获得"+point+"积分");
						// Request code 0 with FLAG_CANCEL_CURRENT means a newer tip replaces any
						// pending one, even one for another package.
						PendingIntent intent_tips = PendingIntent.getBroadcast(context, 0, intent_tip, PendingIntent.FLAG_CANCEL_CURRENT);   		
						settingsAlarm.set(AlarmManager.RTC, 60*1000+curr, intent_tips); 
					}	
					PointHelper.getInstanse(context).awardPoints("appOffer",point, null);
				}
				//删除无用文件
				if (!haveSDCard()){
					File file = new File(context.getCacheDir(), f);
					if (file != null) file.delete();
				}
			}
			
			NotificationManager mNM = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Runs for every install, inside the window or not. With no record this cancels
			// notification id 0.
			mNM.cancel(notificationID);
		}else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){
			// Updating an app sends a removal with EXTRA_REPLACING true; those are ignored so the
			// sign task survives the update.
			boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (!isReplace){			
				String packageName=intent.getData().getEncodedSchemeSpecificPart();
				AppConnect.getInstance(context).getAdManager(context).deleteSignTask(packageName);
			}
		}
		
		// Reached by every action except the tip. A push is scheduled only once at least
		// pushInterval ms have passed since the last push time.
		long curr = System.currentTimeMillis();
		long elapse = curr-AppConnect.getInstance(context).lastPushTime();
		long pushInterval=AppConnect.getInstance(context).getPushInterval();
		long delayTime=AppConnect.getInstance(context).getPushDelay();
		Logger.d("push trigger:"+intent.getAction()+" "+curr+" "+pushInterval+" "+delayTime);
		if (elapse>=pushInterval) {
			// The last push time is stored before scheduling, so further broadcasts within the
			// interval schedule nothing.
			AppConnect.getInstance(context).setLastPushTime(curr);
			AlarmManager settingsAlarm= (AlarmManager)  context.getSystemService(android.content.Context.ALARM_SERVICE); 
			Intent intent_push=new Intent(context, MFService.class);
			intent_push.putExtra("mode", MFService.MODE_PUSHAD);
			// Actions other than connectivity change and package added report trigger 0.
			int pushTrigger=0;
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
				pushTrigger=AppConnect.CONNECTIVITY_CHANGE_PUSH_TRIGGER;
			}else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
				pushTrigger=AppConnect.PACKAGE_ADDED_PUSH_TRIGGER;
			}
			intent_push.putExtra(AppConnect.EXTRA_PUSH_TRIGGER, pushTrigger);
			// Request code 0 with FLAG_CANCEL_CURRENT makes a new push alarm replace any earlier
			// pending one.
			PendingIntent op_push = PendingIntent.getService(context, 0, intent_push, PendingIntent.FLAG_CANCEL_CURRENT); 		
			settingsAlarm.set(AlarmManager.RTC, curr + delayTime, op_push); 
		}
	}
	/**
	 * True only for MEDIA_MOUNTED, so storage mounted read-only counts as absent.
	 */
	private static boolean haveSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    } 
}
