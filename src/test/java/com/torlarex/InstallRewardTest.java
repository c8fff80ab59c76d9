/*
 * Follows the install reward. installMode opens MFActivity as a finished download would and checks
 * the installer intent. broadcast replays package intents into MFReceiver, and helpers read back
 * points and sign tasks. The cases cover a first install, a reward with a message, an app
 * installed before, install reports per ad type and which sign tasks stay available.
 */
package com.torlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torlarex.app.DownloadParams;
import com.torlarex.app.DownloadType;
import com.torlarex.app.MFActivity;
import com.torlarex.app.PointHelper;

import java.io.File;
import java.sql.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class InstallRewardTest extends SdkTestBase {
	/**
	 * Set by the points listener, and 0 until a score arrives.
	 */
	private int points;

	/** MFActivity's install mode for a finished download, as DownloadManager starts it. */
	private Intent installMode(String pkg, int point, String message) throws Exception {
		// The 7 comes back as adId in the /install/other report checked below.
		DownloadParams params = new DownloadParams(7, DownloadType.Custom, 0, "http://x/" + pkg + ".apk", pkg, pkg,
				app.getCacheDir(), point, message);
		params.setFilename(pkg + ".apk");
		Intent intent = new Intent(app, MFActivity.class).putExtra("mode", "install").putExtra("DownloadParams", params);
		Robolectric.buildActivity(MFActivity.class, intent).setup();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer must point at pkg.apk inside the cache dir given above.
		assertEquals(new File(app.getCacheDir(), pkg + ".apk").getPath(), installer.getData().getPath());
		Thread.sleep(5); // the user installs it
		return installer;
	}

	private void broadcast(String action, String pkg) {
		// The receiver gets the package: URI form that package broadcasts carry.
		new MFReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
	}

	private int points() {
		PointHelper.getInstanse(app).getPoints(new UpdatePointsLinstener() {
			public void getUpdatePoints(String dealGuid, int score) {
				points = score;
			}

			public void getUpdatePointsFailed(String msg) {
			}
		});
		// Read right after getPoints, so the test relies on the listener running before getPoints
		// returns.
		return points;
	}

	private boolean signTask(String pkg) {
		for (SignTask task : sdk().getAdManager(app).getAvailabilitySignTask())
			if (task.pkgName.equals(pkg))
				return true;
		return false;
	}

	@Test
	public void installWithinTheWindowRewardsReportsAndRecordsASignTask() throws Exception {
		installMode("com.example.game", 10, "");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
		assertEquals(10, points());
		assertEquals("获得10积分", ShadowToast.getTextOfLatestToast());
		assertTrue(signTask("com.example.game"));
		List<Intent> services = startedServices();
		// The install report is the first service started.
		Intent count = services.get(0);
		assertEquals(MFService.MODE_INSTALLCOUNT, count.getIntExtra("mode", -1));
		assertEquals(DownloadType.Custom.getValue(), count.getIntExtra("type", -1));
		// the push check that every broadcast makes
		assertEquals(MFService.MODE_PUSHAD, sent(alarms().get(0).operation).getIntExtra("mode", -1));

		// Replaying the report intent makes the service send it as an other-type report for adId
		// 7.
		app.startService(count);
		Host.runServices();
		assertTrue(requested("/install/other?adId=7"));

		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game"); // installed again: no more points
		assertEquals(10, points());
		// Removing the app deletes its sign task.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game");
		assertFalse(signTask("com.example.game"));
	}

	@Test
	public void rewardWithAMessageShowsADialogAndSchedulesTheTip() throws Exception {
		// A non-empty message shows a dialog and schedules an ACTION_SHOW_TIP alarm.
		installMode("com.example.tool", 20, "每天打开");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.tool");
		assertEquals(20, points());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		boolean tip = false;
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms())
			tip |= MFReceiver.ACTION_SHOW_TIP.equals(sent(alarm.operation).getAction());
		assertTrue(tip);
	}

	@Test
	public void appInstalledBeforeEarnsNothing() throws Exception {
		// An entry in the applist_ preferences marks the package as present before, so its install
		// earns nothing.
		app.getSharedPreferences("applist_" + app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putBoolean("com.example.game", true).commit();
		installMode("com.example.game", 10, "");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
		assertEquals(0, points());
		assertFalse(signTask("com.example.game"));
	}

	@Test
	public void installCountsOnlyForAnAdOfAKnownType() throws Exception {
		for (DownloadType type : new DownloadType[] { DownloadType.Push, DownloadType.Screen, DownloadType.Normal }) {
			app.startService(new Intent(app, MFService.class).putExtra("mode", MFService.MODE_INSTALLCOUNT)
					.putExtra("adId", 3).putExtra("type", type.getValue()));
		}
		Host.runServices();
		// Push and Screen each send one report and Normal sends none, hence two requests.
		assertEquals(2, server.requests.size());
		assertTrue(requested("/install/push?adId=3"));
		assertTrue(requested("/install/screen?adId=3"));
	}

	@Test
	public void signTasksAreAvailableUnderThreeSignsAndTwoDays() {
		AdManager adManager = sdk().getAdManager(app);
		long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
		// Kept: 2 signs today. Dropped: 3 signs, and a last sign two days ago, the limits named by
		// the test.
		addTask(adManager, "fresh", now, 2);
		addTask(adManager, "signed.thrice", now, 3);
		addTask(adManager, "two.days.old", now - 2 * day, 0);
		List<SignTask> tasks = adManager.getAvailabilitySignTask();
		assertEquals(1, tasks.size());
		assertEquals("fresh", tasks.get(0).pkgName);
		// lastSignDate comes back with its milliseconds intact.
		assertEquals(now, tasks.get(0).lastSignDate.getTime());
	}

	/**
	 * Install and last sign share one time, so lastSign alone fixes each task's age.
	 */
	private static void addTask(AdManager adManager, String pkg, long lastSign, int count) {
		SignTask task = new SignTask();
		task.pkgName = pkg;
		task.installDate = new Date(lastSign);
		task.lastSignDate = new Date(lastSign);
		task.signCount = count;
		adManager.addOrUpdateSignTask(task);
	}
}
