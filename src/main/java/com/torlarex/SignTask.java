/*
 * Holds one sign-in record; updateCursor copies the cursor's current row by column name and turns
 * the stored millisecond values into dates.
 */
package com.torlarex;

import android.database.Cursor;

import java.sql.Date;

/**
 * A row of AdHelper's "sign" table: an app installed for points, and its sign-ins.
 */
public class SignTask {
	public String pkgName;
	public String url;
	public Date installDate;
	public Date lastSignDate;
	public int signCount;

	public void updateCursor(Cursor cur) {
		pkgName = cur.getString(cur.getColumnIndex("pkg"));
		// The logo column feeds url.
		url = cur.getString(cur.getColumnIndex("logo"));
		installDate = new Date(cur.getLong(cur.getColumnIndex("date")));
		lastSignDate = new Date(cur.getLong(cur.getColumnIndex("date2")));
		signCount = cur.getInt(cur.getColumnIndex("sign"));
	}
}
