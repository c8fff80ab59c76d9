/*
 * A lazily created singleton holds the server addresses. The constructor builds them all once from
 * one base URL, and they never change after that.
 */
package com.torlarex;

import android.content.Context;
import android.text.TextUtils;

/**
 * The ad server's addresses. The host comes from the manifest's MAIN_ADS_HOST meta-data, and is
 * AppConnect.BASE_HOST when that is absent; each address ends where its callers append values.
 */
public final class URLHelper {
	private static URLHelper instance;

	/** + APP_ID + "&sid=" + channel */
	public final String usereg;
	/** format of ADS_ID, type (0 banner, 1 offer wall), version, APP_ID */
	public final String AD_URL;
	/** + APP_ID + "&clientId=..&sid=..&type=..&count=.." */
	public final String push_down_test;
	/** + ADS_ID + "&sdk_version=.." */
	public final String push_list;
	public final String screen_ad_list;
	public final String sms_ad_list;
	/** + adId */
	public final String push_count_url;
	public final String screen_count_url;
	public final String other_count_url;

	private URLHelper(Context context) {
		String host = Tools.getMetaData(context, "MAIN_ADS_HOST");
		String base = "http://" + (TextUtils.isEmpty(host) ? AppConnect.BASE_HOST : host) + "/";
		usereg = base + "update?appId=";
		// String.format(AD_URL, "ads1", 1, -1, "lastbld1") gives
		// ...ad?adsId=ads1&type=1&ver=-1&appId=lastbld1.
		AD_URL = base + "ad?adsId=%s&type=%s&ver=%s&appId=%s";
		push_down_test = base + "count?appId=";
		push_list = base + "push?adsId=";
		screen_ad_list = base + "screen?adsId=";
		sms_ad_list = base + "sms?adsId=";
		push_count_url = base + "install/push?adId=";
		screen_count_url = base + "install/screen?adId=";
		other_count_url = base + "install/other?adId=";
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; holding the application
	 * context keeps no activity alive.
	 */
	public static synchronized URLHelper getInstance(Context context) {
		if (instance == null)
			instance = new URLHelper(context.getApplicationContext());
		return instance;
	}
}
