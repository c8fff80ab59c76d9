/*
 * Parses a push entry with the same required keys as a screen ad but no logo requirement; an
 * absent voice reads as false and an absent pushType as 0.
 */
package com.torlarex;

import org.json.JSONObject;

/**
 * A push ad of p.json: an ad plus its notification's sound and open type.
 */
public class PushAdInfo extends AdInfo {
	private static final long serialVersionUID = 1L;
	public boolean voice;
	public int pushType;

	/** The ad, or null when the object lacks a field that it needs. */
	public static PushAdInfo create(JSONObject json) {
		PushAdInfo ad = new PushAdInfo();
		if (!ScreenAdInfo.read(ad, json))
			return null;
		ad.voice = json.optBoolean("voice");
		ad.pushType = json.optInt("pushType");
		return ad;
	}
}
