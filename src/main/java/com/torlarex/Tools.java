/*
 * Static helpers shared by the SDK: manifest meta-data lookups, checks of the active network, and
 * a blocking HTTP GET that downloadFile builds on. toString drains a stream as UTF-8. downloadFile
 * writes through a temporary file and moveTo, so the final name never holds a partly written file.
 * No method keeps state between calls.
 */
package com.torlarex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Manifest settings, network state, HTTP and file helpers of the SDK.
 */
public final class Tools {
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private Tools() {
	}

	public static String getAPP_ID(Context context) {
		return getMetaData(context, "MAIN_APP_ID");
	}

	public static String getADS_ID(Context context) {
		return getMetaData(context, "MAIN_ADS_ID");
	}

	public static String getADS_CHANNEL(Context context) {
		return getMetaData(context, "MAIN_ADS_CHANNLE");
	}

	/** A meta-data value of the application's manifest as text, null when absent. */
	static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// Bundle.get returns the raw value: a numeric android:value arrives as an Integer, so
			// toString gives e.g. "123". A missing bundle and a missing key both give null.
			Object value = metaData == null ? null : metaData.get(name);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			// Mapped to null, like an absent key.
			return null;
		}
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network checks return false when the service or an active network is missing.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnect(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiEnabled(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only the type is checked, so a Wi-Fi network that is not yet connected still counts.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** A mobile connection through the "cmwap" access point, which needs the operator's proxy. */
	public static boolean isCmwap(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}

	/** GETs the url; the response's entity when it answers 2xx, null otherwise. */
	public static HttpEntity connectToURLRandom(Context context, String url) {
		Logger.d(url);
		try {
			HttpParams params = new BasicHttpParams();
			// Connect timeout 15 s and read timeout 30 s; when either runs out, the catch returns
			// null.
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			// Spaces are escaped by hand because HttpGet rejects a raw space in its URI; other
			// characters pass as they are.
			HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(url.replaceAll(" ", "%20")));
			int code = response.getStatusLine().getStatusCode();
			// The caller owns a returned entity and must read or consume it to release the
			// connection.
			if (code >= 200 && code < 300)
				return response.getEntity();
			Logger.w("Code:" + code + " " + url);
			// Consuming a rejected response's body releases the connection before null is
			// returned.
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			// Any failure, an invalid URL included, is logged and gives null.
			Logger.e(e.getMessage());
		}
		return null;
	}

	/** Downloads the url into dir/fileName; false when it can't be fetched or written. */
	public static boolean downloadFile(Context context, String url, File dir, String fileName) {
		HttpEntity entity = connectToURLRandom(context, url);
		if (entity == null)
			return false;
		// Creates dir and its parents when absent.
		dir.mkdirs();
		// Writing to fileName.tmp keeps a partial download away from the final name.
		File tmp = new File(dir, fileName + ".tmp");
		try {
			InputStream in = entity.getContent();
			OutputStream out = new FileOutputStream(tmp);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			return moveTo(new File(dir, fileName), tmp);
		} catch (IOException e) {
			Logger.e(e.getMessage());
			// The temporary file is dropped so that a later attempt starts fresh.
			tmp.delete();
			return false;
		}
	}

	/** Reads the stream to its end as UTF-8; null when it can't be read. */
	public static String toString(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// The whole stream is held in memory before decoding, which suits small bodies such as
			// the JSON lists.
			return out.toString("UTF-8");
		} catch (IOException e) {
			Logger.e(e.getMessage());
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 4096-byte chunks until read returns -1; neither stream is closed here.
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}

	/** Moves src to dest, replacing dest. */
	public static boolean moveTo(File dest, File src) {
		// Deleting first leaves renameTo no existing target; if the rename then fails, dest is
		// already gone and false is returned.
		dest.delete();
		return src.renameTo(dest);
	}

	/** Whole days from then to now. */
	public static int getDates(Date now, Date then) {
		// Integer division by DAY truncates toward zero: 47 hours gives 1, and a then 47 hours
		// after now gives -1.
		return (int) ((now.getTime() - then.getTime()) / DAY);
	}

	public static void tryLaunchActivity(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Logger.w("no launcher for " + packageName);
			return;
		}
		// NEW_TASK lets a context that is not an Activity, such as a service, start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}
}
