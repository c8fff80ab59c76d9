/*
 * Serializable bundle of one download's settings, carried as an Intent extra under NAME so
 * MFActivity can restart or install it. DownloadTask reads the package-private fields and writes
 * back the rate, notification id and resolved filename while it runs.
 */
package com.torlarex.app;

import java.io.File;
import java.io.Serializable;

public class DownloadParams implements Serializable {
	private static final long serialVersionUID = 8578764260763320162L;
	public static final String NAME = "DownloadParams";

	int adId;
	DownloadType downloadType;
	int startPos;
	String url;
	String notifyFileName;
	String packageName;
	File fileDir;
	int point;
	String message;

	private int rate;
	/**
	 * Set by the DownloadTask constructor from elapsed realtime, so a reused instance gets a new
	 * id.
	 */
	private int notificationID;
	private String filename;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getNotificationID() {
		return notificationID;
	}

	public void setNotificationID(int notificationID) {
		this.notificationID = notificationID;
	}

	/**
	 * 
	 * @param downloadType
	 *            下载类型
	 * @param startPos
	 *            开始位置
	 * @param url
	 *            下载地址
	 * @param notifyFileName
	 *            通知栏中提示的文件名
	 * @param packageName
	 *            包名
	 * @param fileDir
	 *            文件目录
	 */
	public DownloadParams(int adId, DownloadType downloadType, int startPos,
			String url, String notifyFileName, String packageName, File fileDir,
			int point, String message) {
		this.adId = adId;
		this.downloadType = downloadType;
		this.startPos = startPos;
		this.url = url;
		this.notifyFileName = notifyFileName;
		this.packageName = packageName;
		this.fileDir = fileDir;
		this.point = point;
		this.message = message;
		rate = 0;
		// filename starts as packageName and is replaced once DownloadTask learns the real name
		// from the URL or the response.
		filename = packageName;
	}
}
