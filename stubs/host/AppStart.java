package host;


import com.chen.game.lastbld1.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

/**
 * The start under the stand-in host: starts the ad server stand-in, launches the app's launcher
 * activity under Robolectric, and plays the host for a while, with the log on the terminal.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		AdServer server = new AdServer(new File("stubs/data"), AdServer.PORT);
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// the SDK's alarms wait its push delay by the wall clock: a minute before the update answers
			long end = System.currentTimeMillis() + 90 * 1000;
			int pending = 1;
			for (int i = 0; (i < 10 || pending > 0) && System.currentTimeMillis() < end; i++) {
				Thread.sleep(500);
				pending = Host.step(Duration.ofMillis(500));
			}
		} finally {
			server.stop();
		}
		for (String request : server.requests)
			System.out.println("ad server stand-in served " + request);
	}
}
