/*
 * One ad entry, filled by AdMsg.parserJSON and stored to or read from AdHelper's cache table;
 * fileName and message are not stored there.
 */
package com.torlarex;

import java.io.Serializable;

public class AdInfo implements Serializable {

	private static final long serialVersionUID = -3048025757923715813L;
	public int adId;
	/*
	 * 包名
	 */
	public String packageName;
	/*
	 * 标题
	 */
	public String title;
	/*
	 * 连接
	 */
	public String link;
	/*
	 * 说明
	 */
	public String memo;
	/*
	 * logo
	 */
	public String logo;
	public String caption;
	/*
	 * 积分
	 */
	public Integer point = 0;

	/**
	 * Kept as is when the parsed JSON has no netType.
	 */
	public int netType = 111;
	public String fileName;
	public String message;

	@Override
	public String toString() {
		return "AdInfo [packageName=" + packageName + ", title=" + title
				+ ", link=" + link + ", memo=" + memo + ", logo=" + logo + "]";
	}

}
