/*
 * Checks PointHelper's balance through its listener. An award of 30 is followed by a refused spend
 * of 50 and a spend of 20 that leaves 10, and no Config value may equal the plain balance. A
 * legacy plain "points" int is taken over once and zeroed in place, and it still counts after the
 * singleton is rebuilt.
 */
package com.torlarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlarex.SdkTestBase;
import com.torlarex.UpdatePointsLinstener;

import org.junit.Test;

public class PointHelperTest extends SdkTestBase {
	private int points = -1;
	private boolean refused;
	private final UpdatePointsLinstener listener = new UpdatePointsLinstener() {
		public void getUpdatePoints(String dealGuid, int score) {
			points = score;
		}

		public void getUpdatePointsFailed(String msg) {
			refused = true;
		}
	};

	private SharedPreferences config() {
		return app.getSharedPreferences("Config", Context.MODE_PRIVATE);
	}

	@Test
	public void awardsAndSpendsRefusingASpendPastTheBalance() {
		PointHelper helper = PointHelper.getInstanse(app);
		helper.awardPoints("test", 30, listener);
		assertEquals(30, points);
		helper.spendPoints("test", 50, listener);
		assertEquals(true, refused);
		helper.spendPoints("test", 20, listener);
		assertEquals(10, points);
		// Every stored value is compared as text with "10", so the balance may not sit in Config
		// as 10 in any type.
		for (Object stored : config().getAll().values())
			assertFalse("stored in plain", "10".equals(String.valueOf(stored)));
	}

	@Test
	public void movesOldPlainPointsOverOnce() throws Exception {
		config().edit().putInt("points", 40).commit();
		PointHelper.getInstanse(app).getPoints(listener);
		assertEquals(40, points);
		assertEquals(0, config().getInt("points", -1));
		// The singleton is rebuilt; 40 again shows the moved points were kept and the zeroed key
		// added nothing.
		resetSdk();
		PointHelper.getInstanse(app).getPoints(listener);
		assertEquals(40, points);
	}
}
