/*
 * Parses screen ads, and through read the fields every AdInfo shares: a missing required key
 * aborts, while optional keys fall back to empty text or 0.
 */
package com.torlarex;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen ad of screenAd.json: an ad whose logo is the image the dialog shows.
 */
public class ScreenAdInfo extends AdInfo {
	private static final long serialVersionUID = 1L;

	/** The ad, or null when the object lacks a field that it needs, its image among them. */
	public static ScreenAdInfo create(JSONObject json) {
		ScreenAdInfo ad = new ScreenAdInfo();
		return read(ad, json) && !TextUtils.isEmpty(ad.logo) ? ad : null;
	}

	/** Fills an ad from the keys AdMsg reads; false when adId, title, link or appPackage is missing. */
	static boolean read(AdInfo ad, JSONObject json) {
		try {
			ad.adId = json.getInt("adId");
			ad.title = json.getString("title");
			ad.link = json.getString("link");
			ad.packageName = json.getString("appPackage");
		} catch (JSONException e) {
			// Fields set before the missing key stay on ad, but create throws such an ad away.
			Logger.e(e.getMessage());
			return false;
		}
		ad.memo = json.optString("memo");
		ad.logo = json.optString("logo");
		ad.caption = json.optString("caption");
		ad.point = json.optInt("point");
		// An absent key keeps whatever default the ad already holds.
		ad.netType = json.optInt("netType", ad.netType);
		ad.message = json.optString("message");
		// For example, appPackage "com.example.tool" gives "com.example.tool.apk".
		ad.fileName = ad.packageName + ".apk";
		return true;
	}
}
