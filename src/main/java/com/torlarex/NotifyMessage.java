/*
 * Plain data holder for a notification's icon, texts, package, link, logo, type and sound flag.
 */
package com.torlarex;

import android.graphics.Bitmap;

public class NotifyMessage {
	public int icon;
	public String tickerText;
	public String title;
	public String packageName;
	public String link;
	public Bitmap logo;
	public int messageType;
	public boolean voice;
	public String message;
}
