package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Stand-in for the part of the Android host that Robolectric only records: it runs the services
 * and the app's activities that were started, and fires the alarms that fall due.
 */
public final class Host {
	private Host() {
	}

	/**
	 * Moves the main thread's clock on and runs what falls due there, then the alarms due by the
	 * wall clock, the services and the activities; answers how many alarms are still pending.
	 */
	public static int step(Duration duration) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		int pending = fireDueAlarms();
		runServices();
		runActivities();
		return pending;
	}

	/** Fires the alarms whose time has come; answers how many are left. */
	public static int fireDueAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Android times ELAPSED_REALTIME alarms from boot, while here every alarm is held
			// against the wall clock.
			if (alarm.triggerAtTime <= System.currentTimeMillis())
				alarms.fireAlarm(alarm);
		}
		return alarms.getScheduledAlarms().size();
	}

	/** Runs each started IntentService's work for its intent, one at a time, as its worker thread would. */
	public static void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
			Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			// Android runs onHandleIntent on the service's worker thread and stops the service
			// afterwards; here it runs on the caller's thread and onDestroy is never called.
			work.invoke(service, intent);
		}
	}

	/** Creates the app's own activities that were started; other apps' (installer, browser) are only logged. */
	public static void runActivities() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName()))
				Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
			else
				System.out.println("host: started " + intent);
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
