/*
 * Parses a JSON reply holding two ad version numbers and an ad list, building one AdInfo per entry
 * of "adContent"; ok reports whether the whole reply was read.
 */
package com.torlarex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMsg {
	public int adVerion;
	public int adVerion2;
	public List<AdInfo> mAdInfos;
	public boolean ok = false;

	public AdMsg(int version) {
		this.adVerion = version;
		mAdInfos = new ArrayList<AdInfo>(4);
	}

	public AdMsg() {
		this(0);
	}

	/**
	 * 解析广告JSON数据
	 * 
	 * @param data
	 */
	public void parserJSON(String data) {

		// ok turns true only after every entry parsed, so a bad entry leaves it false while
		// earlier entries stay in mAdInfos.
		ok = false;
		
		try {
			JSONObject jsonObject = new JSONObject(data);

			JSONObject adVers = jsonObject.getJSONObject("adVer");
			
			adVerion = adVers.getInt("adVer");
			adVerion2 = adVers.getInt("adVer2");

			JSONArray jsonArray = jsonObject.getJSONArray("adContent");
			int count = jsonArray.length();
			// mAdInfos is never cleared here, so parsing twice appends to the same list.
			for (int i = 0; i < count; i++) {

				JSONObject adContent = jsonArray.getJSONObject(i);

				AdInfo adInfo = new AdInfo();
				adInfo.adId = Integer.parseInt(adContent.getString("adId"));
				adInfo.logo = adContent.getString("logo");
				adInfo.caption = adContent.getString("caption");
				adInfo.title = adContent.getString("title");
				adInfo.link = adContent.getString("link");
				adInfo.memo = adContent.getString("memo");
				adInfo.point = adContent.getInt("point");

				// A missing netType keeps AdInfo's default.
				if (adContent.has("netType")) {
					adInfo.netType = adContent.getInt("netType");
				}
				adInfo.packageName = adContent.getString("appPackage");
				adInfo.message = adContent.getString("message");
				// For example, packageName "a.b" gives "a.b.apk".
				adInfo.fileName = adInfo.packageName + ".apk";
				mAdInfos.add(adInfo);
			}
			ok = true;
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

	}
}
