/*
 * Static logging for the SDK: each level compares the fixed LEVEL with its threshold. With LEVEL
 * at Log.DEBUG (3), every d, w (5) and e (6) message is written, and a null message is logged as
 * the text null.
 */
package com.torlarex;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under the tag "ad" or the caller's class name.
 */
public final class Logger {
	private static final String TAG = "ad";
	private static final int LEVEL = Log.DEBUG;

	private Logger() {
	}

	public static int getLevelConfig() {
		return LEVEL;
	}

	public static void d(String msg) {
		d(null, msg);
	}

	public static void d(Class<?> cls, String msg) {
		if (LEVEL <= Log.DEBUG)
			Log.d(tag(cls), String.valueOf(msg));
	}

	public static void w(String msg) {
		w(null, msg);
	}

	public static void w(Class<?> cls, String msg) {
		if (LEVEL <= Log.WARN)
			Log.w(tag(cls), String.valueOf(msg));
	}

	public static void e(String msg) {
		e(null, msg);
	}

	public static void e(Class<?> cls, String msg) {
		if (LEVEL <= Log.ERROR)
			Log.e(tag(cls), String.valueOf(msg));
	}

	private static String tag(Class<?> cls) {
		return cls == null ? TAG : cls.getSimpleName();
	}
}
