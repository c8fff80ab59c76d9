package com.torlarex;

/**
 * 更新信息
 */
public class UpdateMsg {
	/**
	 * 版本号
	 */
	public int verId;
	/**
	 * 版本名称
	 */
	public String softVer;
	/**
	 * 更新信息
	 */
	public String memo;
	/**
	 * 更新地址
	 */
	public String softUrl;
	/**
	 * 广告版本
	 */
	public int adVer;
	/**
	 * 信息广告版本
	 */
	public int smsAdVer;
	/**
	 * 推送版本
	 */
	public int pushVer;
	/**
	 * 屏幕广告版本
	 */
	public int screenAdVer;
}
