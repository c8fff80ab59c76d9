/*
 * Front end over AdHelper and the "Config" preferences that tracks three version numbers and
 * exposes the cached ad list and sign tasks. Replacing ads clears the cache table, inserts the new
 * list and then records the version; sign-task calls pass straight through to AdHelper, and
 * getAvailabilitySignTask filters their results.
 */
package com.torlarex;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类说明：广告管理类
 * 
 */
public class AdManager {
	private AdHelper mAdHelper;
	private SharedPreferences mSharedPreferences;
	/**
	 * Holds whichever version was last read or written by any getter or setter here, across all
	 * three keys.
	 */
	private int adVersion;

	public AdManager(Context mContext) {
		mSharedPreferences = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
		adVersion = mSharedPreferences.getInt("version", -1);
		adVersion = mSharedPreferences.getInt("versionOffer", -1);
		mAdHelper = new AdHelper(mContext);
	}

	public List<AdInfo> getAdInfos() {
		return mAdHelper.getAdInfos();
	}

	/**
	 * 
	 * 得到老版本号
	 */
	public int getVersion() {
		// -1 when no version was saved yet or after AdHelper.onUpgrade reset it.
		adVersion = mSharedPreferences.getInt("version", -1);
		return adVersion;
	}

	/**
	 * 得到积分墙新版本号
	 */
	public int getOfferVersion() {
		adVersion = mSharedPreferences.getInt("versionOffer", -1);
		return adVersion;
	}

	public int getRecommendVersion() {
		adVersion = mSharedPreferences.getInt("versionRecommend", -1);
		return adVersion;
	}

	/**
	 * 更新并且保存广告信息
	 * 
	 * @param version
	 *            新的版本号
	 * @param adInfos
	 *            广告数据
	 */
	public void updateAdInfos(int version, List<AdInfo> adInfos) {

		// Clearing first means the cache ends up holding only the new list, and the version is
		// saved only after both steps ran.
		mAdHelper.deleteAll();
		mAdHelper.insert(adInfos);
		setVersion(version);
	}

	/**
	 * 更新保存老版本号
	 * 
	 * @param version
	 *            新的版本号
	 */
	private void setVersion(int version) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("version", version);
		editor.commit();
		adVersion = version;
	}
	
	/**
	 * 更新保存积分新版本号
	 * 
	 * @param version
	 *            新的版本号
	 */
	public void setOfferVersion(int version) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("versionOffer", version);
		editor.commit();
		adVersion = version;
	}
	
	/**
	 * 更新保存推荐新版本号
	 * 
	 * @param version
	 *            新的版本号
	 */
	public void setRecommendrVersion(int version) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt("versionRecommend", version);
		editor.commit();
		adVersion = version;
	}
	public int addOrUpdateSignTask(SignTask signTask){
		return mAdHelper.addOrUpdateSignTask(signTask);		
	}
	public int deleteSignTask(String pkgName){
		return mAdHelper.deleteSignTask(pkgName);
	}
	// Sign tasks signed fewer than 3 times and last signed less than 2 days ago
	public List<SignTask> getAvailabilitySignTask(){
	   List<SignTask> signTasks=new ArrayList<SignTask>();
		Date now=new Date(System.currentTimeMillis());
		for(SignTask signTask:mAdHelper.getSignTasks()){
			// Example: a task with signCount 2 and a Tools.getDates result of 1 is kept; one with
			// signCount 3 is dropped without computing days.
			if(signTask.signCount<3){
			  int days=Tools.getDates(now, signTask.lastSignDate);
			  if(days<2){signTasks.add(signTask);}
			}		
		}
		
		return signTasks;	
		
	}
}
