/*
 * Keeps a points balance as a process-wide singleton backed by the "Config" preferences. The
 * balance is stored as an AES-encrypted string under a fixed preference key, and getInt and putInt
 * are its only read and write path. getPoints, spendPoints and awardPoints read, change and write
 * it through them and report the result to an optional listener. The constructor moves a plain
 * "points" integer into the encrypted store once, and recordInstall writes per-package install
 * records to the same file.
 */
package com.torlarex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torlarex.Logger;
import com.torlarex.UpdatePointsLinstener;

public final class PointHelper
{

	private static PointHelper pointHelper = null;
	private SharedPreferences mSharedPreferences;

	/**
	 * Lazily created under the class lock and holding the application context, so no Activity is
	 * retained.
	 */
	public static synchronized PointHelper getInstanse(Context context)
	{
		if (pointHelper == null)
		{
			pointHelper = new PointHelper(context.getApplicationContext());
		}
		return pointHelper;
	}

	private PointHelper(Context c)
	{
		mSharedPreferences = c.getSharedPreferences("Config", Context.MODE_PRIVATE);
		// A positive legacy value is added to the encrypted balance and then reset to 0, so later
		// constructions skip the migration.
		final int points_ver_old = mSharedPreferences.getInt("points", 0);

		// Migrate points stored in plain form by the old version
		if (points_ver_old > 0)
		{
			awardPoints("points_ver_old", points_ver_old, null);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("points", 0);
			editor.commit();

		}
	}

	private static final String KEY = "5c4c87021772015e";
	private static final String SEED = "YOUR_AES_SEED";

	public void getPoints(UpdatePointsLinstener linstener)
	{
		final int points = getInt();

		if (linstener != null)
		{
			linstener.getUpdatePoints("积分", points);
		}

	}

	private int getInt()
	{
		// Yields 0 when the stored string is missing, empty, fails to decrypt or is not a number;
		// errors are logged, not thrown.
		int result = 0;
		final String encrypted = mSharedPreferences.getString(KEY, "");

		if (!TextUtils.isEmpty(encrypted))
		{
			try
			{
				Logger.d("getInt encrypted:" + encrypted);
				String cleartext = AESEncryptor.decrypt(SEED, encrypted);

				Logger.d("getInt cleartext:" + cleartext);
				Integer pointInteger = Integer.valueOf(cleartext);

				if (pointInteger != null)
				{
					result = pointInteger.intValue();
				}
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
				Logger.e(PointHelper.class, e.getMessage());
			} catch (Exception e)
			{
				e.printStackTrace();
				Logger.e(PointHelper.class, e.getMessage());
			}
		}
		return result;
	}

	private void putInt(int value)
	{
		// If encryption fails, this empty string is stored, and getInt then reads the balance as
		// 0.
		String encrypted = "";
		try
		{
			encrypted = AESEncryptor.encrypt(SEED, String.valueOf(value));

			Logger.d("putInt:" + value + " encrypted:" + encrypted);

		} catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(PointHelper.class, e.getMessage());
		}

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY, encrypted);
		editor.commit();
	}

	/**
	 * 消费掉积分
	 * @param point_desc 描述
	 * @param  point 消费多少积分
	 */
	public void spendPoints(String point_desc, int point, UpdatePointsLinstener linstener)
	{

		// With a balance of 30, spending 50 gives -20, so nothing is stored and the listener gets
		// the failure call; spending 30 stores 0.
		int points = getInt();

		points -= point;

		if (points >= 0)
		{
			putInt(points);
			if (linstener != null)
			{
				linstener.getUpdatePoints("积分", points);
			}
		} else
		{
			if (linstener != null)
			{
				linstener.getUpdatePointsFailed("积分");
			}
		}

	}

	/**
	 * 累积积分
	 * @param point_desc 描述
	 * @param  point 累积多少积分
	 */
	public void awardPoints(String point_desc, int point, UpdatePointsLinstener linstener)
	{
		int points = getInt();

		points += point;

		putInt(points);

		if (linstener != null)
		{
			linstener.getUpdatePoints("积分", points);
		}
	}

	/**
	 * Keys are the package name plus a suffix, so a second record for the same package overwrites
	 * the first.
	 */
	void recordInstall(Context c , int adId , DownloadType downloadType, long downloadT  ,  String packageName, int point,  int notification ,  final String filename ,final String message)
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(packageName+"_id", adId);
		editor.putInt(packageName+"_type", downloadType.getValue() );
		editor.putLong(packageName+"_t", downloadT);
		editor.putInt(packageName+"_p", point);
		editor.putInt(packageName+"_n", notification);
		editor.putString(packageName+"_f", filename);
		editor.putString(packageName+"_m", message);
		editor.commit();
	}
}
