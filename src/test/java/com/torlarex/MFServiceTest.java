/*
 * Drives MFService mode by mode against the local server. run starts the service with a mode and a
 * push version, then runs the queued services. The cases check push counting, one notification per
 * run with its tap, keeping the stored list over a broken one, the screen ad dialog, once-per-app
 * SMS ads, link notifications and icon caching.
 */
package com.torlarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.torlarex.app.MFActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

public class MFServiceTest extends SdkTestBase {
	private void run(int mode, int pushVer) throws Exception {
		app.startService(new Intent(app, MFService.class).putExtra("mode", mode).putExtra("pushVer", pushVer));
		Host.runServices();
	}

	@Test
	public void pushReportsTheCountThenPostsOneAdNotPushedBeforeAndItsTapDownloads() throws Exception {
		run(MFService.MODE_PUSHAD, 0);
		// The first push reports count=1 and raises the push version to 1.
		assertTrue(requested("/count?appId=lastbld1&clientId=ads1&sid=default&type=4&count=1"));
		assertEquals(1, sdk().getPushVer());
		assertEquals("Push Eleven", notifications().get(0).tickerText.toString());
		run(MFService.MODE_PUSHAD, 0);
		run(MFService.MODE_PUSHAD, 0);
		// Three runs give two notifications and one /push fetch: the two-ad list is fetched once,
		// and the third run finds no ad left.
		assertEquals(2, notifications().size());
		assertEquals("Push Twelve", notifications().get(1).tickerText.toString());
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/push")).count());

		Intent tap = sent(notifications().get(0).contentIntent);
		Robolectric.buildActivity(MFActivity.class, tap).setup();
		// Tapping the first notification starts the install flow and requests the ad's click URL.
		awaitStarted("install");
		assertTrue(requested("/click/com.example.push.apk?id=11"));
	}

	@Test
	public void failedCountReportIsKeptAndAddedToTheNext() throws Exception {
		// An answer of {} counts as a failed report, so its count of 1 is kept and sent with the
		// next one as 2.
		server.answer("count", "{}");
		run(MFService.MODE_PUSHAD, 0);
		server.answer("count", null);
		run(MFService.MODE_PUSHAD, 0);
		assertTrue(requested("type=4&count=2"));
	}

	@Test
	public void brokenPushListKeepsTheStoredOneAndItsVersion() throws Exception {
		run(MFService.MODE_PUSHAD, 0);
		// The entry lacks link, so the list is rejected: the version stays 1 and the two stored
		// ads remain.
		server.answer("push", "[{\"adId\":13,\"title\":\"no link\",\"appPackage\":\"com.example.p3\"}]");
		run(MFService.MODE_UPDATEPUSHAD, 2);
		assertEquals(1, sdk().getPushVer());
		assertEquals(2, sdk().getPushAdInfos().size());
	}

	@Test
	public void countModeReportsItsCount() throws Exception {
		// send with 4 and 3 reports type=4&count=3 directly.
		MFService.send(app, 4, 3);
		Host.runServices();
		assertTrue(requested("type=4&count=3"));
	}

	@Test
	public void screenAdShowsItsImageThenItsCloseButtonAndATapDownloads() throws Exception {
		sdk().setScreenAdEnable(true);
		run(MFService.MODE_UPDATESCREENAD, 1);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk().getScreenAd(activity);
		Host.runServices();
		await("screen dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView image = dialog.findViewById(id("screenImage"));
		ImageView dismiss = dialog.findViewById(id("dismiss"));
		assertNotNull(image.getDrawable());
		assertEquals(View.INVISIBLE, dismiss.getVisibility());
		// The close button stays invisible until a second of main-looper time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, dismiss.getVisibility());
		// A tap on the image closes the dialog and leads to the click URL of
		// com.example.screen.apk.
		image.performClick();
		assertTrue(!dialog.isShowing());
		awaitStarted("install");
		assertTrue(requested("/click/com.example.screen.apk?id=21"));
	}

	private int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	@Test
	public void smsAdIsNotifiedOncePerApp() throws Exception {
		sdk().getSmsAdManager().setSMSAdEnable(true);
		// Fetches the SMS list as version 1; the next run posts its first ad.
		run(MFService.MODE_UPDATESMSAD, 1);
		assertEquals(1, sdk().getSmsAdManager().getSMSAdVer());
		run(MFService.MODE_PUSH_SMSAD, 0);
		Notification notification = notifications().get(0);
		assertEquals("SMS Thirty-one", notification.tickerText.toString());
		assertEquals("download", sent(notification.contentIntent).getStringExtra("mode"));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// With the first notification cleared, an empty list proves this run posts nothing.
		run(MFService.MODE_PUSH_SMSAD, 0);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void notifyOfAnotherTypeOpensTheLink() {
		NotifyMessage message = new NotifyMessage();
		// Type 1 makes a tap open the link through ACTION_VIEW.
		message.messageType = 1;
		message.title = "page";
		message.link = "http://localhost:18765/page";
		sdk().showNotify(message);
		Intent open = sent(notifications().get(0).contentIntent);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse(message.link), open.getData());
	}

	@Test
	public void iconPreloadDownloadsOnlyWhatIsNotCached() throws Exception {
		String url = "http://localhost:18765/files/logo.png";
		for (int i = 0; i < 2; i++) {
			// fileName is url.hashCode as in ImageManager, so the second run finds the file, and
			// only one request reaches the server.
			app.startService(new Intent(app, MFService.class).putExtra("mode", MFService.MODE_LOADICON)
					.putExtra("url", url).putExtra("fileName", String.valueOf(url.hashCode())));
			Host.runServices();
		}
		assertNotNull(sdk().getImageManager().getBitmap(url));
		assertEquals(1, server.requests.size());
	}
}
