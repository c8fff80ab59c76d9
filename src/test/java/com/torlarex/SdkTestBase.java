/*
 * Before each test this base points app at Robolectric's application, clears the SDK's static
 * singletons by reflection and starts an AdServer over stubs/data; after each test it stops that
 * server. Subclasses reach the SDK through sdk(), which builds a fresh instance after the reset.
 * They read what the SDK did from Robolectric's shadows and from the server's request log.
 */
package com.torlarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import adserver.AdServer;

/** Test helper: the ad server stand-in, a new SDK for each test, and waiting for the SDK's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected Application app;
	protected AdServer server;

	@Before
	public void startServerAndResetSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resetSdk();
		// AdServer binds the fixed PORT, so stopServer must close it before the next test's setup
		// binds that port again.
		server = new AdServer(new File("stubs/data"), AdServer.PORT);
	}

	/** Drops the SDK's singletons, as a new start of the app would. */
	protected static void resetSdk() throws Exception {
		setStatic(AppConnect.class, "appConnectInstance", null);
		setStatic(AppConnect.class, "isNeedShow", false);
		setStatic(com.torlarex.app.PointHelper.class, "pointHelper", null);
		setStatic(com.torlarex.app.DownloadManager.class, "downloadManager", null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * getDeclaredField sees only fields declared on type itself, and setAccessible opens private
	 * ones; a wrong name throws NoSuchFieldException and fails the setup.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected AppConnect sdk() {
		return AppConnect.getInstance(app);
	}

	/** Runs the main thread and waits, 10 s at most, until done holds. */
	protected static void await(String what, BooleanSupplier done) throws InterruptedException {
		// 200 rounds with a 50 ms sleep make the 10 s limit. The condition is checked right after
		// each idle and before any sleep, so work that has already finished returns at once, and
		// callbacks posted to the main looper run during the wait.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until an activity is started in the MFActivity mode given, and answers its intent. */
	protected Intent awaitStarted(final String mode) throws InterruptedException {
		// A one-slot array carries the intent out of the lambda, which may only capture
		// effectively final locals.
		final Intent[] started = new Intent[1];
		await(mode + " mode started", () -> {
			// getNextStartedActivity removes what it returns, so activities started in other modes
			// are consumed and lost while waiting.
			started[0] = shadowOf(app).getNextStartedActivity();
			return started[0] != null && mode.equals(started[0].getStringExtra("mode"));
		});
		return started[0];
	}

	protected boolean requested(String part) {
		for (String request : server.requests)
			if (request.contains(part))
				return true;
		return false;
	}

	protected List<Intent> startedServices() {
		List<Intent> intents = new ArrayList<Intent>();
		Intent intent;
		// Drains Robolectric's queue, so a second call gives only services started since the first
		// one.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			intents.add(intent);
		return intents;
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The intent a notification or alarm would send. */
	protected static Intent sent(android.app.PendingIntent pendingIntent) {
		return shadowOf(pendingIntent).getSavedIntent();
	}
}
