/*
 * Handles SMS ads in three steps. updateSMSAd fetches the list and saves it to a private file.
 * getSMSAd schedules MFService in its SMS mode through AlarmManager. pushSMSAd, run by that
 * service, reads the saved list and posts one notification. The preferences also hold the last
 * scheduling time and one shown flag per package.
 */
package com.torlarex.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torlarex.AppConnect;
import com.torlarex.Logger;
import com.torlarex.MFService;
import com.torlarex.NotifyMessage;
import com.torlarex.PushAdInfo;
import com.torlarex.Tools;
import com.torlarex.URLHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * SMS ads: their list in sms.json, their switch and version in the "Config" preferences, and
 * their notifications, one app at a time.
 */
public class SMSAdManager {
	private static final String SMS_JSON = "sms.json";
	private final Context context;
	private final SharedPreferences preferences;

	public SMSAdManager(Context context) {
		this.context = context.getApplicationContext();
		preferences = context.getSharedPreferences(AppConnect.AD_CONFIG, Context.MODE_PRIVATE);
	}

	public void setSMSAdEnable(boolean enable) {
		preferences.edit().putBoolean("smsAdEnable", enable).commit();
	}

	boolean isSMSAdEnable() {
		// With no stored switch, the ads are on only when the MAIN_ADS_CHANNLE meta-data is empty
		// or absent; setSMSAdEnable overrides that.
		return preferences.getBoolean("smsAdEnable", TextUtils.isEmpty(Tools.getADS_CHANNEL(context)));
	}

	public int getSMSAdVer() {
		return preferences.getInt("smsAdVer", 0);
	}

	public void setSMSAdVer(int ver) {
		preferences.edit().putInt("smsAdVer", ver).commit();
	}

	/** Fetches the list; it is stored only when every entry parses. False when disabled or on failure. */
	public boolean updateSMSAd() {
		if (!isSMSAdEnable())
			return false;
		HttpEntity entity = Tools.connectToURLRandom(context, URLHelper.getInstance(context).sms_ad_list
				+ Tools.getADS_ID(context) + "&sdk_version=" + AppConnect.VERSION);
		if (entity == null)
			return false;
		try {
			String response = EntityUtils.toString(entity);
			Logger.d("updateSMSAd:" + response);
			JSONArray data = new JSONArray(response);
			// One bad entry rejects the whole response and leaves the previous sms.json untouched;
			// an empty array passes and replaces it with an empty list.
			for (int i = 0; i < data.length(); i++) {
				if (PushAdInfo.create(data.getJSONObject(i)) == null)
					return false;
			}
			FileOutputStream out = context.openFileOutput(SMS_JSON, Context.MODE_PRIVATE);
			out.write(response.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (IOException e) {
			Logger.e(e.getMessage());
		} catch (JSONException e) {
			Logger.e(e.getMessage());
		}
		return false;
	}

	/** Schedules MFService's SMS mode after the delay, once the interval since the last one has passed. */
	public void getSMSAd(long interval, long delay) {
		long now = System.currentTimeMillis();
		// With an interval of 3600000 ms and a last run 1800000 ms ago, the call returns here; the
		// very first call compares with 0 and passes.
		if (now - preferences.getLong("lastSMSAdTime", 0) < interval)
			return;
		// The time is stored when scheduling, not when the ad shows, so the interval counts from
		// this call.
		preferences.edit().putLong("lastSMSAdTime", now).commit();
		Intent intent = new Intent(context, MFService.class);
		intent.putExtra("mode", MFService.MODE_PUSH_SMSAD);
		// The fixed request code with FLAG_CANCEL_CURRENT replaces a pending alarm instead of
		// adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(context, MFService.MODE_PUSH_SMSAD, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake a sleeping device; the alarm fires at the next wake.
		am.set(AlarmManager.RTC, now + delay, pendingIntent);
	}

	/** Notifies the first stored ad whose app is not installed and that was not shown before. */
	public void pushSMSAd() {
		AppConnect appConnect = AppConnect.getInstance(context);
		try {
			FileInputStream in = context.openFileInput(SMS_JSON);
			JSONArray data = new JSONArray(Tools.toString(in));
			in.close();
			for (int i = 0; i < data.length(); i++) {
				PushAdInfo ad = PushAdInfo.create(data.getJSONObject(i));
				// Skipped: entries that fail to parse, apps already installed, and packages
				// already notified.
				if (ad == null || appConnect.isInstalled(context, ad.packageName)
						|| preferences.getBoolean("sms_" + ad.packageName, false))
					continue;
				NotifyMessage message = new NotifyMessage();
				message.icon = android.R.drawable.sym_action_chat;
				message.title = ad.title;
				message.message = ad.memo;
				message.packageName = ad.packageName;
				message.link = ad.link;
				message.messageType = ad.pushType;
				message.voice = ad.voice;
				appConnect.showNotify(message);
				Logger.d("sms Id:" + ad.adId);
				// Nothing here clears the flag, so each package is notified at most once.
				preferences.edit().putBoolean("sms_" + ad.packageName, true).commit();
				// Only the first eligible ad is shown per call.
				return;
			}
			Logger.w("no sms ad");
		} catch (FileNotFoundException e) {
			// Thrown when no list has been saved yet.
			Logger.w("no sms ad list");
		} catch (IOException e) {
			Logger.e(e.getMessage());
		} catch (JSONException e) {
			Logger.e(e.getMessage());
		}
	}
}
