/*
 * Caches ad records and per-package sign tasks in a local SQLite database named cache.db.
 * AdManager uses it to replace the ad list and to read, save or remove sign tasks, with AdInfo
 * rows in the cache table and SignTask rows in the sign table. It shares the "Config" preferences
 * with AdManager and resets the "version" key whenever the schema is upgraded.
 */
package com.torlarex;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

class AdHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "cache.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
	 * both tables.
	 */
	private static final int DATABASE_VERSION = 253;
	private static final String TABLE_NAME = "cache";
	private static final String TABLE_SIGN="sign";
	/**
	 * Kept so onUpgrade can reach the shared "Config" preferences.
	 */
	private Context mContext;

	public AdHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each ad is one row keyed by an auto-assigned _id; bmp is never written or read by the
		// methods here.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY," + "adId" + " INTEGER," + "logo" + " TEXT,"
				+ "caption" + " TEXT," + "packagName" + " TEXT," + "title"
				+ " TEXT," + "link" + " TEXT," + "memo" + " TEXT," + "point"
				+ " INTEGER," + "netType" + " INTEGER," + "bmp" + " BLOB" + ");");
		// One row per package, since pkg is the primary key; date and date2 hold epoch
		// milliseconds from Date.getTime().
		db.execSQL("CREATE TABLE " + TABLE_SIGN + " (" 
				 + "pkg" + " TEXT PRIMARY KEY,"+ "logo" + " TEXT,"
				+ "date" + " INTEGER,"+" date2"+" INTEGER,"+"sign"+" INTEGER" + ");");
	}

	// Drops all tables and resets the stored ad version
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.w(
				AdHelper.class,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

		// Failures while dropping are swallowed so onCreate still rebuilds the schema.
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " +TABLE_SIGN);
		} catch (Exception e) {
		}

		onCreate(db);

		SharedPreferences sp = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// -1 is also AdManager's default for a missing key, so after the tables are wiped the
		// cached ads read as never downloaded.
		editor.putInt("version", -1);

		editor.commit();
	}

	/**
	 * Rewrites the ad fields of rows whose packagName matches; _id and bmp stay as they are, and
	 * if no row matches nothing is inserted.
	 */
	public synchronized void update(AdInfo adInfo) {

		try {
			SQLiteDatabase db = getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put("adId", adInfo.adId);
			values.put("logo", adInfo.logo);
			values.put("caption", adInfo.caption);
			values.put("packagName", adInfo.packageName);
			values.put("title", adInfo.title);
			values.put("link", adInfo.link);
			values.put("memo", adInfo.memo);
			values.put("point", adInfo.point);
			values.put("netType", adInfo.netType);

			// String.valueOf turns a null package name into the text "null", so it matches only
			// rows holding that literal string.
			db.update(TABLE_NAME, values, "packagName = ?",
					new String[] { String.valueOf(adInfo.packageName) });

			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
	}

	// Inserts all ads in a single transaction
	public synchronized void insert(List<AdInfo> adInfos) {
		try {
			SQLiteDatabase db = getWritableDatabase();

			// If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls
			// back the whole batch; an empty list commits nothing.
			db.beginTransaction();

			try {
				for (AdInfo adInfo : adInfos) {

					ContentValues values = new ContentValues();

					values.put("adId", adInfo.adId);
					values.put("logo", adInfo.logo);
					values.put("caption", adInfo.caption);
					values.put("packagName", adInfo.packageName);
					values.put("title", adInfo.title);
					values.put("link", adInfo.link);
					values.put("memo", adInfo.memo);
					values.put("point", adInfo.point);
					values.put("netType", adInfo.netType);

					// fileName and message have no columns, so they are not stored.
					db.insert(TABLE_NAME, null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
	}

	public synchronized void deleteAll() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(TABLE_NAME, null, null);
			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
	}

	/**
	 * Returns the whole cache table as AdInfo objects; on an empty table moveToFirst leaves the
	 * cursor after the last row, so the loop is skipped and an empty list comes back.
	 */
	public synchronized List<AdInfo> getAdInfos() {
		List<AdInfo> adInfos = new ArrayList<AdInfo>();
		try {
			SQLiteDatabase db = getReadableDatabase();

			Cursor cur = db.query(TABLE_NAME, null, null, null, null,
					null, null);
			if (cur != null) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {

					// Indexes are looked up by name, so the query's column order does not matter.
					int adIdIndex = cur.getColumnIndex("adId");
					int logoIndex = cur.getColumnIndex("logo");
					int captionIndex = cur.getColumnIndex("caption");
					int packageNameIndex = cur.getColumnIndex("packagName");
					int titleIndex = cur.getColumnIndex("title");
					int linkIndex = cur.getColumnIndex("link");
					int memoIndex = cur.getColumnIndex("memo");
					int pointIndex = cur.getColumnIndex("point");
					int netTypeIndex = cur.getColumnIndex("netType");

					AdInfo adInfo = new AdInfo();
					adInfo.adId = cur.getInt(adIdIndex);
					adInfo.logo = cur.getString(logoIndex);
					adInfo.caption = cur.getString(captionIndex);
					adInfo.packageName = cur.getString(packageNameIndex);
					adInfo.title = cur.getString(titleIndex);
					adInfo.link = cur.getString(linkIndex);
					adInfo.memo = cur.getString(memoIndex);
					adInfo.point = cur.getInt(pointIndex);
					adInfo.netType = cur.getInt(netTypeIndex);

					adInfos.add(adInfo);

					cur.moveToNext();
				}

				cur.close();
			}
			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
		// On SQLException the list holds whatever rows were read before the failure.
		return adInfos;
	}
	
	/**
	 * Returns the number of rows updated when the package already exists, otherwise the new row id
	 * cast to int, which is -1 if the insert fails.
	 */
	public int addOrUpdateSignTask(SignTask signTask){
		final SQLiteDatabase db=getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("pkg", signTask.pkgName);
		values.put("logo", signTask.url);
		values.put("date", signTask.installDate.getTime());
		values.put("date2", signTask.lastSignDate.getTime());
		values.put("sign", signTask.signCount);
		final Cursor cur = db.query(TABLE_SIGN,
				null, "pkg" + " = ?", new String[] { String.valueOf(signTask.pkgName) }, null, null, null);
		int update;
		if (cur!=null&&cur.getCount()>0) {
			update = db.update(TABLE_SIGN,values,"pkg"+ " = ?",new String[] { String.valueOf(signTask.pkgName) });
		} else {
			update = (int)db.insert(TABLE_SIGN, null,values);
		}
		if (cur != null) cur.close();
		return update;
	}
	/**
	 * Returns the number of rows removed, 0 when the package has no sign task.
	 */
	public int deleteSignTask(final String pkgName){
		 final SQLiteDatabase db=getReadableDatabase();
		 return db.delete(TABLE_SIGN,"pkg"+ " = ?",new String[] { String.valueOf(pkgName) });
	}
	public synchronized List<SignTask> getSignTasks() {
		List<SignTask> signTasks = new ArrayList<SignTask>();
		try {
			SQLiteDatabase db = getReadableDatabase();

			Cursor cur = db.query(TABLE_SIGN, null, null, null, null,
					null, null);
			if (cur != null) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					SignTask signTask = new SignTask();
					signTask.updateCursor(cur);
					signTasks.add(signTask);

					cur.moveToNext();
				}

				cur.close();
			}
			db.close();
		} catch (SQLException e) {
			Logger.e(e.getMessage());
		}
		return signTasks;
	}

}
